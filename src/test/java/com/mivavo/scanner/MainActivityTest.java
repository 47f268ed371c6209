/*
 * Robolectric tests that drive MainActivity against a local portal server, which is started before
 * each test and stopped after it. JpegCamera supplies camera info and preview frames, and
 * JpegYuvImage makes frame-to-JPEG conversion work. Helpers build a paired activity with camera
 * permission, open its Face tab with a live preview surface, hand photos over once the camera asks
 * for a frame, and press refresh until the button enables again. Most checks wait through
 * TestHost.idleUntil, because the app's callbacks arrive on the main looper; tones and toasts are
 * read from Robolectric shadows.
 */
package com.mivavo.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.media.ToneGenerator;
import android.os.Looper;
import android.view.Surface;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;
import com.mivavo.scanner.activities.FaceRegistrationActivity;
import com.mivavo.scanner.activities.MainActivity;
import com.mivavo.scanner.data.AttendanceSessionManager;
import com.mivavo.scanner.face.FaceEmbeddingService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {JpegCamera.class, JpegYuvImage.class})
public class MainActivityTest {
    private String portalUrl;
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        portalUrl = TestHost.startPortal();
        // JpegCamera.waiting is static, so without this reset a camera still waiting from the
        // previous test would take this test's first frame.
        JpegCamera.waiting = null;
    }

    @After
    public void tearDown() {
        TestHost.stopPortal();
    }

    private static Application application() {
        return RuntimeEnvironment.getApplication();
    }

    // The pairing is saved before the activity is built, so it starts on the scanner screen. The
    // controller is kept so that tests can pause and resume the activity later.
    private MainActivity pairedActivity(String pairCode, int schoolId) {
        TestHost.connectToInternet();
        new AttendanceSessionManager(application()).savePairing(portalUrl, pairCode, schoolId, "School " + schoolId);
        shadowOf(application()).grantPermissions(Manifest.permission.CAMERA);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    /** The first seed school's scanner on its Face tab, with a front camera whose surface exists. */
    private MainActivity faceTab() {
        // Camera 0 is registered as front-facing before the activity exists, so the Face tab has a
        // camera to open. ML Kit is started here because Robolectric does not run its manifest
        // provider.
        JpegCamera.add(0, Camera.CameraInfo.CAMERA_FACING_FRONT);
        TestHost.startMlKit();
        MainActivity activity = pairedActivity("GVPS2026", 1);
        activity.findViewById(R.id.btnFaceTab).performClick();
        // Robolectric never calls surfaceCreated on its own, so the Face preview learns of its
        // surface only through this call.
        TestHost.createSurface(activity.findViewById(R.id.faceCameraPreview));
        return activity;
    }

    /** Lets time pass until the face camera asks for a frame, then hands it the photo. */
    private static void frame(Bitmap photo) {
        // Each round advances the clock by 100 ms so that timed frame requests come due, then
        // tries to deliver the photo; the loop ends at the first round in which a camera was
        // waiting.
        TestHost.idleUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return JpegCamera.frame(photo);
        });
    }

    private static List<Integer> tones() {
        // Tone types in the order they were played, over the whole test.
        return ShadowToneGenerator.getPlayedTones().stream().map(ShadowToneGenerator.Tone::type).collect(Collectors.toList());
    }

    private static void refresh(MainActivity activity) {
        View refresh = activity.findViewById(R.id.btnRefreshFaces);
        refresh.performClick();
        // The button disables while a reload runs, so waiting for it to enable again marks the end
        // of the reload.
        assertFalse(refresh.isEnabled());
        TestHost.idleUntil(refresh::isEnabled);
    }

    /** A stored embedding at the given distance from the unit vector, towards another direction. */
    private static String embeddingAt(float[] unit, float distance) {
        // This step removes from the first axis its part along unit, which leaves other orthogonal
        // to unit; it assumes unit is not the first axis itself.
        float[] other = new float[unit.length];
        for (int i = 0; i < unit.length; i++) {
            other[i] = (i == 0 ? 1 : 0) - unit[0] * unit[i];
        }
        other = FaceEmbeddingService.normalize(other);
        // Unit vectors at angle a lie 2*sin(a/2) apart, so this inverts that chord length: 0.84
        // gives about 0.867 rad and 0.76 gives about 0.780 rad.
        double angle = 2 * Math.asin(distance / 2);
        float[] result = new float[unit.length];
        for (int i = 0; i < unit.length; i++) {
            // Turning unit by that angle in the plane it shares with other keeps length 1 and puts
            // the result at exactly the requested Euclidean distance from unit, provided unit is
            // normalised.
            result[i] = (float) (unit[i] * Math.cos(angle) + other[i] * Math.sin(angle));
        }
        return FaceEmbeddingService.formatEmbedding(result);
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void startScreenFollowsInternetPairingAndPermission() {
        // At the start of the test the internet capability has not been set, and the activity is
        // expected to show only the no-internet screen.
        MainActivity offline = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.VISIBLE, offline.findViewById(R.id.noInternetScreen).getVisibility());
        assertEquals(View.GONE, offline.findViewById(R.id.pairScreen).getVisibility());

        TestHost.connectToInternet();
        // After connecting, Retry re-runs the start check and moves to the pairing screen; a
        // stored pairing then opens the scanner with the saved school name.
        offline.findViewById(R.id.btnRetry).performClick();
        assertEquals(View.VISIBLE, offline.findViewById(R.id.pairScreen).getVisibility());
        assertEquals(View.GONE, offline.findViewById(R.id.noInternetScreen).getVisibility());

        MainActivity paired = pairedActivity("GVPS2026", 1);
        assertEquals(View.VISIBLE, paired.findViewById(R.id.scannerScreen).getVisibility());
        assertEquals("School 1", text(paired, R.id.tvSchoolName));
    }

    @Test
    public void pairingStoresTheSchoolAndOpensTheScanner() throws Exception {
        TestHost.connectToInternet();
        shadowOf(application()).grantPermissions(Manifest.permission.CAMERA);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        EditText url = activity.findViewById(R.id.etBaseUrl);
        EditText code = activity.findViewById(R.id.etPairCode);
        View pair = activity.findViewById(R.id.btnPair);

        pair.performClick();
        assertEquals("Enter portal URL and school secret code.", ShadowToast.getTextOfLatestToast());

        // The port was bound and then released, so the connection is refused and that error text
        // reaches the status line.
        url.setText(TestHost.closedPortUrl());
        code.setText("gvps-2026");
        pair.performClick();
        TestHost.idleUntil(() -> text(activity, R.id.tvPairStatus).contains("Connection refused"));

        // A trailing slash is typed here, but the session check at the end expects the URL without
        // it.
        url.setText(portalUrl + "/");
        code.setText("wrong");
        pair.performClick();
        TestHost.idleUntil(() -> text(activity, R.id.tvPairStatus).equals("Invalid school secret code."));

        code.setText("gvps-2026");
        pair.performClick();
        TestHost.idleUntil(() -> activity.findViewById(R.id.scannerScreen).getVisibility() == View.VISIBLE);
        assertEquals("Green Valley Public School", text(activity, R.id.tvSchoolName));
        // Only the suffix is checked, because the clock's time differs from run to run.
        assertTrue(text(activity, R.id.tvIstClock).endsWith("IST"));
        AttendanceSessionManager session = new AttendanceSessionManager(application());
        assertTrue(session.isPaired());
        // The code was typed as gvps-2026, but the session holds GVPS2026.
        assertEquals("GVPS2026", session.getPairCode());
        assertEquals(portalUrl, session.getBaseUrl());
    }

    @Test
    public void capabilitiesRefreshHidesTheFaceTab() {
        // This is the second seed school's pairing, and the capabilities fetched after start are
        // expected to turn face attendance off and hide the tab.
        MainActivity activity = pairedActivity("SUNRISE77", 2);
        TestHost.idleUntil(() -> activity.findViewById(R.id.btnFaceTab).getVisibility() == View.GONE);
        assertFalse(new AttendanceSessionManager(application()).isFaceAttendanceEnabled());
    }

    @Test
    public void decodedQrCodeMarksAttendanceOnce() throws Exception {
        MainActivity activity = pairedActivity("GVPS2026", 1);
        // BarcodeView keeps its decoder callback in a private field, so reflection reaches it to
        // inject results without a camera.
        Field field = BarcodeView.class.getDeclaredField("callback");
        field.setAccessible(true);
        BarcodeCallback decoder = (BarcodeCallback) field.get(activity.findViewById(R.id.barcodeView));

        decoder.barcodeResult(new BarcodeResult(new Result("GVPS-STU-101", null, null, BarcodeFormat.QR_CODE), null));
        TestHost.idleUntil(() -> "Attendance marked for Aarav Sharma.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(ToneGenerator.TONE_PROP_ACK, ShadowToneGenerator.getPlayedTones().get(0).type());

        decoder.barcodeResult(new BarcodeResult(new Result("GVPS-STU-101", null, null, BarcodeFormat.QR_CODE), null));
        decoder.barcodeResult(new BarcodeResult(new Result("UNKNOWN", null, null, BarcodeFormat.QR_CODE), null));
        TestHost.idleUntil(() -> "This QR code is not a student of this school.".equals(ShadowToast.getTextOfLatestToast()));
        // There are two toasts in all, the first mark and the unknown code, so the repeated scan
        // of the same code showed no toast.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(ToneGenerator.TONE_PROP_NACK, ShadowToneGenerator.getPlayedTones().get(1).type());
    }

    @Test
    public void switchCameraCyclesThroughTheCameras() {
        JpegCamera.add(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        MainActivity single = pairedActivity("GVPS2026", 1);
        single.findViewById(R.id.btnSwitchCamera).performClick();
        assertEquals("Only one camera available.", ShadowToast.getTextOfLatestToast());

        // Camera 0 stays registered, so the activity built next sees two cameras and the button
        // alternates between 1 and 0.
        JpegCamera.add(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View switchCamera = activity.findViewById(R.id.btnSwitchCamera);
        switchCamera.performClick();
        assertEquals("Front Camera 1", ShadowToast.getTextOfLatestToast());
        switchCamera.performClick();
        assertEquals("Back Camera 0", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void faceTabMarksTheMatchedStudentAndHoldsRepeatsForTenSeconds() throws Exception {
        // Registers student 101 of class 11 from the dark-left photo before the activity loads its
        // registry.
        TestFaces.register(portalUrl, 11, 101, TestFaces.photo(true));
        MainActivity activity = faceTab();
        // Waits for the first load to finish, shown by refresh enabling again, because refresh()
        // asserts that its click disables the button.
        TestHost.idleUntil(activity.findViewById(R.id.btnRefreshFaces)::isEnabled);
        refresh(activity);

        frame(TestFaces.photo(true));
        TestHost.idleUntil(() -> text(activity, R.id.tvFaceResultName).equals("Aarav Sharma"));
        assertEquals("Class: Class 5 - A | Roll: 1\nAttendance marked for Aarav Sharma.", text(activity, R.id.tvFaceResultMeta));
        // The bitmap in the preview ImageView must be 160 pixels wide.
        assertEquals(160, ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.ivFacePreview))
                .getDrawable()).getBitmap().getWidth());

        // A repeat of the matched face within ten seconds leaves no tone, and the dark-right face
        // adds only NACK, so the tone list is exactly ACK then NACK.
        frame(TestFaces.photo(true));
        frame(TestFaces.photo(false));
        TestHost.idleUntil(() -> text(activity, R.id.tvFaceResultName).equals("Face Not Matched"));
        assertEquals(List.of(ToneGenerator.TONE_PROP_ACK, ToneGenerator.TONE_PROP_NACK), tones());

        // Advancing the main looper ten seconds ends the hold, so the same face is handled again
        // and reported as already marked today.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        frame(TestFaces.photo(true));
        TestHost.idleUntil(() -> text(activity, R.id.tvFaceResultMeta).endsWith("Attendance already marked today for Aarav Sharma."));
    }

    @Test
    public void landscapeFramesAreTurnedUprightBeforeMatching() throws Exception {
        Bitmap photo = TestFaces.photo(true);
        Matrix quarterTurn = new Matrix();
        quarterTurn.postRotate(90);
        // A quarter turn of the 640x480 photo gives a 480x640 upright image to register. The
        // frames sent are the unturned landscape photo, so they match only if the app turns them
        // by the display's 90 degrees.
        TestFaces.register(portalUrl, 11, 101, Bitmap.createBitmap(photo, 0, 0, 640, 480, quarterTurn, true));
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        MainActivity activity = faceTab();
        frame(photo);
        TestHost.idleUntil(() -> text(activity, R.id.tvFaceResultName).equals("Aarav Sharma"));
    }

    @Test
    public void faceRegistrationOpensAndTheRegistryReloadsOnReturn() throws Exception {
        MainActivity activity = faceTab();
        TestHost.idleUntil(() -> text(activity, R.id.tvFaceStatus).equals("No face registrations found for this school/session."));
        // With no registrations, two more seconds must pass with no camera waiting for a frame.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(JpegCamera.waiting);

        activity.findViewById(R.id.btnFaceRegistration).performClick();
        assertEquals(FaceRegistrationActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Pausing and resuming take the place of leaving for registration and coming back. The
        // face is registered while the activity is paused, so only a reload on resume can find it.
        controller.pause();
        TestFaces.register(portalUrl, 11, 101, TestFaces.photo(true));
        controller.resume();
        frame(TestFaces.photo(true));
        TestHost.idleUntil(() -> text(activity, R.id.tvFaceResultName).equals("Aarav Sharma"));
    }

    @Test
    public void storedEmbeddingsNeedSixtyFourNumbersAndMatchWithin080() throws Exception {
        Bitmap photo = TestFaces.photo(true);
        float[] face = TestFaces.embedding(photo);
        // 62 copies of "0.1," plus a final "0.1" make 63 numbers, one short of 64, so this
        // embedding is skipped.
        TestFaces.register(portalUrl, 11, 101, photo, "0.1,".repeat(62) + "0.1");
        // This one has 64 fields, but the last is "x", so it does not parse and is skipped too.
        TestFaces.register(portalUrl, 11, 102, photo, "0.1,".repeat(63) + "x");
        MainActivity activity = faceTab();
        TestHost.idleUntil(() -> text(activity, R.id.tvFaceStatus).equals("No face registrations found for this school/session."));

        // Student 103 of class 12 is stored 0.84 away, just past the 0.80 limit, so the frame is
        // not matched.
        TestFaces.register(portalUrl, 12, 103, photo, embeddingAt(face, 0.84f));
        refresh(activity);
        frame(photo);
        TestHost.idleUntil(() -> text(activity, R.id.tvFaceResultName).equals("Face Not Matched"));

        // Student 102 is re-registered with a valid embedding 0.76 away, inside the limit, so the
        // result names that student.
        TestFaces.register(portalUrl, 11, 102, photo, embeddingAt(face, 0.76f));
        refresh(activity);
        frame(photo);
        TestHost.idleUntil(() -> text(activity, R.id.tvFaceResultName).equals("Diya Verma"));
    }
}
