/*
 * Robolectric tests that drive MainActivity through shadowed camera, sensors, permissions, main
 * looper and content resolver. Results are read back from its views, from private fields by
 * reflection, and from the intents it starts. setUp installs one back camera, grants the camera
 * permission, registers three sensors and resets two AppManager fields that outlive a single test.
 * Helpers build the activity, fetch its camera, feed preview frames and sensor events, press views
 * with real touch events and advance the looper clock. Some tests also use PermissionsActivity,
 * CustomTypefaceSpan, SunMoonCalculator and RollPitchView as MainActivity does.
 */
package com.normerex.geocam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Spanned;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.animation.Animation;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.normerex.geocam.utils.AppManager;
import com.normerex.geocam.utils.CameraLoader;
import com.normerex.geocam.utils.CustomTypefaceSpan;
import com.normerex.geocam.utils.FileManager;
import com.normerex.geocam.utils.SunMoonCalculator;
import com.normerex.geocam.widgets.RollPitchView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import jp.co.cyberagent.android.gpuimage.GPUImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The run's application. Its shadow grants and denies the permissions each test needs.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Sensors made by the shadow so the shadow SensorManager can list them. setUp adds each one,
     * so the activity finds them when it registers its listeners.
     */
    private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    private final Sensor magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
    private final Sensor barometer = ShadowSensor.newInstance(Sensor.TYPE_PRESSURE);

    @Before
    public void setUp() {
        // Only camera 0 is added here. A test that needs a second camera adds it before starting
        // the activity.
        addCamera(0);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        SensorManager sensorManager = (SensorManager) app.getSystemService(Application.SENSOR_SERVICE);
        shadowOf(sensorManager).addSensor(accelerometer);
        shadowOf(sensorManager).addSensor(magnetometer);
        shadowOf(sensorManager).addSensor(barometer);
        // the process-wide fields of an earlier test's run of the app
        AppManager.getInstance().geomagneticField = null;
        // True north is the starting choice the tests expect. The settings test turns it off, and
        // this line restores it.
        AppManager.getInstance().isTrueNorth = true;
    }

    private static void addCamera(int id) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Id 0 is the back camera and any other id is the front one.
        info.facing = id == 0 ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
        // A sensor mounted at 90 degrees. The orientation test adds the phone's own 90 degrees to
        // this.
        info.orientation = 90;
        ShadowCamera.addCameraInfo(id, info);
    }

    private static MainActivity start() {
        // setup() runs create, start, post-create, resume and visible, so the camera is open and
        // listeners are registered when this returns.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static Camera camera(MainActivity activity) {
        // Reads the private cameraLoader field by name. If MainActivity renames it, this throws.
        return ((CameraLoader) ReflectionHelpers.getField(activity, "cameraLoader")).getCamera();
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The camera delivers one NV21 preview frame of its preview size. */
    private static byte[] frame(Camera camera) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        // NV21 has a full-size luma plane plus a half-size interleaved chroma plane, so 1.5 bytes
        // per pixel. For example, 640 x 480 needs 460800 bytes.
        byte[] data = new byte[size.width * size.height * 3 / 2];
        // The same value in every byte gives a uniform image that still decodes.
        java.util.Arrays.fill(data, (byte) 120);
        // Hands the bytes to the preview callback the activity registered, as a real camera would.
        shadowOf(camera).invokePreviewCallback(data);
        // Returned so the recording test can compare the video file's length with it.
        return data;
    }

    private static void touch(View view, int action) {
        // Both the down time and the event time are now. The point (10, 10) lies near the view's
        // top-left corner, and the meta state is 0.
        view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 10, 10, 0));
    }

    /** A press shorter than the 100 ms repeat of a held button: one step. */
    private static void tap(View view) {
        touch(view, MotionEvent.ACTION_DOWN);
        touch(view, MotionEvent.ACTION_UP);
        // 500 ms of looper time lets any pending repeat or animation finish before the label is
        // read.
        idleFor(500);
    }

    private void sense(Sensor sensor, float... values) {
        SensorManager sensorManager = (SensorManager) app.getSystemService(Application.SENSOR_SERVICE);
        // Only listeners registered for this sensor receive the event.
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, values).build(), sensor);
    }

    /** The phone lies still long enough for the compass' low-pass filter to settle. */
    private void holdStill(float[] gravity, float[] field) {
        for (int i = 0; i < 400; i++) {
            sense(accelerometer, gravity);
            sense(magnetometer, field);
        }
    }

    private static Location location(double latitude, double longitude, double altitude) {
        Location location = new Location("fused");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAltitude(altitude);
        // 10 m accuracy. The location test expects it as 32.8 FEET (10 / 0.3048 = 32.81) or, in
        // metric, 10.0 M.
        location.setAccuracy(10);
        return location;
    }

    private static File picturesFolder() {
        // The same folder GalleryActivityTest fills, under the public Pictures directory.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "GeoCam");
    }

    @Test
    public void launcherStartsTheAppIntoTheFilteredPreview() {
        // Robolectric creates the application class named in the manifest, so this checks that the
        // manifest names NVApplication.
        assertTrue(app instanceof NVApplication);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        // Built from the launcher's own intent, so the launch path is tested and not just the
        // class.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        ConstraintLayout layRoot = activity.findViewById(R.id.layRoot);
        // The preview surface must be the root layout's first child. The tap-to-focus test touches
        // this same child.
        assertTrue(layRoot.getChildAt(0) instanceof GPUImageView);
        assertTrue(shadowOf(camera(activity)).isPreviewing());
        assertNotNull(ReflectionHelpers.getField(activity, "monoFilter"));
        // Labels are compared exactly, including the space after the leading 0.
        assertEquals("0 1.00 X ZOOM", text(activity, R.id.txtZoom));
        // The label shown for the starting amplification before any change.
        assertEquals("28.57 % AMPL", text(activity, R.id.txtExpPercent));
    }

    @Test
    public void withoutCameraPermissionItIsAskedForThenTheCameraScreenStartsAgain() {
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        MainActivity main = start();
        assertTrue(main.isFinishing());

        PermissionsActivity activity = Robolectric.buildActivity(PermissionsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        activity.onRequestPermissionsResult(100, new String[] { Manifest.permission.CAMERA }, new int[] { -1 });
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layInfo).getVisibility());
        assertFalse(activity.isFinishing());

        activity.findViewById(R.id.btnAsk).performClick();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(100, new String[] { Manifest.permission.CAMERA }, new int[] { 0 });
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void holdingZoomPlusStepsFasterWhileHeld() {
        MainActivity activity = start();
        View plus = activity.findViewById(R.id.btnZoomPlus);

        tap(plus);
        // One short tap adds 0.1 to the starting 1.00.
        assertEquals("0 1. 10 X ZOOM", text(activity, R.id.txtZoom));

        // held for three ticks: 0.1, then 0.2, then 0.3
        touch(plus, MotionEvent.ACTION_DOWN);
        // 250 ms covers the press and the repeats due at 100 and 200 ms. Each step is larger than
        // the last: 1.10 + 0.1 + 0.2 + 0.3 = 1.70.
        idleFor(250);
        touch(plus, MotionEvent.ACTION_UP);
        // After ACTION_UP the repeat must stop. The further 500 ms shows that no extra step is
        // added.
        idleFor(500);
        assertEquals("0 1.70 X ZOOM", text(activity, R.id.txtZoom));

        tap(activity.findViewById(R.id.btnZoomMinus));
        // A single tap on minus takes 0.1 off again.
        assertEquals("0 1.60 X ZOOM", text(activity, R.id.txtZoom));
    }

    @Test
    public void zoomUsesTheCameraRatiosThenScalesDigitallyWithinItsBounds() {
        MainActivity activity = start();
        Camera camera = camera(activity);
        Camera.Parameters parameters = camera.getParameters();
        parameters.set("zoom-supported", "true");
        // Camera zoom ratios are given in hundredths: 1x, 2x and 4x, with index 2 as the highest.
        parameters.set("zoom-ratios", "100,200,400");
        parameters.set("max-zoom", "2");
        camera.setParameters(parameters);

        activity.zoomTo(3);
        assertEquals(1, camera.getParameters().getZoom());
        // At 3, the camera uses index 1 (2x) and the preview's digital scale stays at 1.
        assertEquals(1f, (float) ReflectionHelpers.getField(activity, "currentScale"), 0.001f);

        activity.zoomTo(6);
        assertEquals(2, camera.getParameters().getZoom());
        // 6 is beyond the top ratio of 4x, so index 2 is used and the preview is scaled by the
        // rest: 4 x 1.5 = 6.
        assertEquals(1.5f, (float) ReflectionHelpers.getField(activity, "currentScale"), 0.001f);
        assertEquals("06.00 X ZOOM", text(activity, R.id.txtZoom));

        activity.zoomTo(50);
        // 50 is above the upper bound, so the label shows the limit of 45.
        assertEquals("45.00 X ZOOM", text(activity, R.id.txtZoom));
        activity.zoomTo(0);
        // 0 is below the lower bound and comes back to the starting 1.00.
        assertEquals("0 1.00 X ZOOM", text(activity, R.id.txtZoom));
    }

    @Test
    public void amplificationStepsAndItsPercentageLabel() {
        MainActivity activity = start();

        tap(activity.findViewById(R.id.btnAmpPlus));
        // One tap moves both the activity's currentExp and the exposure filter's own value by 0.1,
        // so the preview and the label stay in step.
        assertEquals(0.1f, (float) ReflectionHelpers.getField(activity, "currentExp"), 0.001f);
        assertEquals(0.1f, (float) ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "exposureFilter"), "exposure"), 0.001f);

        activity.exposureTo(9);
        // 9 is past the top of the range and shows 99.99 rather than 100.
        assertEquals("99.99 % AMPL", text(activity, R.id.txtExpPercent));
        activity.exposureTo(-3);
        assertEquals("00.00 % AMPL", text(activity, R.id.txtExpPercent));
        activity.exposureTo(-1.5f);
        // The label keeps the same spaced digit format as the zoom text.
        assertEquals("07. 14 % AMPL", text(activity, R.id.txtExpPercent));
        activity.exposureTo(3.5f);
        assertEquals("78.57 % AMPL", text(activity, R.id.txtExpPercent));
    }

    @Test
    public void discardResetsZoomAndExposure() {
        MainActivity activity = start();
        activity.zoomTo(5);
        activity.exposureTo(3);

        // Discard must put both controls back to their starting labels.
        activity.findViewById(R.id.btnDiscard).performClick();

        assertEquals("0 1.00 X ZOOM", text(activity, R.id.txtZoom));
        assertEquals("28.57 % AMPL", text(activity, R.id.txtExpPercent));
    }

    @Test
    public void greenModeTogglesTheTintAndIsRemembered() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        View btnGreenMode = controller.get().findViewById(R.id.btnGreenMode);
        // Green mode is on at first start.
        assertTrue(btnGreenMode.isSelected());

        btnGreenMode.performClick();

        assertFalse(btnGreenMode.isSelected());
        Object monoFilter = ReflectionHelpers.getField(controller.get(), "monoFilter");
        // Off means intensity 0, which in the monochrome shader leaves the picture unchanged.
        assertEquals(0f, (float) ReflectionHelpers.getField(monoFilter, "intensity"), 0f);
        // Ends the first activity completely, so the next activity can only know the choice from
        // what was stored.
        controller.pause().stop().destroy();
        assertFalse(start().findViewById(R.id.btnGreenMode).isSelected());
    }

    @Test
    public void flashTogglesTheTorchOrSaysThereIsNone() {
        MainActivity withoutFlash = start();
        withoutFlash.findViewById(R.id.btnFlash).performClick();
        // Without FEATURE_CAMERA_FLASH, a toast is expected instead of a flash mode change.
        assertEquals("Sorry, your device doesn't support flash light!", ShadowToast.getTextOfLatestToast());

        // The feature is turned on before the second activity is created, so that activity sees a
        // flash.
        shadowOf(app.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_CAMERA_FLASH, true);
        MainActivity activity = start();
        View btnFlash = activity.findViewById(R.id.btnFlash);
        btnFlash.performClick();
        // The first click turns the torch on and the second turns it off, and the button's
        // selected state follows each time.
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera(activity).getParameters().getFlashMode());
        assertTrue(btnFlash.isSelected());
        btnFlash.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera(activity).getParameters().getFlashMode());
        assertFalse(btnFlash.isSelected());
    }

    @Test
    public void switchCameraOpensTheNextCameraAndKeepsZoom() {
        // With a single camera the switch is hidden. INVISIBLE keeps its place in the layout.
        assertEquals(View.INVISIBLE, start().findViewById(R.id.btnSwitchCamera).getVisibility());

        // Camera info is registered statically, so only activities started after this line see two
        // cameras.
        addCamera(1);
        MainActivity activity = start();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnSwitchCamera).getVisibility());
        activity.zoomTo(2);

        activity.findViewById(R.id.btnSwitchCamera).performClick();

        // The switch opens id 1, restarts the preview and keeps the zoom of 2 set earlier.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(camera(activity)).isPreviewing());
        assertEquals("02.00 X ZOOM", text(activity, R.id.txtZoom));
    }

    @Test
    public void captureSavesTheFrameAsANewestPhoto() {
        // Saving to the public folder needs this permission. Without it, the capture asks for it
        // instead, as the next test shows.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // the media store of a legacy-storage phone takes the file's path; here its rows are only recorded
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, null);
        MainActivity activity = start();
        // A frame must have arrived before the click, because the saved photo is built from it.
        frame(camera(activity));

        activity.findViewById(R.id.btnCapture).performClick();
        // Runs the work the click posted to the main looper before the file is checked.
        idle();

        // Position 0 holds the newest entry, where the new photo is expected.
        File photo = new File(FileManager.getInstance().getPath(0));
        assertEquals(picturesFolder(), photo.getParentFile());
        // Eight digits, an underscore and six digits: the same time-stamp naming EditActivity
        // uses.
        assertTrue(photo.getName().matches("\\d{8}_\\d{6}\\.jpg"));
        assertTrue(photo.length() > 0);
        assertNotNull(BitmapFactory.decodeFile(photo.getPath()));
        // one media-store row for the photo
        assertEquals(1, shadowOf(activity.getContentResolver()).getInsertStatements().size());
        // The row goes to the images table. The recording test expects the video table instead.
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, shadowOf(activity.getContentResolver()).getInsertStatements().get(0).getUri());
    }

    @Test
    public void captureWithoutStoragePermissionExplainsAndOpensTheSettings() {
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity activity = start();

        activity.findViewById(R.id.btnCapture).performClick();
        // The click itself asks for WRITE_EXTERNAL_STORAGE. The test then answers under request
        // code 100 with -1, which is PERMISSION_DENIED.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        activity.onRequestPermissionsResult(100, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, new int[] { -1 });

        assertEquals(View.VISIBLE, activity.findViewById(R.id.layInfo).getVisibility());
        // The info panel gives the storage reason, not the camera reason.
        assertEquals(activity.getString(R.string.capture_permission), text(activity, R.id.txtInfo));
        activity.findViewById(R.id.btnTurnOn).performClick();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings page opens on this app's own package URI.
        assertEquals("package:com.normerex.geocam", settings.getDataString());
    }

    @Test
    public void recordWritesTheFramesToAVideoUntilStopped() throws Exception {
        // Recording needs storage for the file and the audio permission as well.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        MainActivity activity = start();
        Camera camera = camera(activity);

        activity.findViewById(R.id.btnRecord).performClick();
        // While recording, the animated image is shown, and clicking it stops the recording.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imgAnim).getVisibility());
        byte[] data = frame(camera);
        // Two frames of data.length bytes each. The file is later expected to hold exactly 2 x
        // data.length bytes.
        frame(camera);
        // one hour, two minutes and four seconds in, the timer ticks once more
        ReflectionHelpers.setField(activity, "duration", 3724L);
        // Real time passes so the timer's next tick fires, and idle() runs what it posted. 3724 s
        // plus one tick is 3725 s, which is 1 h 2 min 5 s.
        Thread.sleep(1400);
        idle();
        assertEquals("0 1:02:05", text(activity, R.id.txtDuration));

        activity.findViewById(R.id.imgAnim).performClick();

        File video = new File(FileManager.getInstance().getPath(0));
        assertTrue(video.getName().endsWith(".mp4"));
        assertEquals(2L * data.length, video.length());
        // After stopping, the record button is back.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnRecord).getVisibility());
        // The duration label is reset to zero.
        assertEquals("00:00:00", text(activity, R.id.txtDuration));
        assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, shadowOf(activity.getContentResolver()).getInsertStatements().get(0).getUri());
    }

    @Test
    public void leavingTheAppWhileRecordingFinishesTheVideo() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        activity.findViewById(R.id.btnRecord).performClick();
        frame(camera(activity));

        // Pausing alone must finish the file. The video is listed first, and the controls disabled
        // during recording are enabled again.
        controller.pause();

        assertTrue(FileManager.getInstance().getPath(0).endsWith(".mp4"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnRecord).getVisibility());
        assertTrue(activity.findViewById(R.id.imgGallery).isEnabled());
        assertTrue(activity.findViewById(R.id.btnSwitchCamera).isEnabled());
    }

    @Test
    public void movementShowsProgressThenAutofocusRunsOnceStill() throws Exception {
        MainActivity activity = start();
        Camera camera = camera(activity);
        Camera.Parameters parameters = camera.getParameters();
        // Auto focus mode is set so the test can observe an autoFocus request.
        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        camera.setParameters(parameters);

        sense(accelerometer, 0, 0, 9.8f);
        // Two readings that differ by 1 m/s² on y count as movement and show the processing
        // indicator.
        sense(accelerometer, 0, 1, 9.8f);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.processingLayout).getVisibility());
        // 1.6 s of real time passes so the phone counts as still, then idle() runs the focus
        // request that was posted.
        Thread.sleep(1600);
        idle();

        assertTrue(shadowOf(camera).hasRequestedAutoFocus());
        // The shadow reports success to the activity's focus callback, as a finished focus would.
        shadowOf(camera).invokeAutoFocusCallback(true, camera);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.processingLayout).getVisibility());
        // A successful focus hides the indicator and shows the success drawable.
        assertEquals(R.drawable.focus_succeed, shadowOf(((android.widget.ImageView) activity.findViewById(R.id.imgFocus)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void withAutofocusOffATapSetsTheFocusArea() {
        MainActivity activity = start();
        Camera camera = camera(activity);
        Camera.Parameters parameters = camera.getParameters();
        // One focus area is supported, so a tap can set it.
        parameters.set("max-num-focus-areas", "1");
        camera.setParameters(parameters);

        // The click turns continuous autofocus off. Only then does a tap on the preview set an
        // area.
        activity.findViewById(R.id.btnAutoFocus).performClick();
        assertFalse(activity.findViewById(R.id.btnAutoFocus).isSelected());
        // Touches the preview, the root layout's first child.
        touch(((ConstraintLayout) activity.findViewById(R.id.layRoot)).getChildAt(0), MotionEvent.ACTION_DOWN);

        assertEquals(View.VISIBLE, activity.findViewById(R.id.imgFocus).getVisibility());
        assertEquals(Camera.Parameters.FOCUS_MODE_AUTO, camera.getParameters().getFocusMode());
        // The tap sets exactly one focus area and switches the focus mode to auto.
        assertEquals(1, camera.getParameters().getFocusAreas().size());
    }

    @Test
    public void compassShowsHeadingRollPitchAndTrueNorthOnceLocated() {
        MainActivity activity = start();
        double heading = Math.toRadians(135.5);
        // Field components for a magnetic heading of 135.5 degrees with the phone flat and gravity
        // along +z: x = -20 sin h, y = 20 cos h, and -40 vertical.
        float[] field = { (float) (-20 * Math.sin(heading)), (float) (20 * Math.cos(heading)), -40 };

        holdStill(new float[] { 0, 0, 9.81f }, field);
        // no declination is known yet
        assertEquals("135°SE", text(activity, R.id.txtHeading));

        Location location = location(61.2, -149.9, 0);
        // A fix lets the activity compute a declination and show true north.
        activity.onLocationChanged(location);
        holdStill(new float[] { 0, 0, 9.81f }, field);
        // The expected value uses the same GeomagneticField model at this time. The 1 degree
        // tolerance allows for the whole-degree label.
        float declination = new GeomagneticField(61.2f, -149.9f, 0, System.currentTimeMillis()).getDeclination();
        String trueHeading = text(activity, R.id.txtHeading);
        // Adding 360 before the modulo keeps the result in 0..360. For example, a heading of -5
        // becomes 355.
        assertEquals((135.5 + declination + 360) % 360, Integer.parseInt(trueHeading.substring(0, trueHeading.indexOf('°'))), 1);

        // tilted 30 degrees towards the user
        holdStill(new float[] { 0, 9.81f * 0.5f, 9.81f * 0.8660254f }, field);
        // 0.5 and 0.8660254 are sin and cos of 30 degrees, splitting 9.81 between y and z. The 200
        // ms lets posted label updates run.
        idleFor(200);
        assertEquals("30.0", text(activity, R.id.txtPitch));
        assertEquals("0.0", text(activity, R.id.txtRoll));

        activity.findViewById(R.id.btnCompass).performClick();
        assertFalse(activity.findViewById(R.id.btnCompass).isSelected());
        // Turning the compass off hides its whole layout.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.layCompass).getVisibility());
    }

    @Test
    public void pressureAndMagneticFieldReadouts() {
        MainActivity activity = start();

        // 1013.25 hPa / 33.8639 = 29.921 inHg, the imperial label.
        sense(barometer, 1013.25f);
        assertEquals("29.921 in", text(activity, R.id.txtBarPres));
        // The magnitude of (30, 0, 40) is sqrt(900 + 1600) = 50 μT.
        sense(magnetometer, 30, 0, 40);
        assertEquals("50 μT", text(activity, R.id.txtMagneticField));
        // the number is drawn in the bold font from the assets
        Spanned field = (Spanned) ((TextView) activity.findViewById(R.id.txtMagneticField)).getText();
        CustomTypefaceSpan[] spans = field.getSpans(0, field.length(), CustomTypefaceSpan.class);
        // The span covers just the two digits "50", ending at index 2.
        assertEquals(2, field.getSpanEnd(spans[0]));
        TextPaint paint = new TextPaint();
        spans[0].updateDrawState(paint);
        // updateDrawState puts the span's own typeface on the paint.
        assertNotNull(paint.getTypeface());

        activity.findViewById(R.id.txtMetric).performClick();
        sense(barometer, 1013.25f);
        // Metric shows millibars with three decimals. 1 hPa equals 1 mbar, so the value is
        // unchanged.
        assertEquals("1013.250 mbar", text(activity, R.id.txtBarPres));
    }

    @Test
    public void clocksTickInTwelveOrTwentyFourHours() {
        MainActivity activity = start();
        // Imperial, the default, uses 12-hour clocks with AM or PM.
        assertTrue(text(activity, R.id.txtLocalTime).matches("LOC TIME \\d\\d:\\d\\d:\\d\\d [AP]M"));
        assertTrue(text(activity, R.id.txtGMTTime).matches("GMT TIME \\d\\d:\\d\\d:\\d\\d [AP]M"));

        activity.findViewById(R.id.txtMetric).performClick();
        // The clocks refresh on a one-second tick. After the switch to metric, the GMT clock drops
        // AM/PM.
        idleFor(1000);
        assertTrue(text(activity, R.id.txtGMTTime).matches("GMT TIME \\d\\d:\\d\\d:\\d\\d"));
    }

    @Test
    public void settingsPanelAsksForLocationThenOpensAndKeepsTheChoices() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        activity.findViewById(R.id.btnInfo).performClick();
        // Without location permission, the first click only asks for fine location, and the panel
        // stays GONE.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(View.GONE, activity.findViewById(R.id.laySettings).getVisibility());

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // With both location permissions granted, the same click opens the panel.
        activity.findViewById(R.id.btnInfo).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.laySettings).getVisibility());
        activity.findViewById(R.id.txtMetric).performClick();
        activity.findViewById(R.id.txtMagneticNorth).performClick();
        // The third coordinate option is stored as cordType 2.
        activity.findViewById(R.id.txtCoord3).performClick();
        assertTrue(activity.findViewById(R.id.txtMetric).isSelected());
        assertFalse(activity.findViewById(R.id.txtImperial).isSelected());
        activity.findViewById(R.id.btnCloseSettings).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.laySettings).getVisibility());
        // Pausing is where the choices must be saved for load() below to find them.
        controller.pause();

        // isMetric is reset to false first, so a true afterwards can only come from load().
        AppManager.getInstance().isMetric = false;
        AppManager.getInstance().load();
        assertTrue(AppManager.getInstance().isMetric);
        assertFalse(AppManager.getInstance().isTrueNorth);
        assertEquals(2, AppManager.getInstance().cordType);
    }

    @Test
    public void locationFixShowsCoordinatesAccuracyAltitudeAndAirDensity() {
        MainActivity activity = start();
        // Before any fix, the button offering to enable location services is shown.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnEnableLocationServices).getVisibility());
        assertEquals(activity.getString(R.string.location_service_enable), text(activity, R.id.btnEnableLocationServices));

        activity.onLocationChanged(location(12.5083, -0.5, 3299));

        // 0.5083 degrees is 30.498 minutes, and 0.498 minutes is 29.88 seconds, shown as 29''.
        assertEquals("LAT  12°30'29'' N", text(activity, R.id.txtLat));
        assertEquals("LON  0°30'0'' W", text(activity, R.id.txtLng));
        assertEquals("+/- 32.8 FEET", text(activity, R.id.txtAccuracy));
        // 3299 m x 3.28084 = 10823.5 ft, shown as 10823.
        assertEquals("10823 FEET", text(activity, R.id.txtAlt));
        // At 3299 m the air density still reads IN NORM, while 3300 m reads LOW below.
        assertEquals("IN NORM", text(activity, R.id.txtDensity));
        assertEquals(View.GONE, activity.findViewById(R.id.btnEnableLocationServices).getVisibility());

        activity.findViewById(R.id.txtCoord2).performClick();
        // Decimal degrees with six places.
        assertEquals("LAT  12.508300°", text(activity, R.id.txtLat));
        activity.findViewById(R.id.txtMetric).performClick();
        // Metric shows the 10 m accuracy directly.
        assertEquals("+/- 10.0 M", text(activity, R.id.txtAccuracy));
        activity.onLocationChanged(location(12.5083, -0.5, 3300));
        assertEquals("LOW", text(activity, R.id.txtDensity));
        assertEquals("3300 METER", text(activity, R.id.txtAlt));
        activity.onLocationChanged(location(12.5083, -0.5, 5500));
        assertEquals("VERY LOW", text(activity, R.id.txtDensity));
    }

    @Test
    public void sunAndMoonPanelShowsTheTimesAndTheMarkersSitAtTheAzimuths() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        MainActivity activity = start();
        // Magnetic north keeps declination out of the heading that turns the sun and moon lines.
        activity.findViewById(R.id.txtMagneticNorth).performClick();
        activity.findViewById(R.id.btnSunMoonLoc).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.laySunMoon).getVisibility());

        activity.onLocationChanged(location(51.5, 0, 0));
        // The phone lies flat with a field that has no x component.
        holdStill(new float[] { 0, 0, 9.81f }, new float[] { 0, 20, -40 });

        String times = "LOC \\d\\d:\\d\\d [AP]M\nGMT \\d\\d:\\d\\d [AP]M";
        assertTrue(text(activity, R.id.txtSunRise).matches(times));
        assertTrue(text(activity, R.id.txtSunSet).matches(times));
        Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        SunMoonCalculator calculator = new SunMoonCalculator(now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1,
                now.get(Calendar.DAY_OF_MONTH), now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), now.get(Calendar.SECOND), 0, Math.toRadians(51.5));
        calculator.calcSunAndMoon();
        float sunAngle = ((ConstraintLayout.LayoutParams) activity.findViewById(R.id.icSun).getLayoutParams()).circleAngle;
        float moonAngle = ((ConstraintLayout.LayoutParams) activity.findViewById(R.id.icMoon).getLayoutParams()).circleAngle;
        assertEquals(Math.toDegrees(calculator.sun.azimuth), sunAngle, 0.5);
        // The markers' circle angles must equal the computed azimuths in degrees, within 0.5.
        assertEquals(Math.toDegrees(calculator.moon.azimuth), moonAngle, 0.5);
        // the sun's line turns to its marker, and with the heading held it stays there
        Animation turn = activity.findViewById(R.id.divSun).getAnimation();
        assertEquals(sunAngle, (float) ReflectionHelpers.getField(turn, "mToDegrees"), 0.5f);
        // Both ends of the current rotation equal the marker's angle, so with the heading
        // unchanged the line stays still.
        assertEquals(sunAngle, (float) ReflectionHelpers.getField(turn, "mFromDegrees"), 0.5f);
    }

    @Test
    public void rollAndPitchStripsDrawInTheColorsTheLayoutGives() {
        // Colours are given as ARGB hex for the line and the background attributes.
        AttributeSet attributes = Robolectric.buildAttributeSet().addAttribute(R.attr.lineColor, "#ff00ff00").addAttribute(R.attr.backgroundColor, "#ff000080").build();
        RollPitchView strip = new RollPitchView(app, attributes);
        // Measured to 200 x 24 px so draw has a size to work with.
        strip.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(24, View.MeasureSpec.EXACTLY));
        List<Integer> colors = new ArrayList<>();
        // A recording canvas: each background fill and each line appends its colour in the order
        // drawn.
        Canvas canvas = new Canvas() {
            @Override
            public void drawColor(int color) {
                colors.add(color);
            }

            @Override
            public void drawLine(float startX, float startY, float stopX, float stopY, Paint paint) {
                colors.add(paint.getColor());
            }
        };

        strip.draw(canvas);
        assertEquals(0xff000080, (int) colors.get(0));
        // The background comes first, then the first line in the layout's line colour.
        assertEquals(0xff00ff00, (int) colors.get(1));
        strip.setBackgroundColor(Color.RED);
        colors.clear();
        strip.draw(canvas);
        // setBackgroundColor replaces the layout's background colour for later draws.
        assertEquals(Color.RED, (int) colors.get(0));
    }

    @Test
    public void tellAFriendOpensAShareChooser() {
        MainActivity activity = start();
        activity.findViewById(R.id.txtTellAFriend).performClick();

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The chooser wraps the ACTION_SEND intent in its EXTRA_INTENT.
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("Hey! I found great app."));
    }

    @Test
    public void longPressOnTurnOnShowsTheNotice() {
        MainActivity activity = start();
        activity.findViewById(R.id.btnTurnOn).performLongClick();
        // The long press opens a dialog rather than doing what a click does.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void controlsTurnWithThePhoneAndPhotosKeepItsOrientation() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity activity = start();
        OrientationEventListener listener = ReflectionHelpers.getField(activity, "myOrientationEventListener");
        View btnCapture = activity.findViewById(R.id.btnCapture);

        listener.onOrientationChanged(90);
        // With the phone turned 90 degrees, the controls turn by -90 to stay upright.
        assertEquals(-90f, btnCapture.getRotation(), 0f);
        assertEquals(-90f, activity.findViewById(R.id.txtZoom).getRotation(), 0f);
        btnCapture.setRotation(0);
        listener.onOrientationChanged(95);
        // After a manual reset to 0, a reading of 95 leaves the rotation alone. A small change
        // near 90 is treated as the same position.
        assertEquals(0f, btnCapture.getRotation(), 0f);

        Camera.Size size = camera(activity).getParameters().getPreviewSize();
        frame(camera(activity));
        btnCapture.performClick();
        idle();
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(FileManager.getInstance().getPath(0), bounds);
        // the camera's 90 degrees and the phone's 90: the frame is upside down, not turned
        assertEquals(size.width, bounds.outWidth);
        assertEquals(size.height, bounds.outHeight);
    }

    @Test
    public void galleryButtonOpensTheGalleryAndTheNewestItem() throws Exception {
        MainActivity activity = start();
        assertTrue(picturesFolder().isDirectory() || picturesFolder().mkdirs());
        // One empty file named by time stamp is enough for FileManager to list it at position 0.
        assertTrue(new File(picturesFolder(), "20240101_000000.jpg").createNewFile());
        FileManager.getInstance().initPhotosPaths();

        activity.findViewById(R.id.imgGallery).performClick();

        // the viewer is started last, on top of the gallery
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(PhotoViewActivity.class.getName(), viewer.getComponent().getClassName());
        // The viewer opens the newest item, position 0.
        assertEquals(0, viewer.getIntExtra("pos", -1));
        // Consumed second, so the gallery was started before the viewer.
        assertEquals(GalleryActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
