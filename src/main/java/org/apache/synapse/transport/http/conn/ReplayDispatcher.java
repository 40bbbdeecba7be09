/*
 * Keeps one lazily created dispatcher that passes replay records from callers to a pluggable
 * writer on worker threads. Configuration is read into static fields when the class initializes.
 * Callers offer records into a fixed-size queue and never wait: a full queue drops the record and
 * counts it. Each core worker runs one long-lived loop that polls that queue and writes what it
 * takes. shutdown sets a shared stopped flag, which makes new records be ignored and lets each
 * loop end once the queue is empty, and then closes the writer.
 */
package org.apache.synapse.transport.http.conn;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Hands replay records, off the I/O thread, to the configured {@link ReplayDataWriter}. Records
 * wait in a bounded buffer that worker threads drain; when the buffer is full a record is dropped
 * rather than blocking the caller. The configuration is read once from
 * {@code passthru-http.properties} on the classpath.
 */
public class ReplayDispatcher {

    /**
     * Declared before props because loadProperties can log a warning while the static fields are
     * still being initialized, in textual order.
     */
    private static final Log log = LogFactory.getLog(ReplayDispatcher.class);

    private static final String PROPERTY_PREFIX = "pass.through.transport.replay.transaction.";
    private static final String WRITER_CLASS_PROPERTY = PROPERTY_PREFIX + "writer.class";

    /**
     * Must stay above the int and long settings, which read it during the same static
     * initialization.
     */
    private static final Properties props = loadProperties();

    /**
     * Each setting is read once, with surrounding spaces trimmed; a value that is not a decimal
     * integer makes initialization of this class fail.
     */
    private static final int REPLAY_MAX_BUFFER_SIZE = intProperty("max.buffer.size", 10000);
    private static final int REPLAY_LOG_DROP_FREQUENCY = intProperty("log.drop.frequency", 100);
    private static final int REPLAY_BUFFER_POLL_INTERVAL = intProperty("buffer.poll.interval", 50);
    private static final int CORE_POOL_SIZE = intProperty("core.pool.size", 4);
    private static final int MAX_POOL_SIZE = intProperty("max.pool.size", 8);
    private static final long KEEP_ALIVE_TIME_MILLIS = Long.parseLong(
            props.getProperty(PROPERTY_PREFIX + "keep.alive.time.millis", "30000").trim());

    /**
     * Guarded by the synchronized getInstance; once initializationFailed is set, no later call
     * tries to create the dispatcher again.
     */
    private static ReplayDispatcher instance;
    private static boolean initializationFailed;

    private final ReplayDataWriter replayDataWriter;
    private final BlockingQueue<ReplayRecord> replayQueue;
    private final AtomicLong droppedCount = new AtomicLong();
    private final AtomicBoolean stopped = new AtomicBoolean();
    private final ThreadPoolExecutor executor;

    private ReplayDispatcher(ReplayDataWriter replayDataWriter) {
        this.replayDataWriter = replayDataWriter;
        // Its capacity is the drop threshold: with the default 10000, the 10001st record waiting
        // at one time is dropped.
        this.replayQueue = new ArrayBlockingQueue<ReplayRecord>(REPLAY_MAX_BUFFER_SIZE);
        final AtomicInteger threadNumber = new AtomicInteger();
        executor = new ThreadPoolExecutor(CORE_POOL_SIZE, MAX_POOL_SIZE, KEEP_ALIVE_TIME_MILLIS,
                TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(), runnable -> {
                    Thread thread = new Thread(runnable,
                            "ReplayTransaction-Writer-" + threadNumber.incrementAndGet());
                    // Daemon workers do not keep the JVM alive, so records still queued when the
                    // JVM exits without shutdown are lost.
                    thread.setDaemon(true);
                    return thread;
                });
        // Each task is an endless drain loop, so the core threads stay busy with these loops for
        // the dispatcher's whole lifetime.
        for (int i = 0; i < CORE_POOL_SIZE; i++) {
            executor.execute(this::drainQueue);
        }
    }

    /**
     * Returns the dispatcher, creating it and its writer on first use.
     *
     * @throws IllegalStateException when the writer cannot be created, now or on an earlier call
     */
    public static synchronized ReplayDispatcher getInstance() {
        // A failed start is remembered, so every later caller gets an exception at once instead of
        // retrying the reflective lookup.
        if (initializationFailed) {
            throw new IllegalStateException("Replay dispatcher initialization failed earlier");
        }
        if (instance == null) {
            try {
                instance = new ReplayDispatcher(createWriter());
            } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
                // The cause is included in the message, so callers that log only the message still
                // see why the writer could not be created.
                initializationFailed = true;
                throw new IllegalStateException("Replay dispatcher cannot start: " + e, e);
            }
        }
        return instance;
    }

    /** Queues a record without blocking; it is dropped when the buffer is full. */
    public void addReplayRecord(String messageId, Map<String, Object> metadata, byte[] data) {
        // Checked before offering, so records arriving after shutdown are ignored rather than
        // queued and never written.
        if (stopped.get()) {
            return;
        }
        if (!replayQueue.offer(new ReplayRecord(messageId, metadata, data))) {
            long dropped = droppedCount.incrementAndGet();
            // With a frequency of 100 this warns on the 1st, 101st, 201st drop and so on, which
            // keeps a full buffer from flooding the log.
            if ((dropped - 1) % REPLAY_LOG_DROP_FREQUENCY == 0) {
                log.warn("Replay buffer is full; " + dropped + " replay records dropped so far");
            }
        }
    }

    /** Queues {@code length} bytes from the buffer's position; the buffer is left as it was. */
    public void addReplayRecord(ByteBuffer buffer, int length, String messageId,
                                Map<String, Object> metadata) {
        byte[] data = new byte[length];
        // Reading through a duplicate copies the bytes from the caller's position without moving
        // that position; length must not exceed the bytes remaining there.
        buffer.duplicate().get(data);
        addReplayRecord(messageId, metadata, data);
    }

    /**
     * Stops taking records, lets the workers write what is queued for at most
     * {@code timeoutMillis}, then closes the writer. Later calls do nothing.
     */
    public void shutdown(long timeoutMillis) {
        // Only the first caller continues, so the executor is shut down and the writer closed
        // exactly once.
        if (!stopped.compareAndSet(false, true)) {
            return;
        }
        executor.shutdown();
        try {
            // The workers end by themselves: each sees the stopped flag after a poll finds the
            // queue empty, so this wait covers writing out whatever is still queued.
            if (!executor.awaitTermination(timeoutMillis, TimeUnit.MILLISECONDS)) {
                log.warn("Replay writers did not finish within " + timeoutMillis + " ms; "
                        + replayQueue.size() + " queued records are not written");
                // shutdownNow interrupts the workers, and a worker blocked in poll then returns,
                // leaving the remaining records unwritten.
                executor.shutdownNow();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            // In finally, so the writer is closed even when the wait times out or the calling
            // thread is interrupted.
            replayDataWriter.close();
        }
    }

    private void drainQueue() {
        while (true) {
            ReplayRecord record;
            try {
                // The timeout bounds how long an idle worker takes to notice shutdown: with the
                // default 50 ms, it exits within about 50 ms after stopped is set.
                record = replayQueue.poll(REPLAY_BUFFER_POLL_INTERVAL, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                return;
            }
            // A worker stops only after a poll comes back empty, so records queued before shutdown
            // are written first.
            if (record == null) {
                if (stopped.get()) {
                    return;
                }
                continue;
            }
            try {
                replayDataWriter.write(record);
            } catch (IOException | RuntimeException | LinkageError e) {
                log.error("Cannot write replay record of message " + record.getMessageId(), e);
            }
        }
    }

    private static ReplayDataWriter createWriter() throws ReflectiveOperationException {
        String className = props.getProperty(WRITER_CLASS_PROPERTY, "").trim();
        if (className.isEmpty()) {
            throw new IllegalStateException(WRITER_CLASS_PROPERTY + " is not set");
        }
        // Class.forName uses this class's loader, so the writer class must be visible from it.
        Class<?> writerClass = Class.forName(className);
        if (!ReplayDataWriter.class.isAssignableFrom(writerClass)) {
            throw new IllegalStateException(className + " is not a "
                    + ReplayDataWriter.class.getName());
        }
        // getConstructor finds only a public no-argument constructor; without one it throws a
        // ReflectiveOperationException, which getInstance turns into a failed start.
        return (ReplayDataWriter) writerClass.getConstructor().newInstance();
    }

    private static Properties loadProperties() {
        Properties properties = new Properties();
        try (InputStream in = ReplayDispatcher.class.getClassLoader()
                .getResourceAsStream("passthru-http.properties")) {
            // A missing resource leaves the properties empty: every setting takes its default and,
            // with no writer class set, getInstance fails.
            if (in != null) {
                properties.load(in);
            }
        } catch (IOException e) {
            log.warn("Cannot read passthru-http.properties; replay uses its defaults", e);
        }
        return properties;
    }

    private static int intProperty(String name, int defaultValue) {
        return Integer.parseInt(props.getProperty(PROPERTY_PREFIX + name,
                String.valueOf(defaultValue)).trim());
    }
}
