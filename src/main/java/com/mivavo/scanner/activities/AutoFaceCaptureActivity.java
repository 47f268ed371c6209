/*
 * Opens a camera on a full-screen surface, takes one JPEG automatically after a short delay (or
 * shortly after a tap), writes it to a temporary file in the app cache and returns its path as the
 * activity result. Control runs from surfaceCreated to openCamera and scheduleCapture, then the
 * delayed autoCaptureRunnable calls takePicture, whose JPEG callback reaches saveAndFinish. Every
 * failure path goes through failCapture, which sets RESULT_CANCELED with a "message" extra and
 * finishes 700 ms later. The previewReady, surfaceReady and captureStarted flags are shared
 * between the surface callbacks, lifecycle methods and the runnable to decide when a capture may
 * run.
 */
package com.mivavo.scanner.activities;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.mivavo.scanner.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

@SuppressWarnings("deprecation")
public class AutoFaceCaptureActivity extends AppCompatActivity implements SurfaceHolder.Callback {
    /**
     * The path is put on the RESULT_OK intent, while the camera id is read from the launching
     * intent; a missing or out-of-range id falls back to the first front camera.
     */
    public static final String EXTRA_IMAGE_PATH = "image_path";
    public static final String EXTRA_CAMERA_ID = "camera_id";

    private SurfaceView cameraPreview;
    private TextView tvCaptureStatus;
    /**
     * Bound to the main looper so the capture runnable and the delayed finish run on the UI
     * thread; removeCallbacks only works because the same handler and runnable instances are
     * reused.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Camera camera;
    /**
     * True only between a successful startPreview and releaseCamera, which clears it even when no
     * camera is open.
     */
    private boolean previewReady;
    private boolean surfaceReady;
    /**
     * Set once and never cleared, so each activity instance takes at most one picture.
     */
    private boolean captureStarted;
    /**
     * Stays -1 until openCamera resolves an id; the orientation helpers read it.
     */
    private int cameraId = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        setContentView(R.layout.activity_auto_face_capture);
        hideSystemBars();
        cameraPreview = findViewById(R.id.cameraPreview);
        tvCaptureStatus = findViewById(R.id.tvCaptureStatus);
        cameraPreview.getHolder().addCallback(this);
        // A tap reposts the capture 100 ms out, replacing any longer pending delay; after a
        // capture has started it does nothing.
        cameraPreview.setOnClickListener(view -> scheduleCapture(100));
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) hideSystemBars();
    }

    @Override
    protected void onPause() {
        // Removes the pending capture so it cannot fire on a released camera; a finish already
        // posted by failCapture is left in place.
        handler.removeCallbacks(autoCaptureRunnable);
        releaseCamera();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A surface that outlived the pause gets no new surfaceCreated, so the camera released in
        // onPause is reopened here.
        if (surfaceReady && camera == null) openCamera(cameraPreview.getHolder());
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        openCamera(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        restartPreview(holder);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
        releaseCamera();
    }

    private void openCamera(SurfaceHolder holder) {
        try {
            cameraId = requestedCameraId();
            // Any exception here, such as the camera being in use, ends the activity through
            // failCapture.
            camera = Camera.open(cameraId);
            camera.setPreviewDisplay(holder);
            camera.setDisplayOrientation(displayOrientation(cameraId));
            configureCamera();
            camera.startPreview();
            previewReady = true;
            // surfaceChanged normally follows surfaceCreated, and because scheduleCapture removes
            // the pending runnable first, its 1200 ms schedule replaces this one.
            scheduleCapture(1400);
        } catch (Exception e) {
            failCapture("Unable to open camera.");
        }
    }

    private void restartPreview(SurfaceHolder holder) {
        if (camera == null) return;
        try {
            // Errors from stopping are ignored because the preview is started again just below.
            camera.stopPreview();
        } catch (Exception ignored) {
        }
        try {
            camera.setPreviewDisplay(holder);
            camera.setDisplayOrientation(displayOrientation(cameraId));
            configureCamera();
            camera.startPreview();
            previewReady = true;
            scheduleCapture(1200);
        } catch (Exception e) {
            failCapture("Unable to start camera preview.");
        }
    }

    private void configureCamera() {
        Camera.Parameters parameters = camera.getParameters();
        List<String> focusModes = parameters.getSupportedFocusModes();
        // Continuous-picture focus is set only when the device reports it; otherwise the default
        // focus mode stays.
        if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }
        // Tags the JPEG with its rotation, separately from setDisplayOrientation, which affects
        // only the preview.
        parameters.setRotation(jpegRotation(cameraId));
        camera.setParameters(parameters);
    }

    private final Runnable autoCaptureRunnable = () -> {
        // captureStarted is set before takePicture so a tap or a preview restart arriving
        // meanwhile cannot trigger a second picture.
        if (!previewReady || camera == null || captureStarted) return;
        captureStarted = true;
        tvCaptureStatus.setText("Capturing...");
        try {
            // Only the JPEG callback is given; the shutter and raw callbacks are null.
            camera.takePicture(null, null, (data, cam) -> saveAndFinish(data));
        } catch (Exception e) {
            failCapture("Unable to capture face.");
        }
    };

    private void scheduleCapture(long delayMillis) {
        handler.removeCallbacks(autoCaptureRunnable);
        if (captureStarted) return;
        tvCaptureStatus.setText(getString(R.string.auto_capture_hold_still));
        handler.postDelayed(autoCaptureRunnable, delayMillis);
    }

    private void saveAndFinish(byte[] data) {
        if (data == null || data.length == 0) {
            failCapture("Face photo could not be captured.");
            return;
        }
        try {
            File directory = new File(getCacheDir(), "face-capture");
            // mkdirs failing matters only when the directory does not already exist.
            if (!directory.exists() && !directory.mkdirs()) {
                failCapture("Unable to prepare camera storage.");
                return;
            }
            // createTempFile picks a unique name for each capture; the file is not deleted here,
            // so the caller receiving the path is left with it.
            File imageFile = File.createTempFile("auto_face_", ".jpg", directory);
            try (FileOutputStream outputStream = new FileOutputStream(imageFile)) {
                outputStream.write(data);
            }
            Intent result = new Intent();
            result.putExtra(EXTRA_IMAGE_PATH, imageFile.getAbsolutePath());
            setResult(RESULT_OK, result);
            finish();
        } catch (Exception e) {
            failCapture("Face photo could not be saved.");
        }
    }

    private void failCapture(String message) {
        tvCaptureStatus.setText(message);
        setResult(RESULT_CANCELED, new Intent().putExtra("message", message));
        // The delay keeps the error text visible before the activity closes.
        handler.postDelayed(this::finish, 700);
    }

    private int requestedCameraId() {
        int requestedId = getIntent().getIntExtra(EXTRA_CAMERA_ID, -1);
        // Example: with a back camera at 0 and a front camera at 1, a request of -1 or 5 fails
        // this check and the loop returns 1; with no front camera it returns 0.
        if (requestedId >= 0 && requestedId < Camera.getNumberOfCameras()) return requestedId;
        int count = Camera.getNumberOfCameras();
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        for (int index = 0; index < count; index++) {
            Camera.getCameraInfo(index, cameraInfo);
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) return index;
        }
        return 0;
    }

    private int displayOrientation(int currentCameraId) {
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(currentCameraId, cameraInfo);
        int displayRotation = getWindowManager().getDefaultDisplay().getRotation();
        int degrees = 0;
        if (displayRotation == Surface.ROTATION_90) degrees = 90;
        else if (displayRotation == Surface.ROTATION_180) degrees = 180;
        else if (displayRotation == Surface.ROTATION_270) degrees = 270;
        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // The front preview is mirrored, so the sum is negated. Example: sensor 270 with
            // display rotation 0 gives (270 + 0) % 360 = 270, then (360 - 270) % 360 = 90.
            return (360 - ((cameraInfo.orientation + degrees) % 360)) % 360;
        }
        // Adding 360 keeps the result non-negative. Example: sensor 90 with display rotation 90
        // gives (90 - 90 + 360) % 360 = 0.
        return (cameraInfo.orientation - degrees + 360) % 360;
    }

    private int jpegRotation(int currentCameraId) {
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(currentCameraId, cameraInfo);
        int displayRotation = getWindowManager().getDefaultDisplay().getRotation();
        int degrees = 0;
        if (displayRotation == Surface.ROTATION_90) degrees = 90;
        else if (displayRotation == Surface.ROTATION_180) degrees = 180;
        else if (displayRotation == Surface.ROTATION_270) degrees = 270;
        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // The JPEG is not mirrored, so the angle is not negated as for the preview. For
            // example, a front sensor at 270 with display rotation 90 gives (270 + 90) % 360 = 0.
            return (cameraInfo.orientation + degrees) % 360;
        }
        // Back cameras use the same formula as the preview.
        return (cameraInfo.orientation - degrees + 360) % 360;
    }

    private void releaseCamera() {
        previewReady = false;
        if (camera == null) return;
        try {
            camera.stopPreview();
        } catch (Exception ignored) {
        }
        camera.release();
        // Clearing the field lets onResume's camera == null check reopen the camera.
        camera = null;
    }

    private void hideSystemBars() {
        WindowInsetsControllerCompat windowInsetsController =
                WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        if (windowInsetsController == null) return;
        windowInsetsController.setSystemBarsBehavior(
                WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        windowInsetsController.hide(WindowInsetsCompat.Type.systemBars());
        // The older full-screen flag is set on the decor view alongside the inset controller call.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
    }
}
