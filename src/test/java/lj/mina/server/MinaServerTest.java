/*
 * Drives the server over plain sockets: each test starts it on a fresh loopback port, writes GBK
 * lines ending in CRLF, and waits for the recording listener's on or down events. A registration
 * line has the form sn|serial|phone|userId|userType. The tests check which malformed lines are
 * ignored, how a close or quit line takes a session offline, and which sessions each sendMsg and
 * isOnline selector matches.
 */
package lj.mina.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import lj.mina.Loopback;

public class MinaServerTest {
    static final Charset GBK = Charset.forName("GBK");

    Loopback.Events events = new Loopback.Events();
    int port;
    List<Socket> sockets = new ArrayList<Socket>();

    @Before
    public void startServer() throws Exception {
        port = Loopback.freePort();
        MinaServer.start(port, "GBK", "\r\n", "\r\n", events);
    }

    @After
    public void closeSockets() throws Exception {
        for (Socket s : sockets) {
            s.close();
        }
    }

    Socket open() throws Exception {
        Socket s = new Socket("127.0.0.1", port);
        // The 8000 ms read timeout makes a missing line throw instead of blocking linesUntilEnd
        // forever.
        s.setSoTimeout(8000);
        sockets.add(s);
        return s;
    }

    static void send(Socket s, String... lines) throws Exception {
        // A fresh writer per call is flushed but not closed, because closing it would close the
        // socket's output stream and with it the socket.
        Writer w = new OutputStreamWriter(s.getOutputStream(), GBK);
        for (String line : lines) {
            w.write(line + "\r\n");
        }
        w.flush();
    }

    /** Reads the lines a socket gets up to and with "end". */
    static List<String> linesUntilEnd(Socket s) throws Exception {
        // The returned list keeps the "end" line itself; if the stream ends first, a trailing null
        // is added instead.
        BufferedReader r = new BufferedReader(new InputStreamReader(s.getInputStream(), GBK));
        List<String> lines = new ArrayList<String>();
        String line;
        do {
            line = r.readLine();
            lines.add(line);
        } while (line != null && !"end".equals(line));
        return lines;
    }

    Socket register(String sn, String phoneNum, long userId, int userType) throws Exception {
        Socket s = open();
        send(s, "sn|" + sn + "|" + phoneNum + "|" + userId + "|" + userType);
        // Waiting for the on event ensures the server has registered the session before the test
        // queries or sends to it.
        events.await("on|" + userId + "|" + sn + "|" + phoneNum + "|" + userType);
        return s;
    }

    @Test
    public void registrationLineRegistersTheSessionAndCallsOn() throws Exception {
        register("reg1", "13900000020", 11, 3);
        assertNotNull(SessionManager.getInstance().getIsBySn("reg1"));
    }

    @Test(expected = IOException.class)
    public void startThrowsWhenThePortIsTaken() throws Exception {
        MinaServer.start(port, "GBK", "\r\n", "\r\n", events);
    }

    @Test
    public void incompleteRegistrationsRegisterNothingAndNonNumbersCountAsZero() throws Exception {
        Socket s = open();
        // Empty sn, empty phone and a line with only four fields are each expected to register
        // nothing. The last line has non-numeric userId and userType and should register with both
        // as 0. The exact-list check after the wait shows that the first three produced no on
        // event.
        send(s, "sn||13900000010|12|0", "sn|bad1||12|0", "sn|bad2|13900000011|12", "sn|zero1|13900000012|abc|xyz");
        events.await("on|0|zero1|13900000012|0");
        assertEquals(Arrays.asList("on|0|zero1|13900000012|0"), events.list);
        assertFalse(MinaServer.isOnline("bad1"));
        assertFalse(MinaServer.isOnline("bad2"));
    }

    @Test
    public void sessionThatClosesOrQuitsGoesOfflineWithItsIds() throws Exception {
        register("off1", "13900000030", 21, 4).close();
        events.await("down|21|off1|13900000030|4");
        assertFalse(MinaServer.isOnline("off1"));

        Socket quitter = register("off2", "13900000031", 22, 5);
        // The line "bye quit" is expected to end the session from the server side.
        send(quitter, "bye quit");
        events.await("down|22|off2|13900000031|5");
        assertEquals("the server closes the session", -1, quitter.getInputStream().read());
        assertFalse(MinaServer.isOnline("off2"));
    }

    @Test
    public void sendMsgReachesExactlyTheSessionsEachSelectorPicks() throws Exception {
        // pa and pb share userId 501, and pb and pc share type 72, so each selector below picks a
        // known subset of the three sessions.
        Socket a = register("pa", "13900000001", 501, 71);
        Socket b = register("pb", "13900000002", 501, 72);
        Socket c = register("pc", "13900000003", 502, 72);

        assertTrue(MinaServer.sendMsg("pa", "bySn"));
        assertTrue(MinaServer.sendMsg(501L, "byUserId"));
        assertTrue(MinaServer.sendMsg(501L, 72, "byUserIdAndType"));
        assertTrue(MinaServer.sendMsg(72, "byType"));
        assertTrue(MinaServer.sendMsg("13900000003", "pc", 72, "byPhoneSnType"));
        // Phone-and-sn selectors need both values to match one session; pairing pa's phone with
        // pb's sn below finds nothing.
        assertTrue(MinaServer.sendMsg("13900000002", "pb", "byPhoneSn"));

        assertFalse(MinaServer.sendMsg("nosuch", "x"));
        assertFalse(MinaServer.sendMsg(599L, "x"));
        assertFalse(MinaServer.sendMsg(501L, 79, "x"));
        assertFalse(MinaServer.sendMsg(79, "x"));
        assertFalse(MinaServer.sendMsg("13900000003", "pc", 71, "x"));
        assertFalse(MinaServer.sendMsg("13900000001", "pb", "x"));

        // A final "end" to each session lets linesUntilEnd stop, and the expected lists show each
        // session got its lines in send order.
        for (String sn : new String[] {"pa", "pb", "pc"}) {
            MinaServer.sendMsg(sn, "end");
        }
        assertEquals(Arrays.asList("bySn", "byUserId", "end"), linesUntilEnd(a));
        assertEquals(Arrays.asList("byUserId", "byUserIdAndType", "byType", "byPhoneSn", "end"), linesUntilEnd(b));
        assertEquals(Arrays.asList("byType", "byPhoneSnType", "end"), linesUntilEnd(c));
    }

    @Test
    public void isOnlineAnswersEachSelector() throws Exception {
        // One session with userId 601, sn qd, phone ending 04 and type 81; each false case below
        // changes exactly one of these values.
        register("qd", "13900000004", 601, 81);

        assertTrue(MinaServer.isOnline(601L, "qd"));
        assertTrue(MinaServer.isOnline(601L));
        assertTrue(MinaServer.isOnline("qd"));
        assertTrue(MinaServer.isOnline("13900000004", "qd"));
        assertTrue(MinaServer.isOnline("13900000004", "qd", 81));
        assertTrue(MinaServer.isOnline(601L, 81));
        assertTrue(MinaServer.isOnline(81));

        assertFalse(MinaServer.isOnline(602L, "qd"));
        assertFalse(MinaServer.isOnline(602L));
        assertFalse(MinaServer.isOnline("qx"));
        assertFalse(MinaServer.isOnline("13900000005", "qd"));
        assertFalse(MinaServer.isOnline("13900000004", "qd", 82));
        assertFalse(MinaServer.isOnline(601L, 82));
        assertFalse(MinaServer.isOnline(89));
    }
}
