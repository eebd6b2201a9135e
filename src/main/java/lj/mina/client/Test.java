/*
 * Starts a reconnecting client to a local server on port 9123 using GBK lines, prints each
 * received line, then sleeps ten seconds.
 */
package lj.mina.client;

public class Test {
	public static void main(String[] args) {
		MinaClient minaClient = new MinaClient("127.0.0.1", 9123, 30000, "GBK", "\r\n", "\r\n", "10000000001", "sn123", true, 1, 0, new AnalyzeHelper() {
			@Override
			public void analyze(String dataStr) {
				System.out.println(dataStr);
			}
		});
		minaClient.connect();
		
		try {
			Thread.sleep(10000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}
