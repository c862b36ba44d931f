/*
 * Opens one device camera at a time through the old Camera API and hands it to a GPUImage view for
 * preview, with the rotation and mirroring that camera needs. setGpuImageView must run before
 * openCamera. releaseCamera must run before another id is opened, and switchCamera does both in
 * that order. Focus modes switch between photo and video, and the capability checks read the live
 * parameters. The chosen camera id and one white-balance string for each of camera ids 0 and 1 are
 * kept in UserDefaults, so calling restoreState before openCamera reopens the same camera.
 */
package com.normerex.geocam.utils;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.view.Surface;
import android.widget.Toast;

import java.util.HashMap;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImageView;

public class CameraLoader {
    /**
     * Fixed at construction; camera ids run from 0 to NumberOfCameras - 1.
     */
    public final int NumberOfCameras;
    private Camera camera;
    private int currentCameraId;
    private Activity activity;
    private GPUImageView gpuImageView;
    /**
     * White-balance value per camera id; only ids 0 and 1 are saved and restored.
     */
    private final HashMap<Integer, String> currentWhiteBalances = new HashMap<>();

    public CameraLoader(Activity activity) {
        this.activity = activity;
        NumberOfCameras = Camera.getNumberOfCameras();
    }

    public void setGpuImageView(GPUImageView gpuImageView) {
        this.gpuImageView = gpuImageView;
    }

    public Camera getCamera() {
        return camera;
    }

    /**
     * The preview callback is cleared before release. The field is then set to null, so a second
     * call does nothing and getCamera reports no camera.
     */
    public void releaseCamera() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
        }
    }

    public void switchCamera() {
        if (NumberOfCameras > 1) {
            releaseCamera();
            // Cycles through the ids: with two cameras the id goes 0 → 1 → 0.
            currentCameraId = (currentCameraId + 1) % NumberOfCameras;
            openCamera();
        }
    }

    public void openCamera() {
        try {
            // On failure the toast is shown and no parameters or preview are set up. camera keeps
            // its previous value, which is null after a release.
            camera = Camera.open(currentCameraId);
        } catch (Exception exception) {
            Toast.makeText(activity, "Unable to open the camera", Toast.LENGTH_LONG).show();
            return;
        }

        Camera.Parameters parameters = camera.getParameters();
        // Continuous picture focus is set only if the device lists it; otherwise the default mode
        // stays.
        if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }

        camera.setParameters(parameters);

        int rotation = getCameraDisplayOrientation(activity, currentCameraId);
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(currentCameraId, info);
        // A front-facing camera gets its preview flipped horizontally; the last argument of
        // setUpCamera leaves vertical flipping off.
        boolean flipHorizontal = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;

        gpuImageView.getGPUImage().setUpCamera(camera, rotation, flipHorizontal, false);
    }

    /**
     * Gives the degrees the preview must turn to be upright. The display rotation is added to the
     * sensor orientation for a front camera and subtracted for a back one, and +360 keeps the
     * result non-negative. Example: a back sensor at 90 with the display at 90 gives (90 - 90 +
     * 360) % 360 = 0. A front sensor at 270 with the display at 90 gives (270 + 90) % 360 = 0.
     */
    private int getCameraDisplayOrientation(Activity activity, int cameraId) {
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        android.hardware.Camera.getCameraInfo(cameraId, info);
        int result;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (info.orientation + degrees) % 360;
        } else {
            result = (info.orientation - degrees + 360) % 360;
        }
        return result;
    }

    /**
     * Any failure is printed and the current parameters stay in place. This includes a null camera
     * before openCamera has succeeded.
     */
    public void changeToVideo() {
        try {
            Camera.Parameters params = camera.getParameters();
            if (params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            }

            // Passing null lets the camera choose focus areas itself. It is only done when the
            // device supports focus areas.
            if (params.getMaxNumFocusAreas() > 0) {
                params.setFocusAreas(null);
            }

            camera.setParameters(params);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Works like changeToVideo but sets continuous picture focus, the mode openCamera sets.
     */
    public void changeToPhoto() {
        try {
            Camera.Parameters params = camera.getParameters();
            if (params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            }

            if (params.getMaxNumFocusAreas() > 0) {
                params.setFocusAreas(null);
            }

            camera.setParameters(params);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean supportWhiteBalance() {
        if (camera != null) {
            try {
                Camera.Parameters params = camera.getParameters();
                List<String> whiteBalanceList = params.getSupportedWhiteBalance();
                // A null or empty list means white balance cannot be set.
                return whiteBalanceList != null && whiteBalanceList.size() > 0;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    public boolean supportExposure() {
        if (camera != null) {
            try {
                Camera.Parameters params = camera.getParameters();

                // Exposure compensation counts as supported only when both limits are non-zero;
                // the Camera API reports 0 for both when it is unsupported.
                return params.getMinExposureCompensation() != 0 && params.getMaxExposureCompensation() != 0;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    /**
     * Only the entries for ids 0 and 1 are written, so white balances for any further cameras are
     * not kept.
     */
    public void saveState(Context context) {
        UserDefaults.putString(context, "currentWhiteBalanceCam0", currentWhiteBalances.get(0));
        UserDefaults.putString(context, "currentWhiteBalanceCam1", currentWhiteBalances.get(1));

        UserDefaults.putInt(context, "currentCameraId", currentCameraId);
    }

    public void restoreState(Context context) {
        currentWhiteBalances.put(0, UserDefaults.getString(context, "currentWhiteBalanceCam0", ""));
        currentWhiteBalances.put(1, UserDefaults.getString(context, "currentWhiteBalanceCam1", ""));

        // Only changes the id used by the next openCamera; a camera that is already open stays as
        // it is.
        currentCameraId = UserDefaults.getInt(context, "currentCameraId", 0);
    }

    public void setCurrentWhiteBalance(String str) {
        // Stored under the id of the current camera, so each camera keeps its own choice across
        // switches.
        currentWhiteBalances.put(currentCameraId, str);
    }
}
