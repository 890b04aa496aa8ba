/*
 * Stand-in replacement for the messaging API's websocket service, which is not to be had here: a
 * small working one on the JDK's WebSocket client.
 */
package org.gecko.osgi.messaging;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;

import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.ConfigurationPolicy;
import org.osgi.service.component.annotations.Deactivate;

/**
 * Exists while the configuration "WSService" exists; its properties (brokerUrl, type=ws) are the
 * service properties. A topic is a path under brokerUrl, with one connection each.
 */
@Component(service = MessagingService.class, configurationPid = "WSService",
    configurationPolicy = ConfigurationPolicy.REQUIRE)
public class WSService extends TopicStreams {

  private final HttpClient http = HttpClient.newHttpClient();

  private final Map<String, WebSocket> sockets = new ConcurrentHashMap<>();

  private String brokerUrl;

  @Activate
  void activate(Map<String, Object> properties) {
    brokerUrl = (String) properties.get("brokerUrl");
  }

  @Deactivate
  void deactivate() {
    closeStreams();
    sockets.values().forEach(s -> s.sendClose(WebSocket.NORMAL_CLOSURE, ""));
  }

  @Override
  protected void open(String topic) {
    socket(topic);
  }

  /**
   * Sends the bytes as a binary frame over the topic's connection.
   */
  @Override
  public void publish(String topic, ByteBuffer content) {
    socket(topic).sendBinary(content, true).join();
  }

  private WebSocket socket(String topic) {
    return sockets.computeIfAbsent(topic, t -> http.newWebSocketBuilder()
        .buildAsync(URI.create(brokerUrl + t), new WebSocket.Listener() {

          @Override
          public CompletionStage<?> onText(WebSocket socket, CharSequence data, boolean last) {
            push(t, data.toString().getBytes());
            socket.request(1);
            return null;
          }

          @Override
          public CompletionStage<?> onBinary(WebSocket socket, ByteBuffer data, boolean last) {
            byte[] bytes = new byte[data.remaining()];
            data.get(bytes);
            push(t, bytes);
            socket.request(1);
            return null;
          }
        }).join());
  }
}
