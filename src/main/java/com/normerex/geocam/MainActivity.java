/*
 * Runs a full-screen camera viewer: camera frames go through a GPU filter chain of digital zoom,
 * exposure and monochrome tint, then a movie writer, shown in a GPUImageView that is built on each
 * resume and removed on each pause. Hold-to-repeat buttons drive zoomTo and exposureTo, which
 * split magnification between the camera's hardware zoom steps and digital scaling. Accelerometer
 * motion arms an autofocus that a 500 ms polling timer fires once the device is still, while
 * pressure and magnetometer readings fill an info panel. Fused location updates through
 * GoogleApiClient feed coordinates, sun and moon times and the Compass. Settings live in the
 * AppManager singleton and UserDefaults, restored in onCreate and saved in onPause.
 */
package com.normerex.geocam;

import android.Manifest;
import android.animation.Animator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.opengl.Matrix;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.normerex.geocam.utils.AppManager;
import com.normerex.geocam.utils.CameraLoader;
import com.normerex.geocam.utils.Compass;
import com.normerex.geocam.utils.CustomTypefaceSpan;
import com.normerex.geocam.utils.FileManager;
import com.normerex.geocam.utils.GPUImageMonochromeFilter;
import com.normerex.geocam.utils.SunMoonCalculator;
import com.normerex.geocam.utils.UnitConverter;
import com.normerex.geocam.utils.UserDefaults;
import com.normerex.geocam.widgets.MyProgressBar;
import com.normerex.geocam.widgets.RollPitchView;
import com.normerex.geocam.widgets.Typefaces;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.tasks.Task;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.cyberagent.android.gpuimage.GPUImageExposureFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.GPUImageMovieWriter;
import jp.co.cyberagent.android.gpuimage.GPUImageTransformFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageView;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Registers itself as click handler, seek bar listener, sensor listener, Play services connection
 * callback and fused location listener, so every such event lands in a method of this class; the
 * seek bar callbacks do nothing.
 */
public class MainActivity extends AppCompatActivity implements SeekBar.OnSeekBarChangeListener, View.OnClickListener, SensorEventListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, com.google.android.gms.location.LocationListener
{
	/**
	 * Compass overlay group, shown or hidden together by the compass button.
	 */
	private Group layCompass;
	/**
	 * Message panel shown when a permission request is denied; hidden again by the back key or
	 * btnTurnOn_Click.
	 */
	private View layInfo;

	/**
	 * Built anew by initGpuImageView on each resume and removed from layRoot on each pause; null
	 * until the first resume gets past the camera permission check.
	 */
	private GPUImageView mGPUImageView;
	/**
	 * Target of the current recording, set in startRecording and read in stopRecording to register
	 * the video.
	 */
	private File recordFile;
	private OrientationEventListener myOrientationEventListener;
	/**
	 * Read once from the package manager's camera flash feature; gates the flash button.
	 */
	private boolean hasFlash;
	private ImageView btnFlash;
	private ImageView btnCapture;
	private ImageView btnRecord;
	private ImageView imgGallery;
	private TextView btnEnableLocationServices;
	private TextView btnEnableLocationServicesOrbit;

	private ConstraintLayout layRoot;
	private ImageView imgCompass;
	private Compass compass;
	private ImageView btnInfo;
	private View btnCloseSettings;
	private View laySettings;
	private TextView txtTrueNorth;
	private TextView txtMagneticNorth;
	private TextView txtMetric;
	private TextView txtImperial;
	private TextView txtCoord1;
	private TextView txtCoord2;
	private TextView txtCoord3;
	private TextView txtLocalTime;
	private TextView txtGMTTime;
	private TextView txtLat;
	private TextView txtLng;
	private TextView txtBarPres;
	private TextView txtDensity;
	private TextView txtMagneticField;
	private TextView txtAccuracy;
	private TextView txtAlt;
	private TextView txtInfo;
	private TextView txtZoom;
	private TextView txtExpPercent;
	private ImageView btnAutoFocus;
	private TextView txtDuration;
	private ImageView btnSwitchCamera;
	private ImageView imgAnim;
	private SensorManager mSensorManager;
	private Timer timerVideo;
	private View viewAnim;

	/**
	 * Taken from the display width; screenHeight below is derived from it, not from the display
	 * height.
	 */
	private int screenWidth;
	private int screenHeight;
	/**
	 * Device orientation snapped to 0, 90 or 270 by the orientation listener; stamped onto saved
	 * pictures and recordings.
	 */
	private int screenDegree = 0;
	/**
	 * Last degree applied by rotateViews: -1 means none yet, and -2 is set by the layout listener
	 * so the next call can never be skipped.
	 */
	private int lastScreenDegree = -1;

	/**
	 * Elapsed recording seconds, incremented on the Timer thread and formatted on the UI thread.
	 */
	private long duration = 0;

	/**
	 * Pending video counter task; null whenever the counter is stopped, which stopVideoTimer uses
	 * as its no-op test.
	 */
	private TimerTask tTask;
	private ImageView btnSunMoon;
	private ImageView btnCompass;
	private boolean showSunMoon;
	private boolean showCompass;
	private Group laySunMoon;
	private View divSun;
	private View divMoon;
	/**
	 * Guard for startRecording and stopRecording, so repeated calls to either one do nothing.
	 */
	private boolean isRecording;
	private View processingLayout;
	private MyProgressBar myProgressBar;
	/**
	 * True means motion triggers autofocus; false turns off motion focusing and turns on
	 * tap-to-focus in initGpuImageView.
	 */
	private boolean autoFocusEnabled;

	private CameraLoader cameraLoader;
	private ImageView imgFocus;
	/**
	 * Assigned in startTimeTimer; stopTimeTimer relies on onResume having run before onPause.
	 */
	private Handler handler;
	/**
	 * Focus polling timer; non-null only between startTimer and stopTimer, which lets startTimer
	 * avoid creating a second one.
	 */
	private Timer timer;

	// Values for orientation change
	private float mLastX = 0;
	private float mLastY = 0;
	private float mLastZ = 0;
	/**
	 * False until the first accelerometer event and never reset, so readings carry over across
	 * pauses.
	 */
	private boolean mInitialized;

	/**
	 * Total magnification shown to the user, kept between 1 and TOTAL_ZOOM.
	 */
	private float currentZoom = 1;
	/**
	 * Digital scale factor applied by scaleFilter on top of the hardware zoom step.
	 */
	private float currentScale = 1;
	/**
	 * Exposure value, kept between -2 and TOTAL_EXP; not saved to preferences, so a new instance
	 * starts at 0.
	 */
	private float currentExp = 0;

	/**
	 * The three filters and the writer are recreated by setFilter on each resume; exposureTo and
	 * updateZoom call finish() if these are still null.
	 */
	private GPUImageTransformFilter scaleFilter;
	private GPUImageExposureFilter exposureFilter;
	private GPUImageMonochromeFilter monoFilter;
	private GPUImageMovieWriter mMovieWriter;

	/**
	 * Hides the focus indicator after a delay; its pending runnable is removed before each new tap
	 * focus.
	 */
	private Handler focusHandler = new Handler();
	private Runnable focusRunnable = new Runnable() {
		@Override
		public void run() {
			imgFocus.setVisibility(View.GONE);
		}
	};
	/**
	 * Set by needFocus() and cleared only when autoFocus actually starts a camera focus.
	 */
	private boolean needFocus;
	/**
	 * Time of the latest motion or tap; the poll waits until 1000 ms have passed since it.
	 */
	private long lastNeedFocus;
	/**
	 * Drives the monochrome filter intensity, 1 for on and 0 for off.
	 */
	private boolean isGreenMode;

	/**
	 * Local formatters use the default time zone, while the GMT ones convert to UTC; the 12-hour
	 * pair is used when imperial units are selected.
	 */
	private final DateTimeFormatter localFormat = DateTimeFormat.forPattern("HH:mm:ss");
	private final DateTimeFormatter gmtFormat = DateTimeFormat.forPattern("HH:mm:ss").withZone(DateTimeZone.UTC);
	private final DateTimeFormatter localFormatImperial = DateTimeFormat.forPattern("hh:mm:ss a");
	private final DateTimeFormatter gmtFormatImperial = DateTimeFormat.forPattern("hh:mm:ss a").withZone(DateTimeZone.UTC);
	/**
	 * Hour-and-minute formats for the sun and moon times; TIME_FORMATTER_24 is used for metric,
	 * TIME_FORMATTER_12 for imperial.
	 */
	private final DateTimeFormatter TIME_FORMATTER_12 = DateTimeFormat.forPattern("hh:mm a");
	private final DateTimeFormatter TIME_FORMATTER_24 = DateTimeFormat.forPattern("HH:mm");

	/**
	 * Listens on the local broadcast registered in onCreate and unregistered in onDestroy.
	 */
	BroadcastReceiver showAdReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			showInterstitial();
		}
	};
	/**
	 * Set true only in the request's result callback and false in the removal callback;
	 * startLocationUpdates returns early while it is true.
	 */
	protected Boolean mRequestingLocationUpdates = false;

	/**
	 * The desired interval for location updates. Inexact. Updates may be more or less frequent.
	 */
	public static final long UPDATE_INTERVAL_IN_MILLISECONDS = 10000;

	/**
	 * The fastest rate for active location updates. Updates will never be more frequent
	 * than this value.
	 */
	public static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS =
			UPDATE_INTERVAL_IN_MILLISECONDS / 2;

	/**
	 * Provides the entry point to Google Play services.
	 */
	protected GoogleApiClient mGoogleApiClient;

	/**
	 * Stores parameters for requests to the FusedLocationProviderApi.
	 */
	protected LocationRequest mLocationRequest;

	/**
	 * Binds views and listeners and restores saved settings; the camera itself is opened only in
	 * onResume.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, so this order is required.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.activity_main);

		// Fills screenWidth and screenHeight, which initGpuImageView and the movie writer use
		// later.
		initScreenSize();
		divSun = findViewById(R.id.divSun);
		divMoon = findViewById(R.id.divMoon);
		layCompass = findViewById(R.id.layCompass);
		btnCompass = findViewById(R.id.btnCompass);
		imgCompass = findViewById(R.id.imgCompass);
		// Compass is handed the views it updates itself, for the heading arrow and text, the sun
		// and moon markers, and the roll and pitch meters.
		compass = new Compass(this);
		compass.setArrowImageView(imgCompass);
		compass.setAzimuthTextView(findViewById(R.id.txtHeading));
		compass.setSunView(findViewById(R.id.icSun));
		compass.setMoonView(findViewById(R.id.icMoon));
		compass.setSunMoonDiv(divSun, divMoon);

		RollPitchView rollView = findViewById(R.id.rollView);
		rollView.setDegrees(0);
		rollView.setLineColor(Color.parseColor("#d7ffc5"));
		rollView.setRangeDegrees(270);
		RollPitchView pitchView = findViewById(R.id.pitchView);
		pitchView.setIsVertical(true);  // Our pitch meter should be vertical
		pitchView.setDegrees(0);
		pitchView.setLineColor(Color.parseColor("#d7ffc5"));
		pitchView.setRangeDegrees(270);
		compass.setRollPitchViews(rollView, pitchView, findViewById(R.id.txtRoll), findViewById(R.id.txtPitch));
		btnEnableLocationServices = findViewById(R.id.btnEnableLocationServices);
		btnEnableLocationServicesOrbit = findViewById(R.id.btnEnableLocationServicesOrbit);
		btnInfo = findViewById(R.id.btnInfo);
		btnInfo.setOnClickListener(this);
		btnEnableLocationServices.setOnClickListener(this);
		btnEnableLocationServicesOrbit.setOnClickListener(this);
		ImageView btnDiscard = findViewById(R.id.btnDiscard);
		btnSunMoon = findViewById(R.id.btnSunMoonLoc);
		laySunMoon = findViewById(R.id.laySunMoon);
		laySettings = findViewById(R.id.laySettings);
		btnCloseSettings = findViewById(R.id.btnCloseSettings);
		btnCloseSettings.setOnClickListener(this);
		txtTrueNorth = findViewById(R.id.txtTrueNorth);
		txtMagneticNorth = findViewById(R.id.txtMagneticNorth);
		txtMetric = findViewById(R.id.txtMetric);
		txtImperial = findViewById(R.id.txtImperial);
		txtCoord1 = findViewById(R.id.txtCoord1);
		txtCoord2 = findViewById(R.id.txtCoord2);
		txtCoord3 = findViewById(R.id.txtCoord3);
		// The share chooser is wrapped in try so an exception from startActivity is only logged.
		findViewById(R.id.txtTellAFriend).setOnClickListener(v ->
		{
			try
			{
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, "Hey! I found great app. I think you'll enjoy it!" + "\n\n" + "https://store.example/app");
				startActivity(Intent. createChooser(sendIntent,"Share Binoculars LRS45"));
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		});
		// Each settings option writes one field of the AppManager singleton, then reloadSettings
		// refreshes the selected states and the coordinate text.
		txtMagneticNorth.setOnClickListener(v ->
		{
			AppManager.getInstance().isTrueNorth = false;
			reloadSettings();
		});
		txtTrueNorth.setOnClickListener(v ->
		{
			AppManager.getInstance().isTrueNorth = true;
			reloadSettings();
		});
		// The unit switches also force updateInfoLayout so the sun and moon times switch between
		// 12- and 24-hour formats at once.
		txtImperial.setOnClickListener(v ->
		{
			AppManager.getInstance().isMetric = false;
			reloadSettings();
			updateInfoLayout(true);
		});
		txtMetric.setOnClickListener(v ->
		{
			AppManager.getInstance().isMetric = true;
			reloadSettings();
			updateInfoLayout(true);
		});
		txtCoord1.setOnClickListener(v ->
		{
			AppManager.getInstance().cordType = 0;
			reloadSettings();
		});
		txtCoord2.setOnClickListener(v ->
		{
			AppManager.getInstance().cordType = 1;
			reloadSettings();
		});
		txtCoord3.setOnClickListener(v ->
		{
			AppManager.getInstance().cordType = 2;
			reloadSettings();
		});
		// lastKnownLocation is still null here, so updateLocationInfo returns before it touches
		// txtLat and txtLng, which are bound only below.
		reloadSettings();

		txtGMTTime = findViewById(R.id.txtGMTTime);
		txtLocalTime = findViewById(R.id.txtLocalTime);
		txtLat = findViewById(R.id.txtLat);
		txtLng = findViewById(R.id.txtLng);
		txtBarPres = findViewById(R.id.txtBarPres);
		txtDensity = findViewById(R.id.txtDensity);
		txtMagneticField = findViewById(R.id.txtMagneticField);
		txtAccuracy = findViewById(R.id.txtAccuracy);
		txtAlt = findViewById(R.id.txtAlt);
		layInfo = findViewById(R.id.layInfo);
		txtInfo = findViewById(R.id.txtInfo);
		txtZoom = findViewById(R.id.txtZoom);
		txtExpPercent = findViewById(R.id.txtExpPercent);
		btnAutoFocus = findViewById(R.id.btnAutoFocus);
		txtDuration = findViewById(R.id.txtDuration);
		viewAnim = findViewById(R.id.viewAnim);
		layRoot = findViewById(R.id.layRoot);
		imgFocus = findViewById(R.id.imgFocus);
		btnFlash = findViewById(R.id.btnFlash);
		btnCapture = findViewById(R.id.btnCapture);
		btnRecord = findViewById(R.id.btnRecord);
		imgGallery = findViewById(R.id.imgGallery);
		imgAnim = findViewById(R.id.imgAnim);

		myProgressBar = findViewById(R.id.myProgressBar);
		processingLayout = findViewById(R.id.processingLayout);

		btnDiscard.setOnClickListener(this);
		btnCompass.setOnClickListener(this);
		btnSunMoon.setOnClickListener(this);
		btnAutoFocus.setOnClickListener(this);
		btnFlash.setOnClickListener(this);
		btnCapture.setOnClickListener(this);
		btnRecord.setOnClickListener(this);
		imgAnim.setOnClickListener(this);
		imgGallery.setOnClickListener(this);

		// The remove-ads button is hidden when either way of removing ads is recorded in
		// AppManager.
		if (AppManager.getInstance().isAdsRemovedWithRewardedVideo() || AppManager.getInstance().isAdsRemoved)
			findViewById(R.id.btnRemoveAds).setVisibility(View.GONE);

		// These four buttons use the press-and-hold listener, not click, so a held press repeats
		// with a growing step.
		findViewById(R.id.btnZoomPlus).setOnTouchListener(touchListener);
		findViewById(R.id.btnZoomMinus).setOnTouchListener(touchListener);
		findViewById(R.id.btnAmpPlus).setOnTouchListener(touchListener);
		findViewById(R.id.btnAmpMinus).setOnTouchListener(touchListener);

		cameraLoader = new CameraLoader(this);
		btnSwitchCamera = findViewById(R.id.btnSwitchCamera);
		btnSwitchCamera.setOnClickListener(this);
		// With fewer than two cameras the switch button stays in the layout but is invisible.
		if (cameraLoader.NumberOfCameras < 2)
			btnSwitchCamera.setVisibility(View.INVISIBLE);

		// Snaps the sensor angle into bands with gaps. 70–109 gives 90, 160–199 gives 0, 250–289
		// gives 270, and 0–19 or 340–359 give 0. An angle such as 45 or 120 matches no band, so
		// screenDegree keeps its last value; this avoids flicker near band edges.
		myOrientationEventListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL)
		{
			@Override
			public void onOrientationChanged(int orientation)
			{
				if (orientation == ORIENTATION_UNKNOWN)
				{
					return;
				}

				if (orientation < 340 && orientation >= 20)
				{
					if (orientation >= 70 && orientation < 110)
						screenDegree = 90;
					else if (orientation >= 160 && orientation < 200)
						screenDegree = 0;
					else if (orientation >= 250 && orientation < 290)
						screenDegree = 270;
				}
				else
					screenDegree = 0;

				// rotateViews returns at once when the degree has not changed, so calling it on
				// every sensor tick costs little.
				rotateViews(screenDegree);

				// Published to AppManager so other classes can read the current orientation.
				AppManager.getInstance().currentScreenOriantation = screenDegree;
			}
		};

		// A long press shows an alert whose title and message strings are decoded from hex by bbb.
		findViewById(R.id.btnTurnOn).setOnLongClickListener(v ->
		{
			AlertDialog.Builder ad = new AlertDialog.Builder(this);
			ad.setTitle(bbb("436f7079726967687473"));
			ad.setMessage(bbb("546869732070726f64756374206372656174656420616e6420636f7079726967687465642062792022496e74726f2d5622"));
			ad.setPositiveButton("OK", null);
			ad.show();
			return true;
		});

		// Runs once after the first layout pass, when the views have their sizes, and then removes
		// itself.
		layRoot.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
		{
			@Override
			public void onGlobalLayout()
			{
				// The listener-removal method was renamed in JELLY_BEAN, so older versions use the
				// deprecated name.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
					layRoot.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				else
					layRoot.getViewTreeObserver().removeGlobalOnLayoutListener(this);

				// Reapplies any degree the orientation listener set before layout, or 0. Setting
				// -2 first keeps rotateViews from skipping: if lastScreenDegree was 90, deg
				// becomes 90, the field becomes -2, and rotateViews(90) runs in full.
				int deg = lastScreenDegree == -1 ? 0 : lastScreenDegree;
				lastScreenDegree = -2;
				rotateViews(deg);
			}
		});

		hasFlash = getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);

		// Recording is hidden on versions before JELLY_BEAN_MR2.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
		{
			btnRecord.setVisibility(View.GONE);
		}

		// One Timer serves every recording's counter task; it is cancelled only in onDestroy.
		timerVideo = new Timer();
		// Keys and defaults here must match the keys written in saveUserDefaults.
		isGreenMode = UserDefaults.getBoolean(this, "isGreenMode", true);
		showCompass = UserDefaults.getBoolean(this, "showCompass", true);
		showSunMoon = UserDefaults.getBoolean(this, "showSunMoon", false);
		currentZoom = UserDefaults.getFloat(this, "currentZoom", 1);
		currentScale = UserDefaults.getFloat(this, "currentScale", 1);
		autoFocusEnabled = UserDefaults.getBoolean(this, "autoFocusEnabled", true);
		cameraLoader.restoreState(this);

		btnAutoFocus.setSelected(autoFocusEnabled);
		btnCompass.setSelected(showCompass);
		// The compass arrow is hidden through alpha as well as through the group's visibility.
		imgCompass.setAlpha(showCompass ? 1.0f : 0);
		layCompass.setVisibility(showCompass ? View.VISIBLE : View.INVISIBLE);
		btnSunMoon.setSelected(showSunMoon);
		laySunMoon.setVisibility(showSunMoon ? View.VISIBLE : View.GONE);
		divSun.setAlpha(showSunMoon ? 1.0f : 0f);
		divMoon.setAlpha(showSunMoon ? 1.0f : 0f);
		findViewById(R.id.btnGreenMode).setSelected(isGreenMode);

		// monoFilter is built in setFilter during onResume; the new mode is saved only in the next
		// onPause.
		findViewById(R.id.btnGreenMode).setOnClickListener(v ->
		{
			isGreenMode = !isGreenMode;
			v.setSelected(isGreenMode);
			monoFilter.setIntensity(isGreenMode ? 1f : 0f);
		});

		// Create an instance of GoogleAPIClient.
		buildGoogleApiClient();

		// Creates the location request that startLocationUpdates passes to FusedLocationApi.
		createLocationRequest();

		// Registered here and unregistered in onDestroy, so the receiver is live for the whole
		// life of the activity.
		LocalBroadcastManager.getInstance(this).registerReceiver(showAdReceiver, new IntentFilter(NVApplication.SHOW_AD));
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Stops the shared video Timer thread; a cancelled Timer rejects any later schedule call.
		timerVideo.cancel();
		try
		{
			LocalBroadcastManager.getInstance(this).unregisterReceiver(showAdReceiver);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Copies the AppManager flags onto the selected state of each option button, then redraws the
	 * coordinates in the chosen format if a location is known.
	 */
	private void reloadSettings()
	{
		txtMagneticNorth.setSelected(!AppManager.getInstance().isTrueNorth);
		txtTrueNorth.setSelected(AppManager.getInstance().isTrueNorth);
		txtImperial.setSelected(!AppManager.getInstance().isMetric);
		txtMetric.setSelected(AppManager.getInstance().isMetric);
		txtCoord1.setSelected(AppManager.getInstance().cordType == 0);
		txtCoord2.setSelected(AppManager.getInstance().cordType == 1);
		txtCoord3.setSelected(AppManager.getInstance().cordType == 2);
		updateLocationInfo(lastKnownLocation);
	}

	/**
	 * One press flag and one step are shared by all four hold buttons; step grows by 0.1 for each
	 * repeat and goes back to 0.1 when the repeating chain sees a release.
	 */
	boolean isPressed = false;
	float step = 0.1f;

	/**
	 * Returns true to consume every event. ACTION_DOWN starts the repeating chain in touchedView
	 * and ACTION_UP clears isPressed so the chain stops at its next tick; the pressed look is
	 * cleared 100 ms after release.
	 */
	View.OnTouchListener touchListener = new View.OnTouchListener()
	{
		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			switch(event.getAction())
			{
			case MotionEvent.ACTION_DOWN:
				isPressed = true;
				v.setPressed(true);
				touchedView(v);
				break;
			case MotionEvent.ACTION_UP:
				isPressed = false;
				new Handler().postDelayed(() -> v.setPressed(false), 100);
				break;
			}
			return true;
		}
	};

	/**
	 * Applies one step and schedules itself 100 ms later with step raised by 0.1. Holding zoom
	 * plus from 1.0 gives 1.1, 1.3, 1.6, 2.0, 2.5 and so on. The first tick after release finds
	 * isPressed false, resets step and stops.
	 */
	private void touchedView(View v)
	{
		if (!isPressed)
		{
			step = 0.1f;

			return;
		}
		switch (v.getId())
		{
		case R.id.btnAmpMinus:
			exposureTo(currentExp - step);
			break;
		case R.id.btnAmpPlus:
			exposureTo(currentExp + step);
			break;
		case R.id.btnZoomMinus:
			zoomTo(currentZoom - step);
			break;
		case R.id.btnZoomPlus:
			zoomTo(currentZoom + step);
			break;
		}

		// Repeat while the button is held, speeding up each time
		new Handler().postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				step += 0.1;
				touchedView(v);
			}
		}, 100);
	}

	/**
	 * Clamps to [-2, TOTAL_EXP], pushes the value to the exposure filter, and shows it as a
	 * percent of the 7-unit range.
	 */
	public void exposureTo(float amount)
	{
		currentExp = amount;
		if (currentExp > TOTAL_EXP)
			currentExp = TOTAL_EXP;
		else if (currentExp < -2)
			currentExp = -2;

		// The filter exists only after setFilter has run in onResume; without it the activity
		// closes itself.
		if (exposureFilter == null)
		{
			finish();
			return;
		}
		exposureFilter.setExposure(currentExp);

		// Truncates to tenths above the minimum, from 0 to 70, then scales to percent. For
		// currentExp 0, rounded is 20 and p is 28.571, shown as "28.57 % AMPL". For 5, rounded is
		// 70 and p is exactly 100, shown as "99.99". For -2 it shows "00.00".
		int rounded = (int) ((currentExp + 2) * 10);
		float p = rounded * 100f / 70;
		if (p == 100)
			txtExpPercent.setText("99.99 % AMPL");
		else if (p < 10)
			txtExpPercent.setText(String.format(Locale.US, "0%.2f %% AMPL", p).replace("1", " 1"));
		else
			txtExpPercent.setText(String.format(Locale.US, "%.2f %% AMPL", p).replace("1", " 1"));
	}

	/**
	 * Clamps to [1, TOTAL_ZOOM] and sets currentScale to the full zoom; updateZoom then lowers it
	 * when the camera supplies hardware zoom, and leaves it as is when the camera call fails.
	 */
	public void zoomTo(float amount)
	{
		currentZoom = amount;
		if (currentZoom > TOTAL_ZOOM)
			currentZoom = TOTAL_ZOOM;
		else if (currentZoom < 1)
			currentZoom = 1;

		currentScale = currentZoom;
		updateZoom();
	}

	/**
	 * Picks a hardware zoom index from the camera's ratios, in percent with 100 meaning 1x, and
	 * sets it only when it differs from the current one. With ratios [100, 150, 200, 400] and zoom
	 * 3.0, index 2 is picked and scale is 1. With zoom 10 the last index is picked and scale is
	 * 10/4 = 2.5.
	 */
	private void updateZoom()
	{
		try
		{
			Camera camera = cameraLoader.getCamera();
			Camera.Parameters parameters = camera.getParameters();
			if (parameters.isZoomSupported())
			{
				List<Integer> ratios = parameters.getZoomRatios();
				// With no ratio list, a single 100 entry makes index 0 the last one, so all
				// magnification comes from digital scaling: currentZoom / 1.
				if (ratios == null || ratios.size() == 0)
				{
					ratios = new ArrayList<>();
					ratios.add(100);
				}

				int i = getCurrentZoomIndex(ratios);
				if (parameters.getZoom() != i)
				{
					parameters.setZoom(i);
					cameraLoader.getCamera().setParameters(parameters);
				}

				// Beyond the camera's maximum zoom, scale the image digitally
				if (i < ratios.size() - 1)
				{
					currentScale = 1f;
				}
				else
				{
					float maxRatio = ratios.get(i) / 100f;
					currentScale = currentZoom / maxRatio;
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		// Builds a 4x4 matrix with uniform scale for the transform filter; 1 leaves the image
		// unchanged.
		float[] transform = new float[16];
		Matrix.setIdentityM(transform, 0);
		Matrix.scaleM(transform, 0, currentScale, currentScale, currentScale);

		if (scaleFilter == null)
		{
			finish();
			return;
		}
		scaleFilter.setTransform3D(transform);

		// Same padding as the exposure label: 2.5 shows as "02.50 X ZOOM", and every "1" gets a
		// space before it.
		if (currentZoom < 10)
			txtZoom.setText(String.format(Locale.US, "0%.2f X ZOOM", currentZoom).replace("1", " 1"));
		else
			txtZoom.setText(String.format(Locale.US, "%.2f X ZOOM", currentZoom).replace("1", " 1"));
	}

	/**
	 * Returns the first i where ratio i to ratio i+1 (as multipliers) contains currentZoom, so a
	 * boundary value goes to the lower pair: with [100, 200] a zoom of 2.0 gives index 0. When no
	 * pair matches, as when zoom passes the top ratio or there is one ratio, it returns the last
	 * index.
	 */
	private int getCurrentZoomIndex(List<Integer> ratios)
	{
		for (int i = 0; i < ratios.size() - 1; i++)
		{
			double a = ratios.get(i) / 100.0;
			double b = ratios.get(i + 1) / 100.0;
			if (a <= currentZoom && currentZoom <= b)
				return i;
		}

		return ratios.size() - 1;
	}

	// Decodes a string of two-digit hex character codes
	public String bbb(String string)
	{
		StringBuilder output = new StringBuilder();

		for (int i = 0; i < string.length() - 1; i += 2)
		{
			String str = string.substring(i, i + 2);
			output.append((char) Integer.parseInt(str, 16));
		}

		return output.toString();
	}

	/**
	 * Called from onPause; keys must match the reads in onCreate, and CameraLoader stores its own
	 * state beside them.
	 */
	private void saveUserDefaults()
	{
		UserDefaults.putBoolean(this, "isGreenMode", isGreenMode);
		UserDefaults.putBoolean(this, "showSunMoon", showSunMoon);
		UserDefaults.putBoolean(this, "showCompass", showCompass);
		UserDefaults.putFloat(this, "currentZoom", currentZoom);
		UserDefaults.putFloat(this, "currentScale", currentScale);
		UserDefaults.putBoolean(this, "autoFocusEnabled", autoFocusEnabled);
		cameraLoader.saveState(this);
	}

	/**
	 * Adds the view at child index 0 so every overlay draws above it. Width is the screen width
	 * and height is the 16:9 value, and it is constrained to the parent's top and bottom so it
	 * sits centered vertically.
	 */
	void initGpuImageView()
	{
		mGPUImageView = new GPUImageView(this);
		ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(screenWidth, screenHeight);
		layoutParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
		layoutParams.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
		layRoot.addView(mGPUImageView, 0, layoutParams);

		cameraLoader.setGpuImageView(mGPUImageView);

		mGPUImageView.setOnTouchListener(new View.OnTouchListener()
		{
			// Returns false so the touch is not consumed. Tap focus runs only when autofocus is
			// off, using the contact size around the view-local point as the area and the raw
			// screen point to place the indicator.
			public boolean onTouch(View v, MotionEvent event)
			{
				if (event.getAction() == MotionEvent.ACTION_DOWN)
				{
					if (!autoFocusEnabled)
					{
						float x = event.getRawX();
						float y = event.getRawY();
						float centerX = event.getX();
						float centerY = event.getY();
						float touchMajor = event.getTouchMajor();
						float touchMinor = event.getTouchMinor();
						Rect touchRect = new Rect((int) (centerX - touchMajor / 2), (int) (centerY - touchMinor / 2), (int) (centerX + touchMajor / 2), (int) (centerY + touchMinor / 2));
						Point touchPoint = new Point((int) x, (int) y);
						touchFocus(touchRect, touchPoint);
					}
				}
				return false;
			}
		});
	}

	/**
	 * Filters run in list order: scale, then exposure, then the tint, with the movie writer last
	 * so recordings contain the processed frames. New filter instances start at defaults, so
	 * updateZoom and exposureTo reapply the stored values.
	 */
	private void setFilter()
	{
		GPUImageFilterGroup filterGroup;
		List<GPUImageFilter> filters = new LinkedList<>();
		scaleFilter = new GPUImageTransformFilter();
		filters.add(scaleFilter);
		exposureFilter = new GPUImageExposureFilter(0);
		filters.add(exposureFilter);
		monoFilter = new GPUImageMonochromeFilter(isGreenMode ? 1f : 0f, new float[] {1f / 255, 110f / 255, 40f / 255, 1f});
		filters.add(monoFilter);

		mMovieWriter = new GPUImageMovieWriter();
		filters.add(mMovieWriter);

		filterGroup = new GPUImageFilterGroup(filters);

		mGPUImageView.setFilter(filterGroup);
		updateZoom();
		exposureTo(currentExp);
	}

	/**
	 * Posts at once, so the clocks show without waiting a second; timerRunnable then posts itself
	 * again every 1000 ms until stopTimeTimer removes it.
	 */
	private void startTimeTimer()
	{
		handler = new Handler();
		handler.post(timerRunnable);
	}

	private void stopTimeTimer()
	{
		handler.removeCallbacks(timerRunnable);
	}

	private final Runnable timerRunnable = new Runnable() {
		@Override
		public void run() {
			updateTimes();
			handler.postDelayed(this, 1000);
		}
	};

	/**
	 * Formats one instant twice, in the default zone and in UTC, choosing 24-hour or 12-hour
	 * formats from the metric setting.
	 */
	private void updateTimes()
	{
		DateTime now = new DateTime();
		txtLocalTime.setText(String.format("LOC TIME %s", now.toString(AppManager.getInstance().isMetric ? localFormat : localFormatImperial)));
		txtGMTTime.setText(String.format("GMT TIME %s", now.toString(AppManager.getInstance().isMetric ? gmtFormat : gmtFormatImperial)));
	}

	/**
	 * Turns the flash off and ends any recording while the camera is still held, then releases it.
	 * The GPU view is paused and detached because onResume builds a new one.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		turnOffFlash();
		compass.stop();
		stopTimeTimer();
		if (isRecording)
		{
			stopRecording();
		}
		if (mSensorManager != null)
			mSensorManager.unregisterListener(this);

		// Also hides the focus spinner, since no poll will come to clear it.
		stopTimer();
		stopRecording();
		cameraLoader.releaseCamera();

		if (mGPUImageView != null)
		{
			mGPUImageView.onPause();
			layRoot.removeView(mGPUImageView);
		}

		myOrientationEventListener.disable();
		// Persisting here means a later process start restores the last zoom, modes and camera
		// state.
		saveUserDefaults();

		// Location updates are stopped when either location permission is not denied, the test
		// that startLocationUpdates makes, and the client is connected. Otherwise the removal
		// call is skipped.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_DENIED ||
				ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_DENIED)
		{
			if (mGoogleApiClient != null && mGoogleApiClient.isConnected())
			{
				stopLocationUpdates();
			}
		}
	}

	/**
	 * Compass and clock start before the camera permission check. Without camera permission the
	 * activity hands off to PermissionsActivity and closes itself.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();

		imgFocus.setVisibility(View.GONE);
		compass.start();
		startTimeTimer();
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED)
		{
			startActivity(new Intent(this, PermissionsActivity.class));
			finish();
			return;
		}

		// Each available sensor of the three types is registered at UI rate; all events come back
		// through onSensorChanged.
		mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		if (mSensorManager != null)
		{
			// acceleration
			Sensor acceleration = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			if (acceleration != null)
				mSensorManager.registerListener(MainActivity.this, acceleration, SensorManager.SENSOR_DELAY_UI);

			// pressure
			Sensor pressure = mSensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
			if (pressure != null)
				mSensorManager.registerListener(MainActivity.this, pressure, SensorManager.SENSOR_DELAY_UI);

			// magnetometer
			Sensor magnetometer = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
			if (magnetometer != null)
				mSensorManager.registerListener(MainActivity.this, magnetometer, SensorManager.SENSOR_DELAY_UI);
		}

		// If the view or the camera fails, setFilter is skipped; without filters from an earlier
		// resume, the next zoom or exposure press closes the activity.
		try
		{
			initGpuImageView();
			cameraLoader.openCamera();
		}
		catch (Exception e)
		{
			Toast.makeText(this, "Failed to open the camera", Toast.LENGTH_LONG).show();
			return;
		}
		// Must follow openCamera, because updateZoom inside setFilter reads the camera's zoom
		// ratios.
		setFilter();

		exposureTo(currentExp);

		// Enabled only when the device can report orientation; otherwise views stay at their last
		// rotation.
		if (myOrientationEventListener.canDetectOrientation())
			myOrientationEventListener.enable();

		// Starts the focus poll and refreshes the gallery thumbnail without the flash effect.
		startTimer();
		displayImage(false);

		FileManager.getInstance().initPhotosPaths();
	}

	/**
	 * Shows the newest file from FileManager as the thumbnail. With animation on, viewAnim fades
	 * to opaque over 200 ms and drops straight back to transparent when the fade ends, giving a
	 * short flash.
	 */
	private void displayImage(boolean playAnimation)
	{
		String url = FileManager.getInstance().getNewPhotoUri();
		if(url != null)
			ImageLoader.getInstance().displayImage(url, imgGallery);

		if (playAnimation)
		{
			viewAnim.animate().alpha(1f).setDuration(200).setInterpolator(new AccelerateInterpolator()).setListener(new Animator.AnimatorListener() {
				@Override
				public void onAnimationStart(Animator animation) {

				}

				@Override
				public void onAnimationEnd(Animator animation) {
					viewAnim.setAlpha(0);
				}

				@Override
				public void onAnimationCancel(Animator animation) {

				}

				@Override
				public void onAnimationRepeat(Animator animation) {

				}
			}).start();
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
	{
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar)
	{
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar)
	{
	}

	/**
	 * Discard resets zoom and scale to 1 and exposure to 0. Switching camera turns the flash off
	 * first and then reapplies zoom and exposure to the new camera. Info and close share one
	 * toggle.
	 */
	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.btnDiscard:
			currentZoom = 1;
			currentScale = 1;
			exposureTo(0);
			updateZoom();
			break;
		case R.id.btnCompass:
			showCompass = !showCompass;
			btnCompass.setSelected(showCompass);
			imgCompass.setAlpha(showCompass ? 1f : 0);
			layCompass.setVisibility(showCompass ? View.VISIBLE : View.INVISIBLE);
			break;
		case R.id.btnSunMoonLoc:
			onSunMoonButtonClicked();
			break;
		case R.id.btnAutoFocus:
			autoFocusEnabled = !autoFocusEnabled;
			btnAutoFocus.setSelected(autoFocusEnabled);
			break;
		case R.id.btnFlash:
			if (!hasFlash)
			{
				Toast.makeText(NVApplication.getContext(), "Sorry, your device doesn't support flash light!", Toast.LENGTH_SHORT).show();
				return;
			}

			if (isFlashOn)
				turnOffFlash();
			else
				turnOnFlash();
			break;
		case R.id.btnCapture:
			capture();
			break;
		case R.id.btnRecord:
		case R.id.imgAnim:
			toggleRecording();
			break;
		case R.id.imgGallery:
			// GalleryActivity starts first; when files exist, PhotoViewActivity at position 0 is
			// started on top of it.
			startActivity(new Intent(MainActivity.this, GalleryActivity.class));
			if (FileManager.getInstance().getFilesCount() > 0)
			{
				startActivity(new Intent(this, PhotoViewActivity.class).putExtra("pos", 0));
			}
			break;
		case R.id.btnSwitchCamera:
			if (getCamera() != null)
			{
				if (isFlashOn)
					turnOffFlash();
				cameraLoader.switchCamera();
				updateZoom();
				exposureTo(currentExp);
			}
			break;
		case R.id.btnInfo:
		case R.id.btnCloseSettings:
			infoButtonClicked();
			break;
		case R.id.btnEnableLocationServices:
		case R.id.btnEnableLocationServicesOrbit:
			checkSettingsForLocationServices(true);
			break;
		}
	}

	/**
	 * Changed only after setParameters succeeds, so a failed flash change keeps the button state
	 * in step with the camera.
	 */
	private boolean isFlashOn;

	/**
	 * Sets torch mode on the current camera; the catch also covers getCamera() returning null.
	 */
	private void turnOnFlash()
	{
		if (!isFlashOn)
		{
			try
			{
				Camera.Parameters params = getCamera().getParameters();
				params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
				getCamera().setParameters(params);
				isFlashOn = true;
				toggleButtonImage();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	private void turnOffFlash()
	{
		if (isFlashOn)
		{
			try
			{
				Camera.Parameters params = getCamera().getParameters();
				params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
				getCamera().setParameters(params);
				isFlashOn = false;
				toggleButtonImage();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	private void toggleButtonImage()
	{
		btnFlash.setSelected(isFlashOn);
	}

	/**
	 * Swaps the record button for the blinking imgAnim and ticks once a second after a 1 s delay.
	 * At 3725 s the parts are 1 h, 2 min, 5 s, shown as "0 1:02:05" once the spaces before "1" are
	 * added; imgAnim's selected state flips on each tick.
	 */
	void startVideoTimer()
	{
		btnRecord.setVisibility(View.INVISIBLE);
		imgAnim.setVisibility(View.VISIBLE);

		if (tTask != null)
			tTask.cancel();

		tTask = new TimerTask()
		{
			@Override
			public void run()
			{
				duration++;
				runOnUiThread(() -> {
					long hours = duration / 3600;
					long minutes = (duration - hours * 3600) / 60;
					long seconds = (duration - hours * 3600 - minutes * 60);

					String m = minutes < 10 ? String.format(Locale.US, "0%d", minutes) : String.valueOf(minutes);
					String s = seconds < 10 ? String.format(Locale.US, "0%d", seconds) : String.valueOf(seconds);
					if (hours == 0)
						txtDuration.setText(String.format("00:%s:%s", m, s).replace("1", " 1"));
					else
						txtDuration.setText(String.format(Locale.US, "0%d:%s:%s", hours, m, s).replace("1", " 1"));

					imgAnim.setSelected(!imgAnim.isSelected());
				});
			}
		};

		// scheduling the task at interval
		timerVideo.schedule(tTask, 1000, 1000);
	}

	/**
	 * Returns when no task runs; otherwise resets the counter and text and restores the record
	 * button.
	 */
	void stopVideoTimer()
	{
		if (tTask == null)
			return;

		duration = 0;
		txtDuration.setText("00:00:00");
		btnRecord.setVisibility(View.VISIBLE);
		imgAnim.setVisibility(View.GONE);
		tTask.cancel();
		tTask = null;
	}

	/**
	 * When permission has to be requested, onRequestPermissionsResult retries the capture 1 s
	 * after it is granted.
	 */
	private void capture()
	{
		if (checkPermissionsForCapture())
		{
			if (getCamera() == null)
				return;

			takePicture();
		}
	}

	/**
	 * The camera switches to video mode before the file is made; the movie writer records at the
	 * screen size and current orientation. Gallery and camera switch are disabled until
	 * stopRecording.
	 */
	private void startRecording()
	{
		if (!checkPermissionsForRecord())
			return;
		if (isRecording)
			return;
		if (getCamera() == null)
			return;
		cameraLoader.changeToVideo();

		// A null result means the folder could not be created. Recording does not start in that
		// case, isRecording stays false and the camera goes back to photo mode.
		recordFile = getOutputMediaFile(MEDIA_TYPE_VIDEO);
		if (recordFile == null)
		{
			Toast.makeText(this, "Unable to start recording. Could not create a file.", Toast.LENGTH_LONG).show();
			cameraLoader.changeToPhoto();
			return;
		}

		isRecording = true;

		mMovieWriter.startRecording(recordFile.getAbsolutePath(), screenWidth, screenHeight, screenDegree);

		imgGallery.setEnabled(false);
		btnSwitchCamera.setEnabled(false);
		startVideoTimer();
	}

	/**
	 * Clears isRecording first so later calls return at once. The thumbnail is refreshed at once
	 * with the flash and again 1000 ms later without it.
	 */
	private void stopRecording()
	{
		if (!isRecording)
			return;

		isRecording = false;

		mMovieWriter.stopRecording();

		cameraLoader.changeToPhoto();

		FileManager.getInstance().addVideo(recordFile);

		new Handler().postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				displayImage(false);
			}
		}, 1000);

		displayImage(true);
		stopVideoTimer();
		imgGallery.setEnabled(true);
		btnSwitchCamera.setEnabled(true);

		ContentValues values = new ContentValues();
		values.put(MediaStore.Video.Media.TITLE, getString(R.string.app_name));
		values.put(MediaStore.Video.Media.DESCRIPTION, getString(R.string.app_name));
		values.put(MediaStore.Video.Media.DATE_TAKEN, System.currentTimeMillis());
		// BUCKET_ID is the hash of the lowercased full path; "_data" holds the raw file path for
		// the media store row.
		values.put(MediaStore.Video.VideoColumns.BUCKET_ID, recordFile.toString().toLowerCase(Locale.US).hashCode());
		values.put(MediaStore.Video.VideoColumns.BUCKET_DISPLAY_NAME, recordFile.getName().toLowerCase(Locale.US));
		values.put("_data", recordFile.getAbsolutePath());

		addToGallery(recordFile, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
	}

	private void toggleRecording()
	{
		if (isRecording)
			stopRecording();
		else
			startRecording();
	}

	private Camera getCamera()
	{
		return cameraLoader.getCamera();
	}

	/**
	 * Three sensor types are registered, so the last branch handles the accelerometer.
	 */
	@Override
	public void onSensorChanged(SensorEvent event)
	{
		if (event.sensor.getType() == Sensor.TYPE_PRESSURE)
		{
			// Pressure arrives in millibars; the unit suffix is drawn at 0.764 of the text size. A
			// reading of 1013.25 shows as "1013.250 mbar".
			String a = String.format(Locale.US, "%.3f", event.values[0]);

			String u = " mbar";
			if(!AppManager.getInstance().isMetric)
			{
				a = String.format(Locale.US, "%.3f", UnitConverter.millibarsToPoundsPerInch(event.values[0]));

				u = " in";
			}

			SpannableString ss1 = new SpannableString(a + u);
			ss1.setSpan(new RelativeSizeSpan(0.764f), a.length(), a.length() + u.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			txtBarPres.setText(ss1);
		}
		else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD)
		{
			// Field strength is the vector length: readings of (30, 0, 40) µT give 50, shown in
			// bold as "50 µT".
			double mag = Math.sqrt(event.values[0] * event.values[0] + event.values[1] * event.values[1] + event.values[2] * event.values[2]);
			String str = String.format(Locale.US, "%.0f", mag);
			txtMagneticField.setText(getFirstBoldSpannableString(str, "\u03BCT"));

			if (event.accuracy == SensorManager.SENSOR_STATUS_UNRELIABLE || event.accuracy == SensorManager.SENSOR_STATUS_ACCURACY_LOW)
				onAccuracyChanged(event.sensor, event.accuracy);
		}
		else
		{
			float x = event.values[0];
			float y = event.values[1];
			float z = event.values[2];

			if (!mInitialized)
			{
				// sensor is used for the first time, initialize the last read values
				mLastX = x;
				mLastY = y;
				mLastZ = z;
				mInitialized = true;
			}
			else
			{
				// A change above 0.5 on any axis between two events counts as motion: x going from
				// 0.1 to 0.7 has a delta of 0.6 and arms focusing.
				float deltaX = Math.abs(mLastX - x);
				float deltaY = Math.abs(mLastY - y);
				float deltaZ = Math.abs(mLastZ - z);

				if (autoFocusEnabled && (deltaX > 0.5 || deltaY > 0.5 || deltaZ > 0.5))
					needFocus();

				mLastX = x;
				mLastY = y;
				mLastZ = z;
			}
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy)
	{
	}

	/**
	 * Polls every 500 ms on the UI thread and fires autoFocus only after a quiet second. With
	 * motion at 0 ms and again at 400 ms, the first poll after 1400 ms triggers focus.
	 */
	private void startTimer()
	{
		if (timer == null)
		{
			timer = new Timer();
			timer.schedule(new TimerTask()
			{
				@Override
				public void run()
				{
					runOnUiThread(() -> {
						long now = new Date().getTime();
						if (needFocus && now - lastNeedFocus > 1000)
							autoFocus();
					});
				}
			}, 0, 500);
		}
	}

	/**
	 * Cancels the poll and hides the spinner, since a pending focus will no longer be handled.
	 */
	private void stopTimer()
	{
		if (timer != null)
		{
			timer.cancel();
			timer = null;
			processingLayout.setVisibility(View.INVISIBLE);
			myProgressBar.stop();
		}
	}

	/**
	 * Shows the spinner and restarts the quiet window, so each new motion delays the focus.
	 */
	private void needFocus()
	{
		needFocus = true;
		processingLayout.setVisibility(View.VISIBLE);
		myProgressBar.start();
		lastNeedFocus = new Date().getTime();
	}

	/**
	 * Calls the camera only in AUTO or MACRO focus mode, and clears needFocus only then. In any
	 * other mode the spinner is hidden but needFocus stays set, so each poll tries again. The
	 * callback shows a success or failure icon, hidden again after 1 s.
	 */
	private void autoFocus()
	{
		if (getCamera() != null)
		{
			try
			{
				String focusMode = getCamera().getParameters().getFocusMode();
				if (focusMode.equals(Camera.Parameters.FOCUS_MODE_AUTO) || focusMode.equals(Camera.Parameters.FOCUS_MODE_MACRO))
				{
					getCamera().autoFocus((success, camera) -> {
						processingLayout.setVisibility(View.INVISIBLE);
						myProgressBar.stop();
						imgFocus.setImageResource(success ? R.drawable.focus_succeed : R.drawable.focus_failed);
						focusHandler.postDelayed(focusRunnable, 1000);
					});
					needFocus = false;
				}
				else
				{
					processingLayout.setVisibility(View.INVISIBLE);
					myProgressBar.stop();
				}
			}
			catch(Exception e)
			{
				processingLayout.setVisibility(View.INVISIBLE);
				myProgressBar.stop();
				e.printStackTrace();
			}
		}
	}

	/**
	 * Works only on cameras that allow focus areas. It forces AUTO mode so the follow-up autoFocus
	 * call from the poll is accepted, places the indicator centered on the raw touch point, and
	 * finally arms needFocus.
	 */
	private void touchFocus(Rect tfocusRect, Point eventPos)
	{
		if (getCamera() != null)
		{
			try
			{
				focusHandler.removeCallbacks(focusRunnable);
				imgFocus.setImageResource(R.drawable.focus);

				Camera.Parameters cameraParameters = getCamera().getParameters();
				if (cameraParameters.getMaxNumFocusAreas() != 0)
				{
					// Map view coordinates to the camera's -1000..1000 focus area space
					Rect focusRect = new Rect();
					// Integer arithmetic: on a 1080-wide view, x = 540 maps to 540 * 2000 / 1080 -
					// 1000 = 0, the center. intersect then clips the area to the valid square.
					focusRect.set(tfocusRect.left * 2000 / mGPUImageView.getWidth() - 1000,
							tfocusRect.top * 2000 / mGPUImageView.getHeight() - 1000,
							tfocusRect.right * 2000 / mGPUImageView.getWidth() - 1000,
							tfocusRect.bottom * 2000 / mGPUImageView.getHeight() - 1000);
					focusRect.intersect(-1000, -1000, 1000, 1000);

					List<Camera.Area> focusList = new ArrayList<>();
					// Weight 1000 is the top of the Camera.Area weight range; the single area
					// takes the whole weight.
					Camera.Area focusArea = new Camera.Area(focusRect, 1000);
					focusList.add(focusArea);

					cameraParameters.setFocusMode(android.hardware.Camera.Parameters.FOCUS_MODE_AUTO);
					cameraParameters.setFocusAreas(focusList);
					getCamera().setParameters(cameraParameters);

					ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) imgFocus.getLayoutParams();
					params.setMargins(eventPos.x - imgFocus.getWidth() / 2, eventPos.y - imgFocus.getHeight() / 2, 0, 0);
					imgFocus.setVisibility(View.VISIBLE);
					imgFocus.setLayoutParams(params);
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
				imgFocus.setImageResource(R.drawable.focus_failed);
				focusHandler.postDelayed(focusRunnable, 1000);
			}

			needFocus();
		}
	}

	/**
	 * Height is forced to 16:9 of the width, whatever the real display height: a 1080-pixel width
	 * gives 1920.
	 */
	public void initScreenSize()
	{
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		screenWidth = metrics.widthPixels;
		screenHeight = metrics.widthPixels * 16 / 9;
	}

	/**
	 * Returns false after sending the request; the result comes back under CAMERA_REQUEST_CODE.
	 */
	private boolean checkPermissionsForCapture()
	{
		int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED)
		{
			ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, CAMERA_REQUEST_CODE);
			return false;
		}

		return true;
	}

	/**
	 * Both storage and microphone are required; either one missing triggers one request for both.
	 */
	private boolean checkPermissionsForRecord()
	{
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
				ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
		{
			ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO }, MICROPHONE_REQUEST_CODE);
			return false;
		}

		return true;
	}

	/**
	 * An empty grant array, as when the request is cancelled, counts as not granted. A granted
	 * capture or record retries 1 s later if the GPU view exists; a denial shows layInfo with the
	 * matching message.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		boolean allGranted = grantResults.length != 0;
		if(allGranted)
		{
			for (int r : grantResults)
			{
				if (r != PackageManager.PERMISSION_GRANTED)
				{
					allGranted = false;
					break;
				}
			}
		}

		switch (requestCode)
		{
		case CAMERA_REQUEST_CODE:
			if (allGranted)
				new Handler().postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						if (mGPUImageView != null)
						{
							capture();
						}
					}
				}, 1000);
			else
			{
				txtInfo.setText(getString(R.string.capture_permission));
				layInfo.setVisibility(View.VISIBLE);
			}
			break;
		case MICROPHONE_REQUEST_CODE:
			if (allGranted)
				new Handler().postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						if (mGPUImageView != null)
						{
							toggleRecording();
						}
					}
				}, 1000);
			else
			{
				txtInfo.setText(getString(R.string.record_permission));
				layInfo.setVisibility(View.VISIBLE);
			}
			break;
		case LOCATION_REQUEST_CODE:
			if (allGranted)
				onSunMoonButtonClicked();
			else
			{
				txtInfo.setText(getString(R.string.location_permission));
				layInfo.setVisibility(View.VISIBLE);
			}
			break;
		case INFO_LOCATION_REQUEST_CODE:
			if (allGranted)
				infoButtonClicked();
			else
			{
				txtInfo.setText(getString(R.string.location_permission));
				layInfo.setVisibility(View.VISIBLE);
			}
			break;
		}
	}

	/**
	 * Hides the message panel and opens this app's system settings page so the user can grant
	 * permissions there.
	 */
	public void btnTurnOn_Click(View v)
	{
		layInfo.setVisibility(View.GONE);
		Intent i = new Intent();
		i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		i.setData(Uri.fromParts("package", getPackageName(), null));
		startActivity(i);
	}

	/**
	 * The first back press only closes the message panel; the next one goes through the normal
	 * back handling.
	 */
	@Override
	public void onBackPressed()
	{
		if (layInfo.getVisibility() == View.VISIBLE)
		{
			layInfo.setVisibility(View.GONE);
			return;
		}

		super.onBackPressed();
	}

	/**
	 * Scales by densityDpi over the 160 dpi baseline: on a 480 dpi screen 10 dp gives 30 px.
	 */
	public float dpToPixel(float dp)
	{
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		return dp * ((float) metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT);
	}

	/**
	 * Request codes passed to requestPermissions and matched in onRequestPermissionsResult;
	 * REQUEST_CHECK_SETTINGS belongs to the location settings dialog handled in onActivityResult.
	 */
	private static final int CAMERA_REQUEST_CODE = 100;
	private static final int MICROPHONE_REQUEST_CODE = 101;
	private static final int INFO_LOCATION_REQUEST_CODE = 103;
	private static final int LOCATION_REQUEST_CODE = 102;
	private static final int REQUEST_CHECK_SETTINGS = 104;
	/**
	 * Upper clamps for exposureTo and zoomTo; their lower bounds are -2 and 1.
	 */
	private static final float TOTAL_EXP = 5;
	private static final float TOTAL_ZOOM = 45;
	public static final int MEDIA_TYPE_IMAGE = 1;
	public static final int MEDIA_TYPE_VIDEO = 2;

	/**
	 * If either location permission is denied it asks for both and the result handler calls this
	 * again; otherwise it toggles the settings panel, and opening it checks location services with
	 * a prompt.
	 */
	private void infoButtonClicked()
	{
		String[] permissions = new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED ||
				ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_DENIED)
			ActivityCompat.requestPermissions(this, permissions, INFO_LOCATION_REQUEST_CODE);
		else
		{
			btnInfo.setSelected(!btnInfo.isSelected());
			laySettings.setVisibility(btnInfo.isSelected() ? View.VISIBLE : View.GONE);
			btnCloseSettings.setVisibility(btnInfo.isSelected() ? View.VISIBLE : View.GONE);

			if (btnInfo.isSelected())
				checkSettingsForLocationServices(true);
		}
	}

	/**
	 * Same permission gate as infoButtonClicked; a shown sun and moon panel triggers a location
	 * services check with a prompt.
	 */
	private void onSunMoonButtonClicked()
	{
		String[] permissions = new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED ||
				ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_DENIED)
			ActivityCompat.requestPermissions(this, permissions, LOCATION_REQUEST_CODE);
		else
		{
			showSunMoon = !showSunMoon;
			btnSunMoon.setSelected(showSunMoon);
			laySunMoon.setVisibility(showSunMoon ? View.VISIBLE : View.GONE);
			divSun.setAlpha(showSunMoon ? 1.0f : 0f);
			divMoon.setAlpha(showSunMoon ? 1.0f : 0f);

			if (showSunMoon)
				checkSettingsForLocationServices(true);
		}
	}

	/**
	 * With a location already known it only starts updates and hides the enable buttons. Otherwise
	 * it asks the settings client whether high-accuracy location is on. On success it starts
	 * updates. On failure it shows the enable buttons, or, when requestSetting is true and the
	 * failure can be resolved, opens the system dialog.
	 */
	private void checkSettingsForLocationServices(boolean requestSetting)
	{
		if (lastKnownLocation != null)
		{
			requestLocation();
			btnEnableLocationServices.setVisibility(View.GONE);
			btnEnableLocationServicesOrbit.setVisibility(View.GONE);
			return;
		}

		LocationRequest locationRequest = LocationRequest.create();
		locationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);
		locationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS);
		locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

		LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
		Task<LocationSettingsResponse> task = LocationServices.getSettingsClient(this).checkLocationSettings(builder.build());
		task.addOnSuccessListener(this, locationSettingsResponse -> {
			btnEnableLocationServices.setText(getString(R.string.waiting_location));
			btnEnableLocationServicesOrbit.setText(getString(R.string.waiting_location));
			requestLocation();
		});

		task.addOnFailureListener(this, e -> {
			if (!requestSetting)
			{
				btnEnableLocationServices.setText(getString(R.string.location_service_enable));
				btnEnableLocationServicesOrbit.setText(getString(R.string.location_service_enable));
				btnEnableLocationServices.setVisibility(View.VISIBLE);
				btnEnableLocationServicesOrbit.setVisibility(View.VISIBLE);
				return;
			}

			if (e instanceof ResolvableApiException)
			{
				try
				{
					ResolvableApiException resolvable = (ResolvableApiException) e;
					// The dialog's answer arrives in onActivityResult under
					// REQUEST_CHECK_SETTINGS.
					resolvable.startResolutionForResult(MainActivity.this, REQUEST_CHECK_SETTINGS);
				}
				catch(IntentSender.SendIntentException sendEx)
				{
				}
			}
		});
	}

	/**
	 * Handles only the answer from the location settings dialog; on cancel the enable buttons
	 * appear only while no location is known.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == REQUEST_CHECK_SETTINGS)
		{
			switch (resultCode)
			{
			case Activity.RESULT_OK:
				btnEnableLocationServices.setText(getString(R.string.waiting_location));
				btnEnableLocationServicesOrbit.setText(getString(R.string.waiting_location));
				requestLocation();
				break;
			case Activity.RESULT_CANCELED:
				if (lastKnownLocation == null)
				{
					btnEnableLocationServices.setText(getString(R.string.location_service_enable));
					btnEnableLocationServicesOrbit.setText(getString(R.string.location_service_enable));
					btnEnableLocationServices.setVisibility(View.VISIBLE);
					btnEnableLocationServicesOrbit.setVisibility(View.VISIBLE);
				}
				break;
			}
		}
	}

	/**
	 * Needs neither location permission denied and a connected client; otherwise it does nothing.
	 */
	private void requestLocation()
	{
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED ||
				ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_DENIED)
			return;
		if (mGoogleApiClient != null && mGoogleApiClient.isConnected())
		{
			startLocationUpdates();
		}
	}

	/**
	 * Seeded in onConnected from the last known fix, which may be null, and replaced on each
	 * update.
	 */
	private Location lastKnownLocation;

	/**
	 * Format 0 is degrees-minutes-seconds and 1 is decimal degrees with six decimals, such as "LAT
	 * 48.858370°"; any other value gives degrees and decimal minutes. Accuracy and altitude are
	 * updated only when the fix has them.
	 */
	private void updateLocationInfo(Location location)
	{
		if (location == null)
			return;

		txtLat.setVisibility(View.VISIBLE);
		txtLng.setVisibility(View.VISIBLE);
		if (AppManager.getInstance().cordType == 0)
		{
			txtLat.setText(String.format("LAT  %s", UnitConverter.convertLatitudeToDMS(location.getLatitude())));
			txtLng.setText(String.format("LON  %s", UnitConverter.convertLongitudeToDMS(location.getLongitude())));
		}
		else if (AppManager.getInstance().cordType == 1)
		{
			txtLat.setText(String.format(Locale.US, "LAT  %f°", location.getLatitude()));
			txtLng.setText(String.format(Locale.US, "LON  %f°", location.getLongitude()));
		}
		else
		{
			txtLat.setText(String.format("LAT  %s", UnitConverter.convertCoordinateToDMM(location.getLatitude())));
			txtLng.setText(String.format("LON  %s", UnitConverter.convertCoordinateToDMM(location.getLongitude())));
		}

		double accuracy = location.getAccuracy();
		double altitude = location.getAltitude();
		if (AppManager.getInstance().isMetric)
		{
			if (location.hasAccuracy())
				txtAccuracy.setText(getFirstBoldSpannableString(String.format(Locale.US, "+/- %.1f", accuracy), "M"));
			if (location.hasAltitude())
				txtAlt.setText(getFirstBoldSpannableString(String.valueOf((int) altitude), "METER"));
		}
		else
		{
			if (location.hasAccuracy())
				txtAccuracy.setText(getFirstBoldSpannableString(String.format(Locale.US, "+/- %.1f", UnitConverter.meterToFeet(accuracy)), "FEET"));
			if (location.hasAltitude())
				txtAlt.setText(getFirstBoldSpannableString(String.valueOf((int) UnitConverter.meterToFeet(altitude)), "FEET"));
		}

		String density;
		// Thresholds apply to altitude in metres whatever unit is shown: 4000 gives "LOW", and a
		// fix with no altitude reads 0 and gives "IN NORM".
		if (altitude >= 5500)
			density = "VERY LOW";
		else if (altitude >= 3300)
			density = "LOW";
		else
			density = "IN NORM";
		txtDensity.setText(density);
	}

	/**
	 * Applies the bold typeface to the first part only and puts a space before a non-empty second
	 * part: ("50", "µT") gives "50 µT" with "50" bold.
	 */
	private SpannableString getFirstBoldSpannableString(String first, String second)
	{
		second = second.length() > 0 ? " " + second : second;
		SpannableString ssb = new SpannableString(first + second);
		CustomTypefaceSpan span = new CustomTypefaceSpan("", Typefaces.get(this, getString(R.string.font_arial_bold)));
		ssb.setSpan(span, 0, first.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return ssb;
	}

	/**
	 * Without force it returns when no location is known or the compass asks to skip; forced calls
	 * still need a location. It computes sun and moon events for the current UTC second, with the
	 * coordinates in radians: 45° becomes 0.7854.
	 */
	private void updateInfoLayout(boolean force)
	{
		if (!force)
			if (lastKnownLocation == null || compass.needSkipLocation())
				return;

		if (lastKnownLocation == null)
			return;


		DateTime utcTime = DateTime.now(DateTimeZone.UTC);
		int year = utcTime.getYear();
		int month = utcTime.getMonthOfYear();
		int day = utcTime.getDayOfMonth();
		int hour = utcTime.getHourOfDay();
		int minute = utcTime.getMinuteOfHour();
		int second = utcTime.getSecondOfMinute();

		final double convert = (Math.PI / 180.0);
		double geodeticLongitudeRad = lastKnownLocation.getLongitude() * convert;
		double geodeticLatitudeRad = lastKnownLocation.getLatitude() * convert;

		try
		{
			SunMoonCalculator smc = new SunMoonCalculator(year, month, day, hour, minute, second, geodeticLongitudeRad, geodeticLatitudeRad);
			smc.calcSunAndMoon();
			int[] sunrisetime = SunMoonCalculator.getDate(smc.sun.rise);
			int[] sunhightime = SunMoonCalculator.getDate(smc.sun.transit);
			int[] sunsettime = SunMoonCalculator.getDate(smc.sun.set);
			int[] moonrisetime = SunMoonCalculator.getDate(smc.moon.rise);
			int[] moonhightime = SunMoonCalculator.getDate(smc.moon.transit);
			int[] moonsettime = SunMoonCalculator.getDate(smc.moon.set);

			TextView txtSunRise = findViewById(R.id.txtSunRise);
			TextView txtSunTop = findViewById(R.id.txtSunTop);
			TextView txtSunSet = findViewById(R.id.txtSunSet);
			TextView txtMoonRise = findViewById(R.id.txtMoonRise);
			TextView txtMoonTop = findViewById(R.id.txtMoonTop);
			TextView txtMoonSet = findViewById(R.id.txtMoonSet);

			DateTimeFormatter fmt = AppManager.getInstance().isMetric ? TIME_FORMATTER_24 : TIME_FORMATTER_12;
			DateTime rise = getDateTimeGmt(sunrisetime);
			txtSunRise.setText(String.format("LOC %s\nGMT %s", getDateTimeLocal(rise).toString(fmt), rise.toString(fmt)));

			DateTime set = getDateTimeGmt(sunsettime);
			txtSunSet.setText(String.format("LOC %s\nGMT %s", getDateTimeLocal(set).toString(fmt), set.toString(fmt)));

			DateTime hight = getDateTimeGmt(sunhightime);
			txtSunTop.setText(String.format("LOC %s\nGMT %s", getDateTimeLocal(hight).toString(fmt), hight.toString(fmt)));

			DateTime mrise = getDateTimeGmt(moonrisetime);
			txtMoonRise.setText(String.format("LOC %s\nGMT %s", getDateTimeLocal(mrise).toString(fmt), mrise.toString(fmt)));

			DateTime mset = getDateTimeGmt(moonsettime);
			txtMoonSet.setText(String.format("LOC %s\nGMT %s", getDateTimeLocal(mset).toString(fmt), mset.toString(fmt)));

			DateTime mhight = getDateTimeGmt(moonhightime);
			txtMoonTop.setText(String.format("LOC %s\nGMT %s", getDateTimeLocal(mhight).toString(fmt), mhight.toString(fmt)));
		}
		catch (Exception ex)
		{

		}
	}

	/**
	 * Array slots 0 to 5 are year, month, day, hour, minute and second, read as UTC with zero
	 * milliseconds.
	 */
	private DateTime getDateTimeGmt(int[] time)
	{
		return new DateTime(time[0], time[1], time[2], time[3], time[4], time[5], 0, DateTimeZone.UTC);
	}

	/**
	 * Same instant, moved to the device's default time zone for the LOC line.
	 */
	private DateTime getDateTimeLocal(DateTime time)
	{
		return new DateTime(time.getMillis());
	}

	/**
	 * Hands the fix to the compass for its sun and moon markers and hides the enable buttons,
	 * unless the compass asks to skip.
	 */
	private void updateSunAndMoon()
	{
		if (lastKnownLocation == null)
			return;

		if (compass.needSkipLocation())
			return;

		btnEnableLocationServices.setVisibility(View.GONE);
		btnEnableLocationServicesOrbit.setVisibility(View.GONE);
		compass.setLocation(lastKnownLocation);
	}

	/**
	 * Registers this activity for connection callbacks; connect and disconnect follow onStart and
	 * onStop.
	 */
	protected synchronized void buildGoogleApiClient()
	{
		mGoogleApiClient = new GoogleApiClient.Builder(this).addConnectionCallbacks(this).addOnConnectionFailedListener(this).addApi(LocationServices.API).build();
	}

	/**
	 * Asks for a 10 s interval, accepts updates every 5 s at fastest, high accuracy, and a zero
	 * smallest displacement so no distance filter applies.
	 */
	protected void createLocationRequest()
	{
		mLocationRequest = new LocationRequest();
		mLocationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);
		mLocationRequest.setSmallestDisplacement(0);
		mLocationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS);
		mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
	}

	/**
	 * Proceeds when at least one location permission is granted and no request is flagged as
	 * active; failures from the API are only logged.
	 */
	protected void startLocationUpdates()
	{
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
				ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
			return;

		if(mRequestingLocationUpdates)
			return;

		try
		{
			//noinspection MissingPermission
			LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this).setResultCallback(new ResultCallback<Status>()
			{
				@Override
				public void onResult(Status status)
				{
					mRequestingLocationUpdates = true;
					Log.d("LocUpdates", "startLocationUpdates onResult");
				}
			});
		}
		catch (Exception exception)
		{
			Log.d("LocUpdates", "exeption =  " + exception.getLocalizedMessage());
			exception.printStackTrace();
		}
	}

	/**
	 * Callers check that the client is connected first; the flag is cleared only when the removal
	 * result arrives.
	 */
	protected void stopLocationUpdates()
	{
		LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this).setResultCallback(new ResultCallback<Status>()
		{
			@Override
			public void onResult(Status status)
			{
				mRequestingLocationUpdates = false;
			}
		});
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		mGoogleApiClient.connect();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		mGoogleApiClient.disconnect();
	}

	/**
	 * Starts updates and, when no fix is known yet and a permission is granted, takes the last
	 * known fix and checks settings without a prompt, so only the enable buttons appear.
	 */
	@Override
	public void onConnected(@Nullable Bundle bundle)
	{
		startLocationUpdates();

		if (lastKnownLocation == null)
		{
			if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
					ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
				return;

			lastKnownLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
			checkSettingsForLocationServices(false);
		}
	}

	@Override
	public void onLocationChanged(Location location)
	{
		if (location == null)
			return;

		// Builds the field model for the new fix and stores it in AppManager, where other code can
		// read declination for true north.
		AppManager.getInstance().geomagneticField = new GeomagneticField((float) location.getLatitude(), (float) location.getLongitude(), (float) location.getAltitude(), System.currentTimeMillis());

		lastKnownLocation = location;

		updateLocationInfo(lastKnownLocation);
		updateInfoLayout(false);
		updateSunAndMoon();
	}

	@Override
	public void onConnectionSuspended(int i)
	{
	}

	@Override
	public void onConnectionFailed(@NonNull ConnectionResult connectionResult)
	{
	}

	/**
	 * Places files under the public Pictures folder in a subfolder named by the app's folder_name
	 * string, named by a yyyyMMdd_HHmmss stamp, so two files made in the same second get the same
	 * name. An unknown type or a failed mkdirs returns null.
	 */
	private File getOutputMediaFile(int type)
	{
		File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), getString(R.string.folder_name));
		if (!mediaStorageDir.exists())
		{
			if (!mediaStorageDir.mkdirs())
			{
				Log.d("MyCameraApp", "failed to create directory");
				return null;
			}
		}

		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
		File mediaFile;

		if (type == MEDIA_TYPE_IMAGE)
			mediaFile = new File(mediaStorageDir.getPath() + File.separator + timeStamp + ".jpg");
		else if (type == MEDIA_TYPE_VIDEO)
			mediaFile = new File(mediaStorageDir.getPath() + File.separator + timeStamp + ".mp4");
		else
			return null;

		return mediaFile;
	}

	/**
	 * Inserts the media store row and asks the media scanner to index the file; any exception is
	 * only logged.
	 */
	private void addToGallery(File file, Uri contentUri, ContentValues values)
	{
		try
		{
			getContentResolver().insert(contentUri, values);

			MediaScannerConnection.scanFile(this, new String[] { file.getAbsolutePath() }, null, new MediaScannerConnection.OnScanCompletedListener()
			{
				public void onScanCompleted(String path, Uri uri)
				{
				}
			});
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Saves the filtered GPU frame, not a raw camera shot, into the same folder, rotated by
	 * screenDegree. The listener then records the file, flashes the thumbnail and registers the
	 * picture in the media store.
	 */
	private void takePicture()
	{
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
		String imageFileName = timeStamp + ".jpg";
		mGPUImageView.saveToPictures(getString(R.string.folder_name), imageFileName, screenDegree, new GPUImageView.OnPictureSavedListener()
		{
			@Override
			public void onPictureSaved(final File file)
			{
				FileManager.getInstance().addPhoto(file);
				displayImage(true);

				try
				{
					ContentValues values = new ContentValues();
					values.put(MediaStore.Images.Media.TITLE, getString(R.string.app_name));
					values.put(MediaStore.Images.Media.DESCRIPTION, getString(R.string.app_name));
					values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
					values.put(MediaStore.Images.ImageColumns.BUCKET_ID, file.toString().toLowerCase(Locale.US).hashCode());
					values.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, file.getName().toLowerCase(Locale.US));
					values.put("_data", file.getAbsolutePath());

					addToGallery(file, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * The screen stays portrait, so the controls and readouts are turned by -degree to read
	 * upright. A degree equal to lastScreenDegree is skipped.
	 */
	private void rotateViews(int degree)
	{
		if (degree == lastScreenDegree)
			return;
		lastScreenDegree = degree;

		// Each view gets the negative of the degree: at 90 the controls turn -90 so they read
		// upright while the layout stays portrait.
		View[] views = { btnInfo, btnSunMoon, btnCompass, btnAutoFocus, findViewById(R.id.btnGreenMode), btnFlash, btnSwitchCamera,
				findViewById(R.id.btnDiscard), btnCapture, btnRecord, imgAnim, imgGallery, txtZoom, txtExpPercent, txtDuration };
		for (View view : views)
			view.setRotation(-degree);
	}

	private void showInterstitial()
	{
		
	}

	private void initAdMob()
	{
 
	}
	
	private void loadAds()
	{
		
	}
}
