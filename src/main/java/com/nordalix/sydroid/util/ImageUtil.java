package com.nordalix.sydroid.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.nordalix.sydroid.R;

/**
 * Image helpers for the call screens.
 */
public class ImageUtil {
    /**
     * Shrinks the picture to an eighth before blurring, which is both cheaper and softer.
     */
    private static final int SCALE = 8;
    private static final int RADIUS = 4;

    /**
     * Replaces the view's picture with a blurred copy. A view without a picture gets the blurred
     * default avatar.
     */
    public static void blur(Context context, ImageView imageView) {
        Bitmap source = toBitmap(imageView.getDrawable());
        if (source == null) {
            source = BitmapFactory.decodeResource(context.getResources(), R.drawable.default_contact_avatar);
        }
        if (source == null) {
            return;
        }
        int width = Math.max(1, source.getWidth() / SCALE);
        int height = Math.max(1, source.getHeight() / SCALE);
        Bitmap small = Bitmap.createScaledBitmap(source, width, height, true).copy(Bitmap.Config.ARGB_8888, true);
        int[] pixels = new int[width * height];
        small.getPixels(pixels, 0, width, 0, 0, width, height);
        // Two box passes each way come close to a gaussian blur.
        for (int pass = 0; pass < 2; pass++) {
            pixels = boxBlur(pixels, width, height, true);
            pixels = boxBlur(pixels, width, height, false);
        }
        small.setPixels(pixels, 0, width, 0, 0, width, height);
        imageView.setImageBitmap(small);
    }

    private static Bitmap toBitmap(Drawable drawable) {
        if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Averages each pixel with its RADIUS neighbours along one axis, channel by channel; edges use
     * the pixels that exist.
     */
    private static int[] boxBlur(int[] in, int width, int height, boolean horizontal) {
        int[] out = new int[in.length];
        int lines = horizontal ? height : width;
        int length = horizontal ? width : height;
        for (int line = 0; line < lines; line++) {
            for (int i = 0; i < length; i++) {
                int a = 0, r = 0, g = 0, b = 0, count = 0;
                for (int k = Math.max(0, i - RADIUS); k <= Math.min(length - 1, i + RADIUS); k++) {
                    int p = in[horizontal ? line * width + k : k * width + line];
                    a += p >>> 24;
                    r += (p >> 16) & 0xff;
                    g += (p >> 8) & 0xff;
                    b += p & 0xff;
                    count++;
                }
                out[horizontal ? line * width + i : i * width + line] =
                        ((a / count) << 24) | ((r / count) << 16) | ((g / count) << 8) | (b / count);
            }
        }
        return out;
    }
}
