/*
 * Gives tests three helpers: a loopback port that was free a moment ago, a polling wait that fails
 * after about eight seconds, and a listener that turns each online or offline callback into one
 * string. With that string a test can wait for an exact event.
 */
package lj.mina;

import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import lj.mina.server.OnLineListener;

/** Test support: a free loopback port, a bounded wait, and a listener that records what it hears. */
public class Loopback {
    public static int freePort() throws IOException {
        // Binding port 0 lets the system choose an unused port; the socket closes on return, so
        // the port is only likely, not certain, to still be free.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    public static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms, and fail throws once the 8000 ms deadline passes, so a condition that
        // never becomes true ends the test instead of hanging it.
        long end = System.currentTimeMillis() + 8000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /** Records each call as "on|userId|sn|phoneNum|userType" or "down|...". */
    public static class Events implements OnLineListener {
        public final List<String> list = Collections.synchronizedList(new ArrayList<String>());

        @Override
        public void on(long userId, String sn, String phoneNum, int userType) {
            list.add("on|" + userId + "|" + sn + "|" + phoneNum + "|" + userType);
        }

        @Override
        public void down(long userId, String sn, String phoneNum, int userType) {
            list.add("down|" + userId + "|" + sn + "|" + phoneNum + "|" + userType);
        }

        public void await(final String event) throws InterruptedException {
            Loopback.await(event, () -> list.contains(event));
        }
    }
}
