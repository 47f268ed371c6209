package com.mivavo.scanner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.mivavo.scanner.activities.MainActivity;
import com.mivavo.scanner.data.AttendanceSessionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startScreenFollowsInternetPairingAndPermission() {
        MainActivity offline = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.VISIBLE, offline.findViewById(R.id.noInternetScreen).getVisibility());
        assertEquals(View.GONE, offline.findViewById(R.id.pairScreen).getVisibility());

        TestHost.setInternet(true);
        offline.findViewById(R.id.btnRetry).performClick();
        assertEquals(View.VISIBLE, offline.findViewById(R.id.pairScreen).getVisibility());
        assertEquals(View.GONE, offline.findViewById(R.id.noInternetScreen).getVisibility());

        Application application = RuntimeEnvironment.getApplication();
        new AttendanceSessionManager(application).savePairing("127.0.0.1:9", "ab-12", 4, "Green Valley School");
        shadowOf(application).grantPermissions(Manifest.permission.CAMERA);
        MainActivity paired = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.VISIBLE, paired.findViewById(R.id.scannerScreen).getVisibility());
        assertEquals("Green Valley School", ((TextView) paired.findViewById(R.id.tvSchoolName)).getText().toString());
    }
}
