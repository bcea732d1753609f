/*
 * Tests UnixSocket against a real Unix-domain socket. An echo thread serves one connection on a
 * socket file in a temporary folder, and the localsock.path system property tells UnixSocket where
 * to connect. The round trip sends only the first 5 bytes of a longer message and expects exactly
 * those back. A path with no listener must make connect throw with the system error text.
 */
package org.dalsabex.localsocket;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * UnixSocket on the local-socket replacement (stubs/localSock.c), against an echo server at the
 * path that the localsock.path property names.
 */
public class UnixSocketTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void tearDown() {
        // Clears the path so it does not leak into later tests.
        System.clearProperty("localsock.path");
    }

    @Test
    public void sendAndReceiveThroughEchoServer() throws Exception {
        Path path = folder.getRoot().toPath().resolve("echo.sock");
        try (ServerSocketChannel server = ServerSocketChannel.open(StandardProtocolFamily.UNIX)) {
            server.bind(UnixDomainSocketAddress.of(path));
            Thread echo = new Thread(() -> {
                try (SocketChannel client = server.accept()) {
                    ByteBuffer buffer = ByteBuffer.allocate(64);
                    // Loops until the client disconnects and read returns -1; flip exposes just
                    // the received bytes for the write.
                    while (client.read(buffer) > 0) {
                        buffer.flip();
                        client.write(buffer);
                        buffer.clear();
                    }
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            echo.start();
            // Set only after bind, so the socket file exists by the time connect runs.
            System.setProperty("localsock.path", path.toString());

            UnixSocket socket = UnixSocket.getUnixSocket();
            int fd = socket.unixSocketConnect();
            byte[] message = "open door 3".getBytes();
            // A length of 5 limits the send to "open ", 5 of the 11 bytes.
            assertEquals(5, socket.unixSocketSend(fd, 5, message));
            byte[] received = new byte[32];
            assertEquals(5, socket.unixSocketRecv(fd, received));
            assertArrayEquals("open ".getBytes(), Arrays.copyOf(received, 5));
            socket.unixSocketDisConnect(fd);
            // The disconnect ends the echo loop. join waits at most 5 seconds.
            echo.join(5000);
        }
    }

    @Test
    public void connectWhereNothingListensThrows() {
        System.setProperty("localsock.path", folder.getRoot().toPath().resolve("none.sock").toString());
        Exception error = assertThrows(Exception.class, () -> UnixSocket.getUnixSocket().unixSocketConnect());
        // Nothing was ever bound at none.sock, so connect fails with the system's no-such-file
        // error.
        assertEquals("connect: No such file or directory", error.getMessage());
    }
}
