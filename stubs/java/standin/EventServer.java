/*
 * Stand-in for the event server, NOT the real one: a small test program that lets the client
 * code run against it. It runs no application logic.
 */
package standin;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.client.XmlRpcAdmin;
import com.melnodor.sb.util.ByteString;
import com.melnodor.sb.util.Util;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import javax.net.ServerSocketFactory;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.common.ServerStreamConnection;
import org.apache.xmlrpc.common.XmlRpcHttpRequestConfigImpl;
import org.apache.xmlrpc.server.XmlRpcStreamServer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A stand-in for the event server, for running the client programs and tests against. It serves
 * one TCP port on 127.0.0.1 and tells its two protocols apart by the request line:
 * {@code POST /XMLRPC/<container>} is an XML-RPC call (answered by {@link Admin}), and
 * {@code X-SB /<container> HTTP/1.0} opens a tuple connection (handshake, hello, then frames of
 * tuples, all little-endian). It holds the state of the applications it was given and runs none
 * of their logic: a tuple enqueued to a stream goes to every connection subscribed to it.
 * <p>
 * Start: {@code java -cp ... standin.EventServer [--tls] [port] app.sbapp} (port 10000 by default).
 * With {@code --tls} the port speaks TLS, with the key and trusted certificates of the JDK's
 * {@code javax.net.ssl.keyStore}, {@code keyStorePassword} and {@code trustStore} properties; a
 * client certificate is asked for, not demanded.
 * In a test: {@code new EventServer(0, appFile)}, {@link #start()}, {@link #getPort()},
 * {@link #stop()}.
 */
public final class EventServer {
    public static final int DEFAULT_PORT = 10000;

    private static final Logger LOGGER = LoggerFactory.getLogger(EventServer.class);
    private static final int HELLO = 1;

    private final int requestedPort;
    private final Admin admin;
    private final XmlRpcStreamServer xmlRpc;
    private final CountDownLatch stopped = new CountDownLatch(1);
    private volatile ServerSocket serverSocket;

    /**
     * @param port the port to listen on, 0 for any free port
     * @param application the application file that becomes the container "default"
     * @throws StreamBaseException if the application file cannot be read
     */
    public EventServer(int port, File application) throws StreamBaseException {
        this.requestedPort = port;
        this.admin = new Admin(this, Util.readFileIntoBytes(application));
        this.xmlRpc = new XmlRpcStreamServer() {
            @Override
            protected void logError(Throwable t) {
                // Faults the stand-in raises on purpose are answers, not errors.
                if (!(t instanceof XmlRpcException)) {
                    LOGGER.warn("XML-RPC call failed", t);
                }
            }
        };
        xmlRpc.setHandlerMapping(method -> request -> admin.call(method, params(request), (Call) request.getConfig()));
    }

    /** Binds the port on 127.0.0.1 and starts accepting connections. */
    public synchronized void start() throws IOException {
        start(ServerSocketFactory.getDefault());
    }

    /** As {@link #start()}, with server sockets from the given factory (TLS from an SSL one). */
    public synchronized void start(ServerSocketFactory factory) throws IOException {
        serverSocket = factory.createServerSocket();
        if (serverSocket instanceof SSLServerSocket) {
            ((SSLServerSocket) serverSocket).setWantClientAuth(true);
        }
        serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort));
        Thread acceptor = new Thread(this::acceptLoop, "standin-accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** @return the port the server listens on */
    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /** Stops listening and closes every tuple connection. */
    public void stop() {
        synchronized (this) {
            if (serverSocket != null) {
                try {
                    serverSocket.close();
                } catch (IOException e) {
                    // already closed
                }
            }
        }
        admin.closeAllConnections();
        stopped.countDown();
    }

    /** Waits until the server is stopped, by {@link #stop()} or a whole-server shutdown. */
    public void awaitStop() throws InterruptedException {
        stopped.await();
    }

    /** Usage: {@code standin.EventServer [--tls] [port] application-file}. */
    public static void main(String[] args) throws Exception {
        boolean tls = args.length > 0 && args[0].equals("--tls");
        if (tls) {
            args = Arrays.copyOfRange(args, 1, args.length);
        }
        if (args.length < 1 || args.length > 2) {
            System.err.println("usage: standin.EventServer [--tls] [port] application-file");
            System.exit(2);
        }
        // The XML-RPC library logs through commons-logging; without this it warns that log4j has
        // no configuration. Its errors still reach logError (see the constructor).
        System.setProperty("org.apache.commons.logging.Log", "org.apache.commons.logging.impl.SimpleLog");
        int port = args.length == 2 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        EventServer server = new EventServer(port, new File(args[args.length - 1]));
        server.start(tls ? SSLServerSocketFactory.getDefault() : ServerSocketFactory.getDefault());
        System.out.println("stand-in event server listening on 127.0.0.1:" + server.getPort());
        server.awaitStop();
    }

    private void acceptLoop() {
        while (true) {
            Socket socket;
            try {
                socket = serverSocket.accept();
            } catch (IOException e) {
                return; // closed by stop()
            }
            Thread t = new Thread(() -> serve(socket), "standin-" + socket.getPort());
            t.setDaemon(true);
            t.start();
        }
    }

    private void serve(Socket socket) {
        try {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            String requestLine = readLine(in);
            Map<String, String> headers = new HashMap<>();
            for (String line = readLine(in); line != null && !line.isEmpty(); line = readLine(in)) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
                }
            }
            String[] tokens = requestLine == null ? new String[0] : requestLine.split(" ");
            if (tokens.length == 3 && tokens[0].equals("X-SB")) {
                serveTuples(socket, in);
            } else if (tokens.length == 3 && tokens[0].equals("POST") && tokens[1].startsWith("/XMLRPC")) {
                serveXmlRpc(socket, in, tokens[1], headers);
            } else {
                socket.getOutputStream().write(
                        "HTTP/1.0 400 Bad Request\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            }
        } catch (IOException e) {
            LOGGER.debug("connection ended: {}", e.toString());
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    /** Reads one header line, without its CRLF; null at end of stream. */
    private static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = in.read()) != -1) {
            if (c == '\n') {
                int n = sb.length();
                return (n > 0 && sb.charAt(n - 1) == '\r') ? sb.substring(0, n - 1) : sb.toString();
            }
            sb.append((char) c);
        }
        return sb.length() == 0 ? null : sb.toString();
    }

    // ---------------------------------------------------------------------------------------
    // XML-RPC

    /** The request configuration handed to {@link Admin}: what the HTTP request carried. */
    static final class Call extends XmlRpcHttpRequestConfigImpl {
        /** The container named by the URL path, "" for none. */
        final String container;
        /** The tuple connection named by the {@code connectionid} header, or null. */
        final ByteString connectionId;

        Call(String container, ByteString connectionId) {
            this.container = container;
            this.connectionId = connectionId;
            setEncoding(UTF8_ENCODING);
        }
    }

    private static Object[] params(XmlRpcRequest request) {
        Object[] params = new Object[request.getParameterCount()];
        for (int i = 0; i < params.length; i++) {
            params[i] = request.getParameter(i);
        }
        return params;
    }

    private void serveXmlRpc(Socket socket, InputStream in, String path, Map<String, String> headers)
            throws IOException {
        String lengthHeader = headers.get("content-length");
        byte[] body = lengthHeader == null ? in.readAllBytes() : in.readNBytes(Integer.parseInt(lengthHeader));
        String container = path.startsWith("/XMLRPC/") ? path.substring("/XMLRPC/".length()) : "";
        String id = headers.get(XmlRpcAdmin.CONNECTION_ID_STRING);
        Call call = new Call(container, id == null ? null : new ByteString(id));

        ByteArrayOutputStream response = new ByteArrayOutputStream();
        String status = "200 OK";
        try {
            xmlRpc.execute(call, new ServerStreamConnection() {
                @Override
                public InputStream newInputStream() {
                    return new ByteArrayInputStream(body);
                }

                @Override
                public OutputStream newOutputStream() {
                    return response;
                }

                @Override
                public void close() {
                }
            });
        } catch (XmlRpcException e) {
            LOGGER.warn("XML-RPC request failed", e);
            status = "500 Internal Server Error";
            response.reset();
        }
        OutputStream out = socket.getOutputStream();
        out.write(("HTTP/1.1 " + status + "\r\nContent-Type: text/xml\r\nContent-Length: " + response.size()
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        response.writeTo(out);
        out.flush();
        if (admin.isShutdownRequested()) {
            socket.close();
            stop();
        }
    }

    // ---------------------------------------------------------------------------------------
    // Tuple connections

    private void serveTuples(Socket socket, InputStream in) throws IOException {
        OutputStream out = socket.getOutputStream();
        out.write("HTTP/1.0 200 OK\r\nx-streambase-little-protocol: 1\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
        out.flush();

        // The client's hello comes first; its connection id, if any, is not reused.
        ByteBuffer hello = readFrame(in);
        if (hello == null || hello.getInt(0) != HELLO) {
            return;
        }
        Connection c = new Connection(ByteString.random(16), socket);
        byte[] id = c.id.getBytes();
        ByteBuffer reply = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
        reply.putInt(12 + id.length).putInt(HELLO).putInt(admin.getLeadership()).putInt(id.length);
        admin.connectionOpened(c);
        String endStatus = "OK/closed by the client";
        try {
            c.write(reply, id, 0, id.length);
            for (ByteBuffer frame = readFrame(in); frame != null; frame = readFrame(in)) {
                int type = frame.getInt(0);
                if (type != Connection.TUPLES || frame.limit() < Connection.TUPLES_HEADER_SIZE - 4) {
                    endStatus = "ERROR/unexpected packet type " + type;
                    break;
                }
                byte[] hash = new byte[16];
                frame.position(12);
                frame.get(hash);
                int offset = Connection.TUPLES_HEADER_SIZE - 4;
                String error = admin.enqueued(c, hash, frame.getInt(4), frame.array(), offset, frame.limit() - offset);
                if (error != null) {
                    endStatus = "ERROR/" + error;
                    break;
                }
            }
        } catch (SocketException | EOFException e) {
            // the client or a kill closed it
        } finally {
            admin.connectionClosed(c, endStatus);
            c.close();
        }
    }

    /**
     * Reads one frame; the buffer holds what follows the length field (type first), in
     * little-endian order. Null at end of stream before a frame.
     */
    private static ByteBuffer readFrame(InputStream in) throws IOException {
        byte[] length = in.readNBytes(4);
        if (length.length == 0) {
            return null;
        }
        if (length.length < 4) {
            throw new EOFException();
        }
        int n = ByteBuffer.wrap(length).order(ByteOrder.LITTLE_ENDIAN).getInt();
        if (n < 4) {
            throw new IOException("bad frame length " + n);
        }
        byte[] frame = in.readNBytes(n);
        if (frame.length < n) {
            throw new EOFException();
        }
        return ByteBuffer.wrap(frame).order(ByteOrder.LITTLE_ENDIAN);
    }
}
