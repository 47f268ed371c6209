// Stand-in for ML Kit's FaceDetector (com.google.mlkit:face-detection is not served). It finds at
// most one face from the bitmap's own pixels: the box that encloses every pixel clearly differing
// from the mean colour of the image's border. A plain photo has no such pixel and so no face, and
// a box narrower than the minimum face size (a share of the image width) is not reported.
package com.google.mlkit.vision.face;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.util.ArrayList;
import java.util.List;

public class FaceDetector {
    private static final int CLEAR_DIFFERENCE = 96;

    private final FaceDetectorOptions options;

    FaceDetector(FaceDetectorOptions options) {
        this.options = options;
    }

    public Task<List<Face>> process(InputImage image) {
        Bitmap bitmap = image.getBitmapInternal();
        if (bitmap == null) {
            return Tasks.forException(new IllegalArgumentException("Only bitmap input is supported."));
        }
        return Tasks.forResult(findFaces(bitmap));
    }

    public void close() {
    }

    private List<Face> findFaces(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        long[] border = new long[3];
        int borderCount = 0;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (x == 0 || y == 0 || x == width - 1 || y == height - 1) {
                    int pixel = pixels[y * width + x];
                    border[0] += (pixel >> 16) & 0xFF;
                    border[1] += (pixel >> 8) & 0xFF;
                    border[2] += pixel & 0xFF;
                    borderCount++;
                }
            }
        }

        int left = width, top = height, right = -1, bottom = -1;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int pixel = pixels[y * width + x];
                int difference = Math.abs(((pixel >> 16) & 0xFF) - (int) (border[0] / borderCount))
                        + Math.abs(((pixel >> 8) & 0xFF) - (int) (border[1] / borderCount))
                        + Math.abs((pixel & 0xFF) - (int) (border[2] / borderCount));
                if (difference > CLEAR_DIFFERENCE) {
                    left = Math.min(left, x);
                    top = Math.min(top, y);
                    right = Math.max(right, x + 1);
                    bottom = Math.max(bottom, y + 1);
                }
            }
        }

        List<Face> faces = new ArrayList<>();
        if (right > left && right - left >= options.minFaceSize * width) {
            faces.add(new Face(new Rect(left, top, right, bottom)));
        }
        return faces;
    }
}
