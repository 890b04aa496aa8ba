/*
 * Serves a WebSocket connection: a text or binary "start" message begins sending a random-value
 * message about every 1.5 seconds, and "stop" or closing the connection ends it. The connect
 * callback stores the session in an atomic reference, which the timer thread reads before each
 * send and the close callback clears. Each start replaces the timer, and the shared task does the
 * formatting and sending.
 */
package org.eclipse.ece.messaging.ws;

import java.io.IOException;
import java.util.Formatter;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.WebSocketAdapter;

public class EventSocket extends WebSocketAdapter {

    private final Logger logger = Logger.getLogger("wsServerSocket");

    /**
     * The keys are unquoted, so the payload is not strict JSON.
     */
    public static final String MESSAGE_TEMPLATE = "{ client:\"%s\", value: %d, timestamp:%d}";

    /**
     * Written by Jetty callback threads and read by the timer thread, hence the atomic reference;
     * null before connect and after close.
     */
    private AtomicReference<Session> session =
            new AtomicReference<Session>(null);

    private Timer timer = new Timer("msg-timer");
    /**
     * A TimerTask can be scheduled only once, so each "start" runs this one from a new task on a new
     * timer.
     */
    private TimerTask task =
            new TimerTask() {
                @Override
                public void run() {
                    if (session.get() != null) {
                        try {
                            if (session.get() != null && session.get().isOpen()) {
                                long ts = System.currentTimeMillis();
                                // The upper bound is exclusive, so values range from 0 to 24.
                                int value = ThreadLocalRandom.current().nextInt(0, 25);

                                Formatter formatter = new Formatter();
                                String content =
                                        formatter.format(MESSAGE_TEMPLATE, "ws-server",
                                                value, ts).toString();
                                formatter.close();

                                logger.info("Server send: " + content);
                                // A send failure is only logged; the timer keeps running and tries
                                // again on the next tick.
                                session.get().getRemote().sendString(content);
                            } else {
                                logger.info("Session is closed");
                            }
                        } catch (IOException e) {
                            logger.log(Level.SEVERE, "Exception during sending of message", e);
                        }
                    }
                }
            };

    /**
     * Cancelling first keeps repeated "start" messages from stacking timers, and a cancelled Timer
     * rejects new schedules, so a fresh one is built. The first run comes after 10 ms, then runs
     * repeat with 1500 ms between them.
     */
    private void startTimer() {
        timer.cancel();
        timer = new Timer("msg-timer");
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                task.run();
            }
        }, 10L, 1500L);
    }

    @Override
    public void onWebSocketConnect(Session sess) {
        super.onWebSocketConnect(sess);
        this.session.set(sess);
        logger.info("Server socket connected: " + sess);
    }

    @Override
    public void onWebSocketText(String message) {
        super.onWebSocketText(message);

        logger.info("Received TEXT message: " + message);

        // Matching ignores case, so "START" also starts; after a stop, another start builds a new
        // timer.
        if (message.equalsIgnoreCase("start") && session != null) {
            logger.info("Starting timer");
            startTimer();
        }
        if (message.equalsIgnoreCase("stop") && session != null) {
            logger.info("Stopping timer");
            timer.cancel();
        }
    }

    @Override
    public void onWebSocketBinary(byte[] payload, int offset, int len) {
        super.onWebSocketBinary(payload, offset, len);
        // Bytes are decoded with the platform default charset before the same start/stop matching
        // as text messages.
        String string = new String(payload, offset, len);

        logger.info("Server socket: Received BIN message: with length " + len + " [" + string + "]");

        if (string.equalsIgnoreCase("start") && session != null) {
            logger.info("Starting timer");
            startTimer();
        }
        if (string.equalsIgnoreCase("stop") && session != null) {
            logger.info("Stopping timer");
            timer.cancel();
        }
    }

    @Override
    public void onWebSocketClose(int statusCode, String reason) {
        super.onWebSocketClose(statusCode, reason);
        if (session.get() != null) {
            // The session is cleared and the timer cancelled here, so no further sends are
            // attempted after close.
            session.get().close();
        }
        session.set(null);
        timer.cancel();
        logger.info("Server socket Closed: [" + statusCode + "] " + reason);
    }

    @Override
    public void onWebSocketError(Throwable cause) {
        super.onWebSocketError(cause);
        logger.log(Level.SEVERE, "Server socket error", cause);
    }

}
