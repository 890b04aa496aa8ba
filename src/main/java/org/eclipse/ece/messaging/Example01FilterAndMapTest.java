/*
 * Publishes to one MQTT topic and reads it through two parallel push streams: one prints every
 * payload as it arrives, the other decodes payloads to strings and keeps only those containing
 * "mqtt02". The test first gives the freshly created "MQTTService" configuration a broker URL and
 * type, then looks up the messaging service through a matching filter. After subscribing, it
 * alternates publishes with fixed pauses so the streams have time to print. setup runs before each
 * test and teardown after it, followed by deletion of the configuration the test created.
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
 * In this example we create 2 subscriptions for the same topic in parallel. One of the subscriptions is configured to execute some filtering and mapping of Message objects into printable strings before they are handed
 * over to the callbacks of the OSGi register Consumer. 
 *
 */
@RunWith(MockitoJUnitRunner.class)
public class Example01FilterAndMapTest extends BasicExampleTest {

  /**
   * FrameworkUtil.getBundle returns null when this class was not loaded from an OSGi bundle, and
   * construction then fails with a NullPointerException.
   */
  private final BundleContext context = FrameworkUtil.getBundle(Example01FilterAndMapTest.class).getBundleContext();
  
  /**
   * Held in fields rather than locals so that after() can still delete a configuration when the
   * test fails partway through.
   */
  private Configuration mqttConfig = null;
  private Configuration wsConfig = null;
  
  @Before
  public void before() throws MqttException {
    setup(context);
  }

  @After
  public void after() throws MqttException, IOException {
    // Inherited teardown runs before the configurations are deleted, and nulling the fields keeps
    // a later after() call from deleting them twice.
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
  public void testFilterAndMap() throws Exception {
    mqttConfig = getConfiguration("MQTTService");
    Assert.assertNotNull(mqttConfig);
    
    Dictionary<String, Object> p = mqttConfig.getProperties();
    // Configuration Admin returns null properties for a configuration that has never been updated,
    // so this asserts the configuration is fresh.
    Assert.assertNull(p);
    
    p = new Hashtable<>();
    p.put( "brokerUrl", "tcp://localhost:1883");
    p.put( "type", "mqtt");
    
    mqttConfig.update(p);

    // Matches services whose type property is "mqtt", the same value written into the
    // configuration above.
    Filter mqttFilter = FrameworkUtil.createFilter("(type=mqtt)");

    // get messaging service
    MessagingService messagingService = getService(mqttFilter, 30000L);

    // sanity
    Assert.assertNotNull(messagingService);
    
    // send message
    messagingService.publish("mqtt.temperatur", ByteBuffer.wrap("start c-mqtt01".getBytes()));
   
    // subscribe
    PushStream<Message> subscribe01 = messagingService.subscribe("mqtt.temperatur");
    // No filter on this stream, so every payload on the topic is printed, whichever client name it
    // carries.
    subscribe01.forEach(m -> System.out.println("Push stream 01: "+new String(m.payload().array())));
    
    PushStream<Message> subscribe02 = messagingService.subscribe("mqtt.temperatur");
    // Map runs before filter so the filter can test text. For example, "start c-mqtt02" passes and
    // is printed, while "start c-mqtt01" and "stop c-mqtt01" are dropped.
    subscribe02
    .map(this::convertMessageToString)
    .filter(s->s.contains("mqtt02"))
    .forEach(str -> System.out.println("Push stream 02 with filtering and mapping: " + str) );
    
    // publish new mesages
    CountDownLatch waitLatch = new CountDownLatch(1);
    // Nothing ever counts this latch down, so await always returns only after the full 10 seconds,
    // which makes it a fixed pause.
    waitLatch.await(10, TimeUnit.SECONDS);
    
    messagingService.publish("mqtt.temperatur", ByteBuffer.wrap("start c-mqtt02".getBytes()));
    
    waitLatch = new CountDownLatch(1);
    waitLatch.await(10, TimeUnit.SECONDS);
    
    // stop both clients
    messagingService.publish("mqtt.temperatur", ByteBuffer.wrap("stop c-mqtt01".getBytes()));
    
    waitLatch = new CountDownLatch(1);
    waitLatch.await(10, TimeUnit.SECONDS);
    
    messagingService.publish("mqtt.temperatur", ByteBuffer.wrap("stop c-mqtt02".getBytes()));
  }

  /**
   * Decodes the payload's whole backing array with the platform default charset. array() throws
   * for a buffer that is read-only or not backed by an array.
   */
  private String convertMessageToString(Message message) {
    return new String(message.payload().array());
  }
}
