package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Arrays;

/**
 * STAND-IN, not a device: a StandInReader on the network, a TCP server on 127.0.0.1 serving one
 * client at a time. It answers each frame as the reader does and, while continuous inventory runs,
 * streams one inventory frame per tag in the field every 50 ms. From the command line:
 * mvn -q test-compile && java -cp target/classes:target/test-classes standin.StandInTcpServer PORT [EPC ...]
 * (port 0 takes a free port and prints it).
 */
public class StandInTcpServer implements AutoCloseable {
    private final StandInReader reader;
    private final ServerSocket server;
    private volatile boolean open = true;

    public StandInTcpServer(StandInReader reader, int port) throws IOException {
        this.reader = reader;
        server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(this::serve, "stand-in reader tcp");
        thread.setDaemon(true);
        thread.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    private void serve() {
        byte[] buffer = new byte[1024];
        while (open) {
            try (Socket client = server.accept()) {
                client.setSoTimeout(50);
                InputStream in = client.getInputStream();
                OutputStream out = client.getOutputStream();
                while (open) {
                    try {
                        int n = in.read(buffer);
                        if (n < 0) {
                            break;
                        }
                        for (byte[] reply : reader.receive(Arrays.copyOf(buffer, n))) {
                            out.write(reply);
                        }
                    } catch (SocketTimeoutException e) {
                        for (byte[] frame : reader.inventoryRound()) {
                            out.write(frame);
                        }
                    }
                }
            } catch (IOException e) {
                // the client went away; wait for the next one
            }
        }
    }

    @Override
    public void close() throws IOException {
        open = false;
        server.close();
    }

    public static void main(String[] args) throws Exception {
        StandInReader reader = new StandInReader();
        for (int i = 1; i < args.length; i++) {
            reader.field.add(new StandInReader.Tag(args[i], -55f - 5 * i));
        }
        StandInTcpServer server = new StandInTcpServer(reader, args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("stand-in reader listening on 127.0.0.1:" + server.port());
        Thread.currentThread().join();
    }
}
