package com.normerex.geocam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.hardware.Camera;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import jp.co.cyberagent.android.gpuimage.GPUImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Before
    public void setUp() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    @Test
    public void launchOpensTheCameraPreview() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ConstraintLayout layRoot = activity.findViewById(R.id.layRoot);
        assertTrue(layRoot.getChildAt(0) instanceof GPUImageView);
        assertEquals("0 1.00 X ZOOM", ((TextView) activity.findViewById(R.id.txtZoom)).getText().toString());
    }
}
