/*
 * Builds synthetic 640x480 photos with one two-tone oval, computes their embeddings with the app's
 * FaceEmbeddingService, and posts them to the portal's save-face-registration route. embedding and
 * register block through TestHost.idleUntil until their callback fires, so asynchronous callbacks
 * become plain return values. register with only a photo computes the embedding first, and
 * embedding starts ML Kit before it does so.
 */
package com.mivavo.scanner;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.mivavo.scanner.data.AttendanceApiClient;
import com.mivavo.scanner.face.FaceEmbeddingService;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;

/** Photos the tests make, as a camera would take them, and faces registered at the portal. */
public final class TestFaces {
    private TestFaces() {
    }

    /** A plain background with one face-like oval, dark on its left or on its right half. */
    public static Bitmap photo(boolean darkLeft) {
        Bitmap photo = plainPhoto();
        Canvas canvas = new Canvas(photo);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The oval spans x 220..420 and y 80..360, centred on the image's middle column, so the
        // clip at x 320 cuts it exactly in half.
        RectF face = new RectF(220, 80, 420, 360);
        paint.setColor(Color.rgb(214, 168, 132));
        canvas.drawOval(face, paint);
        paint.setColor(Color.rgb(60, 40, 30));
        // Save and restore keep the half-image clip to the dark redraw only.
        canvas.save();
        // Only the chosen half is redrawn dark, so photo(true) and photo(false) differ in which
        // side of the face is shaded.
        canvas.clipRect(darkLeft ? new RectF(0, 0, 320, 480) : new RectF(320, 0, 640, 480));
        canvas.drawOval(face, paint);
        canvas.restore();
        return photo;
    }

    public static Bitmap plainPhoto() {
        Bitmap photo = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.rgb(236, 240, 244));
        return photo;
    }

    public static byte[] jpeg(Bitmap photo) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // The photo is written as a quality 95 JPEG, which serves both as the camera's picture and
        // as face_data.
        photo.compress(Bitmap.CompressFormat.JPEG, 95, output);
        return output.toByteArray();
    }

    public static float[] embedding(Bitmap photo) {
        TestHost.startMlKit();
        // A one-element array lets the anonymous callback hand back its result, because captured
        // locals must be effectively final.
        float[][] result = new float[1][];
        FaceEmbeddingService service = new FaceEmbeddingService(RuntimeEnvironment.getApplication());
        service.getEmbedding(photo, new FaceEmbeddingService.EmbeddingCallback() {
            @Override
            public void onSuccess(float[] embedding, Bitmap faceImage) {
                result[0] = embedding;
            }

            @Override
            public void onError(String message) {
                // Throwing from the callback fails the test with the service's own message.
                throw new AssertionError(message);
            }
        });
        // Blocks until the callback has stored a vector; idleUntil fails after about ten seconds
        // if none arrives.
        TestHost.idleUntil(() -> result[0] != null);
        service.close();
        return result[0];
    }

    /** Registers the photo's face for a student of the first seed school through the portal's save route. */
    public static void register(String portalUrl, int classId, int studentId, Bitmap photo) throws Exception {
        // Uses the photo's own computed embedding, formatted as the app formats it.
        register(portalUrl, classId, studentId, photo, FaceEmbeddingService.formatEmbedding(embedding(photo)));
    }

    public static void register(String portalUrl, int classId, int studentId, Bitmap photo, String embedding) throws Exception {
        // The pair code is fixed to GVPS2026, so every registration goes to that school whatever
        // class and student ids are given.
        JSONObject payload = new JSONObject()
                .put("pair_code", "GVPS2026")
                .put("class_id", classId)
                .put("student_id", studentId)
                .put("face_data", android.util.Base64.encodeToString(jpeg(photo), android.util.Base64.NO_WRAP))
                .put("face_embedding", embedding);
        // Only a response with ok true counts as saved; any other reply keeps idleUntil waiting
        // until it fails.
        boolean[] saved = new boolean[1];
        new AttendanceApiClient(RuntimeEnvironment.getApplication()).post(portalUrl,
                "api/attendance-app/save-face-registration", payload, new AttendanceApiClient.JsonCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        saved[0] = response.optBoolean("ok");
                    }

                    @Override
                    public void onError(String message) {
                        throw new AssertionError(message);
                    }
                });
        TestHost.idleUntil(() -> saved[0]);
    }
}
