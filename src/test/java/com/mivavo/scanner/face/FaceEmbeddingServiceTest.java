/*
 * Tests the face embedding service's private static helpers through reflection, plus its public
 * distance, normalisation and text formatting. invoke looks a method up by name and exact
 * parameter types and calls it with no instance. A renamed or re-typed helper therefore fails here
 * with NoSuchMethodException. Faces are built through the non-public Face constructor that takes
 * only a bounding box.
 */
package com.mivavo.scanner.face;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import com.google.mlkit.vision.face.Face;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FaceEmbeddingServiceTest {
    private static Object invoke(String name, Class<?>[] types, Object... args) throws Exception {
        Method method = FaceEmbeddingService.class.getDeclaredMethod(name, types);
        method.setAccessible(true);
        return method.invoke(null, args);
    }

    /**
     * Reflection is needed because the Rect constructor of Face is not public.
     */
    private static Face face(int left, int top, int right, int bottom) throws Exception {
        Constructor<Face> constructor = Face.class.getDeclaredConstructor(Rect.class);
        constructor.setAccessible(true);
        return constructor.newInstance(new Rect(left, top, right, bottom));
    }

    @Test
    public void largestFaceIsTheFirstOfTheGreatestArea() throws Exception {
        Face small = face(0, 0, 10, 10);
        Face wide = face(0, 0, 40, 20);
        Face sameArea = face(50, 50, 70, 90);
        Face flat = face(0, 0, 90, 0);
        // wide (40x20) and sameArea (20x40) tie at 800 px; the earlier one in the list wins, and
        // flat has zero area.
        assertSame(wide, invoke("largestFace", new Class<?>[]{List.class}, List.of(small, flat, wide, sameArea)));
        // A zero-area face is never chosen, even when it is the only one.
        assertNull(invoke("largestFace", new Class<?>[]{List.class}, List.of(flat)));
    }

    @Test
    public void cropIsSquareShiftedInwardAndShrunkAtTheEdges() throws Exception {
        Class<?>[] types = {Bitmap.class, Rect.class};
        // Near the right edge: the 29 px square moves left to x 71, where a blue band starts.
        Bitmap bands = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bands);
        canvas.drawColor(Color.RED);
        canvas.drawRect(71, 0, 76, 100, paint(Color.BLUE));
        canvas.drawRect(76, 0, 100, 100, paint(Color.GREEN));
        // The 20 px box at x 80..100 takes a 29 px square that is shifted left to x 71..100, then
        // scaled to 160 px. Column 5 maps to about x 71.9, which is blue, and column 155 maps to
        // about x 99.1, which is green.
        Bitmap shifted = (Bitmap) invoke("cropFace", types, bands, new Rect(80, 40, 100, 60));
        assertEquals(160, shifted.getWidth());
        assertEquals(160, shifted.getHeight());
        assertEquals(Color.BLUE, shifted.getPixel(5, 80));
        assertEquals(Color.GREEN, shifted.getPixel(155, 80));

        // Larger than the 100x60 bitmap: shrunk to the 60 px square at its left, short of the red part.
        Bitmap wide = Bitmap.createBitmap(100, 60, Bitmap.Config.ARGB_8888);
        wide.eraseColor(Color.GREEN);
        new Canvas(wide).drawRect(62, 0, 100, 60, paint(Color.RED));
        // The 80x40 box would need a square taller than the 60 px bitmap, so it shrinks to 60 px
        // at x 0..60. Column 159 maps to about x 59.6, short of the red at 62.
        Bitmap shrunk = (Bitmap) invoke("cropFace", types, wide, new Rect(10, 10, 90, 50));
        assertEquals(Color.GREEN, shrunk.getPixel(159, 80));
    }

    private static Paint paint(int color) {
        Paint paint = new Paint();
        paint.setColor(color);
        return paint;
    }

    @Test
    public void distanceAndNormalizeHandleNullUnequalAndZeroVectors() {
        // Null, unequal lengths and a zero vector all give the largest float instead of a real
        // distance.
        assertEquals(Float.MAX_VALUE, FaceEmbeddingService.distance(null, new float[]{1}), 0f);
        assertEquals(Float.MAX_VALUE, FaceEmbeddingService.distance(new float[]{1, 0}, new float[]{1}), 0f);
        assertEquals(Float.MAX_VALUE, FaceEmbeddingService.distance(new float[]{0, 0}, new float[]{1, 0}), 0f);
        // Inputs are compared as unit vectors: (1,0) and (5,0) give 0, (0,3) and (0,-1) become
        // opposite units at distance 2, and (1,0) and (0,2) give sqrt 2.
        assertEquals(0f, FaceEmbeddingService.distance(new float[]{1, 0}, new float[]{5, 0}), 1e-6f);
        assertEquals(2f, FaceEmbeddingService.distance(new float[]{0, 3}, new float[]{0, -1}), 1e-6f);
        assertEquals((float) Math.sqrt(2), FaceEmbeddingService.distance(new float[]{1, 0}, new float[]{0, 2}), 1e-6f);

        float[] zero = {0, 0};
        // A zero vector cannot be scaled to length 1, so the same array comes back.
        assertSame(zero, FaceEmbeddingService.normalize(zero));
        // (3,4) has length 5, giving (0.6,0.8).
        assertArrayEquals(new float[]{0.6f, 0.8f}, FaceEmbeddingService.normalize(new float[]{3, 4}), 1e-6f);
    }

    @Test
    public void embeddingTextHasSevenDecimalsSeparatedByCommas() {
        // 1e-7 prints as 0.0000001, so the format uses fixed seven decimals and never an exponent.
        assertEquals("0.5000000,-1.2500000,0.0000001", FaceEmbeddingService.formatEmbedding(new float[]{0.5f, -1.25f, 1e-7f}));
        assertEquals("", FaceEmbeddingService.formatEmbedding(new float[0]));
    }
}
