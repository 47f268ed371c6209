package com.mivavo.scanner.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;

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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;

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

    private static AutoFaceCaptureActivity open(Intent intent) {
        AutoFaceCaptureActivity activity = Robolectric.buildActivity(AutoFaceCaptureActivity.class, intent).setup().get();
        TestHost.createSurface(activity.findViewById(R.id.cameraPreview));
        return activity;
    }

    @Test
    public void takesOnePictureFromTheRequestedCameraAfterTheCountdown() throws Exception {
        JpegCamera.picture = TestFaces.jpeg(TestFaces.photo(true));
        AutoFaceCaptureActivity activity = open(new Intent(RuntimeEnvironment.getApplication(), AutoFaceCaptureActivity.class)
                .putExtra(AutoFaceCaptureActivity.EXTRA_CAMERA_ID, 0));
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1400));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        File photo = new File(shadowOf(activity).getResultIntent().getStringExtra(AutoFaceCaptureActivity.EXTRA_IMAGE_PATH));
        assertTrue(photo.getPath().startsWith(activity.getCacheDir().getPath()));
        assertArrayEquals(JpegCamera.picture, Files.readAllBytes(photo.toPath()));
    }

    @Test
    public void tapOnTheFrontCameraByDefaultAndAnEmptyPictureFails() {
        JpegCamera.picture = new byte[0];
        AutoFaceCaptureActivity activity = open(new Intent(RuntimeEnvironment.getApplication(), AutoFaceCaptureActivity.class));
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());

        activity.findViewById(R.id.cameraPreview).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertEquals("Face photo could not be captured.", shadowOf(activity).getResultIntent().getStringExtra("message"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        assertTrue(activity.isFinishing());
    }
}
