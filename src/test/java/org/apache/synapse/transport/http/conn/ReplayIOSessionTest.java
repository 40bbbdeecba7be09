/*
 * Exercises ReplayIOSession by wrapping a mocked IOSession whose channel is a mocked ByteChannel
 * and whose "CONNECTION_INFORMATION" attribute yields a mocked TargetContext that returns a real
 * MessageContext. Each test sets properties on that context and writes through
 * replaySession.channel(). It then inspects the records that reach an in-memory writer, which
 * setUp installs as the dispatcher singleton and tearDown removes. Records arrive asynchronously,
 * so positive checks poll with awaitRecords and negative checks sleep for a quiet period before
 * asserting that nothing arrived.
 */
package org.apache.synapse.transport.http.conn;

import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.apache.axis2.context.MessageContext;
import org.apache.http.nio.reactor.IOSession;
import org.apache.synapse.transport.passthru.TargetContext;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import static org.mockito.Mockito.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

/**
 * Tests for {@link ReplayIOSession}, focusing on the capture contract: only bytes actually
 * written to the socket are captured, only for write-method requests with replay enabled,
 * and replay failures never fail the backend write.
 */
public class ReplayIOSessionTest {

    /**
     * Property key the tests set to Boolean.TRUE to turn capture on; a non-Boolean value such as
     * the string "true" is expected to count as disabled.
     */
    private static final String REPLAY_ENABLED_PROPERTY = "ENABLE_REPLAY_TRANSACTION";

    /** Upper bound for waiting on the asynchronous dispatcher. */
    private static final long WAIT_MILLIS = 5000;
    /** How long to wait before asserting that nothing was captured. */
    private static final long QUIET_PERIOD_MILLIS = 300;

    /**
     * Fresh capturing writer per test; its records list is what every capture assertion reads.
     */
    private ReplayTestUtils.CapturingReplayWriter writer;
    private IOSession session;
    private ByteChannel channel;
    private MessageContext messageContext;

    @Before
    public void setUp() throws Exception {
        writer = new ReplayTestUtils.CapturingReplayWriter();
        // Installed before any ReplayIOSession is created, so each test's records land in its own
        // writer rather than one left over from an earlier test.
        ReplayTestUtils.installDispatcher(writer);

        // A real MessageContext rather than a mock, so properties written by the code under test,
        // such as CHUNK_ORDER, can be read back.
        messageContext = new MessageContext();
        messageContext.setMessageID("urn:uuid:replay-test");

        // Only getRequestMsgCtx is stubbed; tests that need no request context either restub the
        // session attribute or use an unstubbed mock, which returns null by Mockito's default.
        TargetContext targetContext = mock(TargetContext.class);
        when(targetContext.getRequestMsgCtx()).thenReturn(messageContext);

        channel = mock(ByteChannel.class);
        session = mock(IOSession.class);
        // The wrapper reaches the socket through session.channel() and the request through the
        // "CONNECTION_INFORMATION" attribute, so both must be stubbed for capture to happen.
        when(session.channel()).thenReturn(channel);
        when(session.getAttribute("CONNECTION_INFORMATION"))
                .thenReturn(targetContext);
    }

    @After
    public void tearDown() throws Exception {
        // Shuts down and clears the singleton and resets the initialization-failed flag, so one
        // test's dispatcher or failure cannot affect the next.
        ReplayTestUtils.resetDispatcher();
    }

    /**
     * Configures the mocked socket to accept at most {@code maxBytesPerWrite} bytes per call,
     * simulating a non-blocking write that may be partial.
     */
    private void channelAccepts(final int maxBytesPerWrite) throws Exception {
        // Simulates a partial write by advancing the caller's buffer by the accepted count. With
        // channelAccepts(8) and a 27-byte buffer, the first call moves the position 0 to 8 and
        // returns 8. With channelAccepts(0), the position never moves.
        when(channel.write(any(ByteBuffer.class))).thenAnswer(invocation -> {
            ByteBuffer source = invocation.getArgument(0);
            int bytesAccepted = Math.min(maxBytesPerWrite, source.remaining());
            source.position(source.position() + bytesAccepted);
            return bytesAccepted;
        });
    }

    /** Marks the current request as a capturable write request. */
    private void enableReplay(String httpMethod) {
        // Both properties are needed for capture; the tests that leave out either one expect no
        // record.
        messageContext.setProperty("HTTP_METHOD", httpMethod);
        messageContext.setProperty(REPLAY_ENABLED_PROPERTY, Boolean.TRUE);
    }

    private int write(ReplayIOSession replaySession, ByteBuffer source) throws Exception {
        // Goes through the wrapper's channel rather than the mocked channel directly, so the
        // capture path runs on every write.
        return replaySession.channel().write(source);
    }

    private void assertNothingCaptured() throws Exception {
        // Capture is asynchronous, so absence can only be asserted after giving the dispatcher
        // time to deliver.
        TimeUnit.MILLISECONDS.sleep(QUIET_PERIOD_MILLIS);
        Assert.assertTrue("No replay record expected but found " + writer.records.size(),
                writer.records.isEmpty());
    }

    private static ReplayRecord recordWithChunkOrder(List<ReplayRecord> records, int chunkOrder) {
        for (ReplayRecord record : records) {
            // Records may arrive in any order, so they are matched by their CHUNK_ORDER metadata
            // rather than by list position; a missing or non-Integer value never matches.
            if (Integer.valueOf(chunkOrder).equals(record.getMetadata().get("CHUNK_ORDER"))) {
                return record;
            }
        }
        Assert.fail("No replay record with chunk order " + chunkOrder);
        // Assert.fail always throws, so this return is never reached; it only satisfies the
        // declared return type.
        return null;
    }

    @Test
    public void testCapturesOnlyTheBytesWrittenToTheSocket() throws Exception {
        enableReplay("POST");
        channelAccepts(8);

        byte[] payload = "POST /orders HTTP/1.1\r\n\r\n{}".getBytes(StandardCharsets.US_ASCII);
        ByteBuffer source = ByteBuffer.wrap(payload);
        ReplayIOSession replaySession = new ReplayIOSession(session, "http-outgoing-1");

        // Each call accepts 8 of the 27 payload bytes, so two chunks are expected: bytes 0 to 7 as
        // chunk order 1 and bytes 8 to 15 as chunk order 2. The remaining 11 bytes were never
        // written and must not be captured.
        Assert.assertEquals(8, write(replaySession, source));
        Assert.assertEquals(8, write(replaySession, source));
        // Position 16 shows that copying for capture neither consumed extra bytes nor rewound the
        // caller's buffer.
        Assert.assertEquals("Capturing must not change the caller's buffer position",
                16, source.position());

        List<ReplayRecord> records = writer.awaitRecords(2, WAIT_MILLIS);
        Assert.assertEquals(2, records.size());
        Assert.assertArrayEquals(Arrays.copyOfRange(payload, 0, 8),
                recordWithChunkOrder(records, 1).getData());
        Assert.assertArrayEquals(Arrays.copyOfRange(payload, 8, 16),
                recordWithChunkOrder(records, 2).getData());
        for (ReplayRecord record : records) {
            // The record's id comes from the request MessageContext set up in setUp.
            Assert.assertEquals("urn:uuid:replay-test", record.getMessageId());
        }
    }

    @Test
    public void testChunkOrderIsTrackedOnTheMessageContext() throws Exception {
        enableReplay("PUT");
        channelAccepts(4);
        ReplayIOSession replaySession = new ReplayIOSession(session, "http-outgoing-1");

        // Twelve bytes at 4 bytes per write drain in exactly three calls, each a separate chunk.
        ByteBuffer source = ByteBuffer.wrap(new byte[12]);
        write(replaySession, source);
        write(replaySession, source);
        write(replaySession, source);

        // The running chunk counter is kept as an Integer property on the message context, and it
        // ends at 3 after three writes.
        Assert.assertEquals(Integer.valueOf(3), messageContext.getProperty("CHUNK_ORDER"));
        List<ReplayRecord> records = writer.awaitRecords(3, WAIT_MILLIS);
        Assert.assertEquals(3, records.size());
        recordWithChunkOrder(records, 1);
        recordWithChunkOrder(records, 2);
        recordWithChunkOrder(records, 3);
    }

    @Test
    public void testMetadataContainsMessageContextProperties() throws Exception {
        enableReplay("POST");
        // An arbitrary context property is expected to appear in the metadata alongside
        // HTTP_METHOD, the replay flag and CHUNK_ORDER 1.
        messageContext.setProperty("API_NAME", "OrdersAPI");
        channelAccepts(64);

        ReplayIOSession replaySession = new ReplayIOSession(session, "http-outgoing-1");
        write(replaySession, ByteBuffer.wrap("body".getBytes(StandardCharsets.US_ASCII)));

        ReplayRecord record = writer.awaitRecords(1, WAIT_MILLIS).get(0);
        Assert.assertEquals("OrdersAPI", record.getMetadata().get("API_NAME"));
        Assert.assertEquals("POST", record.getMetadata().get("HTTP_METHOD"));
        Assert.assertEquals(Boolean.TRUE, record.getMetadata().get(REPLAY_ENABLED_PROPERTY));
        Assert.assertEquals(Integer.valueOf(1), record.getMetadata().get("CHUNK_ORDER"));
    }

    @Test
    public void testAllWriteMethodsAreCapturedCaseInsensitively() throws Exception {
        channelAccepts(64);
        // The lower-case and mixed-case forms must be captured just like the upper-case ones.
        String[] methods = {"POST", "PUT", "PATCH",
                "DELETE", "post", "Patch"};
        for (String method : methods) {
            // All iterations share one message context, so the counter is cleared and each new
            // session starts again at chunk order 1 instead of continuing from the previous
            // method.
            messageContext.removeProperty("CHUNK_ORDER");
            enableReplay(method);
            write(new ReplayIOSession(session, "http-outgoing-1"), ByteBuffer.wrap(new byte[]{1}));
        }
        Assert.assertEquals(methods.length, writer.awaitRecords(methods.length, WAIT_MILLIS).size());
    }

    @Test
    public void testNonWriteMethodsAreNotCaptured() throws Exception {
        channelAccepts(64);
        // Read-only methods: each write must still reach the socket, with no record and no
        // CHUNK_ORDER left behind.
        for (String method : new String[]{"GET", "HEAD",
                "OPTIONS", "CONNECT"}) {
            enableReplay(method);
            ReplayIOSession replaySession = new ReplayIOSession(session, "http-outgoing-1");
            Assert.assertEquals(1, write(replaySession, ByteBuffer.wrap(new byte[]{1})));
        }
        assertNothingCaptured();
        Assert.assertNull(messageContext.getProperty("CHUNK_ORDER"));
    }

    @Test
    public void testMissingHttpMethodIsNotCaptured() throws Exception {
        channelAccepts(64);
        // The replay flag is on but HTTP_METHOD is never set.
        messageContext.setProperty(REPLAY_ENABLED_PROPERTY, Boolean.TRUE);

        write(new ReplayIOSession(session, "http-outgoing-1"), ByteBuffer.wrap(new byte[]{1}));
        assertNothingCaptured();
    }

    @Test
    public void testNotCapturedWhenReplayPropertyIsAbsent() throws Exception {
        channelAccepts(64);
        messageContext.setProperty("HTTP_METHOD", "POST");

        Assert.assertEquals(1, write(new ReplayIOSession(session, "http-outgoing-1"),
                ByteBuffer.wrap(new byte[]{1})));
        assertNothingCaptured();
    }

    @Test
    public void testNotCapturedWhenReplayPropertyIsFalse() throws Exception {
        channelAccepts(64);
        messageContext.setProperty("HTTP_METHOD", "POST");
        messageContext.setProperty(REPLAY_ENABLED_PROPERTY, Boolean.FALSE);

        write(new ReplayIOSession(session, "http-outgoing-1"), ByteBuffer.wrap(new byte[]{1}));
        assertNothingCaptured();
    }

    @Test
    public void testNotCapturedWhenSessionHasNoTargetContext() throws Exception {
        channelAccepts(64);
        enableReplay("POST");
        // Without a target context there is no message context to read, yet the 3 bytes must still
        // be written.
        when(session.getAttribute("CONNECTION_INFORMATION")).thenReturn(null);

        ByteBuffer source = ByteBuffer.wrap(new byte[]{1, 2, 3});
        Assert.assertEquals("The write must still go through to the socket",
                3, write(new ReplayIOSession(session, "http-outgoing-1"), source));
        assertNothingCaptured();
    }

    @Test
    public void testUnknownMessageIdIsUsedWhenMessageIdIsMissing() throws Exception {
        channelAccepts(64);
        enableReplay("POST");
        // A null message id is expected to be recorded as "UNKNOWN".
        messageContext.setMessageID(null);

        write(new ReplayIOSession(session, "http-outgoing-1"), ByteBuffer.wrap(new byte[]{1}));
        Assert.assertEquals("UNKNOWN", writer.awaitRecords(1, WAIT_MILLIS).get(0).getMessageId());
    }

    @Test
    public void testReadIsDelegatedAndNotCaptured() throws Exception {
        enableReplay("POST");
        // The read is delegated to the socket and must produce no record even though capture is
        // enabled.
        when(channel.read(any(ByteBuffer.class))).thenReturn(5);

        ReplayIOSession replaySession = new ReplayIOSession(session, "http-outgoing-1");
        Assert.assertEquals(5, replaySession.channel().read(ByteBuffer.allocate(16)));
        verify(channel).read(any(ByteBuffer.class));
        assertNothingCaptured();
    }

    @Test
    public void testSessionAndChannelOperationsAreDelegated() throws Exception {
        // Stubs that let each getter and call be checked as forwarded unchanged to the wrapped
        // session or channel.
        when(session.getStatus()).thenReturn(0);
        when(session.getSocketTimeout()).thenReturn(1234);
        when(channel.isOpen()).thenReturn(true);

        ReplayIOSession replaySession = new ReplayIOSession(session, "http-outgoing-1");
        Assert.assertEquals(0, replaySession.getStatus());
        Assert.assertEquals(1234, replaySession.getSocketTimeout());
        Assert.assertTrue(replaySession.channel().isOpen());

        replaySession.setAttribute("key", "value");
        verify(session).setAttribute("key", "value");
        replaySession.setEventMask(1);
        verify(session).setEventMask(1);
        replaySession.channel().close();
        verify(channel).close();
        replaySession.close();
        verify(session).close();
    }

    @Test
    public void testWriteSucceedsWhenDispatcherCannotBeInitialized() throws Exception {
        // No dispatcher is installed here, so the loop only checks that every write fully reaches
        // the socket, advancing each buffer to position 4.
        ReplayTestUtils.resetDispatcher();
        enableReplay("POST");
        channelAccepts(64);
        ReplayIOSession replaySession = new ReplayIOSession(session, "http-outgoing-1");

        for (int i = 0; i < 3; i++) {
            ByteBuffer source = ByteBuffer.wrap(new byte[]{1, 2, 3, 4});
            Assert.assertEquals("The backend write must succeed even if replay capture fails",
                    4, write(replaySession, source));
            Assert.assertEquals(4, source.position());
        }
    }

    @Test
    public void testWriteSucceedsWhenWriterClassInitializationFails() throws Exception {
        // A writer class whose static initializer throws must never make the backend write fail.
        ReplayTestUtils.resetDispatcher();
        // This is the dispatcher's live static configuration, so the broken writer class name is
        // removed in finally to keep it from reaching later tests.
        Properties props = ReplayTestUtils.dispatcherProperties();
        props.setProperty("pass.through.transport.replay.transaction.writer.class",
                ReplayTestUtils.BrokenStaticInitWriter.class.getName());
        try {
            enableReplay("POST");
            channelAccepts(64);
            ReplayIOSession replaySession = new ReplayIOSession(session, "http-outgoing-1");

            // Two writes check that a repeat attempt after the first failed writer load also
            // succeeds.
            for (int i = 0; i < 2; i++) {
                Assert.assertEquals(3, write(replaySession, ByteBuffer.wrap(new byte[]{1, 2, 3})));
            }
        } finally {
            props.remove("pass.through.transport.replay.transaction.writer.class");
        }
    }

    @Test
    public void testZeroByteWriteIsNotCaptured() throws Exception {
        // A non-blocking SocketChannel.write() may return 0 when the socket is not yet writable.
        // Such a call carries no bytes and must neither create a record nor consume a chunk order.
        enableReplay("POST");
        // A socket that accepts nothing makes each write return 0 and leaves the buffer untouched.
        channelAccepts(0);
        ReplayIOSession replaySession = new ReplayIOSession(session, "http-outgoing-1");

        Assert.assertEquals(0, write(replaySession, ByteBuffer.wrap(new byte[]{1, 2, 3})));
        assertNothingCaptured();
        Assert.assertNull("A zero byte write must not advance the chunk order",
                messageContext.getProperty("CHUNK_ORDER"));
    }

    @Test
    public void testWriteSucceedsWhenReplayPropertyIsNotBoolean() throws Exception {
        // A property value of the wrong type must be treated as "replay disabled", not fail the write.
        channelAccepts(64);
        messageContext.setProperty("HTTP_METHOD", "POST");
        // A String rather than a Boolean, expected to be treated as replay disabled.
        messageContext.setProperty(REPLAY_ENABLED_PROPERTY, "true");

        Assert.assertEquals(3, write(new ReplayIOSession(session, "http-outgoing-1"),
                ByteBuffer.wrap(new byte[]{1, 2, 3})));
        assertNothingCaptured();
    }

    @Test
    public void testWriteSucceedsWhenRequestMessageContextIsMissing() throws Exception {
        channelAccepts(64);
        // getRequestMsgCtx is left unstubbed, so it returns null.
        TargetContext targetContext = mock(TargetContext.class);
        when(session.getAttribute("CONNECTION_INFORMATION")).thenReturn(targetContext);

        Assert.assertEquals(2, write(new ReplayIOSession(session, "http-outgoing-1"),
                ByteBuffer.wrap(new byte[]{1, 2})));
        assertNothingCaptured();
    }

    @Test(expected = IllegalArgumentException.class)
    public void testNullSessionIsRejected() {
        // The constructor is expected to reject a null session with IllegalArgumentException.
        new ReplayIOSession(null, "http-outgoing-1");
    }
}
