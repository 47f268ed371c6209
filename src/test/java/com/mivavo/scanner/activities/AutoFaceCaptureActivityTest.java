/*
 * Robolectric tests of AutoFaceCaptureActivity with JpegCamera, where back camera 0 and front
 * camera 1 are registered before each test. open builds the activity from an intent and raises its
 * preview surface's surfaceCreated, which Robolectric never does. One test lets the countdown run
 * across a pause and resume and checks that the JPEG saved in the cache directory equals the
 * camera's picture. The other checks the default front camera, the landscape JPEG rotation, and
 * failure on an empty picture.
 */
package com.mivavo.scanner.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.Surface;

import com.mivavo.scanner.JpegCamera;
import com.mivavo.scanner.R;
import com.mivavo.scanner.TestFaces;
import com.mivavo.scanner.TestHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDisplay;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = JpegCamera.class)
public class AutoFaceCaptureActivityTest {
    @Before
    public void setUp() {
        JpegCamera.add(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        JpegCamera.add(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
    }

    private static ActivityController<AutoFaceCaptureActivity> open(Intent intent) {
        ActivityController<AutoFaceCaptureActivity> controller = Robolectric.buildActivity(AutoFaceCaptureActivity.class, intent).setup();
        // Without this call, the callbacks of the capture preview's surface never fire.
        TestHost.createSurface(controller.get().findViewById(R.id.cameraPreview));
        return controller;
    }

    @Test
    public void takesOnePictureFromTheRequestedCameraAfterTheCountdown() throws Exception {
        // Any non-empty JPEG works here, because the saved file must match it byte for byte.
        JpegCamera.picture = TestFaces.jpeg(TestFaces.photo(true));
        ActivityController<AutoFaceCaptureActivity> controller = open(new Intent(RuntimeEnvironment.getApplication(),
                AutoFaceCaptureActivity.class).putExtra(AutoFaceCaptureActivity.EXTRA_CAMERA_ID, 0));
        AutoFaceCaptureActivity activity = controller.get();
        // EXTRA_CAMERA_ID 0 selects the back camera.
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());

        // A dialog over the screen pauses it while the preview's surface stays.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        // After a pause and resume at 700 ms, the activity must still finish within 1400 ms more,
        // 2100 ms in all.
        controller.pause().resume();

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1400));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        File photo = new File(shadowOf(activity).getResultIntent().getStringExtra(AutoFaceCaptureActivity.EXTRA_IMAGE_PATH));
        // The saved photo must lie under the activity's cache directory.
        assertTrue(photo.getPath().startsWith(activity.getCacheDir().getPath()));
        assertArrayEquals(JpegCamera.picture, Files.readAllBytes(photo.toPath()));
    }

    @Test
    public void tapOnTheFrontCameraByDefaultAndAnEmptyPictureFails() {
        // The callback receives an empty picture, which the activity must report as a failure.
        JpegCamera.picture = new byte[0];
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        AutoFaceCaptureActivity activity = open(new Intent(RuntimeEnvironment.getApplication(), AutoFaceCaptureActivity.class)).get();
        // With no camera extra, camera 1, the front one, opens.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());

        // Tapping the preview captures at once, so 100 ms is enough to see the picture taken and
        // its result set.
        activity.findViewById(R.id.cameraPreview).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // In landscape, the front camera's unmirrored JPEG turns by the sensor's angle plus the display's.
        assertEquals(90, JpegCamera.pictureRotation);
        // The cancelled result and its message are set at once, while the activity finishes only
        // after a further 700 ms.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertEquals("Face photo could not be captured.", shadowOf(activity).getResultIntent().getStringExtra("message"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        assertTrue(activity.isFinishing());
    }
}
