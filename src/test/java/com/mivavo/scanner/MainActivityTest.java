package com.mivavo.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.hardware.Camera;
import android.media.ToneGenerator;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;
import com.mivavo.scanner.activities.MainActivity;
import com.mivavo.scanner.data.AttendanceSessionManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;

import java.lang.reflect.Field;
import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private String portalUrl;

    @Before
    public void setUp() throws Exception {
        portalUrl = TestHost.startPortal();
    }

    @After
    public void tearDown() {
        TestHost.stopPortal();
    }

    private static Application application() {
        return RuntimeEnvironment.getApplication();
    }

    private MainActivity pairedActivity(String pairCode, int schoolId) {
        TestHost.setInternet(true);
        new AttendanceSessionManager(application()).savePairing(portalUrl, pairCode, schoolId, "School " + schoolId);
        shadowOf(application()).grantPermissions(Manifest.permission.CAMERA);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void addCamera(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        ShadowCamera.addCameraInfo(id, info);
    }

    @Test
    public void startScreenFollowsInternetPairingAndPermission() {
        MainActivity offline = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.VISIBLE, offline.findViewById(R.id.noInternetScreen).getVisibility());
        assertEquals(View.GONE, offline.findViewById(R.id.pairScreen).getVisibility());

        TestHost.setInternet(true);
        offline.findViewById(R.id.btnRetry).performClick();
        assertEquals(View.VISIBLE, offline.findViewById(R.id.pairScreen).getVisibility());
        assertEquals(View.GONE, offline.findViewById(R.id.noInternetScreen).getVisibility());

        MainActivity paired = pairedActivity("GVPS2026", 1);
        assertEquals(View.VISIBLE, paired.findViewById(R.id.scannerScreen).getVisibility());
        assertEquals("School 1", text(paired, R.id.tvSchoolName));
    }

    @Test
    public void pairingStoresTheSchoolAndOpensTheScanner() throws Exception {
        TestHost.setInternet(true);
        shadowOf(application()).grantPermissions(Manifest.permission.CAMERA);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        EditText url = activity.findViewById(R.id.etBaseUrl);
        EditText code = activity.findViewById(R.id.etPairCode);
        View pair = activity.findViewById(R.id.btnPair);

        pair.performClick();
        assertEquals("Enter portal URL and school secret code.", ShadowToast.getTextOfLatestToast());

        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        url.setText("http://127.0.0.1:" + closedPort);
        code.setText("gvps-2026");
        pair.performClick();
        TestHost.idleUntil(() -> text(activity, R.id.tvPairStatus).contains("Connection refused"));

        url.setText(portalUrl + "/");
        code.setText("wrong");
        pair.performClick();
        TestHost.idleUntil(() -> text(activity, R.id.tvPairStatus).equals("Invalid school secret code."));

        code.setText("gvps-2026");
        pair.performClick();
        TestHost.idleUntil(() -> activity.findViewById(R.id.scannerScreen).getVisibility() == View.VISIBLE);
        assertEquals("Green Valley Public School", text(activity, R.id.tvSchoolName));
        assertTrue(text(activity, R.id.tvIstClock).endsWith("IST"));
        AttendanceSessionManager session = new AttendanceSessionManager(application());
        assertTrue(session.isPaired());
        assertEquals("GVPS2026", session.getPairCode());
        assertEquals(portalUrl, session.getBaseUrl());
    }

    @Test
    public void capabilitiesRefreshHidesTheFaceTab() {
        MainActivity activity = pairedActivity("SUNRISE77", 2);
        TestHost.idleUntil(() -> activity.findViewById(R.id.btnFaceTab).getVisibility() == View.GONE);
        assertFalse(new AttendanceSessionManager(application()).isFaceAttendanceEnabled());
    }

    @Test
    public void decodedQrCodeMarksAttendanceOnce() throws Exception {
        MainActivity activity = pairedActivity("GVPS2026", 1);
        Field field = BarcodeView.class.getDeclaredField("callback");
        field.setAccessible(true);
        BarcodeCallback decoder = (BarcodeCallback) field.get(activity.findViewById(R.id.barcodeView));

        decoder.barcodeResult(new BarcodeResult(new Result("GVPS-STU-101", null, null, BarcodeFormat.QR_CODE), null));
        TestHost.idleUntil(() -> "Attendance marked for Aarav Sharma.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(ToneGenerator.TONE_PROP_ACK, ShadowToneGenerator.getPlayedTones().get(0).type());

        decoder.barcodeResult(new BarcodeResult(new Result("GVPS-STU-101", null, null, BarcodeFormat.QR_CODE), null));
        decoder.barcodeResult(new BarcodeResult(new Result("UNKNOWN", null, null, BarcodeFormat.QR_CODE), null));
        TestHost.idleUntil(() -> "This QR code is not a student of this school.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(ToneGenerator.TONE_PROP_NACK, ShadowToneGenerator.getPlayedTones().get(1).type());
    }

    @Test
    public void switchCameraCyclesThroughTheCameras() {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        MainActivity single = pairedActivity("GVPS2026", 1);
        single.findViewById(R.id.btnSwitchCamera).performClick();
        assertEquals("Only one camera available.", ShadowToast.getTextOfLatestToast());

        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View switchCamera = activity.findViewById(R.id.btnSwitchCamera);
        switchCamera.performClick();
        assertEquals("Front Camera 1", ShadowToast.getTextOfLatestToast());
        switchCamera.performClick();
        assertEquals("Back Camera 0", ShadowToast.getTextOfLatestToast());
    }
}
