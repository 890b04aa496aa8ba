/*
 * Reads two MQTT topics and one websocket topic through a single push stream made by merging three
 * subscriptions. Every merged message is decoded to a string and printed, with no filtering. Both
 * services are configured from fresh configurations and then found by their type property. The
 * test then publishes on each topic, pausing after each publish, and finally sends stop messages.
 * after() runs the inherited teardown and deletes whichever configurations were created.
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
 * In this example we subscribe to multiple topics from multiple messaging services at the same time by merging multiple pushStreams into a single one. All Messages objects received from the different pushStreams are handed over into the
 * single Consumer object, made just of a mapping into readable String objects without additional filters specified.
 *
 */
@RunWith(MockitoJUnitRunner.class)
public class Example03MergeTest extends BasicExampleTest {

  /**
   * Null from getBundle, when the class is not loaded in a bundle, makes this initializer throw.
   */
  private final BundleContext context = FrameworkUtil.getBundle(Example03MergeTest.class).getBundleContext();
  
  /**
   * Fields rather than locals, so after() can find and delete the configurations even when the
   * test method throws.
   */
  private Configuration mqttConfig = null;
  private Configuration wsConfig = null;
  
  @Before
  public void before() throws MqttException {
    setup(context);
  }

  @After
  public void after() throws MqttException, IOException {   
    // Deletion follows teardown, and the null checks skip any configuration the test never
    // reached.
    teardown();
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
  public void testPushStreamMerge() throws Exception {
    mqttConfig = getConfiguration("MQTTService");
    wsConfig = getConfiguration("WSService");
    
    Dictionary<String, Object> mqttProperties = mqttConfig.getProperties();
    // Null properties mean Configuration Admin has never received an update for this
    // configuration.
    Assert.assertNull(mqttProperties);
    
    mqttProperties = new Hashtable<>();
    mqttProperties.put( "brokerUrl", "tcp://localhost:1883");
    mqttProperties.put( "type", "mqtt");
    
    Dictionary<String, Object> wsProperties = wsConfig.getProperties();
    Assert.assertNull(wsProperties);
    
    wsProperties = new Hashtable<>();
    wsProperties.put( "brokerUrl", "ws://localhost:8888");
    wsProperties.put( "type", "ws");
    // The websocket configuration is updated first; the two services are looked up only after both
    // updates.
    wsConfig.update(wsProperties);
    
    mqttConfig.update(mqttProperties);

    Filter mqttFilter = FrameworkUtil.createFilter("(type=mqtt)");

    // get messaging service
    MessagingService mqttService = getService(mqttFilter, 30000L);

    // sanity
    Assert.assertNotNull(mqttService);
    
    // The "ws" type value written above is what separates this lookup from the MQTT one.
    Filter wsFilter = FrameworkUtil.createFilter("(type=ws)");

    // get messaging service
    MessagingService wsService = getService(wsFilter, 30000L);

    // sanity
    Assert.assertNotNull(wsService);
    
    PushStream<Message> subscribe01 = mqttService.subscribe("mqtt.temperatur");
    PushStream<Message> subscribe02 = wsService.subscribe("/events");
    PushStream<Message> subscribe03 = mqttService.subscribe("mqtt.wind");
    // Messages from all three subscriptions flow into one stream. With merge chained twice,
    // temperature, websocket and wind messages all reach the same consumer.
    PushStream<Message> merge = subscribe01.merge(subscribe02).merge(subscribe03);
     
    // With no filter and a single print prefix, every message from all three topics is printed,
    // and the output does not show which topic it came from.
    merge
    .map(this::convertMessageToString)
    .forEach(str -> System.out.println("Merged push stream no filter: " + str) );

    // send message
    mqttService.publish("mqtt.temperatur", ByteBuffer.wrap("start c-mqtt01".getBytes()));
    // The merged pipeline is already built before this first publish, unlike the other examples,
    // where the first publish comes before subscribing.
    CountDownLatch waitLatch = new CountDownLatch(1);
    // The latch is never counted down, so await always waits the full 5 seconds as a fixed gap
    // between publishes.
    waitLatch.await(5, TimeUnit.SECONDS);
    
    mqttService.publish("mqtt.wind", ByteBuffer.wrap("start c-mqtt03".getBytes()));
    waitLatch = new CountDownLatch(1);
    waitLatch.await(5, TimeUnit.SECONDS);
    
    mqttService.publish("mqtt.temperatur", ByteBuffer.wrap("start c-mqtt02".getBytes()));
    waitLatch = new CountDownLatch(1);
    waitLatch.await(5, TimeUnit.SECONDS);
    
    wsService.publish("/events", ByteBuffer.wrap("start".getBytes()));
    waitLatch = new CountDownLatch(1);
    waitLatch.await(5, TimeUnit.SECONDS);
    
    // stop all clients
    mqttService.publish("mqtt.temperatur", ByteBuffer.wrap("stop c-mqtt01".getBytes()));
    // Two stop messages go to the same temperature topic, one for each client name used in the
    // start messages.
    mqttService.publish("mqtt.temperatur", ByteBuffer.wrap("stop c-mqtt02".getBytes()));
    mqttService.publish("mqtt.wind", ByteBuffer.wrap("stop c-mqtt03".getBytes()));
    wsService.publish("/events", ByteBuffer.wrap("stop".getBytes()));
  }

  /**
   * Uses the whole backing array of the payload buffer and the default charset; array() throws for
   * buffers that are read-only or not array-backed.
   */
  private String convertMessageToString(Message message) {
    return new String(message.payload().array());
  }
}
