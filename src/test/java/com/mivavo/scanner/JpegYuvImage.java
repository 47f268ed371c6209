/*
 * A test shadow for YuvImage that turns NV21 bytes into a real JPEG by converting each pixel to
 * RGB and compressing a Bitmap. It also does the reverse step, building an NV21 preview frame from
 * a test photo. JpegCamera uses nv21 to make its preview frames, so frames built here survive a
 * round trip through YuvImage.compressToJpeg.
 */
package com.mivavo.scanner;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.YuvImage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.OutputStream;

/** Robolectric's YuvImage.compressToJpeg writes nothing (a gap of the host): this one converts NV21 to JPEG. */
@Implements(YuvImage.class)
public class JpegYuvImage {
    @RealObject
    private YuvImage image;

    @Implementation
    protected boolean compressToJpeg(Rect rectangle, int quality, OutputStream stream) {
        int width = image.getWidth();
        int height = image.getHeight();
        byte[] yuv = image.getYuvData();
        int[] argb = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int luma = yuv[y * width + x] & 0xFF;
                // NV21 holds a full-size Y plane, then one interleaved V,U pair per 2x2 block,
                // with each chroma row as wide as the image; x & ~1 picks the pair's even column.
                // For example, width 4, height 2 and pixel (3,1) give 8 + 0*4 + 2 = 10, so V is at
                // 10 and U at 11.
                int chroma = width * height + (y / 2) * width + (x & ~1);
                int v = (yuv[chroma] & 0xFF) - 128;
                int u = (yuv[chroma + 1] & 0xFF) - 128;
                // Full-range YUV-to-RGB with chroma centred on 128. The rectangle argument is not
                // read, so the whole image is always converted.
                argb[y * width + x] = Color.rgb(clamp(luma + 1.402f * v), clamp(luma - 0.344f * u - 0.714f * v),
                        clamp(luma + 1.772f * u));
            }
        }
        return Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888)
                .compress(Bitmap.CompressFormat.JPEG, quality, stream);
    }

    /**
     * Rounds, then pins each channel to 0..255, so overshoot from either conversion cannot wrap
     * when cast to byte or passed to Color.rgb.
     */
    private static int clamp(float value) {
        return Math.max(0, Math.min(255, Math.round(value)));
    }

    /** The photo as a camera's NV21 preview frame. */
    public static byte[] nv21(Bitmap photo) {
        int width = photo.getWidth();
        int height = photo.getHeight();
        // Sized for even dimensions: width*height luma bytes plus one V,U pair for each 2x2 block.
        byte[] frame = new byte[width * height * 3 / 2];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int pixel = photo.getPixel(x, y);
                int r = Color.red(pixel);
                int g = Color.green(pixel);
                int b = Color.blue(pixel);
                // Luma uses the 0.299/0.587/0.114 weights; the test photos' background
                // rgb(236,240,244) gives 70.56 + 140.88 + 27.82 = 239.26, stored as 239.
                frame[y * width + x] = (byte) clamp(0.299f * r + 0.587f * g + 0.114f * b);
                // Chroma is taken from the top-left pixel of each 2x2 block rather than averaged,
                // and it is written V first, then U, as NV21 lays it out.
                if (y % 2 == 0 && x % 2 == 0) {
                    int chroma = width * height + (y / 2) * width + x;
                    frame[chroma] = (byte) clamp(0.5f * r - 0.419f * g - 0.081f * b + 128);
                    frame[chroma + 1] = (byte) clamp(-0.169f * r - 0.331f * g + 0.5f * b + 128);
                }
            }
        }
        return frame;
    }
}
