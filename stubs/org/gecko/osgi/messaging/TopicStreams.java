/*
 * Stand-in replacement: part of the small working messaging services that replace the messaging
 * API's own, which are not to be had here.
 */
package org.gecko.osgi.messaging;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.osgi.util.pushstream.PushStream;
import org.osgi.util.pushstream.PushStreamProvider;
import org.osgi.util.pushstream.SimplePushEventSource;

/**
 * One push event source per topic, and one push stream on it for each subscription.
 */
abstract class TopicStreams implements MessagingService {

  private final PushStreamProvider provider = new PushStreamProvider();

  private final Map<String, SimplePushEventSource<Message>> sources = new ConcurrentHashMap<>();

  /**
   * Makes the broker deliver the topic's messages to {@link #push(String, byte[])}; called on
   * every subscription of the topic.
   */
  protected abstract void open(String topic) throws Exception;

  @Override
  public PushStream<Message> subscribe(String topic) throws Exception {
    SimplePushEventSource<Message> source =
        sources.computeIfAbsent(topic, t -> provider.buildSimpleEventSource(Message.class).build());
    open(topic);
    return provider.createStream(source);
  }

  protected void push(String topic, byte[] payload) {
    SimplePushEventSource<Message> source = sources.get(topic);
    if (source != null) {
      source.publish(() -> ByteBuffer.wrap(payload));
    }
  }

  /**
   * Ends every subscription.
   */
  protected void closeStreams() {
    sources.values().forEach(SimplePushEventSource::close);
    sources.clear();
  }
}
