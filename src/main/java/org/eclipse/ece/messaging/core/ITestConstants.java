package org.eclipse.ece.messaging.core;

public interface ITestConstants {

  /**
   * The first %d takes the value, %s the client name and the last %d the timestamp.
   */
  public static final String MESSAGE_TEMPLATE_TEMPERATURE_01 = "{ locationId:\"kitchen\", value: %d, c:\"%s\", time:%d}";
  public static final String MESSAGE_TEMPLATE_TEMPERATURE_02 = "{ locationId:\"office\", value: %d, c:\"%s\", time:%d}";
  public static final String MESSAGE_TEMPLATE_WIND = "{ location:\"garden\", value: %d, src:\"%s\", unit:\"mps\", timestamp:%d}";

  /**
   * The temperature clients share this topic, so each receives the other's messages as well as its
   * own.
   */
  public static final String MQTT_TOPIC_TEMP = "mqtt.temperatur";
  public static final String MQTT_TOPIC_WIND = "mqtt.wind";

  public static final String WS_PATH = "/events";
  /**
   * Both broker addresses assume a local broker on these ports.
   */
  public static final String MQTT_BROKER_URL = "tcp://localhost:1883";
  public static final String WS_BROKER_URL = "ws://localhost:8888";

}
