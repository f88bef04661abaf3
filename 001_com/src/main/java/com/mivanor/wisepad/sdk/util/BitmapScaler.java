/*
 * Scales a bitmap to a target size in one of two ways: CROP trims the source to the target's
 * aspect ratio, and FIT shrinks the output so the source's ratio is kept. scale asks
 * calculateSrcRect which part of the source to read and calculateDstRect where to draw it and how
 * large the output is, then draws one rectangle into the other with bitmap filtering. Each mode
 * changes only one of the two rects: CROP trims the source and fills the whole target, while FIT
 * reads the whole source into a smaller rect.
 */
package com.mivanor.wisepad.sdk.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;

public class BitmapScaler {

    public enum ScaleMode {CROP, FIT}

    public static Bitmap scale(Bitmap src, int dstWidth, int dstHeight, ScaleMode scaleMode) {

        Rect srcRect = calculateSrcRect(src.getWidth(), src.getHeight(), dstWidth, dstHeight, scaleMode);
        Rect dstRect = calculateDstRect(src.getWidth(), src.getHeight(), dstWidth, dstHeight, scaleMode);

        // The output bitmap is sized from dstRect, not from dstWidth and dstHeight, so in FIT mode
        // it can be smaller than requested in one dimension.
        Bitmap dst = Bitmap.createBitmap(dstRect.width(), dstRect.height(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(dst);


        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

        canvas.drawBitmap(src, srcRect, dstRect, paint);

        return dst;
    }


    public static Rect calculateSrcRect(int srcWidth, int srcHeight, int dstWidth, int dstHeight, ScaleMode scaleMode) {

        Log.e("", "calculateSrcRect - srcWidth " + srcWidth + " srcHeight " + srcHeight + " dstWidth " + dstWidth + " dstHeight " + dstHeight);
        if (scaleMode == ScaleMode.CROP) {

            final float srcAspect = (float) srcWidth / (float) srcHeight;
            final float dstAspect = (float) dstWidth / (float) dstHeight;

            Log.e("", "srcAspect " + srcAspect + " dstAspect " + dstAspect);
            // When the source is wider than the target, the full height is kept and a centred
            // strip is taken; for example, 400x200 into 100x100 gives aspects 2 and 1, a width of
            // 200*1 = 200, a left edge of (400-200)/2 = 100, and the rect (100,0,300,200).
            if (srcAspect > dstAspect) {
                final int srcRectWidth = (int) (srcHeight * dstAspect);
                final int srcRectLeft = (srcWidth - srcRectWidth) / 2;
                Log.e("", "> - srcRectWidth " + srcRectWidth + " srcRectLeft " + srcRectLeft);
                return new Rect(srcRectLeft, 0, srcRectLeft + srcRectWidth, srcHeight);
            } else {
                final int srcRectHeight = (int) (srcWidth / dstAspect);
                final int scrRectTop = (srcHeight - srcRectHeight) / 2;
                Log.e("", "< - srcRectHeight " + srcRectHeight + " scrRectTop " + scrRectTop);
                return new Rect(0, scrRectTop, srcWidth, scrRectTop + srcRectHeight);
            }
        } else {
            return new Rect(0, 0, srcWidth, srcHeight);
        }
    }

    public static Rect calculateDstRect(int srcWidth, int srcHeight, int dstWidth, int dstHeight, ScaleMode scaleMode) {

        Log.e("", "calculateDstRect - srcWidth " + srcWidth + " srcHeight " + srcHeight + " dstWidth " + dstWidth + " dstHeight " + dstHeight);

        if (scaleMode == ScaleMode.FIT) {

            final float srcAspect = (float) srcWidth / (float) srcHeight;
            final float dstAspect = (float) dstWidth / (float) dstHeight;

            Log.e("", "srcAspect " + srcAspect + " dstAspect " + dstAspect);

            if (srcAspect > dstAspect) {
                // For example, 400x200 into 100x100 gives srcAspect 2 > 1, so the height is 100/2
                // = 50 and the output is 100x50.
                return new Rect(0, 0, dstWidth, (int) (dstWidth / srcAspect));
            } else {
                return new Rect(0, 0, (int) (dstHeight * srcAspect), dstHeight);
            }
        } else {
            return new Rect(0, 0, dstWidth, dstHeight);
        }
    }
}
