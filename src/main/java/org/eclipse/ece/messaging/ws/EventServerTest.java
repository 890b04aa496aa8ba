/*
 * Runs as a client of an EventServer already listening at WS_BROKER_URL + WS_PATH. The first test
 * expects values after "start" and silence after "stop", which is sent as a binary frame. It then
 * expects values again after a second "start". The second test drives an EventSocket directly,
 * without a connection, and checks that its timer thread ends on close.
 */
package org.eclipse.ece.messaging.ws;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.ece.messaging.core.ITestConstants;
import org.eclipse.jetty.websocket.api.StatusCode;
import org.junit.Assert;
import org.junit.Test;

/**
 * A client of the running EventServer: values come between "start" and "stop", sent as text or
 * binary.
 */
public class EventServerTest {

  /**
   * Group 1 captures the value; the client must be "ws-server".
   */
  private static final Pattern VALUE =
      Pattern.compile("\\{ client:\"ws-server\", value: (\\d+), timestamp:\\d+\\}");

  @Test
  public void testValuesBetweenStartAndStop() throws Exception {
    // A blocking queue lets the test thread wait, through poll with a timeout, for text delivered
    // on the WebSocket's thread.
    BlockingQueue<String> received = new LinkedBlockingQueue<>();
    WebSocket socket = HttpClient.newHttpClient().newWebSocketBuilder()
        .buildAsync(URI.create(ITestConstants.WS_BROKER_URL + ITestConstants.WS_PATH), new WebSocket.Listener() {

          @Override
          public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
            received.add(data.toString());
            // Each request(1) allows one more message; without it the listener receives nothing
            // after the current one.
            ws.request(1);
            return null;
          }
        }).join();

    socket.sendText("start", true).join();
    String message = received.poll(3, TimeUnit.SECONDS);
    Assert.assertNotNull(message);
    Matcher m = VALUE.matcher(message);
    Assert.assertTrue(message, m.matches());
    int value = Integer.parseInt(m.group(1));
    // The first value must lie in 0..24.
    Assert.assertTrue(message, value >= 0 && value <= 24);

    socket.sendBinary(ByteBuffer.wrap("stop".getBytes()), true).join();
    // Waits 500 ms so values sent before the stop arrive and are cleared; none may then come
    // within 3 seconds.
    Thread.sleep(500);
    received.clear();
    Assert.assertNull(received.poll(3, TimeUnit.SECONDS));

    socket.sendText("start", true).join();
    Assert.assertNotNull(received.poll(3, TimeUnit.SECONDS));
    socket.sendClose(WebSocket.NORMAL_CLOSURE, "").join();
  }

  @Test
  public void testCloseWithoutStopEndsTheTimer() throws Exception {
    // No server is involved: the handler methods are called directly on a new socket.
    EventSocket socket = new EventSocket();
    socket.onWebSocketText("start");
    socket.onWebSocketClose(StatusCode.NORMAL, "gone");
    for (Thread t : Thread.getAllStackTraces().keySet()) {
      // A "msg-timer" thread still alive after a join of up to 2000 ms fails the test.
      if (t.getName().equals("msg-timer")) {
        t.join(2000);
        Assert.assertFalse(t.isAlive());
      }
    }
  }
}
