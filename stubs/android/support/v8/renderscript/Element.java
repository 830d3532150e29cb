// Stand-in for android.support.v8.renderscript.Element: only the RGBA 8888 element.
package android.support.v8.renderscript;

public class Element {
    public static Element U8_4(RenderScript rs) {
        return new Element();
    }
}
