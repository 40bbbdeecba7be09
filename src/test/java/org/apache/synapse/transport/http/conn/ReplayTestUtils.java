/*
 * Test doubles and reflection helpers shared by the replay tests. installDispatcher builds a
 * ReplayDispatcher through its private writer constructor and places it in the static "instance"
 * field. resetDispatcher shuts that instance down, clears the field and resets
 * "initializationFailed". The other helpers read private dispatcher state by field name. The
 * writer doubles record into a thread-safe list, or fail in set ways for a fixed number of calls,
 * so tests can see how write failures are handled.
 */
package org.apache.synapse.transport.http.conn;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Shared test doubles and reflection helpers for the replay transaction tests.
 */
final class ReplayTestUtils {

    private ReplayTestUtils() {
    }

    /**
     * In-memory replay writer used as a test double. Records written through it can be awaited
     * and inspected by the test.
     */
    static class CapturingReplayWriter implements ReplayDataWriter {

        /**
         * Copy-on-write list, because the dispatcher adds records on its own thread while the test
         * thread polls and copies the list.
         */
        final List<ReplayRecord> records = new CopyOnWriteArrayList<>();

        @Override
        public void write(ReplayRecord replayRecord) throws IOException {
            records.add(replayRecord);
        }

        @Override
        public void close() {
        }

        /**
         * Waits until at least {@code expected} records have been captured or the timeout elapses.
         *
         * @throws InterruptedException if interrupted while waiting
         */
        List<ReplayRecord> awaitRecords(int expected, long timeoutMillis) throws InterruptedException {
            // Polls every 10 ms. For example, with expected 2 and a timeout of 5000 it stops at
            // the second record or after about five seconds, whichever comes first. It returns a
            // snapshot even when too few records arrived, so callers must still check the size.
            long deadline = System.currentTimeMillis() + timeoutMillis;
            while (records.size() < expected && System.currentTimeMillis() < deadline) {
                TimeUnit.MILLISECONDS.sleep(10);
            }
            return new ArrayList<>(records);
        }
    }

    /**
     * Creates a dispatcher backed by the given writer and installs it as the singleton.
     *
     * @param writer the writer the dispatcher should use
     * @return the installed dispatcher
     */
    static ReplayDispatcher installDispatcher(ReplayDataWriter writer) throws Exception {
        // The writer-taking constructor is not public, so it is opened reflectively to inject a
        // test writer.
        Constructor<ReplayDispatcher> constructor =
                ReplayDispatcher.class.getDeclaredConstructor(ReplayDataWriter.class);
        constructor.setAccessible(true);
        ReplayDispatcher dispatcher = constructor.newInstance(writer);
        setSingleton(dispatcher);
        return dispatcher;
    }

    /**
     * Shuts down and clears any installed dispatcher instance so that tests do not leak state.
     */
    static void resetDispatcher() throws Exception {
        // "instance" is a static field, hence the null target in get.
        Field instance = ReplayDispatcher.class.getDeclaredField("instance");
        instance.setAccessible(true);
        ReplayDispatcher current = (ReplayDispatcher) instance.get(null);
        if (current != null) {
            // Any running dispatcher is shut down before the field is cleared, so a test's
            // dispatcher is stopped rather than just dropped.
            current.shutdown(10000);
        }
        setSingleton(null);

        // Allow future initialization attempts after a failed initialization
        for (Field field : ReplayDispatcher.class.getDeclaredFields()) {
            // Matching by name in a loop, instead of calling getDeclaredField, skips the reset
            // quietly if the field does not exist rather than throwing NoSuchFieldException.
            if ("initializationFailed".equals(field.getName())) {
                field.setAccessible(true);
                field.setBoolean(null, false);
            }
        }
    }

    static void setSingleton(ReplayDispatcher dispatcher) throws Exception {
        Field instance = ReplayDispatcher.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, dispatcher);
    }

    /**
     * Returns the dispatcher's static replay configuration, so tests can inject writer classes.
     */
    static Properties dispatcherProperties() throws Exception {
        // Returns the live static Properties object, so changes made by a caller take effect in
        // the dispatcher until they are removed.
        Field props = ReplayDispatcher.class.getDeclaredField("props");
        props.setAccessible(true);
        return (Properties) props.get(null);
    }

    /** Returns the dispatcher's dropped-records counter. */
    static long droppedCount(ReplayDispatcher dispatcher) throws Exception {
        Field dropped = ReplayDispatcher.class.getDeclaredField("droppedCount");
        dropped.setAccessible(true);
        // droppedCount is a per-instance AtomicLong, so the dispatcher is passed as the target.
        return ((AtomicLong) dropped.get(dispatcher)).get();
    }

    /** Returns the current number of records in the dispatcher's replay queue. */
    static int queueSize(ReplayDispatcher dispatcher) throws Exception {
        Field queue = ReplayDispatcher.class.getDeclaredField("replayQueue");
        queue.setAccessible(true);
        // Cast to Collection only to read the current size.
        return ((Collection<?>) queue.get(dispatcher)).size();
    }

    /** Reads one of the dispatcher's static int fields reflectively. */
    static int staticIntField(String name) throws Exception {
        Field field = ReplayDispatcher.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.getInt(null);
    }

    /**
     * Minimal public writer whose static initializer always throws.
     */
    public static class BrokenStaticInitWriter implements ReplayDataWriter {

        static {
            // The first attempt to initialize this class throws ExceptionInInitializerError; later
            // uses of the class fail with NoClassDefFoundError.
            failInitialization();
        }

        /**
         * The throw sits in a method because Java rejects a static initializer that cannot
         * complete normally.
         */
        private static void failInitialization() {
            throw new IllegalStateException("simulated static initializer failure");
        }

        @Override
        public void write(ReplayRecord replayRecord) {
        }

        @Override
        public void close() {
        }
    }

    /**
     * Writer that throws a linkage error (e.g. a missing optional dependency) for its first
     * {@code failures} writes and then delegates to the capturing writer.
     */
    static class LinkageErrorReplayWriter extends CapturingReplayWriter {

        private final AtomicLong calls = new AtomicLong();
        private final long failures;

        LinkageErrorReplayWriter(long failures) {
            this.failures = failures;
        }

        @Override
        public void write(ReplayRecord replayRecord) throws IOException {
            // The first failures calls throw an Error rather than an Exception. For example, with
            // failures set to 2, calls 1 and 2 throw and call 3 is recorded.
            if (calls.incrementAndGet() <= failures) {
                throw new NoClassDefFoundError("org/example/MissingDependency");
            }
            super.write(replayRecord);
        }
    }

    /**
     * Writer that throws an unchecked runtime exception for its first {@code failures} writes
     * and then delegates to the capturing writer - simulates a writer bug.
     */
    static class RuntimeExceptionReplayWriter extends CapturingReplayWriter {

        private final AtomicLong calls = new AtomicLong();
        private final long failures;

        RuntimeExceptionReplayWriter(long failures) {
            this.failures = failures;
        }

        @Override
        public void write(ReplayRecord replayRecord) throws IOException {
            // An unchecked exception for the first failures calls; later calls are recorded as
            // normal.
            if (calls.incrementAndGet() <= failures) {
                throw new IllegalStateException("simulated writer bug");
            }
            super.write(replayRecord);
        }
    }

    /**
     * Writer that fails the first write with a checked IOException and then delegates to the
     * capturing writer - simulates a transient persistence failure.
     */
    static class IOExceptionOnceReplayWriter extends CapturingReplayWriter {

        private final AtomicLong calls = new AtomicLong();

        @Override
        public void write(ReplayRecord replayRecord) throws IOException {
            // Only the very first call throws the checked IOException; every later record is
            // captured.
            if (calls.incrementAndGet() == 1) {
                throw new IOException("simulated write failure");
            }
            super.write(replayRecord);
        }
    }

}
