package org.eclipse.ece.messaging.ws;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;

/**
 * Serves the EventServlet at ws://localhost:8888/events. It runs outside the OSGi framework.
 */
public class EventServer {

    public static void main(String[] args) throws Exception {
        Server server = new Server(8888);
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(EventServlet.class, "/events");
        server.setHandler(context);
        server.start();
        // Blocks main until the server stops, which keeps the process running.
        server.join();
    }
}
