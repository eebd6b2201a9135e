/*
 * Runs a server on port 9123 with GBK and CRLF-delimited lines, printing online and offline
 * events. It then starts a thread that every five seconds sends "hello 2" to the client registered
 * with the same phone number and sn the client test uses, and writes "hello client" to every
 * registered session.
 */
package lj.mina.server;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import org.apache.mina.core.session.IoSession;

public class Test {
    public static void main(String[] args) throws IOException {
        MinaServer.start(9123, "GBK","\r\n","\r\n", new OnLineListener() {
            
            @Override
            public void on(long userId, String sn, String phoneNum, int userType) {
                System.out.println("用户上线-->" + userId + "|" + sn);
                
            }
            
            @Override
            public void down(long userId, String sn, String phoneNum, int userType) {
                System.out.println("用户下线-->" + userId + "|" + sn);
            }
        });

        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    while (true) {
                        // Sends nothing and returns false when no connected session matches this
                        // phone number and sn.
                        MinaServer.sendMsg("10000000001","sn123", "hello 2");
                        Thread.sleep(5000);
                        // getKsHt returns the live table, so each pass sees sessions added or
                        // removed since the last one.
                        Hashtable<Long, KeySession> isHt = SessionManager.getInstance().getKsHt();
                        Enumeration<KeySession> ise = isHt.elements();
                        while (ise.hasMoreElements()) {
                        	IoSession is = ise.nextElement().is;
                            is.write("hello client");
                            System.out.println("-->" + is.hashCode());
                        }
                        System.out.println("thread run");
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        };
        // main returns after starting the thread; the acceptor and this non-daemon thread keep the
        // process running.
        thread.start();

    }
}
