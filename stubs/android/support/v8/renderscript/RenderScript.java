// Stand-in for android.support.v8.renderscript.RenderScript: a context object for the plain-Java blur.
package android.support.v8.renderscript;

import android.content.Context;

public class RenderScript {
    public static RenderScript create(Context context) {
        return new RenderScript();
    }

    public void destroy() {
    }
}
