/*
 * Process-wide registry of registered client sessions, held in one Hashtable keyed by each
 * IoSession's hashCode and reached through getInstance(). MyIoHandler adds an entry on
 * registration and removes it on close, and MinaServer's send and presence helpers query it. Every
 * lookup by identity scans all entries, so its cost grows with the number of sessions.
 * Single-result lookups return the first match in hashtable order, and list lookups return null
 * rather than an empty list when nothing matches.
 */
package lj.mina.server;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import org.apache.mina.core.session.IoSession;

public class SessionManager {
    private SessionManager() {
    }

    private static SessionManager sm = null;

    /**
     * Creates the instance on first call; later calls return the same object.
     */
    public static SessionManager getInstance() {
        if (sm == null) {
            sm = new SessionManager();
        }
        return sm;
    }

    /**
     * 利用Session的hashCode作为Session的key，KeySession是ioSession的封装。
     */
    private Hashtable<Long, KeySession> isHt = new Hashtable<Long, KeySession>();

    public void addSession(long key, KeySession ks) {
        // put replaces any entry already stored under the same key.
        isHt.put(key, ks);
    }

    public void removeSession(long hashCode) {
        isHt.remove(hashCode);
    }

    public KeySession getKs(long key) {
        return isHt.get(key);
    }

    public IoSession getIs(long key) {
        KeySession ks = isHt.get(key);
        if (ks != null) {
            return ks.is;
        } else {
            return null;
        }
    }

    /**
     * Returns the live table itself, so callers that iterate it see entries added or removed by
     * other calls.
     */
    public Hashtable<Long, KeySession> getKsHt() {
        return isHt;
    }

    public ArrayList<IoSession> getIsByUserId(long userId) {
        ArrayList<IoSession> isList = null;
        Enumeration<Long> isKeyE = isHt.keys();
        while (isKeyE.hasMoreElements()) {
            // An entry removed between enumerating its key and get() yields null, which the ks !=
            // null check skips.
            long key = isKeyE.nextElement();
            KeySession ks = isHt.get(key);
            if (ks != null && ks.userId == userId) {
            	// The list is created only on the first match, so with no match the method returns
            	// null.
            	if (isList == null) {
            		isList = new ArrayList<IoSession>();
            	}
            	isList.add(ks.is);
            }
        }
        return isList;
    }
    
    public IoSession getIsBySn(String sn) {
        Enumeration<Long> isKeyE = isHt.keys();
        while (isKeyE.hasMoreElements()) {
            long key = isKeyE.nextElement();
            KeySession ks = isHt.get(key);
            if (ks != null && ks.sn.equals(sn)) {
                return ks.is;
            }
        }
        return null;
    }

    public IoSession getIsByPhoneNumAndSn(String phoneNum,String sn) {
        Enumeration<Long> isKeyE = isHt.keys();
        while (isKeyE.hasMoreElements()) {
            long key = isKeyE.nextElement();
            KeySession ks = isHt.get(key);
            if (ks != null && ks.sn.equals(sn) && ks.phoneNum.equals(phoneNum)) {
                return ks.is;
            }
        }
        return null;
    }
    
    public IoSession getIsByPhoneNumAndSnAndUserType(String phoneNum,String sn, int userType) {
        Enumeration<Long> isKeyE = isHt.keys();
        while (isKeyE.hasMoreElements()) {
            long key = isKeyE.nextElement();
            KeySession ks = isHt.get(key);
            if (ks != null && ks.sn.equals(sn) && ks.phoneNum.equals(phoneNum) && ks.userType == userType) {
                return ks.is;
            }
        }
        return null;
    }
    
    public IoSession getIsByUserIdAndSn(long userId,String sn) {
        Enumeration<Long> isKeyE = isHt.keys();
        while (isKeyE.hasMoreElements()) {
            long key = isKeyE.nextElement();
            KeySession ks = isHt.get(key);
            // Here equals is called on the sn argument, so a null argument throws
            // NullPointerException, while the sn lookups above call equals on the stored value.
            if (ks != null && ks.userId == userId && sn.equals(ks.sn)) {
                return ks.is;
            }
        }
        return null;
    }
    
    /**
     * Same as getIsByUserIdAndSn, with userType also required to match.
     */
    public IoSession getIsByUserIdAndSnAndUserType(long userId,String sn, int userType) {
        Enumeration<Long> isKeyE = isHt.keys();
        while (isKeyE.hasMoreElements()) {
            long key = isKeyE.nextElement();
            KeySession ks = isHt.get(key);
            if (ks != null && ks.userId == userId && sn.equals(ks.sn) && ks.userType == userType) {
                return ks.is;
            }
        }
        return null;
    }
    
    public ArrayList<IoSession> getIsByUserIdAndUserType(long userId,int userType) {
        ArrayList<IoSession> isList = null;
        Enumeration<Long> isKeyE = isHt.keys();
        while (isKeyE.hasMoreElements()) {
            long key = isKeyE.nextElement();
            KeySession ks = isHt.get(key);
            if (ks != null && ks.userId == userId && ks.userType == userType) {
            	if (isList == null) {
            		isList = new ArrayList<IoSession>();
            	}
            	isList.add(ks.is);
            }
        }
        return isList;
    }
    
    /**
     * Collects the sessions registered with this userType, whatever their user id.
     */
    public ArrayList<IoSession> getIsByUserType(int userType) {
        ArrayList<IoSession> isList = null;
        Enumeration<Long> isKeyE = isHt.keys();
        while (isKeyE.hasMoreElements()) {
            long key = isKeyE.nextElement();
            KeySession ks = isHt.get(key);
            if (ks != null && ks.userType == userType) {
            	if (isList == null) {
            		isList = new ArrayList<IoSession>();
            	}
            	isList.add(ks.is);
            }
        }
        return isList;
    }
}
