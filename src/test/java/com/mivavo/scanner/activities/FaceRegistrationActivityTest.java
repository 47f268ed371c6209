/*
 * Drives the face registration screen under Robolectric against a local portal server. The tests
 * check the class and student list it loads, the capture-and-save flow, a photo without a face,
 * and clearing stored faces. setUp starts the portal, network and ML Kit helpers, registers a back
 * camera 0 and a front camera 1, saves a pairing pointing at the portal and grants the camera
 * permission. All of this happens before any test calls open() to build the activity. Each photo
 * goes through capture(), which plays the screen the activity launched and hands its result back.
 */
package com.mivavo.scanner.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.MaterialAutoCompleteTextView;
import com.mivavo.scanner.JpegCamera;
import com.mivavo.scanner.R;
import com.mivavo.scanner.TestFaces;
import com.mivavo.scanner.TestHost;
import com.mivavo.scanner.data.AttendanceSessionManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = JpegCamera.class)
public class FaceRegistrationActivityTest {
    /**
     * URL returned by startPortal; the clear test also passes it to TestFaces.register to store a
     * face before the activity opens.
     */
    private String portalUrl;
    /**
     * Set by open(); every helper below reads views from it, so they only work after open() has
     * run.
     */
    private FaceRegistrationActivity activity;

    @Before
    public void setUp() throws Exception {
        portalUrl = TestHost.startPortal();
        TestHost.connectToInternet();
        TestHost.startMlKit();
        // The ids matter: capture() expects the activity to ask for id 1, the front-facing camera,
        // not the first one listed.
        JpegCamera.add(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        JpegCamera.add(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
        // Saved before any activity is built, with the portal's own URL, so the screen's requests
        // go to the server started above.
        new AttendanceSessionManager(RuntimeEnvironment.getApplication()).savePairing(portalUrl, "GVPS2026", 1, "Green Valley");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    @After
    public void tearDown() {
        // Runs after a failing test too, so the portal started in setUp is always stopped.
        TestHost.stopPortal();
    }

    private void open() {
        // setup() drives the activity to the resumed state; the rows arrive later, so open() waits
        // until the first row names the first student.
        activity = Robolectric.buildActivity(FaceRegistrationActivity.class).setup().get();
        TestHost.idleUntil(() -> rowText(0, 0).equals("Aarav Sharma"));
    }

    private ViewGroup row(int index) {
        // Rows are the direct children of studentList in list order; getChildAt gives null for an
        // index past the end.
        return (ViewGroup) ((ViewGroup) activity.findViewById(R.id.studentList)).getChildAt(index);
    }

    /** Text line of a student row: 0 name, 1 roll, SR and father, 2 face status. */
    private String rowText(int index, int line) {
        ViewGroup studentList = activity.findViewById(R.id.studentList);
        // Lets idleUntil poll before rows exist: an empty string just fails the comparison instead
        // of throwing on a missing row.
        if (index >= studentList.getChildCount()) {
            return "";
        }
        // Child 1 of a row is the column of text lines; the avatar is child 0 and the clear-faces
        // control sits in child 2.
        return ((TextView) ((ViewGroup) row(index).getChildAt(1)).getChildAt(line)).getText().toString();
    }

    private String status() {
        return ((TextView) activity.findViewById(R.id.tvStatus)).getText().toString();
    }

    /** Runs the capture screen that the activity started, and hands its result back as Android would. */
    private void capture(byte[] picture) {
        // getNextStartedActivityForResult takes the intent off Robolectric's queue, so each
        // capture() call needs a fresh launch from the activity.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(AutoFaceCaptureActivity.class.getName(), started.intent.getComponent().getClassName());
        // The activity must request camera 1, the front camera added in setUp; -1 is only the
        // default when the extra is absent.
        assertEquals(1, started.intent.getIntExtra(AutoFaceCaptureActivity.EXTRA_CAMERA_ID, -1));
        // Set before the capture screen is built, because setup() starts it right away.
        JpegCamera.picture = picture;
        AutoFaceCaptureActivity capture = Robolectric.buildActivity(AutoFaceCaptureActivity.class, started.intent).setup().get();
        TestHost.createSurface(capture.findViewById(R.id.cameraPreview));
        // Advances 1400 ms of fake main-looper time so the capture screen's delayed work runs and
        // it sets its result.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1400));
        Intent result = shadowOf(capture).getResultIntent();
        // Delivers the result code and intent to the waiting activity, matched by the intent it
        // started.
        shadowOf(activity).receiveResult(started.intent, shadowOf(capture).getResultCode(), result);
    }

    @Test
    public void loadsSessionClassesAndTheChosenClassStudents() {
        open();
        assertEquals("Current Session: Session 2026-27", ((TextView) activity.findViewById(R.id.tvSession)).getText().toString());
        MaterialAutoCompleteTextView classes = activity.findViewById(R.id.actClass);
        assertEquals("Class 5 - A", classes.getText().toString());
        assertEquals("Roll: 2 | SR: SR-1002\nFather: Sunil Verma", rowText(1, 1));
        assertEquals("Face: Missing", rowText(1, 2));

        classes.setText("Class 6 - B", false);
        // setText with filtering off fires no item click, so the listener is called directly with
        // position 1 to choose the second class.
        classes.getOnItemClickListener().onItemClick(null, null, 1, 1);
        TestHost.idleUntil(() -> rowText(0, 0).equals("Kabir Singh"));
        // The second class has a single student, so the list is rebuilt rather than appended to.
        assertEquals(1, ((ViewGroup) activity.findViewById(R.id.studentList)).getChildCount());
    }

    @Test
    public void registersTheCapturedFaceWithItsEmbedding() {
        open();
        row(0).performClick();
        capture(TestFaces.jpeg(TestFaces.photo(true)));
        View save = activity.findViewById(R.id.btnSaveFace);
        // Save turns on only after the captured photo has been processed, so the test waits for it
        // before checking the preview.
        TestHost.idleUntil(save::isEnabled);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cropPanel).getVisibility());
        // The preview holds the 160 px face crop, not the full photo.
        assertEquals(160, ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.ivFacePreview)).getDrawable()).getBitmap().getWidth());

        // Retake launches a new capture screen, which the second capture() call needs.
        activity.findViewById(R.id.btnRetake).performClick();
        capture(TestFaces.jpeg(TestFaces.photo(true)));
        TestHost.idleUntil(save::isEnabled);

        save.performClick();
        // Only one face is counted although two photos were taken, because the retake replaced the
        // first before saving.
        TestHost.idleUntil(() -> rowText(0, 2).equals("Faces: 1 registered"));
        ImageView avatar = (ImageView) row(0).getChildAt(0);
        // The avatar loads after the row updates, so the test polls until it is a 160 px bitmap,
        // the size of the saved crop.
        TestHost.idleUntil(() -> avatar.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth() == 160);
    }

    @Test
    public void photoWithoutAFaceLeavesSaveOff() {
        open();
        row(0).performClick();
        capture(TestFaces.jpeg(TestFaces.plainPhoto()));
        // A plain photo has nothing to detect, so the screen reports it and keeps save off.
        TestHost.idleUntil(() -> status().equals("No face found. Capture a clear front face."));
        assertFalse(activity.findViewById(R.id.btnSaveFace).isEnabled());
        assertEquals(View.GONE, activity.findViewById(R.id.cropPanel).getVisibility());
    }

    @Test
    public void clearFacesRemovesTheStudentsRegistrations() throws Exception {
        // Stores a face on the portal before the screen opens, so the first row starts with one
        // registration.
        TestFaces.register(portalUrl, 11, 101, TestFaces.photo(true));
        open();
        TestHost.idleUntil(() -> rowText(0, 2).equals("Faces: 1 registered"));

        ((ViewGroup) row(0).getChildAt(2)).getChildAt(1).performClick();
        // The clear control opens a confirmation dialog; the test confirms it with the positive
        // button.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.idleUntil(() -> rowText(0, 2).equals("Face: Missing"));
    }
}
