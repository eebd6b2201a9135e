/*
 * Client-side MINA handler that registers the device with the server as soon as a connection
 * opens, passes every received text line to the AnalyzeHelper, and after a close waits one second
 * and asks the owning MinaClient to connect again when autoReConnect is set. It holds the same
 * identity values the MinaClient was built with, so the registration line matches the client's
 * configuration.
 */
package lj.mina.client;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientHandler extends IoHandlerAdapter {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(ClientHandler.class);
	
	// 用于断开后重新连接
    MinaClient minaClient;
    // 手机号
    String phoneNum;
    // 设备sn号
    String sn;
    // 断开后是否重新连接
    boolean autoReConnect;
    /**
     * 数据解析器
     */
    AnalyzeHelper analyzeHelper;
    
    /**
     * 标识用户登陆用户的唯一标识
     */
    long userId;
    
    /**
     * 用户类型
     */
    int userType;

    public ClientHandler(MinaClient minaClient, String phoneNum, String sn, boolean autoReConnect, AnalyzeHelper analyzeHelper, long userId, int userType) {
        this.minaClient = minaClient;
        this.phoneNum = phoneNum;
        this.sn = sn;
        this.autoReConnect = autoReConnect;
        this.analyzeHelper = analyzeHelper;
        this.userId = userId;
        this.userType = userType;
    }

    @Override
    public void sessionOpened(IoSession session) {
    	LOGGER.info("已经和服务器建立连接");
        // 向服务器发送sn号、手机号、用户id和用户类型进行注册
        String message = "sn|" + sn + "|" + phoneNum + "|" + userId + "|" + userType;
        session.write(message);
    }

    @Override
    public void exceptionCaught(IoSession session, Throwable cause)
            throws Exception {
    	LOGGER.error(cause.getMessage());
        // Closing here leads to sessionClosed, which is where reconnection is decided.
        session.close(true);
    }

    @Override
    public void sessionClosed(IoSession session) throws Exception {
    	LOGGER.info("连接断开,1秒后重新连接");
        if (autoReConnect) {
            try {
                // The sleep blocks the I/O thread running this callback for the whole delay.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // A disposing service means disconnect() was called, so no new connection is started.
            if (!session.getService().isDisposing()) {
                minaClient.connect();
            }
        }
    }

    @Override
    public void messageReceived(IoSession session, Object message)
            throws Exception {
    	LOGGER.info("接收到消息:" + message.toString());
        analyzeHelper.analyze(message.toString());
    }
}
