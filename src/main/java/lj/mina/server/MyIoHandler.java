/*
 * Server-side handler that turns a client's "sn|..." registration line into a KeySession in
 * SessionManager, keyed by the session's hashCode, and reports it to the OnLineListener as online.
 * When a session closes, it reports the stored identity as down and then removes the entry. Errors
 * close the session, and so does any line ending in "quit".
 */
package lj.mina.server;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MyIoHandler extends IoHandlerAdapter {

    @Override
    public void messageSent(IoSession session, Object message) throws Exception {
        super.messageSent(session, message);
    	log.info("The message Sent is [" + message + "]");
    }
    
    OnLineListener onLineListener;

    public MyIoHandler(OnLineListener onLineListener) {
        this.onLineListener = onLineListener;
    }

    @Override
    public void exceptionCaught(IoSession session, Throwable cause)
            throws Exception {
        // The error is not logged here; closing leads to sessionClosed, which reports a registered
        // client down.
        session.close(true);
    }

    @Override
    public void sessionClosed(IoSession session) throws Exception {
        if (onLineListener != null) {
        	// This lookup must run before removeSession below; reversing the two would lose the
        	// identity and skip down(). A session that never registered has no entry and gets no
        	// down() call.
        	KeySession ks = SessionManager.getInstance().getKs(session.hashCode());
        	if (ks != null) {
        		onLineListener.down(ks.userId, ks.sn, ks.phoneNum, ks.userType);
        	}
        }
        // 从本地的session中移除
        SessionManager.getInstance().removeSession(session.hashCode());
        super.sessionClosed(session);
        log.info("sessionClosed");
    }

    @Override
    public void sessionOpened(IoSession session) throws Exception {
        super.sessionOpened(session);
    }
    
    private static final Logger log = LoggerFactory.getLogger(MyIoHandler.class);

    @Override
    public void messageReceived(IoSession session, Object message)
            throws Exception {
    	String str = message.toString();
    	log.info("The message received is [" + str + "]");
        // 处理注册相关的信息
		if (str.startsWith("sn|")) {
			String[] strs = str.split("\\|");
			if (strs != null && strs.length > 1) {
				String sn = strs[1];
				if (strs.length > 2) {
					String phoneNum = strs[2];
					if (strs.length > 3) {
						long userId = 0;
						try {
							// A non-numeric userId or userType falls back to 0 rather than
							// rejecting the registration.
							userId = Long.parseLong(strs[3]);
						} catch(Exception e) {
						}
						// A line with fewer than five parts registers nothing and triggers no on()
						// call.
						if (strs.length > 4) {
							int userType = 0;
							try {
								userType = Integer.parseInt(strs[4]);
							} catch(Exception e) {
							}
							
							// An empty sn or phone number is ignored. A second registration on the
							// same session replaces the earlier entry, since the key is the same
							// hashCode, and on() is called again.
							if (sn != null && !"".equals(sn) && phoneNum != null && !"".equals(phoneNum)) {
								KeySession ks = new KeySession(phoneNum, sn, userId, session, userType);
								// 本地的session中添加
								SessionManager.getInstance().addSession(session.hashCode(), ks);
								if (onLineListener != null) {
									onLineListener.on(userId, sn, phoneNum, userType);
								}
							}
						}
					}
				}
			}

		}

        // Runs for every line after the registration branch, so a session is closed even right
        // after registering; sessionClosed then reports it down and removes it.
        if (str.endsWith("quit")) {
            session.close(true);
            return;
        }
    }
}
