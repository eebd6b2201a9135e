package lj.mina.client;

/**
 * 数据解析器<br>
 * 客户端收到的每一行数据都交给它解析
 */
public interface AnalyzeHelper {
    /**
     * 解析收到的数据
     * 
     * @param dataStr   收到的一行数据
     */
    public void analyze(String dataStr);
}
