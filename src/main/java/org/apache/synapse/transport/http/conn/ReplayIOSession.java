/*
 * Wraps an outgoing HTTP session so that the bytes the socket actually accepts are copied into
 * replay records while the request is sent. The session hands out a channel that writes to the
 * wrapped session's channel first and then, for the bytes that channel accepted, calls capture.
 * Capture finds the request's message context through the connection attribute, checks the flag
 * and method, and numbers each captured chunk in the context's CHUNK_ORDER property. It then
 * passes a snapshot of the properties and the written slice to the dispatcher. Every other session
 * call goes straight to the wrapped session.
 */
package org.apache.synapse.transport.http.conn;

import java.io.IOException;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.axis2.context.MessageContext;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.nio.reactor.IOSession;
import org.apache.http.nio.reactor.SessionBufferStatus;
import org.apache.synapse.transport.passthru.TargetContext;

/**
 * An outgoing connection's session that copies the bytes really written to the socket for
 * POST, PUT, PATCH and DELETE requests whose message context sets
 * {@code ENABLE_REPLAY_TRANSACTION} to {@code Boolean.TRUE}, and hands them to the
 * {@link ReplayDispatcher}. Everything else is delegated to the wrapped session. A failure of the
 * capture is logged and never affects the write.
 */
public class ReplayIOSession implements IOSession {

    private static final Log log = LogFactory.getLog(ReplayIOSession.class);

    private static final List<String> CAPTURED_METHODS =
            Arrays.asList("POST", "PUT", "PATCH", "DELETE");

    private final IOSession session;
    private final String id;
    /**
     * One channel for the session's whole life, so every write obtained through channel() goes
     * through capture.
     */
    private final ByteChannel channel = new CapturingChannel();

    public ReplayIOSession(IOSession session, String id) {
        if (session == null) {
            throw new IllegalArgumentException("Session must not be null");
        }
        this.session = session;
        this.id = id;
    }

    private void capture(ByteBuffer src, int start, int length) {
        // Capture depends on the transport having stored a TargetContext under this attribute;
        // with any other value or none, writes pass through unrecorded.
        Object connectionInfo = session.getAttribute("CONNECTION_INFORMATION");
        if (!(connectionInfo instanceof TargetContext)) {
            return;
        }
        MessageContext msgCtx = ((TargetContext) connectionInfo).getRequestMsgCtx();
        // Only Boolean.TRUE enables capture; a string "true" or any other value leaves the write
        // unrecorded.
        if (msgCtx == null
                || !Boolean.TRUE.equals(msgCtx.getProperty("ENABLE_REPLAY_TRANSACTION"))) {
            return;
        }
        Object method = msgCtx.getProperty("HTTP_METHOD");
        // The method is compared in upper case with Locale.ROOT, so "post" is captured too, while
        // GET and HEAD are not.
        if (!(method instanceof String)
                || !CAPTURED_METHODS.contains(((String) method).toUpperCase(Locale.ROOT))) {
            return;
        }
        // Called before CHUNK_ORDER changes, so when the dispatcher cannot start the exception
        // leaves the counter untouched and the write unrecorded.
        ReplayDispatcher dispatcher = ReplayDispatcher.getInstance();
        Object previous = msgCtx.getProperty("CHUNK_ORDER");
        // Set before the snapshot, so each record carries its own number: the first captured chunk
        // of a message gets 1, the next 2.
        msgCtx.setProperty("CHUNK_ORDER", previous instanceof Integer ? (Integer) previous + 1 : 1);

        Map<String, Object> metadata = new HashMap<String, Object>();
        // The metadata is a copy of every property at this moment, including CHUNK_ORDER, so later
        // changes to the context do not reach records already queued.
        for (Iterator<String> names = msgCtx.getPropertyNames(); names.hasNext(); ) {
            String name = names.next();
            metadata.put(name, msgCtx.getProperty(name));
        }
        String messageId = msgCtx.getMessageID();
        // The write has already moved src past the bytes it sent; the duplicate lets capture go
        // back without disturbing src. For example, with position 0 and limit 120, a write of 80
        // leaves src at 80, this records bytes 0 to 79, and the next write starts at 80.
        ByteBuffer written = src.duplicate();
        written.position(start);
        dispatcher.addReplayRecord(written, length, messageId == null ? "UNKNOWN" : messageId,
                metadata);
    }

    /** The socket channel of the wrapped session, with writes captured. */
    private class CapturingChannel implements ByteChannel {

        @Override
        public int write(ByteBuffer src) throws IOException {
            int start = src.position();
            int count = session.channel().write(src);
            // Zero-byte writes, such as when the socket's send buffer is full, create no record
            // and do not advance CHUNK_ORDER.
            if (count > 0) {
                try {
                    capture(src, start, count);
                } catch (RuntimeException | LinkageError e) {
                    log.warn("Replay capture failed on " + id + ": " + e);
                }
            }
            return count;
        }

        @Override
        public int read(ByteBuffer dst) throws IOException {
            // Reads are not recorded; only writes are captured.
            return session.channel().read(dst);
        }

        @Override
        public boolean isOpen() {
            return session.channel().isOpen();
        }

        @Override
        public void close() throws IOException {
            session.channel().close();
        }
    }

    @Override
    public ByteChannel channel() {
        return channel;
    }

    @Override
    public SocketAddress getRemoteAddress() {
        return session.getRemoteAddress();
    }

    @Override
    public SocketAddress getLocalAddress() {
        return session.getLocalAddress();
    }

    @Override
    public int getEventMask() {
        return session.getEventMask();
    }

    @Override
    public void setEventMask(int ops) {
        session.setEventMask(ops);
    }

    @Override
    public void setEvent(int op) {
        session.setEvent(op);
    }

    @Override
    public void clearEvent(int op) {
        session.clearEvent(op);
    }

    @Override
    public void close() {
        session.close();
    }

    @Override
    public void shutdown() {
        session.shutdown();
    }

    @Override
    public int getStatus() {
        return session.getStatus();
    }

    @Override
    public boolean isClosed() {
        return session.isClosed();
    }

    @Override
    public int getSocketTimeout() {
        return session.getSocketTimeout();
    }

    @Override
    public void setSocketTimeout(int timeout) {
        session.setSocketTimeout(timeout);
    }

    @Override
    public void setBufferStatus(SessionBufferStatus status) {
        session.setBufferStatus(status);
    }

    @Override
    public boolean hasBufferedInput() {
        return session.hasBufferedInput();
    }

    @Override
    public boolean hasBufferedOutput() {
        return session.hasBufferedOutput();
    }

    @Override
    public void setAttribute(String name, Object obj) {
        session.setAttribute(name, obj);
    }

    @Override
    public Object getAttribute(String name) {
        return session.getAttribute(name);
    }

    @Override
    public Object removeAttribute(String name) {
        return session.removeAttribute(name);
    }
}
