/*
 * Starts a text-line NIO server and offers static helpers that send a message to, or test the
 * presence of, registered clients chosen by sn, phone number, user id, user type or combinations
 * of them. Lookups go through the SessionManager singleton, which MyIoHandler fills when a client
 * sends its "sn|" line and empties when the session closes. Single-session variants use the first
 * match found; list variants write to every matching connected session. Each returns true only
 * when at least one matched session is connected, so false covers both unknown and disconnected
 * clients.
 */
package lj.mina.server;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.util.ArrayList;

import org.apache.mina.core.service.IoAcceptor;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.textline.TextLineCodecFactory;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;

public class MinaServer {
    public static void start(int port,String charset,String encodingDelimiter, String decodingDelimiter,OnLineListener onLineListener) throws IOException {
        IoAcceptor acceptor = new NioSocketAcceptor();
        // 设置接收缓存区大小
        acceptor.getSessionConfig().setReadBufferSize(2048);
        // A session counts as idle after 10 seconds with neither reads nor writes.
        acceptor.getSessionConfig().setIdleTime(IdleStatus.BOTH_IDLE, 10);
        acceptor.getFilterChain().addLast(
                "codec",
                new ProtocolCodecFilter(new TextLineCodecFactory(Charset
                        .forName(charset), encodingDelimiter, decodingDelimiter)));
        // One handler instance serves all sessions, so every client's online and offline events
        // reach the same OnLineListener.
        acceptor.setHandler(new MyIoHandler(onLineListener));

        try {
            // Binds on all local addresses; on failure the acceptor is disposed so its resources
            // are released, then the error is rethrown to the caller.
            acceptor.bind(new InetSocketAddress(port));
        } catch (IOException e) {
            acceptor.dispose();
            throw e;
        }
    }
    
    public static boolean sendMsg(String sn, String message){
    	// Gets the first session registered with this sn in hashtable order, so when several
    	// sessions share an sn only one receives the message.
    	IoSession is = SessionManager.getInstance().getIsBySn(sn);
    	if (is != null && is.isConnected()) {
    		// The write is asynchronous; true means the message was queued on a connected session,
    		// not that it arrived.
    		is.write(message);
    		return true;
    	} else {
    		// 设备可能不在线
    		return false;
    	}
    }
    
    public static boolean sendMsg(long userId, String message){
    	boolean hasSend = false;
    	// Null when no session has this user id, hence the null check before the loop.
    	ArrayList<IoSession> isList = SessionManager.getInstance().getIsByUserId(userId);
    	if (isList != null && !isList.isEmpty()) {
    		IoSession is;
    		for (int i = 0; i < isList.size(); i++) {
    			is = isList.get(i);
    			// hasSend turns true on the first connected session and stays true; e.g. with two
    			// sessions for user 1, one closed, the open one is written to and true is
    			// returned.
    			if (is != null && is.isConnected()) {
    				is.write(message);
    				hasSend = true;
    			}
    		}
    		return hasSend;
    	} else {
    		// 设备可能不在线
    		return hasSend;
    	}
    }
    
    /**
     * Same fan-out as the user-id variant, limited to sessions that also registered this userType.
     */
    public static boolean sendMsg(long userId, int userType, String message){
    	boolean hasSend = false;
    	ArrayList<IoSession> isList = SessionManager.getInstance().getIsByUserIdAndUserType(userId, userType);
    	if (isList != null && !isList.isEmpty()) {
    		IoSession is;
    		for (int i = 0; i < isList.size(); i++) {
    			is = isList.get(i);
    			if (is != null && is.isConnected()) {
    				is.write(message);
    				hasSend = true;
    			}
    		}
    		return hasSend;
    	} else {
    		// 设备可能不在线
    		return hasSend;
    	}
    }
    
    /**
     * Broadcasts to every connected session registered with this userType, across all users.
     */
    public static boolean sendMsg(int userType, String message){
    	boolean hasSend = false;
    	ArrayList<IoSession> isList = SessionManager.getInstance().getIsByUserType(userType);
    	if (isList != null && !isList.isEmpty()) {
    		IoSession is;
    		for (int i = 0; i < isList.size(); i++) {
    			is = isList.get(i);
    			if (is != null && is.isConnected()) {
    				is.write(message);
    				hasSend = true;
    			}
    		}
    		return hasSend;
    	} else {
    		// 设备可能不在线
    		return hasSend;
    	}
    }
    
    public static boolean sendMsg(String phoneNum, String sn, int userType, String message){
    	IoSession is = SessionManager.getInstance().getIsByPhoneNumAndSnAndUserType(phoneNum, sn, userType);
    	if (is != null && is.isConnected()) {
    		is.write(message);
    		return true;
    	} else {
    		// 设备可能不在线
    		return false;
    	}
    }
    
	public static boolean sendMsg(String phoneNum, String sn, String message) {
		IoSession is = SessionManager.getInstance().getIsByPhoneNumAndSn(phoneNum, sn);
		if (is != null && is.isConnected()) {
			is.write(message);
			return true;
		}
		else {
			// 设备可能不在线
			return false;
		}
	}
    
	/**
	 * The isOnline variants repeat the sendMsg lookups without writing anything.
	 */
	public static boolean isOnline(long userId,String sn) {
		IoSession is = SessionManager.getInstance().getIsByUserIdAndSn(userId, sn);
		if (is != null && is.isConnected()) {
			return true;
		} else {
			// 设备可能不在线
			return false;
		}
	}
	
	/**
	 * True if any session of the user is connected; the loop does not stop early, so it visits
	 * every match.
	 */
	public static boolean isOnline(long userId) {
		boolean online = false;
		ArrayList<IoSession> isList = SessionManager.getInstance().getIsByUserId(userId);
		if (isList != null && !isList.isEmpty()) {
			IoSession is;
			for (int i = 0; i < isList.size(); i++) {
				is = isList.get(i);
				if (is != null && is.isConnected()) {
					online = true;
				}
			}
			return online;
		} else {
			// 设备可能不在线
			return online;
		}
	}
	
	public static boolean isOnline(String sn) {
		IoSession is = SessionManager.getInstance().getIsBySn(sn);
		if (is != null && is.isConnected()) {
			return true;
		} else {
			// 设备可能不在线
			return false;
		}
	}
	
	public static boolean isOnline(String phoneNum,String sn) {
		IoSession is = SessionManager.getInstance().getIsByPhoneNumAndSn(phoneNum, sn);
		if (is != null && is.isConnected()) {
			return true;
		} else {
			// 设备可能不在线
			return false;
		}
	}
	
	public static boolean isOnline(String phoneNum,String sn,int userType) {
		IoSession is = SessionManager.getInstance().getIsByPhoneNumAndSnAndUserType(phoneNum, sn, userType);
		if (is != null && is.isConnected()) {
			return true;
		} else {
			// 设备可能不在线
			return false;
		}
	}
	
	public static boolean isOnline(long userId, int userType) {
		boolean online = false;
		ArrayList<IoSession> isList = SessionManager.getInstance().getIsByUserIdAndUserType(userId, userType);
		if (isList != null && !isList.isEmpty()) {
			IoSession is;
			for (int i = 0; i < isList.size(); i++) {
				is = isList.get(i);
				if (is != null && is.isConnected()) {
					online = true;
				}
			}
			return online;
		} else {
			// 设备可能不在线
			return online;
		}
	}
	
	public static boolean isOnline(int userType) {
		boolean online = false;
		ArrayList<IoSession> isList = SessionManager.getInstance().getIsByUserType(userType);
		if (isList != null && !isList.isEmpty()) {
			IoSession is;
			for (int i = 0; i < isList.size(); i++) {
				is = isList.get(i);
				if (is != null && is.isConnected()) {
					online = true;
				}
			}
			return online;
		} else {
			// 设备可能不在线
			return online;
		}
	}
}
