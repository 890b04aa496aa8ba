/*
 * Merges subscriptions on two MQTT topics and one websocket topic into one push stream, then
 * prints messages in batches instead of one by one. Each decoded payload is shortened by a chain
 * of text replacements, and every five shortened strings are joined with commas into one line.
 * Both services are configured from fresh configurations with a broker URL and type, and then
 * found through filters on that type. Publishes are spaced by fixed 5-second pauses. after() tears
 * down the inherited setup and deletes the configurations.
 */
package org.eclipse.ece.messaging;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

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
 * In this example we subscribe to multiple topics from multiple messaging services at the same time by merging multiple pushStreams into a single one. All Messages objects received from the different pushStreams are mapped into
 * readable String objects, shortened and coalesced into batches of 5 before they are handed over into the single Consumer object.
 *
 */
@RunWith(MockitoJUnitRunner.class)
public class Example04CoalesceTest extends BasicExampleTest {

  /**
   * getBundle returns null when the class is not loaded from a bundle, and this initializer then
   * throws.
   */
  private final BundleContext context = FrameworkUtil.getBundle(Example04CoalesceTest.class).getBundleContext();
  
  private Configuration mqttConfig = null;
  private Configuration wsConfig = null;
  
  @Before
  public void before() throws MqttException {
    setup(context);
  }

  @After
  public void after() throws MqttException, IOException {   
    teardown();
    // Runs after teardown; a null field means that configuration was never created, so nothing is
    // deleted.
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
  public void testPushStreamCoalescing() throws Exception {
    mqttConfig = getConfiguration("MQTTService");
    wsConfig = getConfiguration("WSService");
    
    Dictionary<String, Object> mqttProperties = mqttConfig.getProperties();
    // Asserts a never-updated configuration, for which Configuration Admin reports null
    // properties.
    Assert.assertNull(mqttProperties);
    
    mqttProperties = new Hashtable<>();
    mqttProperties.put( "brokerUrl", "tcp://localhost:1883");
    mqttProperties.put( "type", "mqtt");
    
    Dictionary<String, Object> wsProperties = wsConfig.getProperties();
    Assert.assertNull(wsProperties);
    
    wsProperties = new Hashtable<>();
    wsProperties.put( "brokerUrl", "ws://localhost:8888");
    wsProperties.put( "type", "ws");
    wsConfig.update(wsProperties);
    
    // Both updates are made before either service lookup.
    mqttConfig.update(mqttProperties);

    Filter mqttFilter = FrameworkUtil.createFilter("(type=mqtt)");

    // get messaging service
    MessagingService mqttService = getService(mqttFilter, 30000L);

    // sanity
    Assert.assertNotNull(mqttService);
    
    Filter wsFilter = FrameworkUtil.createFilter("(type=ws)");

    // get messaging service
    MessagingService wsService = getService(wsFilter, 30000L);

    // sanity
    Assert.assertNotNull(wsService);
    
    // Three subscriptions across two services, each a separate push stream until they are merged
    // below.
    PushStream<Message> subscribe01 = mqttService.subscribe("mqtt.temperatur");
    PushStream<Message> subscribe02 = wsService.subscribe("/events");
    PushStream<Message> subscribe03 = mqttService.subscribe("mqtt.wind");
    // coalesce(5, f) collects five strings and emits one result of f for them. Here f shortens
    // each string and joins the five with commas, so "a".."e" give "a,b,c,d,e". Replacement order
    // matters. "locationId" is replaced before "location", or it would become "lId". "time" runs
    // first, so "timestamp" becomes "tstamp" and then "t" at the "tstamp" step. replaceAll treats
    // each pattern as a regular expression.
    PushStream<Message> merge = subscribe01.merge(subscribe02).merge(subscribe03);
    
    // join batches of 5 shortened messages into one comma separated string
    merge
    .map(this::convertMessageToString)
    .coalesce(5, (Collection<String> c) -> c.stream().map(i -> i
        .replaceAll("locationId", "l")
        .replaceAll("location", "l")
        .replaceAll("client", "l")
        .replaceAll("value", "v")
        .replaceAll("unit:\"mps\", ", "")
        .replaceAll("time", "t")
        .replaceAll("tstamp", "t")
        .replaceAll("timestamp", "t"))
        .collect(Collectors.joining(",")))
    .forEach(str -> System.out.println("Merged push stream in 'batch-mode': " + str) );
    
    // send message
    mqttService.publish("mqtt.temperatur", ByteBuffer.wrap("start c-mqtt01".getBytes()));
    // The latch is never counted down, so await is a fixed 5-second pause that lets messages build
    // toward a batch of five.
    CountDownLatch waitLatch = new CountDownLatch(1);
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
    // A second stop message on the temperature topic, matching the "c-mqtt02" start sent earlier.
    mqttService.publish("mqtt.temperatur", ByteBuffer.wrap("stop c-mqtt02".getBytes()));
    mqttService.publish("mqtt.wind", ByteBuffer.wrap("stop c-mqtt03".getBytes()));
    wsService.publish("/events", ByteBuffer.wrap("stop".getBytes()));
  }

  /**
   * Decodes the payload's entire backing array with the platform default charset; array() throws
   * unless the buffer is writable and array-backed.
   */
  private String convertMessageToString(Message message) {
    return new String(message.payload().array());
  }
}
