/*
 * Checks, through the OSGi MessagingService, that a command on the shared temperature topic starts
 * or stops only the sensor it names. before() creates an "MQTTService" configuration and waits for
 * the matching service. after() deletes that configuration again. The tests time everything with
 * sleeps. Values arrive on the push stream's thread and are read and cleared on the test thread.
 */
package org.eclipse.ece.messaging.mqtt;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.ece.messaging.core.BasicExampleTest;
import org.gecko.osgi.messaging.MessagingService;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.service.cm.Configuration;

/**
 * The sensors of setup, seen through the MQTT messaging service: each acts only on the commands
 * that end with its own name.
 */
public class MQTTClientTest extends BasicExampleTest {

  /**
   * Group 1 captures the value digits; only payloads from location "kitchen" and c "c-mqtt01"
   * match, so a value from any other sensor fails the match assertion.
   */
  private static final Pattern KITCHEN_VALUE =
      Pattern.compile("\\{ locationId:\"kitchen\", value: (\\d+), c:\"c-mqtt01\", time:\\d+\\}");

  private final BundleContext context = FrameworkUtil.getBundle(MQTTClientTest.class).getBundleContext();

  private Configuration mqttConfig;

  private MessagingService service;

  @Before
  public void before() throws Exception {
    setup(context);
    mqttConfig = getConfiguration("MQTTService");
    Hashtable<String, Object> p = new Hashtable<>();
    p.put("brokerUrl", MQTT_BROKER_URL);
    p.put("type", "mqtt");
    mqttConfig.update(p);
    // Waits up to 30000 ms for a service whose properties contain type=mqtt, which the
    // configuration updated just above supplies.
    service = getService(FrameworkUtil.createFilter("(type=mqtt)"), 30000L);
    Assert.assertNotNull(service);
  }

  @After
  public void after() throws IOException {
    teardown();
    mqttConfig.delete();
  }

  @Test
  public void testOnlyTheNamedSensorStartsAndStops() throws Exception {
    // A copy-on-write list lets the stream thread add while the test thread iterates and clears
    // without a ConcurrentModificationException.
    List<String> values = new CopyOnWriteArrayList<>();
    // The test's own "start"/"stop" commands come back on the same topic; the "{" filter keeps
    // only sensor values.
    service.subscribe(MQTT_TOPIC_TEMP)
        .map(m -> new String(m.payload().array()))
        .filter(s -> s.startsWith("{"))
        .forEach(values::add);
    service.publish(MQTT_TOPIC_TEMP, ByteBuffer.wrap("start c-mqtt01".getBytes()));
    Thread.sleep(3000);

    // c-mqtt02 shares the topic and got the command too, but was not named in it
    Assert.assertFalse(values.isEmpty());
    for (String value : values) {
      Matcher m = KITCHEN_VALUE.matcher(value);
      Assert.assertTrue(value, m.matches());
      int v = Integer.parseInt(m.group(1));
      // Every value must lie in 15..23; for example "value: 24" fails here.
      Assert.assertTrue(value, v >= 15 && v <= 23);
    }

    service.publish(MQTT_TOPIC_TEMP, ByteBuffer.wrap("stop c-mqtt01".getBytes()));
    // The 500 ms pause lets values already in flight arrive before the clear, so the next 2500 ms
    // must stay silent.
    Thread.sleep(500);
    values.clear();
    Thread.sleep(2500);
    Assert.assertEquals(List.of(), values);

    // A second start shows that a stopped sensor can be started again.
    service.publish(MQTT_TOPIC_TEMP, ByteBuffer.wrap("start c-mqtt01".getBytes()));
    Thread.sleep(3000);
    Assert.assertFalse(values.isEmpty());
  }

  @Test
  public void testStopClientEndsThePublishing() throws Exception {
    MQTTClient sensor = new MQTTClient("c-mqtt04", MQTT_BROKER_URL, MQTT_TOPIC_WIND, MESSAGE_TEMPLATE_WIND, 0, 18);
    sensor.startClient();
    service.publish(MQTT_TOPIC_WIND, ByteBuffer.wrap("start c-mqtt04".getBytes()));
    Thread.sleep(1500);
    sensor.stopClient();
    // A thread named "timer-c-mqtt04" that is still alive after a join of up to 2000 ms fails the
    // test.
    for (Thread t : Thread.getAllStackTraces().keySet()) {
      if (t.getName().equals("timer-c-mqtt04")) {
        t.join(2000);
        Assert.assertFalse(t.isAlive());
      }
    }
  }
}
