/*
 * Example: plays the transport's part for one outgoing request, so replay capture can be seen end
 * to end. It opens a loopback server that prints what arrives, writes a request to it through a
 * ReplayIOSession over a real httpcore-nio session, and prints each record through PrintingWriter,
 * which passthru-http.properties beside this file names. Run it with: example/run METHOD [BODY]
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.apache.axis2.context.MessageContext;
import org.apache.http.impl.nio.reactor.IOSessionImpl;
import org.apache.http.nio.reactor.IOSession;
import org.apache.synapse.transport.http.conn.ReplayDataWriter;
import org.apache.synapse.transport.http.conn.ReplayDispatcher;
import org.apache.synapse.transport.http.conn.ReplayIOSession;
import org.apache.synapse.transport.http.conn.ReplayRecord;
import org.apache.synapse.transport.passthru.TargetContext;

public class ReplayExample {

    /** The example's replay writer: prints each record. */
    public static class PrintingWriter implements ReplayDataWriter {

        @Override
        public void write(ReplayRecord replayRecord) {
            // getData returns a copy, decoded here as UTF-8; CHUNK_ORDER is 1 for the first
            // captured write of the message, so a head and body written separately print as two
            // records.
            System.out.println("[record] message " + replayRecord.getMessageId()
                    + ", CHUNK_ORDER " + replayRecord.getMetadata().get("CHUNK_ORDER")
                    + ", HTTP_METHOD " + replayRecord.getMetadata().get("HTTP_METHOD") + ":\n"
                    + new String(replayRecord.getData(), StandardCharsets.UTF_8));
        }

        @Override
        public void close() {
            System.out.println("[writer] closed");
        }
    }

    public static void main(String[] args) throws Exception {
        // The method decides whether anything is captured: POST, PUT, PATCH and DELETE, in any
        // letter case, produce records, while a GET still reaches the server but prints no record.
        String method = args.length > 0 ? args[0] : "POST";
        // With no body argument, Content-Length is 0 and the body step writes nothing, so only the
        // head is captured.
        byte[] body = (args.length > 1 ? args[1] : "").getBytes(StandardCharsets.UTF_8);

        // Port 0 takes any free port on the loopback address; a backlog of one is enough for the
        // single connection made below.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        Thread serverThread = new Thread(() -> {
            try (Socket socket = server.accept(); InputStream in = socket.getInputStream()) {
                byte[] buffer = new byte[4096];
                // The server reads until end of stream, which comes only when
                // replaySession.close() closes the client socket; main reads received only after
                // join, which also makes these writes visible to it.
                for (int n; (n = in.read(buffer)) != -1; ) {
                    received.write(buffer, 0, n);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        });
        serverThread.start();

        // Opening with an address connects in blocking mode, so the connection is established
        // before the channel turns non-blocking.
        SocketChannel socketChannel = SocketChannel.open(server.getLocalSocketAddress());
        socketChannel.configureBlocking(false);
        // IOSessionImpl takes a selection key, so the channel is registered with a fresh selector
        // for no events; that selector is never polled and writes go straight to the channel.
        IOSession session = new IOSessionImpl(socketChannel.register(Selector.open(), 0), null);

        MessageContext msgCtx = new MessageContext();
        msgCtx.setMessageID("urn:uuid:" + UUID.randomUUID());
        msgCtx.setProperty("HTTP_METHOD", method);
        // Capture requires exactly Boolean.TRUE here, together with a String HTTP_METHOD and the
        // TargetContext attribute set below.
        msgCtx.setProperty("ENABLE_REPLAY_TRANSACTION", Boolean.TRUE);
        TargetContext targetContext = new TargetContext();
        targetContext.setRequestMsgCtx(msgCtx);
        session.setAttribute("CONNECTION_INFORMATION", targetContext);

        // Writes must go through replaySession, not session, or they bypass the capturing channel.
        ReplayIOSession replaySession = new ReplayIOSession(session, "http-outgoing-1");
        String head = method + " /orders HTTP/1.1\r\nHost: localhost\r\nContent-Length: "
                + body.length + "\r\n\r\n";
        // Head and body are separate writes and so separate records; a partial socket write splits
        // a record further.
        writeAll(replaySession, head.getBytes(StandardCharsets.US_ASCII));
        writeAll(replaySession, body);

        try {
            // Lets the workers print queued records before the writer closes; when no usable
            // writer is configured, getInstance throws here as it already did, logged, during
            // capture.
            ReplayDispatcher.getInstance().shutdown(5000);
        } catch (IllegalStateException e) {
            System.out.println("[replay] off: " + e.getMessage());
        }
        // Closing the socket ends the server's read loop, so this must come before join or join
        // would wait forever.
        replaySession.close();
        serverThread.join();
        System.out.println("[server] received:\n"
                + new String(received.toByteArray(), StandardCharsets.UTF_8));
    }

    private static void writeAll(IOSession session, byte[] bytes) throws IOException {
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        // A non-blocking write may accept fewer bytes than remain, or none, so this loops until
        // the buffer is empty; each call that writes bytes is captured as its own chunk.
        while (buffer.hasRemaining()) {
            session.channel().write(buffer);
        }
    }
}
