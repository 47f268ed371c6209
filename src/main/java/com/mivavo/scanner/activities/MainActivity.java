/*
 * Runs an attendance kiosk screen that checks connectivity and pairing, then shows a scanner with
 * a QR tab and a face tab. The QR tab decodes codes continuously with a BarcodeView and posts each
 * payload to the mark endpoint. The face tab opens a separate legacy Camera on a SurfaceView and
 * takes one preview frame per main-thread timer tick. It turns that frame into a rotated bitmap on
 * a background executor, gets an embedding from FaceEmbeddingService, matches it against a
 * registry downloaded from the server, and posts the match to face-mark. The markInFlight flag is
 * shared by both tabs, so only one mark request is handled at a time, and each finished face frame
 * schedules the next capture.
 */
package com.mivavo.scanner.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.zxing.BarcodeFormat;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.DefaultDecoderFactory;
import com.mivavo.scanner.R;
import com.mivavo.scanner.data.AttendanceApiClient;
import com.mivavo.scanner.data.AttendanceSessionManager;
import com.mivavo.scanner.face.FaceEmbeddingService;
import com.mivavo.scanner.util.NetworkUtils;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements SurfaceHolder.Callback {
    /**
     * Normal pause between face captures, also used after skipped frames, errors and silent repeat
     * matches.
     */
    private static final long FACE_SCAN_INTERVAL_MS = 900;
    /**
     * Longer pause after a visible result (matched or not matched), so the result card stays on
     * screen before the next capture.
     */
    private static final long FACE_RESULT_DELAY_MS = 1800;
    /**
     * Window, measured with elapsedRealtime, during which the same student matched again is
     * skipped without sending a request.
     */
    private static final long FACE_REPEAT_COOLDOWN_MS = 10000;
    /**
     * Largest embedding distance still accepted; bestFaceMatch rejects anything above it, so 0.79
     * matches and 0.81 does not.
     */
    private static final float FACE_MATCH_THRESHOLD = 0.80f;

    private AttendanceSessionManager sessionManager;
    private AttendanceApiClient apiClient;

    private LinearLayout pairScreen;
    private LinearLayout noInternetScreen;
    private LinearLayout scannerScreen;
    private LinearLayout qrScannerGroup;
    private LinearLayout faceScannerGroup;
    private TextInputEditText etBaseUrl;
    private TextInputEditText etPairCode;
    private TextView tvPairStatus;
    private TextView tvSchoolName;
    private TextView tvIstClock;
    private TextView tvFaceStatus;
    private MaterialCardView scannerCard;
    private BarcodeView barcodeView;
    private MaterialButton btnPair;
    private MaterialButton btnRetry;
    private MaterialButton btnSwitchCamera;
    private MaterialButton btnQrTab;
    private MaterialButton btnFaceTab;
    private MaterialButton btnRefreshFaces;
    private MaterialButton btnFaceRegistration;
    private SurfaceView faceCameraPreview;
    private LinearLayout faceResultGroup;
    private ImageView ivFacePreview;
    private TextView tvFaceResultName;
    private TextView tvFaceResultMeta;

    private ToneGenerator toneGenerator;
    private FaceEmbeddingService faceEmbeddingService;
    /**
     * One worker thread, so NV21-to-bitmap conversions run one at a time in submission order; it
     * is shut down in onDestroy.
     */
    private final ExecutorService faceFrameExecutor = Executors.newSingleThreadExecutor();
    /**
     * Both handlers use the main looper, so their runnables run on the UI thread and may update
     * views directly.
     */
    private final Handler clockHandler = new Handler(Looper.getMainLooper());
    private final Handler faceScanHandler = new Handler(Looper.getMainLooper());
    /**
     * The literal 'IST' suffix only holds because onCreate sets this formatter's time zone to
     * Asia/Kolkata.
     */
    private final SimpleDateFormat istFormatter = new SimpleDateFormat("dd MMM yyyy, hh:mm:ss a 'IST'", Locale.ENGLISH);
    /**
     * Filled once by configureCameras and indexed by currentCameraIndex; it only drives the
     * BarcodeView, while the face camera is chosen separately by preferredFaceCameraId.
     */
    private final List<CameraOption> availableCameras = new ArrayList<>();
    /**
     * Cleared at the start of each registry load and filled by buildFaceRegistry with entries
     * whose embeddings parsed.
     */
    private final List<RegisteredFace> registeredFaces = new ArrayList<>();

    private Camera faceCamera;
    private boolean faceSurfaceReady;
    private boolean faceScannerRunning;
    /**
     * True from the moment a one-shot preview callback is armed until finishFaceFrame, which keeps
     * a second capture from being armed meanwhile.
     */
    private boolean faceFrameProcessing;
    /**
     * loading and ready are cleared together when a load starts; ready becomes true only after
     * every downloaded item has been handled.
     */
    private boolean faceRegistryLoading;
    private boolean faceRegistryReady;
    private int faceRegistryRecordCount;
    private boolean faceRegistryHasRecords;
    /**
     * Size used to read the NV21 buffers, set in configureFaceCamera and reset to null when the
     * camera is released.
     */
    private Camera.Size facePreviewSize;
    private int faceCameraId = -1;
    private boolean faceTabActive;
    /**
     * Set when the registration screen is opened, so the next onResume on the face tab forces a
     * registry reload and new registrations can be matched.
     */
    private boolean refreshRegistryOnResume;

    private boolean scannerConfigured;
    /**
     * Shared by the QR and face paths: QR scans are dropped and face captures postponed while it
     * is true.
     */
    private boolean markInFlight;
    /**
     * Together with lastScanAt, used to drop the same QR payload when it is read again within 1600
     * ms.
     */
    private String lastScan = "";
    private long lastScanAt;
    /**
     * Student last sent to face-mark and when, feeding isRecentFaceMatch; -1 before any face mark.
     */
    private int lastFaceStudentId = -1;
    private long lastFaceStudentAt;
    private int currentCameraIndex;

    /**
     * Writes the time, then posts itself again one second later; startClock removes any pending
     * copy first so only one chain runs, and onPause removes it.
     */
    private final Runnable clockRunnable = new Runnable() {
        @Override
        public void run() {
            if (tvIstClock != null) {
                tvIstClock.setText(istFormatter.format(new Date()));
            }
            clockHandler.postDelayed(this, 1000);
        }
    };

    /**
     * Posted only through requestNextFaceFrame, which removes any pending copy first, so at most
     * one capture is waiting.
     */
    private final Runnable faceScanRunnable = new Runnable() {
        @Override
        public void run() {
            captureFacePreviewFrame();
        }
    };

    /**
     * Registered as a field initializer so it exists before the activity starts; on denial the
     * current screen stays and only a toast is shown.
     */
    private final ActivityResultLauncher<String> cameraPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted -> {
                if (granted) {
                    openScanner();
                } else {
                    Toast.makeText(this, "Camera permission is required.", Toast.LENGTH_LONG).show();
                }
            });

    /**
     * Continuous decoding calls this for each decoded code; empty text is dropped here and repeats
     * are filtered in handleQrScan.
     */
    private final BarcodeCallback barcodeCallback = new BarcodeCallback() {
        @Override
        public void barcodeResult(BarcodeResult result) {
            if (result == null || TextUtils.isEmpty(result.getText())) {
                return;
            }
            handleQrScan(result.getText());
        }
    };

    /**
     * Entry for the barcode camera list; cameraId -1 marks the fallback used when no camera could
     * be listed.
     */
    private static class CameraOption {
        final int cameraId;
        final String label;

        CameraOption(int cameraId, String label) {
            this.cameraId = cameraId;
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    /**
     * Registry entry built from the server response; embedding is set after parsing, and
     * lastDistance is written by bestFaceMatch for the winner and sent with face-mark.
     */
    private static class RegisteredFace {
        final int studentId;
        final String studentName;
        final String className;
        final String rollNumber;
        final String faceImageUrl;
        float[] embedding;
        float lastDistance;

        RegisteredFace(int studentId, String studentName, String className, String rollNumber, String faceImageUrl) {
            this.studentId = studentId;
            // optString yields "" for a missing key, so a missing name becomes "Student" while
            // other missing text fields stay empty.
            this.studentName = studentName == null || studentName.isEmpty() ? "Student" : studentName;
            this.className = className == null ? "" : className;
            this.rollNumber = rollNumber == null ? "" : rollNumber;
            this.faceImageUrl = faceImageUrl == null ? "" : faceImageUrl;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Draws behind the system bars, and hideSystemBars then hides them for a full-screen kiosk
        // view.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        setContentView(R.layout.activity_main);
        hideSystemBars();

        sessionManager = new AttendanceSessionManager(this);
        apiClient = new AttendanceApiClient(this);
        faceEmbeddingService = new FaceEmbeddingService(this);
        // Notification stream at volume 90 of a 0 to 100 range.
        toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 90);
        istFormatter.setTimeZone(TimeZone.getTimeZone("Asia/Kolkata"));

        bindViews();
        btnPair.setOnClickListener(v -> pairDevice());
        btnRetry.setOnClickListener(v -> decideStartScreen());
        btnSwitchCamera.setOnClickListener(v -> switchCamera());
        btnQrTab.setOnClickListener(v -> showQrTab());
        btnFaceTab.setOnClickListener(v -> showFaceTab());
        btnRefreshFaces.setOnClickListener(v -> loadFaceRegistry(true));
        // The flag is consumed in onResume, which reloads the registry once the registration
        // screen returns.
        btnFaceRegistration.setOnClickListener(v -> {
            refreshRegistryOnResume = true;
            startActivity(new Intent(this, FaceRegistrationActivity.class));
        });
        // Runs before the first screen is chosen; openScanner sizes the card again once the
        // scanner screen is visible.
        sizeScannerCard();
        decideStartScreen();
    }

    @Override
    protected void onResume() {
        super.onResume();
        hideSystemBars();
        startClock();
        // The barcode view is resumed only after its decoder has been configured and only while
        // the QR tab is shown.
        if (scannerScreen.getVisibility() == View.VISIBLE && scannerConfigured && !faceTabActive) {
            barcodeView.resume();
        }
        // onPause released the face camera, so it has to be reopened here when the face tab is
        // showing.
        if (scannerScreen.getVisibility() == View.VISIBLE && faceTabActive) {
            startFaceScanner();
            if (refreshRegistryOnResume) {
                refreshRegistryOnResume = false;
                loadFaceRegistry(true);
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            hideSystemBars();
        }
    }

    @Override
    protected void onPause() {
        // Stops the clock, pauses barcode decoding and releases the face camera before the
        // activity leaves the foreground.
        clockHandler.removeCallbacks(clockRunnable);
        if (scannerConfigured) {
            barcodeView.pause();
        }
        stopFaceScanner();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (toneGenerator != null) {
            toneGenerator.release();
            toneGenerator = null;
        }
        if (faceEmbeddingService != null) {
            faceEmbeddingService.close();
        }
        // Interrupts any conversion still running on the frame executor.
        faceFrameExecutor.shutdownNow();
        super.onDestroy();
    }

    private void bindViews() {
        pairScreen = findViewById(R.id.pairScreen);
        noInternetScreen = findViewById(R.id.noInternetScreen);
        scannerScreen = findViewById(R.id.scannerScreen);
        qrScannerGroup = findViewById(R.id.qrScannerGroup);
        faceScannerGroup = findViewById(R.id.faceScannerGroup);
        etBaseUrl = findViewById(R.id.etBaseUrl);
        etPairCode = findViewById(R.id.etPairCode);
        tvPairStatus = findViewById(R.id.tvPairStatus);
        tvSchoolName = findViewById(R.id.tvSchoolName);
        tvIstClock = findViewById(R.id.tvIstClock);
        tvFaceStatus = findViewById(R.id.tvFaceStatus);
        scannerCard = findViewById(R.id.scannerCard);
        barcodeView = findViewById(R.id.barcodeView);
        btnPair = findViewById(R.id.btnPair);
        btnRetry = findViewById(R.id.btnRetry);
        btnSwitchCamera = findViewById(R.id.btnSwitchCamera);
        btnQrTab = findViewById(R.id.btnQrTab);
        btnFaceTab = findViewById(R.id.btnFaceTab);
        btnRefreshFaces = findViewById(R.id.btnRefreshFaces);
        btnFaceRegistration = findViewById(R.id.btnFaceRegistration);
        faceCameraPreview = findViewById(R.id.faceCameraPreview);
        faceResultGroup = findViewById(R.id.faceResultGroup);
        ivFacePreview = findViewById(R.id.ivFacePreview);
        tvFaceResultName = findViewById(R.id.tvFaceResultName);
        tvFaceResultMeta = findViewById(R.id.tvFaceResultMeta);
        // The activity receives the preview surface callbacks, which set faceSurfaceReady and
        // start or stop the face scanner.
        faceCameraPreview.getHolder().addCallback(this);
    }

    /**
     * Bars shown by a swipe reappear only briefly; this is called again on resume and on focus
     * regain because bars can come back in those cases.
     */
    private void hideSystemBars() {
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(
                getWindow(),
                getWindow().getDecorView()
        );
        if (controller == null) {
            return;
        }
        controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        controller.hide(WindowInsetsCompat.Type.systemBars());
    }

    private void sizeScannerCard() {
        // Posted so it runs after layout, when the screen width is known; a zero width falls back
        // to the display width minus 32dp. The height is the content width clamped to 280 to
        // 420dp, so 360dp gives 360dp, 250dp gives 280dp and 500dp gives 420dp.
        scannerCard.post(() -> {
            int contentWidth = scannerScreen.getWidth() - scannerScreen.getPaddingLeft() - scannerScreen.getPaddingRight();
            if (contentWidth <= 0) {
                contentWidth = getResources().getDisplayMetrics().widthPixels - dp(32);
            }
            int height = Math.max(dp(280), Math.min(contentWidth, dp(420)));
            ViewGroup.LayoutParams params = scannerCard.getLayoutParams();
            params.height = height;
            scannerCard.setLayoutParams(params);
        });
    }

    /**
     * Checks in a fixed order, internet, then pairing, then camera permission; the retry button
     * runs the same chain again.
     */
    private void decideStartScreen() {
        if (!NetworkUtils.hasInternet(this)) {
            showNoInternet();
            return;
        }
        if (!sessionManager.isPaired()) {
            showPairScreen();
            return;
        }
        ensureCameraAndOpenScanner();
    }

    private void showPairScreen() {
        pairScreen.setVisibility(View.VISIBLE);
        noInternetScreen.setVisibility(View.GONE);
        scannerScreen.setVisibility(View.GONE);
        // The BarcodeView is paused only after openScanner has configured it.
        if (scannerConfigured) {
            barcodeView.pause();
        }
    }

    private void showNoInternet() {
        pairScreen.setVisibility(View.GONE);
        scannerScreen.setVisibility(View.GONE);
        noInternetScreen.setVisibility(View.VISIBLE);
        if (scannerConfigured) {
            barcodeView.pause();
        }
    }

    /**
     * With permission already granted it opens the scanner directly; otherwise the launcher's
     * result callback calls openScanner.
     */
    private void ensureCameraAndOpenScanner() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            openScanner();
        } else {
            cameraPermissionLauncher.launch(Manifest.permission.CAMERA);
        }
    }

    private void pairDevice() {
        if (!NetworkUtils.hasInternet(this)) {
            showNoInternet();
            return;
        }

        // Both inputs are normalized by the session manager, and an empty result after
        // normalization stops pairing.
        String baseUrl = AttendanceSessionManager.normalizeBaseUrl(text(etBaseUrl));
        String pairCode = AttendanceSessionManager.normalizePairCode(text(etPairCode));

        if (baseUrl.isEmpty() || pairCode.isEmpty()) {
            Toast.makeText(this, "Enter portal URL and school secret code.", Toast.LENGTH_SHORT).show();
            return;
        }

        // Disabled so repeated taps cannot send duplicate pair requests; both callbacks enable it
        // again.
        btnPair.setEnabled(false);
        tvPairStatus.setText("Pairing device...");

        JSONObject payload = new JSONObject();
        try {
            payload.put("pair_code", pairCode);
        } catch (Exception ignored) {
        }

        apiClient.post(baseUrl, "api/attendance-app/pair", payload, new AttendanceApiClient.JsonCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                btnPair.setEnabled(true);
                // A response without ok=true shows the server's message and saves nothing.
                if (!response.optBoolean("ok", false)) {
                    tvPairStatus.setText(response.optString("message", "Pairing failed."));
                    return;
                }
                JSONObject data = response.optJSONObject("data");
                JSONObject school = data == null ? null : data.optJSONObject("school");
                if (school == null) {
                    tvPairStatus.setText("The server returned an incomplete pairing response.");
                    return;
                }
                // A missing flag counts as face attendance allowed; optInt("id") yields 0 for a
                // missing id.
                boolean canFaceAttendance = school.optBoolean("can_face_attendance", true);
                sessionManager.savePairing(baseUrl, pairCode, school.optInt("id"), school.optString("name"), canFaceAttendance);
                Toast.makeText(MainActivity.this, "Device paired successfully.", Toast.LENGTH_SHORT).show();
                ensureCameraAndOpenScanner();
            }

            @Override
            public void onError(String message) {
                btnPair.setEnabled(true);
                tvPairStatus.setText(message);
            }
        });
    }

    /**
     * May run more than once, after pairing, permission or retry; configureCameras returns early
     * after its first run and the decoder is attached only once.
     */
    private void openScanner() {
        if (!NetworkUtils.hasInternet(this)) {
            showNoInternet();
            return;
        }

        pairScreen.setVisibility(View.GONE);
        noInternetScreen.setVisibility(View.GONE);
        scannerScreen.setVisibility(View.VISIBLE);
        tvSchoolName.setText(sessionManager.getSchoolName());
        // Applies the stored capability right away; refreshCapabilities may change it later when
        // the server answers.
        applyFaceAccess(sessionManager.isFaceAttendanceEnabled());
        refreshCapabilities();
        // Opening the scanner resets to the QR tab, which also stops any face camera.
        showQrTab();
        configureCameras();
        sizeScannerCard();
        startClock();

        if (!scannerConfigured) {
            // Restricts decoding to QR codes only.
            barcodeView.setDecoderFactory(new DefaultDecoderFactory(Collections.singletonList(BarcodeFormat.QR_CODE)));
            barcodeView.decodeContinuous(barcodeCallback);
            scannerConfigured = true;
        }
        barcodeView.resume();
    }

    /**
     * The QR tab's own button is disabled to mark it as selected; the face tab button stays
     * enabled only when face attendance is allowed.
     */
    private void showQrTab() {
        faceTabActive = false;
        qrScannerGroup.setVisibility(View.VISIBLE);
        faceScannerGroup.setVisibility(View.GONE);
        faceResultGroup.setVisibility(View.GONE);
        btnFaceRegistration.setVisibility(View.GONE);
        btnQrTab.setEnabled(false);
        btnFaceTab.setEnabled(sessionManager.isFaceAttendanceEnabled());
        stopFaceScanner();
        if (scannerConfigured && scannerScreen.getVisibility() == View.VISIBLE) {
            barcodeView.resume();
        }
    }

    private void showFaceTab() {
        if (!sessionManager.isFaceAttendanceEnabled()) {
            Toast.makeText(this, "Face Attendance is disabled for this school.", Toast.LENGTH_SHORT).show();
            return;
        }
        faceTabActive = true;
        qrScannerGroup.setVisibility(View.GONE);
        faceScannerGroup.setVisibility(View.VISIBLE);
        // The result card comes back only if an earlier result name is still shown.
        faceResultGroup.setVisibility(TextUtils.isEmpty(tvFaceResultName.getText()) ? View.GONE : View.VISIBLE);
        btnFaceRegistration.setVisibility(View.VISIBLE);
        btnQrTab.setEnabled(true);
        btnFaceTab.setEnabled(false);
        if (scannerConfigured) {
            barcodeView.pause();
        }
        // If the surface is not ready yet, startFaceScanner returns early and surfaceCreated
        // starts the scanner instead.
        faceCameraPreview.postDelayed(this::startFaceScanner, 250);
        // Without force, this loads only when no usable registry is ready yet.
        loadFaceRegistry(false);
    }

    /**
     * Asks the server whether face attendance is still allowed; a response without ok=true or
     * without a school object leaves the stored value as it is.
     */
    private void refreshCapabilities() {
        JSONObject payload = new JSONObject();
        try {
            payload.put("pair_code", sessionManager.getPairCode());
        } catch (Exception ignored) {
        }

        apiClient.post(sessionManager.getBaseUrl(), "api/attendance-app/capabilities", payload, new AttendanceApiClient.JsonCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                if (!response.optBoolean("ok", false)) {
                    return;
                }
                JSONObject data = response.optJSONObject("data");
                JSONObject school = data == null ? null : data.optJSONObject("school");
                if (school == null) {
                    return;
                }
                boolean canFaceAttendance = school.optBoolean("can_face_attendance", true);
                sessionManager.saveFaceAttendanceEnabled(canFaceAttendance);
                applyFaceAccess(canFaceAttendance);
            }

            @Override
            public void onError(String message) {
                // Errors are ignored; the stored capability stays in effect.
            }
        });
    }

    /**
     * Besides toggling the buttons, turning access off while the face tab is open stops the face
     * camera and switches to the QR tab.
     */
    private void applyFaceAccess(boolean enabled) {
        btnFaceTab.setVisibility(enabled ? View.VISIBLE : View.GONE);
        btnFaceTab.setEnabled(enabled && !faceTabActive);
        btnFaceRegistration.setVisibility(enabled && faceTabActive ? View.VISIBLE : View.GONE);
        if (!enabled && faceTabActive) {
            stopFaceScanner();
            showQrTab();
        }
    }

    /**
     * Runs once per activity; with no listed camera, a single -1 fallback entry is used and
     * switching stays disabled.
     */
    private void configureCameras() {
        if (!availableCameras.isEmpty()) {
            return;
        }
        availableCameras.addAll(cameraOptions());
        if (availableCameras.isEmpty()) {
            availableCameras.add(new CameraOption(-1, "Default Camera"));
        }
        btnSwitchCamera.setEnabled(availableCameras.size() > 1);
        // currentCameraIndex starts at 0, so the first listed camera is used at start.
        applyCamera(availableCameras.get(currentCameraIndex), false);
    }

    private void switchCamera() {
        if (availableCameras.size() <= 1) {
            Toast.makeText(this, "Only one camera available.", Toast.LENGTH_SHORT).show();
            return;
        }
        // Wraps around: with two cameras, index 1 moves back to 0.
        currentCameraIndex = (currentCameraIndex + 1) % availableCameras.size();
        CameraOption selected = availableCameras.get(currentCameraIndex);
        applyCamera(selected, true);
    }

    /**
     * Always stores the requested id; only a switch from the visible scanner pauses and resumes
     * the view to reopen the camera and shows the label.
     */
    private void applyCamera(CameraOption option, boolean showToast) {
        barcodeView.getCameraSettings().setRequestedCameraId(option.cameraId);
        if (showToast && scannerConfigured && scannerScreen.getVisibility() == View.VISIBLE) {
            barcodeView.pause();
            barcodeView.resume();
            Toast.makeText(this, option.label, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Labels combine facing and index, such as "Back Camera 0" or "Front Camera 1".
     */
    private List<CameraOption> cameraOptions() {
        List<CameraOption> options = new ArrayList<>();
        try {
            int count = Camera.getNumberOfCameras();
            for (int i = 0; i < count; i++) {
                Camera.CameraInfo info = new Camera.CameraInfo();
                Camera.getCameraInfo(i, info);
                String facing = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? "Front" : "Back";
                options.add(new CameraOption(i, facing + " Camera " + i));
            }
        } catch (Exception ignored) {
            // Keep whatever was collected; configureCameras falls back to a default camera.
        }
        return options;
    }

    /**
     * Drops any scan while a mark request is pending, and drops the same payload read again within
     * 1600 ms. For example, payload A at 1000 ms and again at 2200 ms is dropped (1200 < 1600),
     * while A at 2700 ms is sent if nothing is pending.
     */
    private void handleQrScan(String payload) {
        long now = SystemClock.elapsedRealtime();
        if (markInFlight || (payload.equals(lastScan) && now - lastScanAt < 1600)) {
            return;
        }

        if (!NetworkUtils.hasInternet(this)) {
            showNoInternet();
            return;
        }

        // The payload and time are recorded before sending, so reads during the request are
        // suppressed and the 1600 ms window starts at send time.
        markInFlight = true;
        lastScan = payload;
        lastScanAt = now;

        JSONObject body = new JSONObject();
        try {
            body.put("pair_code", sessionManager.getPairCode());
            body.put("qr_payload", payload);
        } catch (Exception ignored) {
        }

        apiClient.post(sessionManager.getBaseUrl(), "api/attendance-app/mark", body, new AttendanceApiClient.JsonCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                // Cleared in both callbacks so the next scan can be sent whatever the outcome.
                markInFlight = false;
                if (response.optBoolean("ok", false)) {
                    playSuccessBeep();
                    Toast.makeText(MainActivity.this, response.optString("message", "Attendance Marked"), Toast.LENGTH_SHORT).show();
                } else {
                    playFailedBeep();
                    Toast.makeText(MainActivity.this, response.optString("message", "Attendance failed."), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onError(String message) {
                markInFlight = false;
                playFailedBeep();
                Toast.makeText(MainActivity.this, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Records that the preview surface exists and starts the face camera if the face tab is
     * showing.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        faceSurfaceReady = true;
        if (faceTabActive && scannerScreen.getVisibility() == View.VISIBLE) {
            startFaceScanner();
        }
    }

    /**
     * Rebinds the running preview to the changed surface.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (faceScannerRunning) {
            restartFacePreview();
        }
    }

    /**
     * The camera cannot draw without its surface, so it is released together with the ready flag.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        faceSurfaceReady = false;
        stopFaceScanner();
    }

    /**
     * Runs only with the face tab active, the surface ready and no camera open. It opens the
     * camera, binds the surface, sets the orientation, configures parameters, starts the preview
     * and then schedules the first capture; any failure shows a message and releases the camera.
     */
    private void startFaceScanner() {
        if (!faceTabActive || !faceSurfaceReady || faceScannerRunning) {
            return;
        }
        try {
            faceCameraId = preferredFaceCameraId();
            faceCamera = Camera.open(faceCameraId);
            faceCamera.setPreviewDisplay(faceCameraPreview.getHolder());
            faceCamera.setDisplayOrientation(displayOrientation(faceCameraId));
            configureFaceCamera();
            faceCamera.startPreview();
            // Set before scheduling because requestNextFaceFrame posts only while the scanner is
            // running.
            faceScannerRunning = true;
            requestNextFaceFrame(FACE_SCAN_INTERVAL_MS);
        } catch (Exception error) {
            tvFaceStatus.setText("Unable to open face scanner camera.");
            stopFaceScanner();
        }
    }

    /**
     * Stops the preview, ignoring errors, then binds, orients and configures again before
     * restarting, with the preview stopped while parameters change.
     */
    private void restartFacePreview() {
        if (faceCamera == null || !faceSurfaceReady) {
            return;
        }
        try {
            faceCamera.stopPreview();
        } catch (Exception ignored) {
        }
        try {
            faceCamera.setPreviewDisplay(faceCameraPreview.getHolder());
            faceCamera.setDisplayOrientation(displayOrientation(faceCameraId));
            configureFaceCamera();
            faceCamera.startPreview();
            requestNextFaceFrame(FACE_SCAN_INTERVAL_MS);
        } catch (Exception error) {
            tvFaceStatus.setText("Unable to restart face scanner camera.");
            stopFaceScanner();
        }
    }

    /**
     * Clears the flags even with no camera open, so a pending or later capture does nothing; the
     * preview callback is cleared before the camera is released.
     */
    private void stopFaceScanner() {
        faceScanHandler.removeCallbacks(faceScanRunnable);
        faceFrameProcessing = false;
        faceScannerRunning = false;
        if (faceCamera == null) {
            return;
        }
        try {
            faceCamera.setPreviewCallback(null);
            faceCamera.stopPreview();
        } catch (Exception ignored) {
        }
        faceCamera.release();
        faceCamera = null;
        facePreviewSize = null;
    }

    /**
     * Both callers run this with the preview stopped. NV21 is the format bitmapFromNv21 decodes,
     * and facePreviewSize records the size actually requested so frames are read with the right
     * dimensions.
     */
    private void configureFaceCamera() {
        Camera.Parameters params = faceCamera.getParameters();
        Camera.Size previewSize = chooseFacePreviewSize(params.getSupportedPreviewSizes());
        if (previewSize != null) {
            params.setPreviewSize(previewSize.width, previewSize.height);
            facePreviewSize = previewSize;
        } else {
            facePreviewSize = params.getPreviewSize();
        }
        List<String> focusModes = params.getSupportedFocusModes();
        if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }
        params.setPreviewFormat(ImageFormat.NV21);
        faceCamera.setParameters(params);
    }

    /**
     * Picks the size closest to 640x480 by summed width and height difference: 640x480 scores 0,
     * 720x480 scores 80 and 1280x720 scores 880. Ties keep the earlier size, and a null or empty
     * list returns null.
     */
    private Camera.Size chooseFacePreviewSize(List<Camera.Size> sizes) {
        if (sizes == null || sizes.isEmpty()) {
            return null;
        }
        Camera.Size best = sizes.get(0);
        int bestScore = Integer.MAX_VALUE;
        for (Camera.Size size : sizes) {
            int score = Math.abs(size.width - 640) + Math.abs(size.height - 480);
            if (score < bestScore) {
                best = size;
                bestScore = score;
            }
        }
        return best;
    }

    /**
     * Uses the first front-facing camera, otherwise camera 0.
     */
    private int preferredFaceCameraId() {
        int count = Camera.getNumberOfCameras();
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < count; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                return i;
            }
        }
        return 0;
    }

    /**
     * The front camera's preview is mirrored, so its formula negates the sum. Front orientation
     * 270 with display rotation 0 gives (360 - 270) % 360 = 90; back orientation 90 with rotation
     * 0 gives 90.
     */
    private int displayOrientation(int cameraId) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int degrees = displayRotationDegrees();
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return (360 - ((info.orientation + degrees) % 360)) % 360;
        }
        return (info.orientation - degrees + 360) % 360;
    }

    /**
     * Maps Surface rotation constants to degrees, with anything else counted as 0.
     */
    private int displayRotationDegrees() {
        int rotation = getWindowManager().getDefaultDisplay().getRotation();
        if (rotation == android.view.Surface.ROTATION_90) {
            return 90;
        }
        if (rotation == android.view.Surface.ROTATION_180) {
            return 180;
        }
        if (rotation == android.view.Surface.ROTATION_270) {
            return 270;
        }
        return 0;
    }

    /**
     * Removes any pending capture before posting, and posts only while the face tab is active and
     * the scanner runs, so leaving the tab or stopping the camera ends the loop.
     */
    private void requestNextFaceFrame(long delayMs) {
        faceScanHandler.removeCallbacks(faceScanRunnable);
        if (faceTabActive && faceScannerRunning) {
            faceScanHandler.postDelayed(faceScanRunnable, delayMs);
        }
    }

    /**
     * Busy states (a mark pending, a frame in progress, or a registry not yet ready) only postpone
     * the capture. With no registered faces it returns without rescheduling; a later registry load
     * that finds records restarts the loop from finishOneFaceRegistryItem.
     */
    private void captureFacePreviewFrame() {
        if (!faceTabActive || !faceScannerRunning || faceCamera == null) {
            return;
        }
        if (markInFlight || faceFrameProcessing || faceRegistryLoading || !faceRegistryReady) {
            requestNextFaceFrame(FACE_SCAN_INTERVAL_MS);
            return;
        }
        if (!faceRegistryHasRecords || registeredFaces.isEmpty()) {
            return;
        }
        try {
            // Size and rotation are read now into locals that the callback lambda captures.
            Camera.Size previewSize = facePreviewSize == null ? faceCamera.getParameters().getPreviewSize() : facePreviewSize;
            int rotation = faceFrameRotation(faceCameraId);
            faceFrameProcessing = true;
            // The one-shot callback fires for the next preview frame only; faceFrameProcessing is
            // set before arming it so no second capture starts meanwhile.
            faceCamera.setOneShotPreviewCallback((data, camera) -> processFacePreviewFrame(data, previewSize.width, previewSize.height, rotation));
        } catch (Exception error) {
            finishFaceFrame(FACE_SCAN_INTERVAL_MS);
        }
    }

    /**
     * Runs in the camera callback. An empty frame ends this capture, while a real one is copied
     * and converted on the executor, then handed back to the UI thread for detection.
     */
    private void processFacePreviewFrame(byte[] data, int width, int height, int rotation) {
        if (data == null || data.length == 0) {
            runOnUiThread(() -> finishFaceFrame(FACE_SCAN_INTERVAL_MS));
            return;
        }
        byte[] frameBytes = data.clone();
        faceFrameExecutor.execute(() -> {
            Bitmap bitmap = bitmapFromNv21(frameBytes, width, height, rotation);
            runOnUiThread(() -> {
                if (bitmap == null) {
                    finishFaceFrame(FACE_SCAN_INTERVAL_MS);
                    return;
                }
                detectAndMatchFace(bitmap);
            });
        });
    }

    /**
     * Goes through a JPEG at quality 82 to get a decodable bitmap, then rotates it with filtering
     * when rotation is non-zero; any exception yields null, which the caller treats as a skipped
     * frame.
     */
    private Bitmap bitmapFromNv21(byte[] data, int width, int height, int rotation) {
        try {
            YuvImage yuvImage = new YuvImage(data, ImageFormat.NV21, width, height, null);
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            yuvImage.compressToJpeg(new Rect(0, 0, width, height), 82, output);
            Bitmap bitmap = BitmapFactory.decodeByteArray(output.toByteArray(), 0, output.size());
            if (bitmap == null || rotation == 0) {
                return bitmap;
            }
            Matrix matrix = new Matrix();
            matrix.postRotate(rotation);
            return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Computed once per capture in captureFacePreviewFrame; a result of 0 skips the matrix
     * rotation in bitmapFromNv21.
     */
    private int faceFrameRotation(int cameraId) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int degrees = displayRotationDegrees();
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // Rotation applied to the captured frame bitmap, which differs from the preview
            // formula. For example, front orientation 270 with display 90 gives 0.
            return (info.orientation + degrees) % 360;
        }
        // Back camera: orientation 90 with display 90 gives 0.
        return (info.orientation - degrees + 360) % 360;
    }

    /**
     * Sets markInFlight so QR marks and further captures wait until finishFaceFrame. The registry
     * is checked again in onSuccess because a reload may have started while the embedding ran. A
     * non-match shows the card with a failed beep and the longer delay, while a repeat of the last
     * student is skipped silently.
     */
    private void detectAndMatchFace(Bitmap bitmap) {
        markInFlight = true;
        faceEmbeddingService.getEmbedding(bitmap, new FaceEmbeddingService.EmbeddingCallback() {
            @Override
            public void onSuccess(float[] embedding, Bitmap croppedFace) {
                if (faceRegistryLoading || !faceRegistryReady || registeredFaces.isEmpty()) {
                    finishFaceFrame(FACE_SCAN_INTERVAL_MS);
                    return;
                }
                RegisteredFace match = bestFaceMatch(embedding);
                if (match == null) {
                    showFaceResult(croppedFace, "Face Not Matched", "Captured face is not registered.");
                    tvFaceStatus.setText("Face Not Matched");
                    playFailedBeep();
                    finishFaceFrame(FACE_RESULT_DELAY_MS);
                    return;
                }
                if (isRecentFaceMatch(match)) {
                    finishFaceFrame(FACE_SCAN_INTERVAL_MS);
                    return;
                }
                markFaceAttendance(match, croppedFace);
            }

            @Override
            public void onError(String message) {
                // Messages containing "no face" are not shown; other errors replace the status
                // text.
                if (!isNoFaceMessage(message)) {
                    tvFaceStatus.setText(message);
                }
                finishFaceFrame(FACE_SCAN_INTERVAL_MS);
            }
        });
    }

    /**
     * Linear scan for the smallest distance, then the threshold check. Distances 0.95, 0.62 and
     * 0.71 pick the second record, and 0.62 is at most 0.80, so it is returned with lastDistance
     * 0.62. An empty registry or all distances above 0.80 give null.
     */
    private RegisteredFace bestFaceMatch(float[] embedding) {
        RegisteredFace best = null;
        float bestDistance = Float.MAX_VALUE;
        for (RegisteredFace record : registeredFaces) {
            float distance = FaceEmbeddingService.distance(embedding, record.embedding);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = record;
            }
        }
        if (best == null || bestDistance > FACE_MATCH_THRESHOLD) {
            return null;
        }
        best.lastDistance = bestDistance;
        return best;
    }

    /**
     * The distance is sent with four decimals using Locale.US, so 0.61834 becomes "0.6183" with a
     * dot separator. Success, a server refusal and a request error all record the student and
     * time, so the same student is skipped for 10 seconds after any outcome.
     */
    private void markFaceAttendance(RegisteredFace match, Bitmap croppedFace) {
        tvFaceStatus.setText("Matched " + match.studentName + ". Marking attendance...");
        JSONObject body = new JSONObject();
        try {
            body.put("pair_code", sessionManager.getPairCode());
            body.put("student_id", match.studentId);
            body.put("face_match_distance", String.format(Locale.US, "%.4f", match.lastDistance));
        } catch (Exception ignored) {
        }

        apiClient.post(sessionManager.getBaseUrl(), "api/attendance-app/face-mark", body, new AttendanceApiClient.JsonCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                // Prefers the server message and otherwise falls back on a text chosen by the ok
                // flag.
                String message = response.optString("message", response.optBoolean("ok", false) ? "Attendance Marked" : "Attendance failed.");
                tvFaceStatus.setText(message);
                showFaceResult(croppedFace, match.studentName, faceResultMeta(match, message));
                lastFaceStudentId = match.studentId;
                lastFaceStudentAt = SystemClock.elapsedRealtime();
                if (response.optBoolean("ok", false)) {
                    playSuccessBeep();
                } else {
                    playFailedBeep();
                }
                finishFaceFrame(FACE_RESULT_DELAY_MS);
            }

            @Override
            public void onError(String message) {
                tvFaceStatus.setText(message);
                showFaceResult(croppedFace, match.studentName, faceResultMeta(match, message));
                lastFaceStudentId = match.studentId;
                lastFaceStudentAt = SystemClock.elapsedRealtime();
                playFailedBeep();
                finishFaceFrame(FACE_RESULT_DELAY_MS);
            }
        });
    }

    /**
     * Last mark for student 12 at 5000 ms: a match for 12 at 14000 ms is skipped (9000 < 10000),
     * while one at 15000 ms is marked again.
     */
    private boolean isRecentFaceMatch(RegisteredFace match) {
        return match.studentId == lastFaceStudentId
                && SystemClock.elapsedRealtime() - lastFaceStudentAt < FACE_REPEAT_COOLDOWN_MS;
    }

    /**
     * Case-insensitive check, so "No face detected" matches as well.
     */
    private boolean isNoFaceMessage(String message) {
        return message != null && message.toLowerCase(Locale.US).contains("no face");
    }

    /**
     * Ends each face-frame path in this class by releasing both busy flags and scheduling the next
     * capture after the given delay.
     */
    private void finishFaceFrame(long delayMs) {
        markInFlight = false;
        faceFrameProcessing = false;
        requestNextFaceFrame(delayMs);
    }

    /**
     * A null crop keeps the previous image, while the title and meta text are always replaced.
     */
    private void showFaceResult(Bitmap croppedFace, String title, String meta) {
        if (croppedFace != null) {
            ivFacePreview.setImageBitmap(croppedFace);
        }
        tvFaceResultName.setText(title);
        tvFaceResultMeta.setText(meta);
        faceResultGroup.setVisibility(View.VISIBLE);
    }

    /**
     * Empty fields show as "-", for example "Class: - | Roll: 7" followed by the server message on
     * a second line.
     */
    private String faceResultMeta(RegisteredFace match, String backendMessage) {
        String className = match.className.isEmpty() ? "-" : match.className;
        String rollNumber = match.rollNumber.isEmpty() ? "-" : match.rollNumber;
        return "Class: " + className + " | Roll: " + rollNumber + "\n" + backendMessage;
    }

    /**
     * Skips when a load is already running, or when a registry is ready and no reload is forced.
     * It clears all registry state and any pending capture first, so scanning waits until the load
     * finishes.
     */
    private void loadFaceRegistry(boolean forceReload) {
        if (faceRegistryLoading || (faceRegistryReady && !forceReload)) {
            return;
        }
        if (!NetworkUtils.hasInternet(this)) {
            showNoInternet();
            return;
        }

        faceRegistryLoading = true;
        faceRegistryReady = false;
        faceRegistryHasRecords = false;
        faceRegistryRecordCount = 0;
        registeredFaces.clear();
        faceScanHandler.removeCallbacks(faceScanRunnable);
        btnRefreshFaces.setEnabled(false);
        tvFaceStatus.setText("Loading registered faces...");

        JSONObject body = new JSONObject();
        try {
            body.put("pair_code", sessionManager.getPairCode());
        } catch (Exception ignored) {
        }

        apiClient.post(sessionManager.getBaseUrl(), "api/attendance-app/face-registry", body, new AttendanceApiClient.JsonCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                if (!response.optBoolean("ok", false)) {
                    finishFaceRegistryLoad(response.optString("message", "Unable to load registered faces."));
                    return;
                }
                JSONObject data = response.optJSONObject("data");
                JSONArray students = data == null ? null : data.optJSONArray("students");
                // A missing or empty student list ends the load with ready still false.
                if (students == null || students.length() == 0) {
                    finishFaceRegistryLoad("No face registrations found for this school/session.");
                    return;
                }
                // Provisional values; finishOneFaceRegistryItem recomputes both from the entries
                // that actually parsed.
                faceRegistryHasRecords = true;
                faceRegistryRecordCount = students.length();
                buildFaceRegistry(students);
            }

            @Override
            public void onError(String message) {
                finishFaceRegistryLoad(message);
            }
        });
    }

    /**
     * Works through the list in one pass on the calling thread. The counter lives in an array so
     * the helper can increment it, and each item, parsed or skipped, counts once, so the finishing
     * step runs exactly when the count reaches total.
     */
    private void buildFaceRegistry(JSONArray students) {
        final int total = students.length();
        final int[] done = new int[]{0};
        for (int index = 0; index < total; index++) {
            JSONObject item = students.optJSONObject(index);
            if (item == null) {
                finishOneFaceRegistryItem(done, total);
                continue;
            }
            RegisteredFace face = new RegisteredFace(
                    item.optInt("student_id"),
                    item.optString("student_name"),
                    item.optString("class_name"),
                    item.optString("roll_number"),
                    item.optString("face_image_url")
            );
            // optString gives "" for a missing embedding, which parseEmbedding rejects.
            float[] embedding = parseEmbedding(item.optString("face_embedding", ""));
            if (embedding == null) {
                finishOneFaceRegistryItem(done, total);
                continue;
            }
            face.embedding = embedding;
            registeredFaces.add(face);
            finishOneFaceRegistryItem(done, total);
        }
    }

    /**
     * Expects comma-separated numbers, at least 64 of them; 128 values give a 128-length vector,
     * 63 values give null, and one unparseable value rejects the whole string. The vector is
     * normalized by the service before it is stored.
     */
    private float[] parseEmbedding(String embeddingString) {
        if (embeddingString == null || embeddingString.trim().isEmpty()) {
            return null;
        }
        String[] parts = embeddingString.split(",");
        if (parts.length < 64) {
            return null;
        }
        float[] vector = new float[parts.length];
        try {
            for (int i = 0; i < parts.length; i++) {
                vector[i] = Float.parseFloat(parts[i].trim());
            }
            return FaceEmbeddingService.normalize(vector);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Updates the progress text for each item. On the last one it marks the registry ready even
     * when no entry parsed, clears the status and starts the capture loop only if at least one
     * face is registered.
     */
    private void finishOneFaceRegistryItem(int[] done, int total) {
        done[0]++;
        tvFaceStatus.setText("Loading registered faces " + done[0] + "/" + total + "...");
        if (done[0] >= total) {
            faceRegistryLoading = false;
            faceRegistryReady = true;
            faceRegistryHasRecords = !registeredFaces.isEmpty();
            faceRegistryRecordCount = registeredFaces.size();
            btnRefreshFaces.setEnabled(true);
            if (!faceRegistryHasRecords) {
                tvFaceStatus.setText("No face registrations found for this school/session.");
                return;
            }
            tvFaceStatus.setText("");
            requestNextFaceFrame(FACE_SCAN_INTERVAL_MS);
        }
    }

    /**
     * Failure path: ready stays false, so a later loadFaceRegistry without force, such as on the
     * next visit to the face tab, tries again.
     */
    private void finishFaceRegistryLoad(String message) {
        faceRegistryLoading = false;
        faceRegistryReady = false;
        faceRegistryHasRecords = false;
        faceRegistryRecordCount = 0;
        btnRefreshFaces.setEnabled(true);
        tvFaceStatus.setText(message);
    }

    /**
     * Short acknowledgment tone for 160 ms; the failure tone below lasts 260 ms.
     */
    private void playSuccessBeep() {
        if (toneGenerator != null) {
            toneGenerator.startTone(ToneGenerator.TONE_PROP_ACK, 160);
        }
    }

    private void playFailedBeep() {
        if (toneGenerator != null) {
            toneGenerator.startTone(ToneGenerator.TONE_PROP_NACK, 260);
        }
    }

    /**
     * onResume and openScanner can both call this, so the pending tick is removed before running
     * one immediately; that run reposts itself.
     */
    private void startClock() {
        clockHandler.removeCallbacks(clockRunnable);
        clockRunnable.run();
    }

    /**
     * A null Editable counts as empty, and surrounding whitespace is trimmed.
     */
    private String text(TextInputEditText field) {
        return field.getText() == null ? "" : field.getText().toString().trim();
    }

    /**
     * Rounds to whole pixels, so 32dp at density 2.75 gives 88 px.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
