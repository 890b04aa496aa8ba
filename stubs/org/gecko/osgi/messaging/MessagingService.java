/*
 * Stand-in replacement for the messaging API that the examples import; the real one is not to be
 * had here. It holds only what the examples call.
 */
package org.gecko.osgi.messaging;

import java.nio.ByteBuffer;

import org.osgi.util.pushstream.PushStream;

/**
 * Publishes to and subscribes to topics of a messaging broker.
 */
public interface MessagingService {

  void publish(String topic, ByteBuffer content) throws Exception;

  /**
   * Every subscription of a topic gets every message that arrives on it.
   */
  PushStream<Message> subscribe(String topic) throws Exception;
}
