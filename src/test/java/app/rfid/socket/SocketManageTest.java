package app.rfid.socket;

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

import java.net.ServerSocket;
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
        reader.field.add(new StandInReader.Tag("E20000172211014418900001", -52.5f));
        reader.field.add(new StandInReader.Tag("E20000172211014418900002", -61f));
        try (StandInTcpServer server = new StandInTcpServer(reader, 0)) {
            SocketManage manage = new SocketManage();
            List<Object> statuses = new CopyOnWriteArrayList<>();
            manage.addObserver((observable, status) -> statuses.add(status));
            assertTrue(manage.connect("127.0.0.1", server.port()));
            assertTrue(parser.parseSetPowerData(manage.sendAndReceive(parser.setPowerSendData(18))));
            assertEquals(18, parser.parseGetPowerData(manage.sendAndReceive(parser.getPowerSendData())));

            assertTrue(manage.send(parser.getStartInventoryTagSendData()));
            manage.startInventory();
            Set<String> seen = new TreeSet<>();
            for (int i = 0; i < 300 && seen.size() < 2; i++) {
                UHFTAGInfo tag = manage.pollTag();
                if (tag == null) {
                    Thread.sleep(10);
                } else {
                    seen.add(tag.getEPC() + " " + tag.getRssi());
                }
            }
            assertEquals("[E20000172211014418900001 -52.50, E20000172211014418900002 -61.00]", seen.toString());
            assertFalse(manage.send(parser.getPowerSendData()));
            assertNull(manage.sendAndReceive(parser.getPowerSendData()));

            assertTrue(manage.sendRaw(parser.getStopInventorySendData()));
            manage.resetConnection();
            assertFalse(reader.running);
            assertTrue(manage.stop());
            assertEquals(Arrays.asList(ConnectionStatus.DISCONNECTED, ConnectionStatus.CONNECTED, ConnectionStatus.DISCONNECTED), statuses);
        }
    }

    @Test
    public void connectWhereNothingListensFails() throws Exception {
        int port;
        try (ServerSocket unused = new ServerSocket(0)) {
            port = unused.getLocalPort();
        }
        assertFalse(new SocketManage().connect("127.0.0.1", port));
    }
}
