package com.mivavo.scanner;

import android.graphics.Bitmap;
import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

/**
 * The camera is a device: this one takes as its picture the JPEG that the test made, and hands the
 * test's photos as preview frames to the one-shot callback that the app set.
 */
@Implements(Camera.class)
public class JpegCamera extends ShadowCamera {
    public static byte[] picture = new byte[0];
    /** The camera whose app waits for a preview frame. */
    public static JpegCamera waiting;
    /** The JPEG rotation that the app set for the last picture. */
    public static int pictureRotation;

    @RealObject
    private Camera camera;
    private Camera.PreviewCallback frameCallback;

    @Implementation
    @Override
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        pictureRotation = camera.getParameters().getInt("rotation");
        jpeg.onPictureTaken(picture, null);
    }

    /** A device keeps its sensor's angle; ShadowCamera would overwrite it with the preview's. */
    @Implementation
    @Override
    protected void setDisplayOrientation(int degrees) {
    }

    public static void add(int cameraId, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        addCameraInfo(cameraId, info);
    }

    @Implementation
    @Override
    protected void setOneShotPreviewCallback(Camera.PreviewCallback callback) {
        frameCallback = callback;
        waiting = this;
    }

    /** Hands the photo, at the preview size, as an NV21 frame to the waiting app; false while none waits. */
    public static boolean frame(Bitmap photo) {
        if (waiting == null) {
            return false;
        }
        Camera.Size size = waiting.camera.getParameters().getPreviewSize();
        byte[] frame = JpegYuvImage.nv21(Bitmap.createScaledBitmap(photo, size.width, size.height, true));
        Camera.PreviewCallback callback = waiting.frameCallback;
        waiting = null;
        callback.onPreviewFrame(frame, null);
        return true;
    }
}
