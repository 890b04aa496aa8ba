/*
 * Opens two subscriptions on the same MQTT topic to compare a stream with back pressure against
 * one without. The first stream returns a 1500 ms back-pressure value for every message; the
 * second stream does not adjust it. Each consumer keeps the time of its last message in its own
 * AtomicLong and prints the gap since that time. The test configures the service, looks it up by
 * type, publishes a start message, subscribes, and pauses. It then publishes a stop message and
 * pauses again so the output can continue.
 */
package org.eclipse.ece.messaging;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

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
 * In this example we subscribe to the same topic on the same messaging service and showing the back pressure behaviour of a PushStream.
 *
 */
@RunWith(MockitoJUnitRunner.class)
public class Example05BackPressureTest extends BasicExampleTest {

  /**
   * getBundle returns null outside a bundle, which makes this initializer throw.
   */
  private final BundleContext context = FrameworkUtil.getBundle(Example05BackPressureTest.class).getBundleContext();
  
  /**
   * The only configuration in this example, deleted in after() if it was created.
   */
  private Configuration mqttConfig = null;
  
  @Before
  public void before() throws MqttException {
    setup(context);
  }

  @After
  public void after() throws MqttException, IOException {   
    // teardown first, then deletion; the null check covers a test that failed before the
    // configuration was created.
    teardown();
    if(mqttConfig != null) {
      mqttConfig.delete();
      mqttConfig=null;
    }
  }

  @Test
  public void testPushstreamBackpressure() throws Exception {
    mqttConfig = getConfiguration("MQTTService");
    
    Dictionary<String, Object> mqttProperties = mqttConfig.getProperties();
    // Fails unless the configuration has never been updated, because only then are its properties
    // null.
    Assert.assertNull(mqttProperties);
    
    mqttProperties = new Hashtable<>();
    mqttProperties.put( "brokerUrl", "tcp://localhost:1883");
    mqttProperties.put( "type", "mqtt");
    
    mqttConfig.update(mqttProperties);

    // Matches the "mqtt" type property written into the configuration above.
    Filter mqttFilter = FrameworkUtil.createFilter("(type=mqtt)");

    // get messaging service
    MessagingService mqttService = getService(mqttFilter, 30000L);

    // sanity
    Assert.assertNotNull(mqttService);
    
    // time of the last message seen by each consumer
    AtomicLong al1 = new AtomicLong( System.currentTimeMillis() );
    // Both timestamps start at construction time, so each stream's first "took" value also counts
    // the subscribe calls and any delay before its first message.
    AtomicLong al2 = new AtomicLong( System.currentTimeMillis() );
    
    // send message
    mqttService.publish("mqtt.temperatur", ByteBuffer.wrap("start c-mqtt01".getBytes()));
    
    // Subscribed after the start message was published, so that publish happens before this stream
    // exists.
    PushStream<Message> subscribe01 = mqttService.subscribe("mqtt.temperatur");
    subscribe01
    .adjustBackPressure(m -> 1500L)
    .map(this::convertMessageToString)
    .forEach(s -> { 
        long currentTime = System.currentTimeMillis();
        // getAndSet stores the new time and returns the previous one in one atomic step, so each
        // gap is measured from the message just before it.
        long oldTime = al1.getAndSet(currentTime);
        // For example, an old time of 1000 and a current time of 2500 print "took 1500ms", the
        // back-pressure value this stream requests.
        long time = currentTime - oldTime;
        System.out.println( "Push stream 1 back-pressure: \'" + s + "\' took " + time +"ms");
      } );
    
    // The same topic again, with no back-pressure adjustment, so its gaps reflect only how fast
    // messages arrive.
    PushStream<Message> subscribe02 = mqttService.subscribe("mqtt.temperatur");
    subscribe02
    .map(this::convertMessageToString)
    .forEach(s -> {
      long currentTime = System.currentTimeMillis();
      // Uses al2, so this stream's timing is kept apart from stream 1's.
      long oldTime = al2.getAndSet(currentTime);
      long time = currentTime - oldTime;
      System.out.println( "Push stream 2 no back-pressure: \'" + s + "\' took " + time +"ms");
    });
    
    // wait while messages arrive
    CountDownLatch waitLatch = new CountDownLatch(1);
    // Never counted down, so this waits the full 10 seconds while both streams print.
    waitLatch.await(10, TimeUnit.SECONDS);
    
    // stop stream
    mqttService.publish("mqtt.temperatur", ByteBuffer.wrap("stop c-mqtt01".getBytes()));
    // Marks in the output the point after which any lines still printed by stream 1 are messages
    // delayed by back pressure.
    System.out.println("Stop producing data for both push streams");
    waitLatch = new CountDownLatch(1);
    // The second 10-second pause keeps the test running after the stop message, so messages still
    // held back can be printed.
    waitLatch.await(10, TimeUnit.SECONDS);
  }

  /**
   * Decodes the whole backing array of the payload with the platform default charset; array()
   * throws for buffers that are not array-backed or are read-only.
   */
  private String convertMessageToString(Message message) {
    return new String(message.payload().array());
  }
}
