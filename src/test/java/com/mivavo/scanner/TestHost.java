package com.mivavo.scanner;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.mlkit.common.internal.MlKitInitProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import portal.PortalServer;

/**
 * The host's part in tests: the device's network, the main looper, the content provider that Android
 * would start from the manifest, the camera preview's surface, and the school portal.
 */
public final class TestHost {
    private static PortalServer portal;
    private static boolean mlKitStarted;

    private TestHost() {
    }

    /** Puts the device on a network with internet. */
    public static void connectToInternet() {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
    }

    /** Runs the main looper until the condition holds, as the app's callbacks arrive there. */
    public static void idleUntil(BooleanSupplier condition) {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("The awaited state did not come within 10 s.");
    }

    /** Starts the portal stand-in on a free port with its seed data and returns its URL. */
    public static String startPortal() throws Exception {
        portal = new PortalServer(Path.of("stubs/portal/seed.json"));
        return portal.start(0);
    }

    public static void stopPortal() {
        portal.stop();
    }

    /** Android starts the manifest's ML Kit provider when the app starts; Robolectric does not. */
    public static void startMlKit() {
        if (mlKitStarted) {
            return;
        }
        mlKitStarted = true;
        Robolectric.setupContentProvider(MlKitInitProvider.class, "com.mivavo.scanner.mlkitinitprovider");
    }

    /** Robolectric never creates a SurfaceView's surface: tells its callbacks that it exists. */
    public static void createSurface(SurfaceView view) {
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
    }

    /** The URL of a local port where nothing answers. */
    public static String closedPortUrl() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return "http://127.0.0.1:" + socket.getLocalPort();
        }
    }
}
