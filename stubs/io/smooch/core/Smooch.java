// Stand-in for io.smooch.core.Smooch (Smooch chat service, not rebuilt): init succeeds at once without a server.
package io.smooch.core;

import android.app.Application;

public class Smooch {
    public static void init(Application application, Settings settings, SmoochCallback callback) {
        if (callback != null) {
            callback.run(new SmoochCallback.Response(200));
        }
    }
}
