package com.mivavo.scanner;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

/** The camera is a device: this one takes as its picture the JPEG that the test made. */
@Implements(Camera.class)
public class JpegCamera extends ShadowCamera {
    public static byte[] picture = new byte[0];

    @Implementation
    @Override
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        jpeg.onPictureTaken(picture, null);
    }

    public static void add(int cameraId, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        addCameraInfo(cameraId, info);
    }
}
