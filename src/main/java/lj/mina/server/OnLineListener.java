/*
 * Callbacks MyIoHandler makes when a client registers and when its registered session closes.
 */
package lj.mina.server;

public interface OnLineListener {
    public void on(long userId, String sn, String phoneNum, int userType);

    public void down(long userId, String sn, String phoneNum, int userType);
}
