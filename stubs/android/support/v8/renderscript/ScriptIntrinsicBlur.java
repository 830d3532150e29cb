// Stand-in for android.support.v8.renderscript.ScriptIntrinsicBlur: three box-blur passes (close to a gaussian) in plain Java.
package android.support.v8.renderscript;

public class ScriptIntrinsicBlur {
    private Allocation mInput;
    private float mRadius = 5f;

    public static ScriptIntrinsicBlur create(RenderScript rs, Element e) {
        return new ScriptIntrinsicBlur();
    }

    public void setInput(Allocation input) {
        mInput = input;
    }

    public void setRadius(float radius) {
        if (radius <= 0 || radius > 25) {
            throw new IllegalArgumentException("Radius out of range (0 < r <= 25).");
        }
        mRadius = radius;
    }

    public void forEach(Allocation out) {
        int w = mInput.mWidth, h = mInput.mHeight, r = boxRadius(mRadius);
        int[] a = mInput.mPixels.clone(), b = new int[a.length];
        for (int pass = 0; pass < 3; pass++) {
            box(a, b, w, h, 1, w, r);
            box(b, a, h, w, w, 1, r);
        }
        System.arraycopy(a, 0, out.mPixels, 0, Math.min(a.length, out.mPixels.length));
    }

    /** The box radius whose three passes match the gaussian sigma RenderScript uses (0.4 r + 0.6). */
    private static int boxRadius(float radius) {
        double sigma = 0.4 * radius + 0.6;
        return Math.max(1, (int) Math.round(Math.sqrt(sigma * sigma + 0.25) - 0.5));
    }

    /** Blurs every line of {@code len} pixels (pixel step {@code step}, line step {@code lineStep}) with a window of 2r+1. */
    private static void box(int[] src, int[] dst, int len, int lines, int step, int lineStep, int r) {
        for (int line = 0; line < lines; line++) {
            int base = line * lineStep;
            for (int i = 0; i < len; i++) {
                int sa = 0, sr = 0, sg = 0, sb = 0, n = 0;
                for (int k = Math.max(0, i - r); k <= Math.min(len - 1, i + r); k++, n++) {
                    int c = src[base + k * step];
                    sa += c >>> 24;
                    sr += (c >> 16) & 0xff;
                    sg += (c >> 8) & 0xff;
                    sb += c & 0xff;
                }
                int h = n / 2;
                dst[base + i * step] = (sa + h) / n << 24 | (sr + h) / n << 16 | (sg + h) / n << 8 | (sb + h) / n;
            }
        }
    }
}
