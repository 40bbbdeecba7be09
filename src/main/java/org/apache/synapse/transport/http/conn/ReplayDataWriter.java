package org.apache.synapse.transport.http.conn;

import java.io.IOException;

/**
 * Persists replay records. The implementation is named by the property
 * {@code pass.through.transport.replay.transaction.writer.class} and needs a public no-argument
 * constructor. Records are written from the dispatcher's worker threads, so implementations must
 * be thread-safe.
 */
public interface ReplayDataWriter {

    void write(ReplayRecord replayRecord) throws IOException;

    void close();
}
