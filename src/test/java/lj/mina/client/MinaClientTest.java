/*
 * Runs the client against a real server on a loopback port. Each test builds one client, waits for
 * the server's listener to report it online, and then checks pushed lines, reconnection or going
 * offline. The client built last is kept in a field so that @After can disconnect it.
 */
package lj.mina.client;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import lj.mina.Loopback;
import lj.mina.server.MinaServer;
import lj.mina.server.SessionManager;

public class MinaClientTest {
    Loopback.Events events = new Loopback.Events();
    List<String> received = Collections.synchronizedList(new ArrayList<String>());
    MinaClient client;

    MinaClient client(int port, String sn, long userId, boolean autoReConnect) {
        // Every client uses GBK, CRLF both ways, the same phone number and user type 0, so
        // expected events differ only by userId and sn.
        client = new MinaClient("127.0.0.1", port, 3000, "GBK", "\r\n", "\r\n", "13800000000", sn, autoReConnect, userId, 0,
                new AnalyzeHelper() {
                    @Override
                    public void analyze(String dataStr) {
                        received.add(dataStr);
                    }
                });
        return client;
    }

    @After
    public void disconnect() {
        if (client != null) {
            client.disconnect();
        }
    }

    int startServer(int port) throws Exception {
        MinaServer.start(port, "GBK", "\r\n", "\r\n", events);
        return port;
    }

    @Test
    public void connectRegistersAndHandsReceivedLinesToTheAnalyzeHelper() throws Exception {
        client(startServer(Loopback.freePort()), "c1", 701, false).connect();
        events.await("on|701|c1|13800000000|0");

        MinaServer.sendMsg("c1", "你好，客户端");
        Loopback.await("the pushed line", () -> received.contains("你好，客户端"));
    }

    @Test
    public void autoReConnectRetriesUntilTheServerIsUpAndAfterItClosesTheSession() throws Exception {
        int port = Loopback.freePort();
        client(port, "c2", 702, true).connect();
        // The client connects before anything listens on the port; the pause leaves time for
        // failed attempts before the server comes up.
        Thread.sleep(1500);
        startServer(port);
        events.await("on|702|c2|13800000000|0");

        // Closing the session from the server side should give a down event and then a second on
        // event, counted so the first registration cannot satisfy the wait.
        SessionManager.getInstance().getIsBySn("c2").closeNow();
        events.await("down|702|c2|13800000000|0");
        Loopback.await("a second registration", () -> Collections.frequency(events.list, "on|702|c2|13800000000|0") == 2);
    }

    @Test
    public void disconnectTakesTheClientOffline() throws Exception {
        client(startServer(Loopback.freePort()), "c3", 703, false).connect();
        events.await("on|703|c3|13800000000|0");

        client.disconnect();
        events.await("down|703|c3|13800000000|0");
    }
}
