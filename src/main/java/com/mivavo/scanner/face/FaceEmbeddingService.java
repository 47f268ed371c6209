/*
 * Turns a photo into a face embedding for attendance matching. ML Kit finds faces, the largest one
 * is cropped to a padded square and scaled to 160×160, then a TensorFlow Lite model on a single
 * background thread produces 128 floats that are scaled to unit length. Model results reach the
 * callback through the main-thread handler, while a missing face or a detection failure is
 * reported straight from ML Kit's listeners. Static helpers compare two embeddings by distance and
 * render one as text. close() ends everything; it waits on the interpreter lock so it cannot close
 * the model in the middle of a run.
 */
package com.mivavo.scanner.face;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;

import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.face.Face;
import com.google.mlkit.vision.face.FaceDetection;
import com.google.mlkit.vision.face.FaceDetector;
import com.google.mlkit.vision.face.FaceDetectorOptions;

import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.tensorflow.lite.Interpreter;

public class FaceEmbeddingService {
    /**
     * onSuccess gets the unit-length embedding together with the 160×160 crop it was computed
     * from.
     */
    public interface EmbeddingCallback {
        void onSuccess(float[] embedding, Bitmap faceImage);

        void onError(String message);
    }

    private static final String MODEL_FILE = "facenet_int_quantized.tflite";
    /**
     * INPUT_SIZE and EMBEDDING_SIZE must match the model's input side and output length, or
     * interpreter.run fails.
     */
    private static final int INPUT_SIZE = 160;
    private static final int EMBEDDING_SIZE = 128;

    private final Interpreter interpreter;
    private final FaceDetector detector;
    /**
     * One worker thread, so model runs execute one at a time in submission order.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public FaceEmbeddingService(Context context) {
        // Runs the interpreter with four threads; when the model cannot be loaded, loadModel
        // throws IllegalStateException and construction fails.
        interpreter = new Interpreter(loadModel(context), new Interpreter.Options().setNumThreads(4));
        FaceDetectorOptions options = new FaceDetectorOptions.Builder()
                .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_ACCURATE)
                .setLandmarkMode(FaceDetectorOptions.LANDMARK_MODE_NONE)
                .setClassificationMode(FaceDetectorOptions.CLASSIFICATION_MODE_NONE)
                .setMinFaceSize(0.12f)
                .build();
        detector = FaceDetection.getClient(options);
    }

    public void close() {
        detector.close();
        // Waits for a model run in progress, which holds the interpreter's lock.
        synchronized (interpreter) {
            interpreter.close();
        }
        // Model runs still queued are dropped, so their callbacks never fire.
        executor.shutdownNow();
    }

    public void getEmbedding(Bitmap sourceBitmap, EmbeddingCallback callback) {
        // Rotation 0 means the bitmap must already be upright for detection to work.
        InputImage inputImage = InputImage.fromBitmap(sourceBitmap, 0);
        detector.process(inputImage)
                .addOnSuccessListener(faces -> {
                    // Null when no face was found or every box had zero area.
                    Face face = largestFace(faces);
                    if (face == null) {
                        callback.onError("No face found. Capture a clear front face.");
                        return;
                    }

                    // The crop is taken here on the listener's thread; only the model run moves to
                    // the worker.
                    Bitmap faceImage = cropFace(sourceBitmap, face.getBoundingBox());
                    executor.execute(() -> {
                        try {
                            float[] embedding = runModel(faceImage);
                            mainHandler.post(() -> callback.onSuccess(embedding, faceImage));
                        } catch (Exception exception) {
                            // Any model failure, including running after close(), is reported with
                            // this one generic message.
                            mainHandler.post(() -> callback.onError("Face model could not process this photo."));
                        }
                    });
                })
                .addOnFailureListener(exception -> callback.onError("Face detection failed."));
    }

    /**
     * Returns Float.MAX_VALUE for null, mismatched lengths or a zero vector, so such inputs never
     * count as a match. Otherwise both vectors are scaled to unit length before the Euclidean
     * distance, so the result lies between 0 and 2. Example: [3,4] becomes [0.6,0.8] and [4,3]
     * becomes [0.8,0.6]; the differences are -0.2 and 0.2, giving sqrt(0.08) ≈ 0.283.
     */
    public static float distance(float[] left, float[] right) {
        if (left == null || right == null || left.length != right.length) {
            return Float.MAX_VALUE;
        }

        float leftNorm = norm(left);
        float rightNorm = norm(right);
        if (leftNorm <= 0f || rightNorm <= 0f) {
            return Float.MAX_VALUE;
        }

        float total = 0f;
        for (int i = 0; i < left.length; i++) {
            float difference = (left[i] / leftNorm) - (right[i] / rightNorm);
            total += difference * difference;
        }
        return (float) Math.sqrt(total);
    }

    /**
     * A zero-norm or empty input is returned as the same array, not a copy.
     */
    public static float[] normalize(float[] input) {
        float norm = norm(input);
        if (norm <= 0f) {
            return input;
        }
        float[] output = new float[input.length];
        for (int i = 0; i < input.length; i++) {
            output[i] = input[i] / norm;
        }
        return output;
    }

    /**
     * Comma-separated with seven decimals; Locale.US keeps '.' as the decimal mark on any device,
     * e.g. [0.5,-1] gives "0.5000000,-1.0000000".
     */
    public static String formatEmbedding(float[] embedding) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < embedding.length; i++) {
            if (i > 0) {
                builder.append(',');
            }
            builder.append(String.format(Locale.US, "%.7f", embedding[i]));
        }
        return builder.toString();
    }

    private float[] runModel(Bitmap faceBitmap) {
        ByteBuffer input = bitmapToStandardizedBuffer(faceBitmap);
        // Output shape is a batch of one row of 128 values.
        float[][] output = new float[1][EMBEDDING_SIZE];
        // This lock is shared with close(), so a run already started finishes before the
        // interpreter is closed.
        synchronized (interpreter) {
            interpreter.run(input, output);
        }
        // Returned at unit length, so stored and fresh embeddings compare on the same scale.
        return normalize(output[0]);
    }

    private static float norm(float[] input) {
        if (input == null || input.length == 0) {
            return 0f;
        }
        float total = 0f;
        for (float value : input) {
            total += value * value;
        }
        return (float) Math.sqrt(total);
    }

    /**
     * Standardizes the whole image using a single mean and standard deviation taken over all
     * 76,800 channel values (160×160×3), mapping each value to (x − mean) / std. The std is
     * floored at 1/sqrt(76800) ≈ 0.0036, so a flat image with std 0 does not divide by zero; every
     * value then becomes 0.
     */
    private static ByteBuffer bitmapToStandardizedBuffer(Bitmap bitmap) {
        Bitmap resized = Bitmap.createScaledBitmap(bitmap, INPUT_SIZE, INPUT_SIZE, true);
        int[] pixels = new int[INPUT_SIZE * INPUT_SIZE];
        resized.getPixels(pixels, 0, INPUT_SIZE, 0, 0, INPUT_SIZE, INPUT_SIZE);

        float[] channels = new float[pixels.length * 3];
        int channelIndex = 0;
        float mean = 0f;
        for (int pixel : pixels) {
            // Unpacks an ARGB pixel int into red, green and blue; alpha is ignored.
            float r = (pixel >> 16) & 0xFF;
            float g = (pixel >> 8) & 0xFF;
            float b = pixel & 0xFF;
            channels[channelIndex++] = r;
            channels[channelIndex++] = g;
            channels[channelIndex++] = b;
            mean += r + g + b;
        }
        mean /= channels.length;

        float variance = 0f;
        for (float channel : channels) {
            float diff = channel - mean;
            variance += diff * diff;
        }
        float std = (float) Math.sqrt(variance / channels.length);
        float stdAdjusted = Math.max(std, 1f / (float) Math.sqrt(channels.length));

        // Four bytes per float in native byte order; rewind resets the position to 0 so the
        // interpreter reads from the start.
        ByteBuffer buffer = ByteBuffer.allocateDirect(4 * pixels.length * 3);
        buffer.order(ByteOrder.nativeOrder());
        for (float channel : channels) {
            buffer.putFloat((channel - mean) / stdAdjusted);
        }
        buffer.rewind();
        return buffer;
    }

    private static Face largestFace(List<Face> faces) {
        Face result = null;
        int best = 0;
        for (Face face : faces) {
            Rect bounds = face.getBoundingBox();
            // Negative width or height counts as zero area, and because best starts at 0,
            // zero-area boxes are never chosen; on ties the first face wins.
            int area = Math.max(0, bounds.width()) * Math.max(0, bounds.height());
            if (area > best) {
                best = area;
                result = face;
            }
        }
        return result;
    }

    private static Bitmap cropFace(Bitmap bitmap, Rect bounds) {
        int centerX = bounds.centerX();
        int centerY = bounds.centerY();
        int size = Math.max(bounds.width(), bounds.height());
        // Pads the larger side of the box by 45% for context. Example: a 100×120 box centred at
        // (300,400) gives crop 174, left 213 and top 313.
        int crop = Math.max(1, Math.round(size * 1.45f));
        int left = centerX - crop / 2;
        int top = centerY - crop / 2;

        // The steps below slide the square back inside the bitmap instead of shrinking it.
        if (left < 0) {
            left = 0;
        }
        if (top < 0) {
            top = 0;
        }
        if (left + crop > bitmap.getWidth()) {
            left = Math.max(0, bitmap.getWidth() - crop);
        }
        if (top + crop > bitmap.getHeight()) {
            top = Math.max(0, bitmap.getHeight() - crop);
        }

        // Shrinks only when the bitmap is smaller than the crop. Example: a 150-pixel-wide bitmap
        // with crop 174 gets left 0, and the crop becomes 150.
        crop = Math.min(crop, Math.min(bitmap.getWidth() - left, bitmap.getHeight() - top));
        Bitmap cropped = Bitmap.createBitmap(bitmap, left, top, crop, crop);
        Bitmap output = Bitmap.createBitmap(INPUT_SIZE, INPUT_SIZE, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        // Scales the square crop onto a 160×160 ARGB_8888 bitmap, with filtering to smooth the
        // resize.
        canvas.drawBitmap(
                cropped,
                null,
                new Rect(0, 0, INPUT_SIZE, INPUT_SIZE),
                paint
        );
        return output;
    }

    private static MappedByteBuffer loadModel(Context context) {
        try (AssetFileDescriptor descriptor = context.getAssets().openFd(MODEL_FILE);
             FileInputStream inputStream = new FileInputStream(descriptor.getFileDescriptor())) {
            FileChannel channel = inputStream.getChannel();
            // Maps the model read-only straight from the APK; the mapping outlives the closed file.
            // openFd only works if the asset is stored uncompressed.
            return channel.map(
                    FileChannel.MapMode.READ_ONLY,
                    descriptor.getStartOffset(),
                    descriptor.getDeclaredLength()
            );
        } catch (Exception exception) {
            // Any failure here, such as a missing or compressed asset, surfaces from the
            // constructor.
            throw new IllegalStateException("Face recognition model is missing.", exception);
        }
    }
}
