/*
 * Registers EventSocket with Jetty's WebSocket servlet factory, so each upgraded connection is
 * handled by an EventSocket.
 */
package org.eclipse.ece.messaging.ws;

import org.eclipse.jetty.websocket.servlet.WebSocketServlet;
import org.eclipse.jetty.websocket.servlet.WebSocketServletFactory;

public class EventServlet extends WebSocketServlet {

    @Override
    public void configure(WebSocketServletFactory factory) {
        factory.register(EventSocket.class);
    }
}
