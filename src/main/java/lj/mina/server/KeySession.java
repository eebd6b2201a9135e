/*
 * Pairs the identity a client registered with (phone number, sn, user id, user type) with the
 * IoSession it arrived on; SessionManager stores one per registered session.
 */
package lj.mina.server;

import org.apache.mina.core.session.IoSession;

public class KeySession {
    public String phoneNum;
    public String sn;
    public long userId;
    public IoSession is;
    /**
     * 用户的类型
     */
    public int userType;
    
    public KeySession(String phoneNum, String sn, long userId, IoSession is, int userType) {
        super();
        this.phoneNum = phoneNum;
        this.sn = sn;
        this.userId = userId;
        this.is = is;
        this.userType = userType;
    }
    
}
