/*
 * Stand-in replacement for the messaging API that the examples import; the real one is not to be
 * had here. It holds only what the examples call.
 */
package org.gecko.osgi.messaging;

import java.nio.ByteBuffer;

/**
 * A message received on a topic.
 */
public interface Message {

  /**
   * A heap buffer that wraps exactly the payload bytes.
   */
  ByteBuffer payload();
}
