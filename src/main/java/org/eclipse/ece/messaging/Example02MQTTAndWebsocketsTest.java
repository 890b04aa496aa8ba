/*
 * Opens one MQTT and one websocket messaging service side by side and reads three topics through
 * separate push streams. Each service gets its own configuration, with a broker URL and a type
 * property; the type is then used in a filter to look the service up. One stream prints every MQTT
 * temperature message. The other two decode payloads and keep only those containing a marker
 * string. Publishes on each topic are spaced by fixed pauses, and stop messages are sent at the
 * end. after() tears down the inherited setup and deletes both configurations.
 */
package org.eclipse.ece.messaging;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.eclipse.ece.messaging.core.BasicExampleTest;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.gecko.osgi.messaging.Message;
import org.gecko.osgi.messaging.MessagingService;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.runners.MockitoJUnitRunner;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Filter;
import org.osgi.framework.FrameworkUtil;
import org.osgi.service.cm.Configuration;
import org.osgi.util.pushstream.PushStream;

/**
 * In this example we subscribe to topics from an MQTT and a websocket messaging service at the same time, each with its own pushStream. Two of the pushStreams
 * filter and map the Message objects into readable String objects before handing them over to their Consumer.
 *
 */
@RunWith(MockitoJUnitRunner.class)
public class Example02MQTTAndWebsocketsTest extends BasicExampleTest {

  /**
   * getBundle yields null outside an OSGi framework, so this field initializer then throws before
   * any test runs.
   */
  private final BundleContext context = FrameworkUtil.getBundle(Example02MQTTAndWebsocketsTest.class).getBundleContext();
  
  private Configuration mqttConfig = null;
  private Configuration wsConfig = null;
  
  @Before
  public void before() throws MqttException {
    setup(context);
  }

  @After
  public void after() throws MqttException, IOException {   
    teardown();
    // teardown runs first, and each configuration is deleted only if the test got far enough to
    // create it.
    if(wsConfig != null) {
      wsConfig.delete();
      wsConfig=null;
    }
    if(mqttConfig != null) {
      mqttConfig.delete();
      mqttConfig=null;
    }
  }

  @Test
  public void testPushStreamWebsocketAndMqtt() throws Exception {
    mqttConfig = getConfiguration("MQTTService");
    // Both configurations must be new: each getProperties result below is asserted to be null
    // before the properties are written.
    wsConfig = getConfiguration("WSService");
    
    Dictionary<String, Object> mqttProperties = mqttConfig.getProperties();
    Assert.assertNull(mqttProperties);
    
    mqttProperties = new Hashtable<>();
    mqttProperties.put( "brokerUrl", "tcp://localhost:1883");
    mqttProperties.put( "type", "mqtt");
    
    Dictionary<String, Object> wsProperties = wsConfig.getProperties();
    Assert.assertNull(wsProperties);
    
    wsProperties = new Hashtable<>();
    // Distinct brokerUrl and type values let the two filters below resolve to two different
    // services, even though both are the same MessagingService type.
    wsProperties.put( "brokerUrl", "ws://localhost:8888");
    wsProperties.put( "type", "ws");
    wsConfig.update(wsProperties);
    
    mqttConfig.update(mqttProperties);

    Filter mqttFilter = FrameworkUtil.createFilter("(type=mqtt)");

    // get messaging service
    MessagingService mqttService = getService(mqttFilter, 30000L);

    // sanity
    Assert.assertNotNull(mqttService);
    
    // Selects the service whose type property is "ws", which keeps it apart from the MQTT service
    // found above.
    Filter wsFilter = FrameworkUtil.createFilter("(type=ws)");

    // get messaging service
    MessagingService wsService = getService(wsFilter, 30000L);

    // sanity
    Assert.assertNotNull(wsService);
    
    // send message
    mqttService.publish("mqtt.temperatur", ByteBuffer.wrap("start c-mqtt01".getBytes()));
    
    // Subscribed after the first temperature publish, so that message was sent before this stream
    // existed.
    PushStream<Message> subscribe01 = mqttService.subscribe("mqtt.temperatur");
    subscribe01.forEach(m -> System.out.println("Push stream 1 MQTT temperatur: "+new String(m.payload().array())));
    
    // A different topic on the same MQTT service. Of this test's own wind messages, "start
    // c-mqtt03" and "stop c-mqtt03" both contain "mqtt03" and pass the filter.
    PushStream<Message> subscribe02 = mqttService.subscribe("mqtt.wind");
    subscribe02
    .map(this::convertMessageToString)
    .filter(s->s.contains("mqtt03"))
    .forEach(str -> System.out.println("Push stream 2 MQTT wind: " + str) );
    
    PushStream<Message> subscribe03 = wsService.subscribe("/events");
    // Keeps only payloads containing "ws-server". Neither "start" nor "stop", which this test
    // publishes on "/events", contains it, so any lines printed here come from other senders on
    // that topic.
    subscribe03
    .map(this::convertMessageToString)
    .filter(s->s.contains("ws-server"))
    .forEach(str -> System.out.println("Push stream 3 WS: " + str) );
    
    // publish new mesages
    CountDownLatch waitLatch = new CountDownLatch(1);
    // The latch is never counted down, so each await is a fixed pause of its full timeout, letting
    // messages arrive before the next publish.
    waitLatch.await(10, TimeUnit.SECONDS);
    
    mqttService.publish("mqtt.wind", ByteBuffer.wrap("start c-mqtt03".getBytes()));
    
    waitLatch = new CountDownLatch(1);
    waitLatch.await(10, TimeUnit.SECONDS);
    
    wsService.publish("/events", ByteBuffer.wrap("start".getBytes()));
    
    waitLatch = new CountDownLatch(1);
    // Shorter 5-second pause before the stop messages are sent.
    waitLatch.await(5, TimeUnit.SECONDS);
    
    // stop all clients
    mqttService.publish("mqtt.temperatur", ByteBuffer.wrap("stop c-mqtt01".getBytes()));
    // The stop messages go out back to back with no pause between them or afterwards, so the test
    // can end before they are delivered.
    mqttService.publish("mqtt.wind", ByteBuffer.wrap("stop c-mqtt03".getBytes()));
    wsService.publish("/events", ByteBuffer.wrap("stop".getBytes()));
  }

  /**
   * Decodes the whole backing array of the payload with the default charset; array() throws if the
   * buffer has no accessible array.
   */
  private String convertMessageToString(Message message) {
    return new String(message.payload().array());
  }
}
