/*
 * Exercises the TCP link classes on loopback sockets. One test drives a StandInReader through
 * StandInTcpServer: command round trips, a streamed inventory collected by polling, then stopping
 * and closing while every status is recorded. The others use a bare ServerSocket as a peer that
 * holds back its reads, so 16 MiB sends block. They check that a connect to a closed port returns
 * false, that one send's completion never counts for a later send, and that a receive neither
 * waits on blocked send threads nor is ended by an earlier drain.
 */
package app.rfid.socket;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.rscja.deviceapi.DefaultProtocolParser;
import com.rscja.deviceapi.entity.UHFTAGInfo;
import com.rscja.deviceapi.interfaces.ConnectionStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.RealSleepSystemClock;
import standin.StandInReader;
import standin.StandInTcpServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealSleepSystemClock.class)
public class SocketManageTest {
    private final DefaultProtocolParser parser = DefaultProtocolParser.getInstance();

    @Test
    public void commandsAndAStreamedInventoryOverTcp() throws Exception {
        StandInReader reader = new StandInReader();
        // The two tags differ in EPC and RSSI, so the collected set must end with exactly two
        // entries.
        reader.field.add(new StandInReader.Tag("E20000172211014418900001", -52.5f));
        reader.field.add(new StandInReader.Tag("E20000172211014418900002", -61f));
        try (StandInTcpServer server = new StandInTcpServer(reader, 0)) {
            SocketManage manage = new SocketManage();
            List<Object> statuses = new CopyOnWriteArrayList<>();
            // Records every status the manager reports; the list is copy-on-write because reports
            // come from other threads.
            manage.addObserver((observable, status) -> statuses.add(status));
            assertTrue(manage.connect("127.0.0.1", server.port()));
            // A round trip: the set reply must parse as success, and the following get must return
            // the value just set.
            assertTrue(parser.parseSetPowerData(manage.sendAndReceive(parser.setPowerSendData(18))));
            assertEquals(18, parser.parseGetPowerData(manage.sendAndReceive(parser.getPowerSendData())));

            assertTrue(manage.send(parser.getStartInventoryTagSendData()));
            manage.startInventory();
            Set<String> seen = new TreeSet<>();
            // At most 300 polls with a 10 ms sleep on each empty poll, so the loop gives up after
            // roughly 3 s, or as soon as both tags are in.
            for (int i = 0; i < 300 && seen.size() < 2; i++) {
                UHFTAGInfo tag = manage.pollTag();
                if (tag == null) {
                    Thread.sleep(10);
                } else {
                    // A TreeSet of EPC plus RSSI text drops repeated reads and sorts the entries;
                    // -52.5 prints as -52.50.
                    seen.add(tag.getEPC() + " " + tag.getRssi());
                }
            }
            assertEquals("[E20000172211014418900001 -52.50, E20000172211014418900002 -61.00]", seen.toString());
            // While an inventory streams, ordinary sends are refused and sendAndReceive returns
            // null.
            assertFalse(manage.send(parser.getPowerSendData()));
            assertNull(manage.sendAndReceive(parser.getPowerSendData()));

            // Only sendRaw gets the stop frame through during the inventory.
            assertTrue(manage.sendRaw(parser.getStopInventorySendData()));
            manage.resetConnection();
            assertFalse(reader.running);
            assertTrue(manage.stop());
            // The list begins with DISCONNECTED, reported before the connect, then CONNECTED and
            // the DISCONNECTED from stop.
            assertEquals(Arrays.asList(ConnectionStatus.DISCONNECTED, ConnectionStatus.CONNECTED, ConnectionStatus.DISCONNECTED), statuses);
        }
    }

    @Test
    public void connectWhereNothingListensFails() throws Exception {
        int port;
        // Binding an ephemeral port and closing it leaves a port where nothing listens.
        try (ServerSocket unused = new ServerSocket(0)) {
            port = unused.getLocalPort();
        }
        // The connect must fail with false rather than throw.
        assertFalse(new SocketManage().connect("127.0.0.1", port));
    }

    @Test
    public void aSendIsNotReportedDoneByAnEarlierWrite() throws Exception {
        try (ServerSocket server = new ServerSocket(0)) {
            SocketTcpIp socket = new SocketTcpIp();
            assertTrue(socket.connect("127.0.0.1", server.getLocalPort()));
            Socket peer = server.accept();
            // 16 << 20 is 16,777,216 bytes, far more than the socket buffers hold, so the write
            // blocks while the peer reads nothing.
            byte[] data = new byte[16 << 20];
            assertFalse(socket.sendOnThread(data)); // the peer reads nothing yet
            new Thread(() -> {
                try {
                    Thread.sleep(30);
                    // The peer reads exactly one payload's length, which lets the first write
                    // finish but never the second.
                    new DataInputStream(peer.getInputStream()).readFully(new byte[data.length]); // the first write only
                } catch (Exception ignored) {
                }
            }).start();
            // Must stay false: the first write finishing may not be taken as this second send
            // being done.
            assertFalse(socket.sendOnThread(data));
            socket.close();
        }
    }

    @Test
    public void aReceiveIsNotEndedByAnEarlierDrain() throws Exception {
        byte[] reply = parser.getPowerSendData();
        try (ServerSocket server = new ServerSocket(0)) {
            SocketTcpIp socket = new SocketTcpIp();
            assertTrue(socket.connect("127.0.0.1", server.getLocalPort()));
            Socket peer = server.accept();
            byte[] data = new byte[16 << 20];
            for (int i = 0; i < 20; i++) {
                // The first send blocks on 16 MiB, and the nineteen small ones queue behind it.
                assertFalse(socket.sendOnThread(i == 0 ? data : reply)); // the peer reads nothing yet: every send thread waits
            }
            // Must return null at once; waiting for the queued sends would take longer than the
            // call is given.
            assertNull(socket.receiveAll()); // a drain that waited for a send thread would outlast this call
            new Thread(() -> {
                try {
                    Thread.sleep(200);
                    // Reads all twenty payloads, 16 MiB plus 19 frames, so every send completes
                    // before the reply is written.
                    new DataInputStream(peer.getInputStream()).readFully(new byte[data.length + 19 * reply.length]);
                    Thread.sleep(300);
                    peer.getOutputStream().write(reply);
                } catch (Exception ignored) {
                }
            }).start();
            // The reply arrives about 500 ms after this call starts, well within 3500 ms, and must
            // come back byte for byte.
            assertArrayEquals(reply, socket.receiveOnThread(3500));
            socket.close();
        }
    }
}
