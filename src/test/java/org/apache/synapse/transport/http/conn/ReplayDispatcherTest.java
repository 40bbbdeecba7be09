/*
 * Tests ReplayDispatcher end to end. They cover the lazy singleton that loads a writer class named
 * in a property, the worker pool that passes queued records to a ReplayDataWriter, dropping
 * records without blocking when the buffer is full, and shutdown. Tests either call getInstance
 * against the shared props or wrap a test writer with ReplayTestUtils.installDispatcher. setUp and
 * tearDown reset the dispatcher and clear both the writer property and the static record list, so
 * no state carries over between tests. Records are written on worker threads, so tests poll or
 * await with a deadline instead of asserting at once.
 */
package org.apache.synapse.transport.http.conn;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class ReplayDispatcherTest {

    /**
     * Public, static and with an implicit no-argument constructor, so the dispatcher can create it
     * from its class name. The test never holds the instance, so it reads what was written through
     * the static list.
     */
    public static class ConfiguredWriter implements ReplayDataWriter {

        /**
         * Static because the dispatcher creates the writer itself. A copy-on-write list because
         * worker threads add to it while the test thread reads it.
         */
        static final List<ReplayRecord> RECORDS = new CopyOnWriteArrayList<ReplayRecord>();

        public void write(ReplayRecord replayRecord) {
            RECORDS.add(replayRecord);
        }

        public void close() {
        }
    }

    /**
     * Implements the interface correctly but has only a one-argument constructor, so any failure
     * comes only from the missing no-argument constructor.
     */
    public static class NoDefaultConstructorWriter implements ReplayDataWriter {

        public NoDefaultConstructorWriter(String unused) {
        }

        public void write(ReplayRecord replayRecord) {
        }

        public void close() {
        }
    }

    /**
     * Upper bound for every wait in these tests; waits end early as soon as their condition holds.
     */
    private static final long WAIT_MILLIS = 10000L;

    private Properties props;

    @Before
    public void setUp() throws Exception {
        // Failed initialization is sticky (see testInitializationFailureIsNotRetried), so each
        // test needs a fresh dispatcher state.
        ReplayTestUtils.resetDispatcher();
        props = ReplayTestUtils.dispatcherProperties();
        // Tests change this Properties object and expect getInstance to see the change, so each
        // test starts with no writer class configured.
        props.remove("pass.through.transport.replay.transaction.writer.class");
        // The static list outlives each test instance, so records from an earlier test would be
        // counted here.
        ConfiguredWriter.RECORDS.clear();
    }

    @After
    public void tearDown() throws Exception {
        // Leaving the property set would let the next test find a configured writer it did not ask
        // for.
        props.remove("pass.through.transport.replay.transaction.writer.class");
        ReplayTestUtils.resetDispatcher();
    }

    /**
     * Only IllegalStateException counts as the expected failure; any other exception escapes and
     * fails the test.
     */
    private void assertGetInstanceFails() {
        try {
            ReplayDispatcher.getInstance();
            fail("Expected IllegalStateException");
        } catch (IllegalStateException expected) {
            // An unusable replay setup must cause dispatcher initialization to fail
        }
    }

    @Test
    public void testGetInstanceFailsWhenWriterClassIsNotConfigured() {
        assertGetInstanceFails();
    }

    @Test
    public void testGetInstanceFailsWhenWriterClassIsEmpty() {
        // An empty class name must be treated as unusable, just like a missing one.
        props.setProperty("pass.through.transport.replay.transaction.writer.class", "");
        assertGetInstanceFails();
    }

    @Test
    public void testGetInstanceFailsWhenWriterClassDoesNotExist() {
        props.setProperty("pass.through.transport.replay.transaction.writer.class",
                          "org.example.MissingWriter");
        assertGetInstanceFails();
    }

    @Test
    public void testGetInstanceFailsWhenClassIsNotAReplayDataWriter() {
        // String exists and has a no-argument constructor, so this failure can come only from the
        // type check against ReplayDataWriter.
        props.setProperty("pass.through.transport.replay.transaction.writer.class",
                          String.class.getName());
        assertGetInstanceFails();
    }

    @Test
    public void testGetInstanceFailsWhenWriterHasNoDefaultConstructor() {
        props.setProperty("pass.through.transport.replay.transaction.writer.class",
                          NoDefaultConstructorWriter.class.getName());
        assertGetInstanceFails();
    }

    @Test
    public void testGetInstanceFailsWhenWriterClassInitializationFails() {
        // Loading this class fails in its static initializer; the second call checks that the same
        // failure comes back without a retry.
        props.setProperty("pass.through.transport.replay.transaction.writer.class",
                          ReplayTestUtils.BrokenStaticInitWriter.class.getName());
        assertGetInstanceFails();
        // Initialization failures are permanent; the broken class must not be retried
        assertGetInstanceFails();
    }

    /**
     * The property is set only after a failed attempt, so success here would mean getInstance
     * retried initialization.
     */
    @Test
    public void testInitializationFailureIsNotRetried() {
        // First attempt fails because no writer is configured
        assertGetInstanceFails();
        // Configuring a valid writer afterwards must not make getInstance() succeed
        props.setProperty("pass.through.transport.replay.transaction.writer.class",
                          ConfiguredWriter.class.getName());
        assertGetInstanceFails();
    }

    @Test
    public void testGetInstanceLoadsConfiguredWriterOnce() throws Exception {
        props.setProperty("pass.through.transport.replay.transaction.writer.class",
                          ConfiguredWriter.class.getName());
        ReplayDispatcher dispatcher = ReplayDispatcher.getInstance();
        // Repeated calls must return the same dispatcher rather than build a new one.
        assertSame(dispatcher, ReplayDispatcher.getInstance());

        // Reads the private field replayDataWriter by name, so renaming that field breaks this
        // test.
        Field writerField = ReplayDispatcher.class.getDeclaredField("replayDataWriter");
        writerField.setAccessible(true);
        assertTrue(writerField.get(dispatcher) instanceof ConfiguredWriter);

        dispatcher.addReplayRecord("id-1", Collections.<String, Object>emptyMap(),
                "data".getBytes(StandardCharsets.UTF_8));
        // The write happens on a worker thread, so this polls every 10 ms until a record arrives
        // or 10 seconds pass.
        long deadline = System.currentTimeMillis() + WAIT_MILLIS;
        while (ConfiguredWriter.RECORDS.isEmpty() && System.currentTimeMillis() < deadline) {
            TimeUnit.MILLISECONDS.sleep(10L);
        }
        assertEquals(1L, ConfiguredWriter.RECORDS.size());
        assertEquals("id-1", ConfiguredWriter.RECORDS.get(0).getMessageId());
    }

    @Test
    public void testDefaultConfigurationWhenPropertiesAreAbsent() throws Exception {
        // staticIntField returns an int, so these compare against long literals. The defaults are
        // a 10000-record buffer and a drop log frequency of 100. They also include a 50 ms poll
        // interval and a pool of 4 to 8 threads.
        assertEquals(10000L, ReplayTestUtils.staticIntField("REPLAY_MAX_BUFFER_SIZE"));
        assertEquals(100L, ReplayTestUtils.staticIntField("REPLAY_LOG_DROP_FREQUENCY"));
        assertEquals(50L, ReplayTestUtils.staticIntField("REPLAY_BUFFER_POLL_INTERVAL"));
        assertEquals(4L, ReplayTestUtils.staticIntField("CORE_POOL_SIZE"));
        assertEquals(8L, ReplayTestUtils.staticIntField("MAX_POOL_SIZE"));

        // The keep-alive field is a long, so it is read with getLong instead of staticIntField.
        Field keepAliveField = ReplayDispatcher.class.getDeclaredField("KEEP_ALIVE_TIME_MILLIS");
        keepAliveField.setAccessible(true);
        assertEquals(30000L, keepAliveField.getLong(null));
    }

    @Test
    public void testWorkerThreadsAreNamedDaemonThreads() throws Exception {
        // Workers are found only by the thread name prefix, so renaming the thread factory's
        // prefix breaks this test.
        ReplayTestUtils.installDispatcher(new ReplayTestUtils.CapturingReplayWriter());

        long deadline = System.currentTimeMillis() + WAIT_MILLIS;
        Set<Thread> workers = new HashSet<Thread>();
        // Rescans all live threads every 10 ms until at least one worker appears or the deadline
        // passes.
        while (workers.isEmpty() && System.currentTimeMillis() < deadline) {
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (thread.getName().startsWith("ReplayTransaction-Writer-")) {
                    workers.add(thread);
                }
            }
            TimeUnit.MILLISECONDS.sleep(10L);
        }
        assertFalse("Replay worker threads were not started", workers.isEmpty());
        for (Thread worker : workers) {
            assertTrue("Replay worker threads must not block JVM shutdown", worker.isDaemon());
        }
    }

    @Test
    public void testRecordsAreDeliveredToWriter() throws Exception {
        ReplayTestUtils.CapturingReplayWriter writer = new ReplayTestUtils.CapturingReplayWriter();
        ReplayDispatcher dispatcher = ReplayTestUtils.installDispatcher(writer);

        // Each record has a distinct id and an index in its metadata, so data written under the
        // wrong record is caught when checked against its own index.
        final int recordCount = 50;
        for (int i = 0; i < recordCount; i++) {
            Map<String, Object> metadata = Collections.<String, Object>singletonMap("index", i);
            dispatcher.addReplayRecord("id-" + i, metadata,
                    ("chunk-" + i).getBytes(StandardCharsets.UTF_8));
        }

        List<ReplayRecord> captured = writer.awaitRecords(recordCount, WAIT_MILLIS);
        assertEquals(recordCount, captured.size());

        Set<String> messageIds = new HashSet<String>();
        for (ReplayRecord record : captured) {
            messageIds.add(record.getMessageId());
            int index = (Integer) record.getMetadata().get("index");
            assertEquals("chunk-" + index,
                    new String(record.getData(), StandardCharsets.UTF_8));
        }
        // Fifty captured records with fifty distinct ids means each record was written exactly
        // once.
        assertEquals("Every record must be written exactly once",
                recordCount, messageIds.size());
    }

    @Test
    public void testByteBufferVariantCopiesWrittenBytesFromCurrentPosition() throws Exception {
        ReplayTestUtils.CapturingReplayWriter writer = new ReplayTestUtils.CapturingReplayWriter();
        ReplayDispatcher dispatcher = ReplayTestUtils.installDispatcher(writer);

        // With "0123456789" at position 3 and length 4, the copy must hold bytes 3 to 6, "3456".
        // Starting at 0 would give "0123", and copying all remaining bytes would give seven.
        ByteBuffer buffer = ByteBuffer.wrap("0123456789".getBytes(StandardCharsets.US_ASCII));
        buffer.position(3);
        dispatcher.addReplayRecord(buffer, 4, "id", Collections.<String, Object>emptyMap());

        List<ReplayRecord> captured = writer.awaitRecords(1, WAIT_MILLIS);
        assertEquals("3456", new String(captured.get(0).getData(), StandardCharsets.US_ASCII));
    }

    @Test
    public void testWorkerKeepsRunningAfterWriterIOException() throws Exception {
        ReplayTestUtils.IOExceptionOnceReplayWriter writer =
                new ReplayTestUtils.IOExceptionOnceReplayWriter();
        ReplayDispatcher dispatcher = ReplayTestUtils.installDispatcher(writer);

        // Only "after-failure" is expected to be captured, so the first record is lost to the
        // writer's IOException.
        dispatcher.addReplayRecord("failed", null, new byte[]{1});
        // Allow the first writer invocation to fail before adding the next record
        TimeUnit.MILLISECONDS.sleep(300L);
        dispatcher.addReplayRecord("after-failure", null, new byte[]{2});

        List<ReplayRecord> captured = writer.awaitRecords(1, WAIT_MILLIS);
        assertEquals(1L, captured.size());
        assertEquals("after-failure", captured.get(0).getMessageId());
    }

    @Test
    public void testWorkersKeepRunningAfterWriterRuntimeException() throws Exception {
        // One failing record is sent per core worker. If each failure ended the thread that hit
        // it, no worker would be left to write the final record.
        int workerCount = ReplayTestUtils.staticIntField("CORE_POOL_SIZE");
        ReplayTestUtils.RuntimeExceptionReplayWriter writer =
                new ReplayTestUtils.RuntimeExceptionReplayWriter(workerCount);
        ReplayDispatcher dispatcher = ReplayTestUtils.installDispatcher(writer);

        // Submit one failing record per worker
        for (int i = 0; i < workerCount; i++) {
            dispatcher.addReplayRecord("failed-" + i, null, new byte[]{1});
        }
        TimeUnit.MILLISECONDS.sleep(500L);
        dispatcher.addReplayRecord("after-failures", null, new byte[]{2});

        List<ReplayRecord> captured = writer.awaitRecords(1, WAIT_MILLIS);
        assertEquals("Records must still be written after writer failures", 1L, captured.size());
        assertEquals("after-failures", captured.get(0).getMessageId());
    }

    @Test
    public void testWorkersKeepRunningAfterWriterLinkageError() throws Exception {
        // LinkageError is an Error, not an Exception, so a worker that caught only Exception would
        // not survive this.
        int workerCount = ReplayTestUtils.staticIntField("CORE_POOL_SIZE");
        ReplayTestUtils.LinkageErrorReplayWriter writer =
                new ReplayTestUtils.LinkageErrorReplayWriter(workerCount);
        ReplayDispatcher dispatcher = ReplayTestUtils.installDispatcher(writer);

        for (int i = 0; i < workerCount; i++) {
            dispatcher.addReplayRecord("failed-" + i, null, new byte[]{1});
        }
        TimeUnit.MILLISECONDS.sleep(500L);
        dispatcher.addReplayRecord("after-failures", null, new byte[]{2});

        List<ReplayRecord> captured = writer.awaitRecords(1, WAIT_MILLIS);
        assertEquals("Records must still be written after writer linkage errors",
                1L, captured.size());
    }

    @Test
    public void testRecordsAreDroppedWithoutBlockingWhenBufferIsFull() throws Exception {
        final CountDownLatch release = new CountDownLatch(1);
        // Every worker parks inside write until release counts down, so nothing drains from the
        // buffer while records are added.
        ReplayTestUtils.CapturingReplayWriter blockingWriter =
                new ReplayTestUtils.CapturingReplayWriter() {
                    @Override
                    public void write(ReplayRecord replayRecord) throws IOException {
                        try {
                            release.await();
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                        }
                        super.write(replayRecord);
                    }
                };
        ReplayDispatcher dispatcher = ReplayTestUtils.installDispatcher(blockingWriter);

        int maxBufferSize = ReplayTestUtils.staticIntField("REPLAY_MAX_BUFFER_SIZE");
        int workerCount = ReplayTestUtils.staticIntField("CORE_POOL_SIZE");
        int extraRecords = 250;
        // With the defaults, 10000 + 4 + 250 = 10254 records. Each worker may take one record out
        // of the buffer before blocking, so between 250 (all four taken) and 254 (none taken) are
        // dropped.
        int totalRecords = maxBufferSize + workerCount + extraRecords;

        long start = System.nanoTime();
        try {
            for (int i = 0; i < totalRecords; i++) {
                dispatcher.addReplayRecord("id-" + i, null, new byte[]{1});
            }
            long elapsedMillis = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start);
            long droppedCount = ReplayTestUtils.droppedCount(dispatcher);

            assertTrue("Dropped " + droppedCount + ", expected at least " + extraRecords,
                    droppedCount >= extraRecords);
            assertTrue("Dropped " + droppedCount + ", expected at most "
                            + (extraRecords + workerCount),
                    droppedCount <= extraRecords + workerCount);
            // Ten seconds is a loose bound; a blocking add would wait on a full buffer
            // indefinitely while the writers are parked.
            assertTrue("Adding records must not block on a full buffer (took "
                            + elapsedMillis + "ms)",
                    elapsedMillis < WAIT_MILLIS);

            release.countDown();
            // Every record that was not dropped must be written, for example 10254 - 250 = 10004.
            // The wait is tripled because the whole backlog drains only after the release.
            int expectedWritten = (int) (totalRecords - droppedCount);
            List<ReplayRecord> captured =
                    blockingWriter.awaitRecords(expectedWritten, WAIT_MILLIS * 3);
            assertEquals("All accepted records must be written once the writer recovers",
                    expectedWritten, captured.size());
        } finally {
            // Releases parked workers even when an assertion fails above; counting down a latch
            // already at zero has no effect.
            release.countDown();
        }
    }

    /**
     * Counts close calls. When release is non-null, each write waits on it; writeDelayMillis slows
     * each write so records are still queued when shutdown starts.
     */
    private static class ClosableWriter extends ReplayTestUtils.CapturingReplayWriter {

        final AtomicInteger closeCount = new AtomicInteger();

        final CountDownLatch release;

        final long writeDelayMillis;

        ClosableWriter(CountDownLatch release, long writeDelayMillis) {
            this.release = release;
            this.writeDelayMillis = writeDelayMillis;
        }

        @Override
        public void write(ReplayRecord replayRecord) throws IOException {
            try {
                if (release != null) {
                    release.await();
                }
                if (writeDelayMillis > 0L) {
                    TimeUnit.MILLISECONDS.sleep(writeDelayMillis);
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag, then still captures the record, so an interrupted
                // wait does not lose it.
                Thread.currentThread().interrupt();
            }
            super.write(replayRecord);
        }

        @Override
        public void close() {
            closeCount.incrementAndGet();
        }
    }

    @Test
    public void testWorkersDoNotCloseWriterWhileRunning() throws Exception {
        ClosableWriter writer = new ClosableWriter(null, 0L);
        ReplayDispatcher dispatcher = ReplayTestUtils.installDispatcher(writer);
        try {
            dispatcher.addReplayRecord("msg-1", Collections.<String, Object>emptyMap(),
                    new byte[]{1});
            assertEquals(1L, writer.awaitRecords(1, WAIT_MILLIS).size());

            // Gives idle workers time to close the writer if they wrongly did so while running.
            TimeUnit.MILLISECONDS.sleep(200L);
            assertEquals("Writer must stay open while the dispatcher runs", 0L,
                    writer.closeCount.get());
        } finally {
            // Shuts down even on failure, so this test's worker threads do not outlive it.
            dispatcher.shutdown(WAIT_MILLIS);
        }
    }

    @Test
    public void testShutdownWritesQueuedRecordsAndClosesWriterOnce() throws Exception {
        // At 5 ms per write, 100 records take about 500 ms of writing across the workers. Many are
        // therefore still queued when shutdown is called, which checks that the queue drains
        // before close.
        ClosableWriter writer = new ClosableWriter(null, 5L);
        ReplayDispatcher dispatcher = ReplayTestUtils.installDispatcher(writer);

        int recordCount = 100;
        for (int i = 0; i < recordCount; i++) {
            dispatcher.addReplayRecord("msg-" + i, Collections.<String, Object>emptyMap(),
                    new byte[]{(byte) i});
        }

        dispatcher.shutdown(WAIT_MILLIS);

        assertEquals("All queued records must be written before the writer is closed",
                recordCount, writer.records.size());
        assertEquals("Writer must be closed exactly once", 1L, writer.closeCount.get());

        // Shutdown must be idempotent; a second call must not close the writer again.
        dispatcher.shutdown(WAIT_MILLIS);
        assertEquals("A second shutdown must have no effect", 1L, writer.closeCount.get());

        // Wait for the remaining worker threads to terminate
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Waits for this dispatcher's workers to end, so they are not still alive when the
            // next test starts.
            if (thread.getName().startsWith("ReplayTransaction-Writer-") && thread.isAlive()) {
                thread.join(WAIT_MILLIS);
            }
        }
    }

    @Test
    public void testRecordsAreNotAcceptedAfterShutdown() throws Exception {
        ClosableWriter writer = new ClosableWriter(null, 0L);
        ReplayDispatcher dispatcher = ReplayTestUtils.installDispatcher(writer);

        // Shutdown comes first, so both add variants below are called on a stopped dispatcher.
        dispatcher.shutdown(WAIT_MILLIS);

        dispatcher.addReplayRecord("late", Collections.<String, Object>emptyMap(), new byte[]{1});
        dispatcher.addReplayRecord(ByteBuffer.wrap(new byte[]{1, 2}), 2, "late-buffer",
                Collections.<String, Object>emptyMap());

        // Late records must be neither queued nor counted as dropped, so the drop count stays at
        // zero as well.
        assertEquals("Records must not be queued after shutdown", 0L,
                ReplayTestUtils.queueSize(dispatcher));
        TimeUnit.MILLISECONDS.sleep(200L);
        assertTrue(writer.records.isEmpty());
        assertEquals(0L, ReplayTestUtils.droppedCount(dispatcher));
    }

    @Test
    public void testShutdownIsBoundedWhenWriterIsBlocked() throws Exception {
        // The latch is released only in the finally block, so the single record's write stays
        // blocked for the whole shutdown.
        final CountDownLatch release = new CountDownLatch(1);
        ClosableWriter writer = new ClosableWriter(release, 0L);
        ReplayDispatcher dispatcher = ReplayTestUtils.installDispatcher(writer);
        try {
            dispatcher.addReplayRecord("blocked", Collections.<String, Object>emptyMap(),
                    new byte[]{1});
            // Lets a worker take the record and block inside write before shutdown begins.
            TimeUnit.MILLISECONDS.sleep(200L);

            long start = System.nanoTime();
            // A 300 ms timeout is given. The assertion allows up to 3000 ms for scheduling delays
            // and still expects the writer to be closed once, even with a write stuck in progress.
            dispatcher.shutdown(300L);
            long elapsedMillis = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start);

            assertTrue("Shutdown must return after the timeout, took "
                            + elapsedMillis + " ms",
                    elapsedMillis < 3000L);
            assertEquals(1L, writer.closeCount.get());
        } finally {
            release.countDown();
        }
    }
}
