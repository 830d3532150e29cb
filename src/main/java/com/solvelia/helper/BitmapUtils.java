/*
 * Produces a blurred copy of a bitmap using the RenderScript intrinsic blur. blurRenderScript
 * first redraws the input into a new ARGB_8888 bitmap with RGB565toARGB888. The intrinsic blur
 * runs on four-byte pixels. It then writes the result into another new bitmap of the same size.
 * The caller's bitmap is never changed.
 */
package com.solvelia.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptIntrinsicBlur;

public class BitmapUtils {

    /**
     * Reads every pixel as a packed ARGB int and writes them into a new ARGB_8888 bitmap of the
     * same size. It works for any source config and holds width times height ints at once, for
     * example 200x100 gives 20000 ints.
     */
    private static Bitmap RGB565toARGB888(Bitmap source) throws Exception {

        int pixelCount = source.getWidth() * source.getHeight();
        int[] pixels = new int[pixelCount];
        source.getPixels(pixels, 0, source.getWidth(), 0, 0, source.getWidth(), source.getHeight());

        Bitmap targetImage = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);

        targetImage.setPixels(pixels, 0, targetImage.getWidth(), 0, 0, targetImage.getWidth(), targetImage.getHeight());


        return targetImage;

    }

    public static Bitmap blurRenderScript(Context context, Bitmap smallBitmap, int radius) throws Exception {

        smallBitmap = RGB565toARGB888(smallBitmap);


        Bitmap bitmap = Bitmap.createBitmap(
                smallBitmap.getWidth(), smallBitmap.getHeight(),
                Bitmap.Config.ARGB_8888);


        // A RenderScript context is created for each call and destroyed only after copyTo has
        // filled the output bitmap.
        RenderScript renderScript = RenderScript.create(context);

        Allocation blurInput = Allocation.createFromBitmap(renderScript, smallBitmap);
        Allocation blurOutput = Allocation.createFromBitmap(renderScript, bitmap);

        ScriptIntrinsicBlur blur = ScriptIntrinsicBlur.create(renderScript,
                Element.U8_4(renderScript));

        blur.setInput(blurInput);
        blur.setRadius(radius); // radius must be 0 < r <= 25
        blur.forEach(blurOutput);

        blurOutput.copyTo(bitmap);
        renderScript.destroy();

        return bitmap;
    }
}
