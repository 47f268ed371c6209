/*
 * Lets an operator load a class's students from the attendance server, capture a face photo for
 * one student and upload it as a face registration, or delete that student's registered faces.
 * loadData posts the pair code and optional class id, and the reply fills the session title, the
 * class dropdown and the student rows. Tapping a row goes through the permission check to
 * AutoFaceCaptureActivity, whose saved image path is decoded, turned upright, and passed to
 * FaceEmbeddingService for a face crop and embedding. saveFace sends that crop as Base64 JPEG,
 * with the embedding if present, and a success reloads the list. selectedStudent,
 * croppedFaceBitmap and croppedFaceEmbedding are set and cleared together, while avatar images
 * download on a small pool and are cached by URL.
 */
package com.mivavo.scanner.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.exifinterface.media.ExifInterface;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.MaterialAutoCompleteTextView;
import com.mivavo.scanner.R;
import com.mivavo.scanner.data.AttendanceApiClient;
import com.mivavo.scanner.data.AttendanceSessionManager;
import com.mivavo.scanner.face.FaceEmbeddingService;
import com.mivavo.scanner.util.NetworkUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class FaceRegistrationActivity extends AppCompatActivity {
    private AttendanceSessionManager sessionManager;
    private AttendanceApiClient apiClient;
    private FaceEmbeddingService faceEmbeddingService;
    /**
     * Id/label pairs from the server; the dropdown shows only labels, so selectedValue maps the
     * shown text back to an id.
     */
    private final List<OptionItem> classOptions = new ArrayList<>();
    /**
     * Cameras found on the device, matched by label in selectedCameraId.
     */
    private final List<CameraOption> cameraOptions = new ArrayList<>();
    private final List<StudentItem> students = new ArrayList<>();
    /**
     * Avatar bitmaps keyed by image URL; concurrent because pool threads write it while the main
     * thread reads it.
     */
    private final Map<String, Bitmap> faceImageCache = new ConcurrentHashMap<>();
    /**
     * Three workers for avatar downloads, stopped in onDestroy.
     */
    private final ExecutorService imageExecutor = Executors.newFixedThreadPool(3);
    /**
     * Posts downloaded bitmaps back to the UI thread, which alone may touch views.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Capture state: saveFace needs a student and a cropped bitmap, while the embedding is sent
     * only when present.
     */
    private StudentItem selectedStudent;
    private Bitmap croppedFaceBitmap;
    private float[] croppedFaceEmbedding;

    private MaterialToolbar toolbar;
    private TextView tvSession;
    private TextView tvStatus;
    private TextView tvSelectedStudent;
    private MaterialAutoCompleteTextView actClass;
    private MaterialAutoCompleteTextView actCamera;
    private MaterialButton btnLoad;
    private MaterialButton btnRetake;
    private MaterialButton btnSaveFace;
    private ProgressBar progressBar;
    private LinearLayout studentList;
    private LinearLayout cropPanel;
    private ImageView ivFacePreview;

    /**
     * Registered as a field initializer so the launcher exists before the activity starts; a grant
     * goes straight on to the capture screen.
     */
    private final ActivityResultLauncher<String> cameraPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted -> {
                if (granted) {
                    launchAutoCapture();
                } else {
                    toast("Camera permission is required to register faces.");
                }
            });

    /**
     * The capture screen returns the saved photo's file path in its result data; a cancel or
     * missing data only shows a toast.
     */
    private final ActivityResultLauncher<Intent> cameraLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                    loadCapturedPhoto(result.getData().getStringExtra(AutoFaceCaptureActivity.EXTRA_IMAGE_PATH));
                } else {
                    toast("Face capture was cancelled.");
                }
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // bindViews must run before the listener setup below, which uses the view fields.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_face_registration);
        sessionManager = new AttendanceSessionManager(this);
        apiClient = new AttendanceApiClient(this);
        faceEmbeddingService = new FaceEmbeddingService(this);
        bindViews();

        toolbar.setNavigationOnClickListener(v -> finish());
        // Save stays off until detectFace stores a cropped face.
        btnSaveFace.setEnabled(false);
        btnLoad.setOnClickListener(v -> loadData());
        btnRetake.setOnClickListener(v -> requestCamera());
        btnSaveFace.setOnClickListener(v -> saveFace());
        // Picking a class reloads the students for that class id.
        actClass.setOnItemClickListener((parent, view, position, id) -> loadData());
        bindCameraOptions();

        loadData();
    }

    @Override
    protected void onDestroy() {
        // Releases the embedding service and interrupts avatar downloads still running on the
        // pool.
        if (faceEmbeddingService != null) faceEmbeddingService.close();
        imageExecutor.shutdownNow();
        super.onDestroy();
    }

    private void bindViews() {
        toolbar = findViewById(R.id.toolbar);
        tvSession = findViewById(R.id.tvSession);
        tvStatus = findViewById(R.id.tvStatus);
        tvSelectedStudent = findViewById(R.id.tvSelectedStudent);
        actClass = findViewById(R.id.actClass);
        actCamera = findViewById(R.id.actCamera);
        btnLoad = findViewById(R.id.btnLoad);
        btnRetake = findViewById(R.id.btnRetake);
        btnSaveFace = findViewById(R.id.btnSaveFace);
        progressBar = findViewById(R.id.progressBar);
        studentList = findViewById(R.id.studentList);
        cropPanel = findViewById(R.id.cropPanel);
        ivFacePreview = findViewById(R.id.ivFacePreview);
    }

    /**
     * Lists cameras through the legacy Camera API and preselects the first front camera. Example:
     * camera 0 back and camera 1 front give the labels "Back Camera 0" and "Front Camera 1", and
     * the second is selected.
     */
    private void bindCameraOptions() {
        cameraOptions.clear();
        try {
            int count = Camera.getNumberOfCameras();
            for (int cameraId = 0; cameraId < count; cameraId++) {
                Camera.CameraInfo info = new Camera.CameraInfo();
                Camera.getCameraInfo(cameraId, info);
                String side = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? "Front" : "Back";
                cameraOptions.add(new CameraOption(cameraId, side + " Camera " + cameraId));
            }
        } catch (Exception ignored) {}
        // With no camera listed, one entry with id -1 is offered so the dropdown and
        // selectedCameraId always have an option.
        if (cameraOptions.isEmpty()) {
            cameraOptions.add(new CameraOption(-1, "Default Camera"));
        }

        List<String> labels = new ArrayList<>();
        for (CameraOption option : cameraOptions) labels.add(option.label);
        actCamera.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, labels));
        CameraOption preferred = cameraOptions.get(0);
        for (CameraOption option : cameraOptions) {
            if (option.label.toLowerCase().contains("front")) {
                preferred = option;
                break;
            }
        }
        // Passing false sets the text without filtering, so the full dropdown list stays
        // available.
        actCamera.setText(preferred.label, false);
    }

    /**
     * Without internet only a toast is shown and no request is made. On the first load no class is
     * chosen yet, so class_id is left out and the server's selected_class_id picks the class.
     */
    private void loadData() {
        if (!NetworkUtils.hasInternet(this)) {
            toast("Please Check Internet Connection");
            return;
        }
        setLoading(true);
        tvStatus.setText("Loading current session and class students...");
        JSONObject payload = new JSONObject();
        try {
            payload.put("pair_code", sessionManager.getPairCode());
            String classValue = selectedValue();
            // Class values come from String.valueOf(optInt), so they parse as integers.
            if (!classValue.isEmpty()) payload.put("class_id", Integer.parseInt(classValue));
        } catch (Exception ignored) {}

        apiClient.post(sessionManager.getBaseUrl(), "api/attendance-app/face-registration-data", payload, new AttendanceApiClient.JsonCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                setLoading(false);
                // A reply with ok false shows the server's message and leaves the current list and
                // dropdown untouched.
                if (!response.optBoolean("ok", false)) {
                    tvStatus.setText(response.optString("message", "Unable to load face registration."));
                    return;
                }
                JSONObject data = response.optJSONObject("data");
                if (data == null) {
                    tvStatus.setText("The server returned incomplete registration data.");
                    return;
                }
                // The dropdown is rebuilt before the students, so later saves and clears read the
                // class the server chose.
                bindSession(data.optJSONObject("session"));
                bindClassOptions(data.optJSONArray("class_options"), data.optInt("selected_class_id", 0));
                bindStudents(data.optJSONArray("students"));
            }

            @Override
            public void onError(String message) {
                setLoading(false);
                tvStatus.setText(message);
            }
        });
    }

    /**
     * A missing session object falls back to the default title.
     */
    private void bindSession(JSONObject session) {
        String title = session != null ? session.optString("title", "Current Session") : "Current Session";
        tvSession.setText(getString(R.string.current_session) + ": " + title);
    }

    /**
     * Rebuilds the class dropdown and selects the server's class. Example: selected_class_id
     * missing gives 0, and with options of ids 5 and 7 no value "0" matches, so selectValue shows
     * the first label.
     */
    private void bindClassOptions(JSONArray raw, int selectedClassId) {
        classOptions.clear();
        if (raw != null) {
            for (int index = 0; index < raw.length(); index++) {
                JSONObject item = raw.optJSONObject(index);
                if (item == null) continue;
                // An entry without an id gets optInt's default of 0, stored as "0".
                classOptions.add(new OptionItem(String.valueOf(item.optInt("id")), item.optString("label")));
            }
        }
        List<String> labels = new ArrayList<>();
        for (OptionItem item : classOptions) labels.add(item.label);
        actClass.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, labels));
        selectValue(String.valueOf(selectedClassId));
    }

    /**
     * Replacing the list drops any earlier selection and crop, since that student may not be in
     * the new class.
     */
    private void bindStudents(JSONArray raw) {
        students.clear();
        if (raw != null) {
            for (int index = 0; index < raw.length(); index++) {
                JSONObject item = raw.optJSONObject(index);
                if (item != null) students.add(StudentItem.fromJson(item));
            }
        }
        cropPanel.setVisibility(View.GONE);
        selectedStudent = null;
        croppedFaceBitmap = null;
        croppedFaceEmbedding = null;
        renderStudentList();
        tvStatus.setText(students.isEmpty() ? "No students found in this class." : "Tap a student to capture and register face.");
    }

    /**
     * Builds each row in code: a 76dp avatar, a text column taking the rest of the width, and a
     * 118dp button column. Tapping the row and tapping the register button both start a capture.
     */
    private void renderStudentList() {
        studentList.removeAllViews();
        int margin = dp(6);
        for (StudentItem student : students) {
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setBackgroundResource(R.drawable.bg_panel);
            row.setPadding(dp(10), dp(10), dp(10), dp(10));
            row.setOnClickListener(v -> beginCapture(student));

            ImageView avatar = new ImageView(this);
            avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
            avatar.setBackgroundColor(ContextCompat.getColor(this, R.color.brand_background));
            avatar.setImageResource(android.R.drawable.ic_menu_camera);
            row.addView(avatar, new LinearLayout.LayoutParams(dp(76), dp(76)));
            // The camera icon stays unless a registered image URL loads.
            loadRegisteredFaceImage(student, avatar);

            LinearLayout info = new LinearLayout(this);
            info.setOrientation(LinearLayout.VERTICAL);
            info.setPadding(dp(10), 0, dp(8), 0);
            TextView name = new TextView(this);
            name.setText(student.fullName);
            name.setTextColor(ContextCompat.getColor(this, R.color.brand_text));
            name.setTextSize(15);
            name.setTypeface(null, android.graphics.Typeface.BOLD);
            info.addView(name);

            TextView meta = new TextView(this);
            meta.setText("Roll: " + student.rollNumber + " | SR: " + student.srNumber + "\nFather: " + student.fatherName);
            meta.setTextColor(ContextCompat.getColor(this, R.color.brand_muted));
            meta.setTextSize(12);
            info.addView(meta);

            TextView status = new TextView(this);
            // The count comes from StudentItem, which gives 1 when the server marks a face
            // registered but sends no count.
            status.setText(student.faceRegistered
                    ? "Faces: " + student.faceRegistrationCount + " registered"
                    : "Face: Missing");
            status.setTextColor(ContextCompat.getColor(this, student.faceRegistered ? R.color.brand_accent : R.color.brand_primary_dark));
            status.setTextSize(12);
            info.addView(status);
            // Zero width with weight 1 lets the text column fill the space left between the fixed
            // avatar and button column.
            row.addView(info, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

            LinearLayout actions = new LinearLayout(this);
            actions.setOrientation(LinearLayout.VERTICAL);
            MaterialButton register = new MaterialButton(this);
            register.setAllCaps(false);
            register.setText(student.faceRegistered ? R.string.add_face : R.string.register_face);
            register.setOnClickListener(v -> beginCapture(student));
            actions.addView(register, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            // Clearing is offered only to students the server marks as registered.
            if (student.faceRegistered) {
                MaterialButton clear = new MaterialButton(this);
                clear.setAllCaps(false);
                clear.setText(R.string.clear_faces);
                clear.setOnClickListener(v -> confirmClearFaces(student));
                LinearLayout.LayoutParams clearParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                clearParams.setMargins(0, dp(6), 0, 0);
                actions.addView(clear, clearParams);
            }
            row.addView(actions, new LinearLayout.LayoutParams(dp(118), ViewGroup.LayoutParams.WRAP_CONTENT));

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, margin, 0, margin);
            studentList.addView(row, params);
        }
    }

    /**
     * Asks for confirmation first, because clearing removes all of the student's registered faces
     * on the server.
     */
    private void confirmClearFaces(StudentItem student) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.clear_faces)
                .setMessage("Delete all registered faces for " + student.fullName + "?")
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.clear_faces, (dialog, which) -> clearFaces(student))
                .show();
    }

    /**
     * Needs a class selected because the server request includes class_id. On success the
     * student's cached avatar is evicted, any crop for that same student is dropped, and the list
     * reloads.
     */
    private void clearFaces(StudentItem student) {
        String classValue = selectedValue();
        if (classValue.isEmpty()) {
            toast("Select a class first.");
            return;
        }
        setLoading(true);
        tvStatus.setText("Clearing registered faces...");
        JSONObject payload = new JSONObject();
        try {
            payload.put("pair_code", sessionManager.getPairCode());
            payload.put("class_id", Integer.parseInt(classValue));
            payload.put("student_id", student.id);
        } catch (Exception ignored) {}

        apiClient.post(sessionManager.getBaseUrl(), "api/attendance-app/clear-face-registration", payload, new AttendanceApiClient.JsonCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                setLoading(false);
                // The server's message wins, and the fallback text depends on the ok flag.
                String message = response.optString("message", response.optBoolean("ok", false)
                        ? "Faces cleared." : "Unable to clear faces.");
                tvStatus.setText(message);
                toast(message);
                if (response.optBoolean("ok", false)) {
                    // Evicting the URL makes a later render download the image again, not reuse a
                    // removed face.
                    faceImageCache.remove(student.faceImageUrl);
                    if (selectedStudent != null && selectedStudent.id == student.id) {
                        selectedStudent = null;
                        croppedFaceBitmap = null;
                        croppedFaceEmbedding = null;
                        cropPanel.setVisibility(View.GONE);
                    }
                    loadData();
                }
            }

            @Override
            public void onError(String message) {
                setLoading(false);
                tvStatus.setText(message);
            }
        });
    }

    /**
     * An empty URL keeps the placeholder. A cache hit is set synchronously, while a miss downloads
     * on the pool; a failed download caches nothing, so the next render tries again.
     */
    private void loadRegisteredFaceImage(StudentItem student, ImageView target) {
        if (student.faceImageUrl.isEmpty()) return;
        Bitmap cached = faceImageCache.get(student.faceImageUrl);
        if (cached != null) {
            target.setImageBitmap(cached);
            return;
        }
        imageExecutor.execute(() -> {
            Bitmap bitmap = downloadBitmap(student.faceImageUrl);
            if (bitmap == null) return;
            faceImageCache.put(student.faceImageUrl, bitmap);
            mainHandler.post(() -> target.setImageBitmap(bitmap));
        });
    }

    /**
     * Returns null on any failure, such as a malformed URL, a timeout, an HTTP error status
     * (getInputStream throws for those) or data BitmapFactory cannot decode. The timeouts are 8 s
     * to connect and 12 s to read.
     */
    private Bitmap downloadBitmap(String imageUrl) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(imageUrl);
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(12000);
            connection.setDoInput(true);
            connection.connect();
            try (InputStream input = connection.getInputStream()) {
                return BitmapFactory.decodeStream(input);
            }
        } catch (Exception ignored) {
            return null;
        } finally {
            // The connection is released on success and on failure alike.
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Clears the old crop before opening the camera, so a face taken for another student cannot be
     * saved for this one.
     */
    private void beginCapture(StudentItem student) {
        selectedStudent = student;
        tvSelectedStudent.setText(student.fullName + " | SR: " + student.srNumber);
        cropPanel.setVisibility(View.GONE);
        croppedFaceBitmap = null;
        croppedFaceEmbedding = null;
        requestCamera();
    }

    /**
     * Also used by Retake, which keeps the current student and crop until a new face is detected.
     * Without camera permission, the permission launcher continues to launchAutoCapture once it is
     * granted.
     */
    private void requestCamera() {
        if (selectedStudent == null) {
            toast("Select a student first.");
            return;
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            launchAutoCapture();
        } else {
            cameraPermissionLauncher.launch(Manifest.permission.CAMERA);
        }
    }

    private void launchAutoCapture() {
        tvStatus.setText("Opening camera. Face will capture automatically...");
        Intent intent = new Intent(this, AutoFaceCaptureActivity.class);
        // May pass -1 when only the "Default Camera" entry exists.
        intent.putExtra(AutoFaceCaptureActivity.EXTRA_CAMERA_ID, selectedCameraId());
        cameraLauncher.launch(intent);
    }

    /**
     * Matches the dropdown text to a camera label; text matching none falls back to the first
     * option's id.
     */
    private int selectedCameraId() {
        String selectedLabel = actCamera.getText() == null ? "" : actCamera.getText().toString().trim();
        for (CameraOption option : cameraOptions) {
            if (option.label.equals(selectedLabel)) return option.cameraId;
        }
        return cameraOptions.isEmpty() ? -1 : cameraOptions.get(0).cameraId;
    }

    /**
     * The path comes from the capture screen. A blank path, an undecodable file or any exception
     * ends with a status message and leaves the current crop as it was.
     */
    private void loadCapturedPhoto(String imagePath) {
        if (imagePath == null || imagePath.trim().isEmpty()) {
            tvStatus.setText("Face photo could not be read.");
            return;
        }

        File imageFile = new File(imagePath);
        try (InputStream imageStream = new FileInputStream(imageFile)) {
            // The stream supplies the pixels, and the file Uri lets EXIF be read from a second
            // stream, since decoding uses up the first.
            Bitmap bitmap = decodeBitmapWithExif(imageStream, Uri.fromFile(imageFile));
            if (bitmap == null) {
                tvStatus.setText("Face photo could not be decoded.");
                return;
            }
            detectFace(bitmap);
        } catch (Exception error) {
            tvStatus.setText("Face photo could not be processed.");
        }
    }

    // Decodes the photo and rotates it upright according to its EXIF orientation.
    private Bitmap decodeBitmapWithExif(InputStream imageStream, Uri imageUri) {
        Bitmap source = BitmapFactory.decodeStream(imageStream);
        if (source == null) return null;
        // The content resolver opens the file Uri built by loadCapturedPhoto.
        try (InputStream exifStream = getContentResolver().openInputStream(imageUri)) {
            if (exifStream == null) return source;
            ExifInterface exif = new ExifInterface(exifStream);
            int orientation = exif.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            // Only the three plain rotations are handled; mirrored or transposed orientations fall
            // through to 0 and come back as decoded.
            int degrees = 0;
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) degrees = 90;
            if (orientation == ExifInterface.ORIENTATION_ROTATE_180) degrees = 180;
            if (orientation == ExifInterface.ORIENTATION_ROTATE_270) degrees = 270;
            if (degrees == 0) return source;

            Matrix matrix = new Matrix();
            matrix.postRotate(degrees);
            // Example: ORIENTATION_ROTATE_90 on a 4000x3000 photo yields a 3000x4000 bitmap,
            // resampled with filtering.
            return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
        } catch (Exception ignored) {
            // Any EXIF read failure keeps the decoded but unrotated photo.
            return source;
        }
    }

    /**
     * Runs the face detector on the upright photo and keeps the crop and embedding for saveFace.
     */
    private void detectFace(Bitmap bitmap) {
        setLoading(true);
        tvStatus.setText("Detecting face...");
        faceEmbeddingService.getEmbedding(bitmap, new FaceEmbeddingService.EmbeddingCallback() {
            @Override
            public void onSuccess(float[] embedding, Bitmap faceBitmap) {
                croppedFaceEmbedding = embedding;
                croppedFaceBitmap = faceBitmap;
                // The crop is stored before setLoading(false), because that call enables Save only
                // when croppedFaceBitmap is set.
                setLoading(false);
                ivFacePreview.setImageBitmap(faceBitmap);
                cropPanel.setVisibility(View.VISIBLE);
                tvStatus.setText("Face detected. Save to register this student for attendance.");
            }

            @Override
            public void onError(String message) {
                // On failure the crop fields keep whatever they held before this detection.
                setLoading(false);
                tvStatus.setText(message);
            }
        });
    }

    /**
     * Requires a student, a cropped face and a resolvable class.
     */
    private void saveFace() {
        if (selectedStudent == null || croppedFaceBitmap == null) {
            toast("Capture a face photo first.");
            return;
        }
        String classValue = selectedValue();
        if (classValue.isEmpty()) {
            toast("Select a class first.");
            return;
        }

        JSONObject payload = new JSONObject();
        try {
            payload.put("pair_code", sessionManager.getPairCode());
            payload.put("class_id", Integer.parseInt(classValue));
            payload.put("student_id", selectedStudent.id);
            payload.put("face_data", encodeFacePhoto(croppedFaceBitmap));
            if (croppedFaceEmbedding != null) {
                payload.put("face_embedding", FaceEmbeddingService.formatEmbedding(croppedFaceEmbedding));
            }
        } catch (Exception ignored) {}

        // Only Save is disabled during the upload; the progress bar and Load button are left
        // alone.
        btnSaveFace.setEnabled(false);
        tvStatus.setText("Saving face registration...");
        apiClient.post(sessionManager.getBaseUrl(), "api/attendance-app/save-face-registration", payload, new AttendanceApiClient.JsonCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                // Save comes back on after any reply, so a failed save can be retried with the
                // same crop.
                btnSaveFace.setEnabled(true);
                String message = response.optString("message", response.optBoolean("ok", false)
                        ? "Face registration saved." : "Face registration failed.");
                tvStatus.setText(message);
                toast(message);
                // After a successful save the crop is cleared before the reload, so setLoading
                // keeps Save disabled afterwards.
                if (response.optBoolean("ok", false)) {
                    cropPanel.setVisibility(View.GONE);
                    selectedStudent = null;
                    croppedFaceBitmap = null;
                    croppedFaceEmbedding = null;
                    loadData();
                }
            }

            @Override
            public void onError(String message) {
                btnSaveFace.setEnabled(true);
                tvStatus.setText(message);
            }
        });
    }

    /**
     * Compresses at quality 90, then while over 327,680 bytes steps down by 8 through 82, 74, 66,
     * 58 to 50. Quality never goes below 50, so a large face can still exceed the limit after five
     * retries. NO_WRAP gives one line of Base64 with no line breaks.
     */
    private String encodeFacePhoto(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream);
        int quality = 90;
        // Lower the JPEG quality step by step until the photo fits the upload size.
        while (stream.size() > 320 * 1024 && quality > 50) {
            stream.reset();
            quality -= 8;
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream);
        }
        return Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * Returns "" when the dropdown text matches no label, which callers read as no class selected.
     * With duplicate labels the first match wins.
     */
    private String selectedValue() {
        String label = actClass.getText() == null ? "" : actClass.getText().toString().trim();
        for (OptionItem item : classOptions) {
            if (item.label.equals(label)) return item.value;
        }
        return "";
    }

    /**
     * Falls back to the first class when no value matches, and leaves the text unchanged when
     * there are no classes.
     */
    private void selectValue(String value) {
        for (OptionItem item : classOptions) {
            if (item.value.equals(value)) {
                actClass.setText(item.label, false);
                return;
            }
        }
        if (!classOptions.isEmpty()) actClass.setText(classOptions.get(0).label, false);
    }

    /**
     * Save is enabled only when nothing is loading and a face has been captured.
     */
    private void setLoading(boolean loading) {
        progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
        btnLoad.setEnabled(!loading);
        btnSaveFace.setEnabled(!loading && croppedFaceBitmap != null);
    }

    private void toast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Converts dp to pixels with the screen density. Example: at density 2.75, dp(10) =
     * round(27.5) = 28.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Null value or label become "", so label and value comparisons never meet null.
     */
    private static final class OptionItem {
        final String value;
        final String label;

        OptionItem(String value, String label) {
            this.value = value == null ? "" : value;
            this.label = label == null ? "" : label;
        }
    }

    /**
     * cameraId -1 marks the fallback entry with no enumerated camera.
     */
    private static final class CameraOption {
        final int cameraId;
        final String label;

        CameraOption(int cameraId, String label) {
            this.cameraId = cameraId;
            this.label = label == null ? "" : label;
        }
    }

    /**
     * Student data from one server row, with display defaults for a blank name and null text
     * fields.
     */
    private static final class StudentItem {
        final int id;
        final String fullName;
        final String fatherName;
        final String rollNumber;
        final String srNumber;
        final boolean faceRegistered;
        final int faceRegistrationCount;
        final String faceImageUrl;

        StudentItem(int id, String fullName, String fatherName, String rollNumber,
                    String srNumber, boolean faceRegistered, int faceRegistrationCount,
                    String faceImageUrl) {
            this.id = id;
            this.fullName = fullName == null || fullName.isEmpty() ? "Student" : fullName;
            this.fatherName = fatherName == null ? "-" : fatherName;
            this.rollNumber = rollNumber == null ? "-" : rollNumber;
            this.srNumber = srNumber == null ? "-" : srNumber;
            this.faceRegistered = faceRegistered;
            // Negative counts are clamped to 0.
            this.faceRegistrationCount = Math.max(0, faceRegistrationCount);
            this.faceImageUrl = faceImageUrl == null ? "" : faceImageUrl;
        }

        /**
         * optString gives "" for a missing key, so a missing name becomes "Student" while other
         * missing text stays empty. A missing count defaults to 1 if face_registered is true, else
         * 0.
         */
        static StudentItem fromJson(JSONObject json) {
            return new StudentItem(
                    json.optInt("id"),
                    json.optString("full_name"),
                    json.optString("father_name"),
                    json.optString("roll_number"),
                    json.optString("sr_number"),
                    json.optBoolean("face_registered", false),
                    json.optInt("face_registration_count",
                            json.optBoolean("face_registered", false) ? 1 : 0),
                    json.optString("face_image_url"));
        }
    }
}
