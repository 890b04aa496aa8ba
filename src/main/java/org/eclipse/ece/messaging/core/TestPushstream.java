/*
 * Exercises OSGi PushStreams fed by timer-driven SimplePushEventSources: one test merges three
 * sources into one stream, one paces delivery with back pressure, and one maps strings with Java
 * streams. The tests assert nothing and only print, so the console output is the result. No
 * CountDownLatch is ever counted down, so each await acts as a timed sleep while the timer threads
 * publish.
 */
package org.eclipse.ece.messaging.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.junit.Test;
import org.osgi.util.pushstream.PushStream;
import org.osgi.util.pushstream.PushStreamProvider;
import org.osgi.util.pushstream.SimplePushEventSource;

public class TestPushstream {

  /**
   * Merge and collect different PushStreams into a single pushstream and print
   * them out.
   * 
   * @throws InterruptedException
   */
  @Test
  public void testMerge() throws InterruptedException {
    PushStreamProvider psp = new PushStreamProvider();
    SimplePushEventSource<String> pes1 = psp.buildSimpleEventSource(String.class).build();
    SimplePushEventSource<String> pes2 = psp.buildSimpleEventSource(String.class).build();
    SimplePushEventSource<String> pes3 = psp.buildSimpleEventSource(String.class).build();

    // All three tasks share this counter, so message numbers count across every source rather than
    // per source.
    AtomicInteger count = new AtomicInteger();

    TimerTask tt1 = new TimerTask() {
      @Override
      public void run() {
        String text = "msg1-" + count.incrementAndGet();
        pes1.publish(text);
      }
    };
    Timer t1 = new Timer();
    Timer t2 = new Timer();

    TimerTask tt2 = new TimerTask() {
      @Override
      public void run() {
        String text = "msg2-" + count.incrementAndGet();
        pes2.publish(text);
      }
    };

    Timer t3 = new Timer();
    TimerTask tt3 = new TimerTask() {
      @Override
      public void run() {
        String text = "msg3-" + count.incrementAndGet();
        pes3.publish(text);
      }
    };

    // Start publishing messages only for stream one
    t1.schedule(tt1, 10, 500);

    PushStream<String> ps1 = psp.createStream(pes1);
    PushStream<String> ps2 = psp.createStream(pes2);
    PushStream<String> ps3 = psp.createStream(pes3);

    // Chaining merge twice yields one stream that carries events from all three sources in arrival
    // order.
    PushStream<String> merge = ps1.merge(ps2).merge(ps3);

    // The stream with all these messages
    merge.forEach(s -> System.out.println("merge: " + s));

    CountDownLatch cdl = new CountDownLatch(1);
    // Lets source one publish alone for about five seconds before source two starts.
    cdl.await(5, TimeUnit.SECONDS);

    // Start publishing messages for stream two
    t2.schedule(tt2, 10, 600);

    cdl = new CountDownLatch(1);
    cdl.await(5, TimeUnit.SECONDS);

    t2.schedule(tt3, 10, 700);

    cdl = new CountDownLatch(1);
    cdl.await(10, TimeUnit.SECONDS);

    // Timer threads are not daemons, so each timer is cancelled once the waits are over to stop
    // publishing.
    t1.cancel();
    t2.cancel();
    t3.cancel();
  }

  /**
   * Publishes a message every second and receives them through a stream with
   * adjusted back pressure, printing the time between messages.
   * 
   * @throws Exception
   */
  @Test
  public void testBackPressure() throws Exception {
    PushStreamProvider psp = new PushStreamProvider();
    SimplePushEventSource<String> pes1 = psp.buildSimpleEventSource(String.class).build();

    AtomicInteger count = new AtomicInteger();
    // Starts at the current time, so the first "published" gap covers only the initial 10 ms
    // delay.
    AtomicLong alt = new AtomicLong(System.currentTimeMillis());
    TimerTask tt1 = new TimerTask() {
      @Override
      public void run() {
        long current = System.currentTimeMillis();
        long oldTime = alt.getAndSet(current);
        long time = current - oldTime;
        String text = "msg1-" + count.incrementAndGet();
        pes1.publish(text);
        System.out.println("published: '" + text + "' within " + time + "ms");
      }
    };
    Timer t1 = new Timer();

    // Start publishing messages only for stream one
    t1.schedule(tt1, 10, 1000);

    AtomicLong al = new AtomicLong(System.currentTimeMillis());
    PushStream<String> ps1 = psp.createStream(pes1);
    // Asks for 1500 ms of back pressure after every event, which paces delivery slower than the
    // 1000 ms publish period. Events therefore queue, and the received gaps exceed the published
    // ones.
    ps1.adjustBackPressure(s -> {
      return 1500L;
    }).forEach(s -> {
      long current = System.currentTimeMillis();
      long oldTime = al.getAndSet(current);
      long time = current - oldTime;
      System.out.println("received: '" + s + "' within " + time + "ms");
    });

    // Generate for 10 seconds
    CountDownLatch cdl = new CountDownLatch(1);
    cdl.await(10, TimeUnit.SECONDS);
    System.out.println("Stop timer");
    t1.cancel();
    System.out.println("Wait ...");
    cdl = new CountDownLatch(1);
    // About ten events are published in the first ten seconds, and some are still queued when the
    // timer stops. This wait gives them time to drain at roughly 1.5 s apiece.
    cdl.await(8, TimeUnit.SECONDS);

  }

  @Test
  public void testCollection() {
    List<String> collection = new ArrayList<>();
    collection.add("{Hallo}");
    collection.add("{Welt, }");
    collection.add("{ich}");
    collection.add("{bin}");
    collection.add("{Anna}");

    // Braces are regex metacharacters in replaceAll, so they are escaped; for example, "{Test}"
    // becomes "[Test]".
    String result = "{Test}".replaceAll("\\{", "[").replaceAll("\\}", "]");
    System.out.println("result: " + result);

    // Each element gets the same bracket swap and is then joined with commas, giving
    // "[Hallo],[Welt, ],[ich],[bin],[Anna]".
    result = collection.stream()
        .map(c -> c.replaceAll("\\{", "[").replaceAll("\\}", "]")).collect(Collectors.joining(","));

    System.out.println("result: " + result);

  }

}
