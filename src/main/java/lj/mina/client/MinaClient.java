/*
 * Connects to a text-line server over NIO and, when autoReConnect is set, retries both failed
 * connection attempts and dropped sessions at one-second intervals. connect() builds the connector
 * only on its first call, attaching the codec filter and a ClientHandler once; later calls reuse
 * it to open a new session. The handler calls back into connect() after a session closes.
 * disconnect() disposes the connector, and both retry paths skip connecting once the connector is
 * disposing.
 */
package lj.mina.client;

import java.net.InetSocketAddress;
import java.nio.charset.Charset;

import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.future.IoFutureListener;
import org.apache.mina.core.service.IoConnector;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.textline.TextLineCodecFactory;
import org.apache.mina.transport.socket.nio.NioSocketConnector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * mina客户端<br>
 * 中文传输需要指定编码
 *
 */
public class MinaClient {
	
    String ip;
    int port;
    int connectTimeoutInMillis;
    /**
     * Passed to Charset.forName, so an unknown charset name makes the first connect() throw.
     */
    String charset;
    /**
     * Delimiters given to TextLineCodecFactory; they mark the end of each outgoing (encoding) and
     * incoming (decoding) line.
     */
    String encodingDelimiter;
    String decodingDelimiter;

    boolean autoReConnect;
    
    // 手机号
    String phoneNum;

    // 设备sn号
    String sn;
    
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

    /**
     * Null until the first connect(); the filter chain and handler are set only then.
     */
    IoConnector connector;
    
    private static final Logger log = LoggerFactory.getLogger(MinaClient.class);

    /**
     * mina客户端<br>
     * 中文传输需要指定编码
     * 
     * @param ip     服务器的ip地址
     * @param port   服务器的端口号
     * @param connectTimeoutInMillis   连接超时时间
     * @param charset   传输数据的字符集,如GBK或者UTF-8
     * @param encodingDelimiter   编码时的分隔符
     * @param decodingDelimiter   解码时的分隔符
     * @param phoneNum   手机号
     * @param sn   设备sn号
     * @param autoReConnect   是否重连
     * @param userId 唯一标识用户的id
     * @param userType 用户类型
     * @param analyzeHelper   解析数据的处理器
     */
    public MinaClient(String ip, int port, int connectTimeoutInMillis,
            String charset, String encodingDelimiter,
            String decodingDelimiter, String phoneNum, String sn,boolean autoReConnect, long userId, int userType,
            AnalyzeHelper analyzeHelper) {
        this.ip = ip;
        this.port = port;
        this.connectTimeoutInMillis = connectTimeoutInMillis;
        this.charset = charset;
        this.encodingDelimiter = encodingDelimiter;
        this.decodingDelimiter = decodingDelimiter;
        this.phoneNum = phoneNum;
        this.sn = sn;
        this.autoReConnect = autoReConnect;
        this.analyzeHelper = analyzeHelper;
        this.userId = userId;
        this.userType = userType;
    }

    /**
     * 连接服务器
     */
    public void connect() {
        // The null check lets reconnects reuse the one filter chain and handler instead of adding
        // a second "codec" filter and handler.
        if (connector == null) {
            connector = new NioSocketConnector();

            connector.setConnectTimeoutMillis(connectTimeoutInMillis);
            // 添加文本行编解码过滤器
            connector.getFilterChain()
                    .addLast(
                            "codec",
                            new ProtocolCodecFilter(
                                    new TextLineCodecFactory(Charset
                                            .forName(charset), encodingDelimiter, decodingDelimiter)));
            // 设置请求响应Handler
            connector.setHandler(new ClientHandler(this, phoneNum, sn, autoReConnect, analyzeHelper, userId, userType));
        }
        // 请求一个连接，异步方法,提供主机名（或IP地址）和端口。
        ConnectFuture future = connector.connect(new InetSocketAddress(ip, port));
        
        // Without autoReConnect a failed attempt is not retried; the future is never awaited, so
        // connect() returns before the outcome is known.
        if (autoReConnect) {
	        future.addListener(new IoFutureListener<ConnectFuture>() {  
	            @Override
	            public void operationComplete(ConnectFuture future) {  
	                // Only failed attempts are retried here; a session that opens and later drops
	                // is retried by ClientHandler.sessionClosed instead.
	                if (!future.isConnected()) {  
	                	log.info("连接服务器不成功，1秒后重新连接");
	                    try {
	                        Thread.sleep(1000);
	                    } catch (InterruptedException e) {
	                        e.printStackTrace();
	                    }
	                    // The recursive connect() reuses the connector and adds a fresh listener
	                    // to the new future, so failures repeat once a second until a connection
	                    // succeeds or disconnect() is called.
	                    if (!connector.isDisposing()) {
	                        connect();
	                    }
	                }
	            }  
	        });  
        }
    }
    
    public void disconnect() {
    	if (connector != null) {
    		// Disposing closes open sessions, which runs sessionClosed; the handler then sees the
    		// service disposing and does not reconnect.
    		connector.dispose();
    	}
    }
}
