/*
 * Simulates a sensor over MQTT. Each instance connects to a broker, subscribes to the topic it
 * publishes on and, once told to, publishes a formatted random reading every second. Control
 * messages on that topic switch publishing on and off, and the callback thread and the timer
 * threads share the timer, the publishing flag and the client.
 */
package org.eclipse.ece.messaging.mqtt;

import java.util.Formatter;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ThreadLocalRandom;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttPersistenceException;

public class MQTTClient {

  private final Logger logger = Logger.getLogger("mqttClient");

  /**
   * Volatile because startTimer replaces it from the MQTT callback thread while stopClient reads
   * it from the caller's thread.
   */
  private volatile Timer timer;

  private final String url;

  private final String topic;

  private final String name;

  private final int minValue;

  private final int maxValue;

  private final String messageTemplate;

  private MqttClient mqttClient;

  private boolean running = false;

  /**
   * Remembers a start request, so a later startClient resumes publishing after reconnecting.
   */
  private boolean publishing = false;

  /**
   * Only run from wrapper tasks in startTimer and never scheduled itself, so this single instance
   * can be reused.
   */
  private TimerTask task = new TimerTask() {
    @Override
    public void run() {
      long ts = System.currentTimeMillis();
      // The bound is exclusive, so adding one makes maxValue reachable; for example, 15 and 23
      // draw values from 15 to 23. minValue must not exceed maxValue, or nextInt throws.
      int value = ThreadLocalRandom.current().nextInt(minValue, maxValue + 1);
      Formatter formatter = new Formatter();
      // The arguments follow the template's order: value, client name, timestamp.
      String content = formatter.format(messageTemplate, value, name, ts).toString();
      formatter.close();
      MqttMessage msg = new MqttMessage(content.getBytes());
      try {
        synchronized (mqttClient) {
          mqttClient.publish(topic, msg);
        }
      } catch (MqttPersistenceException e) {
        logger.log(Level.SEVERE, "Persistence error on publish for client " + name, e);
      } catch (MqttException e) {
        logger.log(Level.SEVERE, "Mqtt error on publish for client " + name, e);
      }
    }
  };

  public MQTTClient(String name, String url, String topic, String messageTemplate, int minValue, int maxValue) {
    this.name = name;
    this.url = url;
    this.topic = topic;
    this.messageTemplate = messageTemplate;
    this.minValue = minValue;
    this.maxValue = maxValue;
    this.timer = new Timer("timer-" + name);
  }

  public boolean isRunning() {
    return running;
  }

  public void startClient() {
    try {
      mqttClient = new MqttClient(url, name);
      mqttClient.connect();
      connectClient(topic);
      // Set only after connecting and subscribing succeed. On failure the error is logged and
      // running is not set.
      running = true;
      if (publishing) {
        startTimer();
      }
    } catch (MqttException e) {
      logger.log(Level.SEVERE, "Error starting Mqtt client  " + name, e);
    }
  }

  public void stopClient() {
    // Cancelling first stops further scheduled publishes before the connection closes.
    timer.cancel();
    try {
      mqttClient.disconnect();
      mqttClient.close();
    } catch (MqttException e) {
      logger.log(Level.SEVERE, "Error stopping Mqtt client  " + name, e);
    }
    running = false;
  }

  private void startTimer() {
    // A cancelled Timer cannot schedule again, so the old one is cancelled and replaced. This also
    // drops any earlier schedule, so repeated start messages never stack up publishers.
    timer.cancel();
    timer = new Timer("timer-" + name);
    timer.schedule(new TimerTask() {
      @Override
      public void run() {
        task.run();
      }
    }, 10, 1000);
  }

  private void connectClient(String topic) throws MqttException {
    mqttClient.subscribe(topic);
    mqttClient.setCallback(new MqttCallback() {

      @Override
      public void messageArrived(String topic, MqttMessage message) throws Exception {
        String v = new String(message.getPayload());
        // The client's own readings also arrive here because it subscribes to its publish topic.
        // The templates in use begin with "{", so they match neither control prefix.
        if (v.startsWith("start") && v.endsWith(name)) {
          logger.info("Starting timer task for cient " + name);
          // A TimerTask can be scheduled only once, so each start message runs the task from a new
          // one on a new timer.
          publishing = true;
          startTimer();
        }
        if(v.startsWith("stop") && v.endsWith(name)) {
          logger.info("Stopping timer task for cient " + name);
          publishing = false;
          timer.cancel();
        }
      }

      @Override
      public void deliveryComplete(IMqttDeliveryToken token) {
      }

      @Override
      public void connectionLost(Throwable cause) {
      }
    });
  }

}
