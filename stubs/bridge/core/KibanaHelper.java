// Stand-in for the host app's analytics service: logs the event and its fields on one line
// instead of sending them.
package bridge.core;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class KibanaHelper {

    public static void upload(String event, Map<String, Object> fields) {
        Log.i("KibanaHelper", event + " " + new TreeMap<>(fields));
    }
}
