/*
 * Serves as a test fixture that runs three simulated MQTT sensor clients against the local broker
 * and gives subclasses helpers to fetch OSGi configurations and services. setup stores the bundle
 * context and then connects the clients. The helpers assert that the context is set, so setup or
 * setBundleContext must come first. teardown stops each client that setup started.
 */
package org.eclipse.ece.messaging.core;

import org.eclipse.ece.messaging.mqtt.MQTTClient;
import org.junit.Assert;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Filter;
import org.osgi.framework.ServiceReference;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.util.tracker.ServiceTracker;

public class BasicExampleTest implements ITestConstants {

  private BundleContext context;
  private MQTTClient mqttClient01;
  private MQTTClient mqttClient02;
  private MQTTClient mqttClient03;

  public void setup(final BundleContext context) {
    setBundleContext(context);
    // Create a MQTTClient
    mqttClient01 = new MQTTClient("c-mqtt01", MQTT_BROKER_URL, MQTT_TOPIC_TEMP,
        MESSAGE_TEMPLATE_TEMPERATURE_01, 15, 23);
    // Connecting only subscribes: a client publishes once a message starting with "start" and
    // ending with its name arrives on its topic.
    mqttClient01.startClient();

    // Both temperature clients share one topic and draw values from 15 to 23 and from 18 to 22,
    // both inclusive.
    mqttClient02 = new MQTTClient("c-mqtt02", MQTT_BROKER_URL, MQTT_TOPIC_TEMP,
        MESSAGE_TEMPLATE_TEMPERATURE_02, 18, 22);
    mqttClient02.startClient();

    mqttClient03 = new MQTTClient("c-mqtt03", MQTT_BROKER_URL, MQTT_TOPIC_WIND, MESSAGE_TEMPLATE_WIND, 0, 18);
    mqttClient03.startClient();
  }

  public void teardown() {
    mqttClient01.stopClient();
    mqttClient02.stopClient();
    mqttClient03.stopClient();
  }

  public void setBundleContext(final BundleContext context) {
    this.context = context;

  }

  protected Configuration getConfiguration(String configId) throws Exception {
    Assert.assertNotNull(context);

    ServiceReference<?>[] allServiceReferences = context.getAllServiceReferences(ConfigurationAdmin.class.getName(),
        null);
    Assert.assertNotNull(allServiceReferences);
    // Exactly one ConfigurationAdmin must be registered, or the assertion fails here.
    Assert.assertEquals(1L, allServiceReferences.length);
    ServiceReference<?> cmRef = allServiceReferences[0];
    Object service = context.getService(cmRef);

    Assert.assertNotNull(service);
    Assert.assertTrue(service instanceof ConfigurationAdmin);
    ConfigurationAdmin cm = (ConfigurationAdmin) service;
    Configuration clientConfig = cm.getConfiguration(configId, "?");
    Assert.assertNotNull(clientConfig);
    return clientConfig;
  }

  protected <T> T getService(Class<T> clazz, long timeout) throws InterruptedException {
    Assert.assertNotNull(context);
    // With a null customizer the tracker holds the service objects themselves. waitForService
    // returns null if none appears within timeout milliseconds, and a timeout of 0 waits with no
    // limit.
    ServiceTracker<T, T> tracker = new ServiceTracker<>(context, clazz, null);
    tracker.open();
    return tracker.waitForService(timeout);
  }

  protected <T> T getService(Filter filter, long timeout) throws InterruptedException {
    Assert.assertNotNull(context);
    ServiceTracker<T, T> tracker = new ServiceTracker<>(context, filter, null);
    tracker.open();
    return tracker.waitForService(timeout);
  }
}
