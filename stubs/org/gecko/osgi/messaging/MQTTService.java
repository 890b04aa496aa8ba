/*
 * Stand-in replacement for the messaging API's MQTT service, which is not to be had here: a small
 * working one on Eclipse Paho.
 */
package org.gecko.osgi.messaging;

import java.nio.ByteBuffer;
import java.util.Map;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.ConfigurationPolicy;
import org.osgi.service.component.annotations.Deactivate;

/**
 * Exists while the configuration "MQTTService" exists; its properties (brokerUrl, type=mqtt) are
 * the service properties.
 */
@Component(service = MessagingService.class, configurationPid = "MQTTService",
    configurationPolicy = ConfigurationPolicy.REQUIRE)
public class MQTTService extends TopicStreams {

  private MqttClient client;

  @Activate
  void activate(Map<String, Object> properties) throws MqttException {
    client = new MqttClient((String) properties.get("brokerUrl"), MqttClient.generateClientId(),
        new MemoryPersistence());
    client.connect();
  }

  @Deactivate
  void deactivate() throws MqttException {
    closeStreams();
    client.disconnect();
    client.close();
  }

  @Override
  protected void open(String topic) throws MqttException {
    client.subscribe(topic, (t, message) -> push(t, message.getPayload()));
  }

  @Override
  public void publish(String topic, ByteBuffer content) throws MqttException {
    byte[] bytes = new byte[content.remaining()];
    content.get(bytes);
    client.publish(topic, new MqttMessage(bytes));
  }
}
