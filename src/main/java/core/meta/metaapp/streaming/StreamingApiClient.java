/*
 * A shared HTTP client with one URL prefix; resetPrefix swaps the prefix for all later calls made
 * through instance.
 */
package core.meta.metaapp.streaming;

import com.tencent.ados.HttpApi;

public class StreamingApiClient extends HttpApi {

    public static StreamingApiClient instance = new StreamingApiClient("https://www.gamestore.example/streaming/info");

    private StreamingApiClient(String prefix) {
        super(prefix);
    }

    public void resetPrefix(String p) {
        this.prefix = p;
    }
}
