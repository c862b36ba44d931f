/*
 * Turns accelerometer and magnetometer readings into a compass heading plus pitch and roll, and
 * drives the on-screen views with them. Each sensor event smooths the latest reading, rebuilds the
 * orientation and at once rotates the arrow and updates the heading text. A 200 ms timer started
 * by start draws the pitch and roll from the most recent event. Once setLocation has computed sun
 * and moon azimuths, their markers are placed and rotated relative to the heading too. The roll
 * and pitch setters must run before start, because update uses those views without checks.
 */
package com.normerex.geocam.utils;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.normerex.geocam.widgets.RollPitchView;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class Compass implements SensorEventListener {
    private SensorManager sensorManager;
    private Sensor gsensor;
    private Sensor msensor;

    /**
     * Low-pass filtered sensor vectors. They start at zero and carry over from one event to the
     * next for each sensor type.
     */
    private float[] mGravity = new float[3];
    private float[] mGeomagnetic = new float[3];

    /**
     * Heading in degrees in [0, 360). onSensorChanged writes it, and the arrow, text and marker
     * code read it.
     */
    private float azimuth = 0f;
    /**
     * The angle the arrow was last animated to, so the next animation can start from there.
     */
    private float currentAzimuth = 0;
    private float currentSunAzimuth = 0;
    private float currentMoonAzimuth = 0;

    private float sunAngle;
    private float moonAngle;

    /**
     * skipLocation throttles setLocation. hasLocation stays false until the sun and moon angles
     * have been computed once.
     */
    private boolean skipLocation = false;
    private boolean hasLocation = false;

    private ConstraintLayout.LayoutParams sunViewLP;
    private ConstraintLayout.LayoutParams moonViewLP;

    float roll;
    float pitch;

    private TextView azimuthTextView;
    private ImageView arrowImageView;
    private TextView txtRoll;
    private TextView txtPitch;
    private RollPitchView rollView;
    private RollPitchView pitchView;
    private View sunView;
    private View moonView;
    private View divSun;
    private View divMoon;

    public Compass(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        gsensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        msensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
    }

    private Handler handler;

    /**
     * The Handler binds to the looper of the calling thread. start must therefore run on a thread
     * with a looper, normally the UI thread, so that update can touch the views.
     */
    private void startimer() {

        handler = new Handler();
        handler.post(timerRunnable);

    }

    /**
     * Needs startimer to have run first, because the handler is created there.
     */
    private void stopTimer() {
        handler.removeCallbacks(timerRunnable);
    }

    private final Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            update();

            // Reposts itself, so updates continue every 200 ms until stopTimer removes it.
            handler.postDelayed(this, 200);
        }
    };

    private void update() {
        // The text shows the values negated, while the indicator views get the raw angle shifted
        // by 180: a roll of 15 shows "-15.0" and sets 195.
        txtRoll.setText(String.format(Locale.US, "%.1f", roll * -1));
        txtPitch.setText(String.format(Locale.US, "%.1f", pitch * -1));

        rollView.setDegrees(roll + 180);
        pitchView.setDegrees(pitch + 180);
    }

    public void start() {
        // Both sensors feed this one listener at game rate.
        sensorManager.registerListener(this, gsensor, SensorManager.SENSOR_DELAY_GAME);
        sensorManager.registerListener(this, msensor, SensorManager.SENSOR_DELAY_GAME);
        startimer();
    }

    public void stop() {
        stopTimer();
        sensorManager.unregisterListener(this);
    }

    /**
     * Each animation starts at the angle stored by the previous call, moved by whole turns to
     * take the shorter way, and lasts 500 ms. fillAfter keeps the end rotation. Sun and moon
     * markers are only moved once a location has produced their angles.
     */
    private void adjustArrow() {
        if (arrowImageView == null) {
            return;
        }

        if (hasLocation) {
            // circleAngle places each marker on its circle at its sky azimuth measured from the
            // current heading; requestLayout applies the change.
            sunViewLP.circleAngle = sunAngle - azimuth;
            moonViewLP.circleAngle = moonAngle - azimuth;
            sunView.requestLayout();
            moonView.requestLayout();

            // The sun divider rotates the same way as the arrow below, here to sunAngle - azimuth;
            // the moon divider does the same with moonAngle.
            currentSunAzimuth = nearestTurn(currentSunAzimuth, azimuth - sunAngle);
            Animation anSun = new RotateAnimation(-currentSunAzimuth, sunAngle - azimuth,
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);

            currentSunAzimuth = azimuth - sunAngle;

            anSun.setDuration(500);
            anSun.setRepeatCount(0);
            anSun.setFillAfter(true);

            divSun.startAnimation(anSun);

            currentMoonAzimuth = nearestTurn(currentMoonAzimuth, azimuth - moonAngle);
            Animation anMoon = new RotateAnimation(-currentMoonAzimuth, moonAngle - azimuth,
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);

            currentMoonAzimuth = azimuth - moonAngle;

            anMoon.setDuration(500);
            anMoon.setRepeatCount(0);
            anMoon.setFillAfter(true);

            divMoon.startAnimation(anMoon);
        }

        // The previous end angle is first shifted by whole turns to within 180° of the new
        // heading, so the arrow takes the short way. Going from 350 to 10 gives nearestTurn(350,
        // 10) = -10 and an animation from 10° to -10°, a 20° turn instead of 340°.
        currentAzimuth = nearestTurn(currentAzimuth, azimuth);
        Animation anim = new RotateAnimation(-currentAzimuth, -azimuth,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        currentAzimuth = azimuth;

        anim.setDuration(500);
        anim.setRepeatCount(0);
        anim.setFillAfter(true);

        arrowImageView.startAnimation(anim);
    }

    /** The angle, moved by whole turns, that lies within 180 degrees of target. */
    private static float nearestTurn(float angle, float target) {
        // Example: angle 350, target 10: ((340 % 360) + 540) % 360 - 180 = -20, so the result is
        // -10. Adding 540 keeps the operand positive when Java's % gives a negative remainder.
        return target + ((angle - target) % 360 + 540) % 360 - 180;
    }

    private void adjustText() {
        if (azimuthTextView != null) {
            // The heading is truncated, not rounded: 359.7 shows as "359°N".
            String symbol = UnitConverter.headingSymbol((int)azimuth);
            String text = String.format(Locale.US, "%d°%s", (int)azimuth, symbol);
            azimuthTextView.setText(text);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        // Each new reading adds 3% to the filtered value, which smooths jitter at the cost of lag.
        // Right after start the vectors climb slowly from zero.
        final float alpha = 0.97f;
        synchronized (this) {
            // low-pass filter on the raw sensor readings
            if (sensorEvent.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                mGravity[0] = alpha * mGravity[0] + (1 - alpha) * sensorEvent.values[0];
                mGravity[1] = alpha * mGravity[1] + (1 - alpha) * sensorEvent.values[1];
                mGravity[2] = alpha * mGravity[2] + (1 - alpha) * sensorEvent.values[2];
            }

            if (sensorEvent.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                mGeomagnetic[0] = alpha * mGeomagnetic[0] + (1 - alpha) * sensorEvent.values[0];
                mGeomagnetic[1] = alpha * mGeomagnetic[1] + (1 - alpha) * sensorEvent.values[1];
                mGeomagnetic[2] = alpha * mGeomagnetic[2] + (1 - alpha) * sensorEvent.values[2];
            }

            float r[] = new float[9];
            float i[] = new float[9];
            // Uses the latest filtered values of both sensors, whichever one fired. It fails when
            // the vectors are too small, as just after start, and then nothing is updated.
            boolean success = SensorManager.getRotationMatrix(r, i, mGravity, mGeomagnetic);
            if (success) {
                float orientation[] = new float[3];
                SensorManager.getOrientation(r, orientation);
                // getOrientation gives the azimuth in radians from -π to π, so this value is -180
                // to 180 before correction.
                azimuth = (float) Math.toDegrees(orientation[0]);
                if (AppManager.getInstance().isTrueNorth && AppManager.getInstance().geomagneticField != null) {
                    // Declination is added only when true north is chosen and a field model
                    // exists; otherwise the magnetic heading is used.
                    azimuth += AppManager.getInstance().geomagneticField.getDeclination();
                }
                // Brings the value into [0, 360): -30 becomes 330 and 30 stays 30.
                azimuth = (azimuth + 360) % 360;

                adjustArrow();
                adjustText();

                // Pitch and roll are only stored here; the timer's update displays them.
                pitch = (float) Math.toDegrees(orientation[1]);
                roll = (float) Math.toDegrees(orientation[2]);
            }
        }

    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }

    public void setAzimuthTextView(TextView textView) {
        azimuthTextView = textView;
    }

    public void setArrowImageView(ImageView imageView) {
        arrowImageView = imageView;
    }

    public void setRollPitchViews(RollPitchView rollView, RollPitchView pitchView, TextView txtRoll, TextView txtPitch) {
        this.rollView = rollView;
        this.pitchView = pitchView;
        this.txtRoll = txtRoll;
        this.txtPitch = txtPitch;
    }

    public void setSunMoonDiv(View divSun, View divMoon) {
        this.divSun = divSun;
        this.divMoon = divMoon;
    }

    public void setSunView(View sunView) {
        this.sunView = sunView;
        sunViewLP = (ConstraintLayout.LayoutParams)sunView.getLayoutParams();
    }

    public void setMoonView(View moonView) {
        this.moonView = moonView;
        moonViewLP = (ConstraintLayout.LayoutParams)moonView.getLayoutParams();
    }

    public void setLocation(Location location) {
        // Once a location has been used, further ones are ignored for ten minutes. A null location
        // is ignored without starting that wait.
        if (skipLocation || location == null) {
            return;
        }

        skipLocation = true;
        // The flag is set before the calculation, so a failure below still blocks new locations
        // for ten minutes.
        new Handler().postDelayed(() -> skipLocation = false, 10 * 60 * 1000);

        try {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
            // The calculator gets the current UTC date and time and longitude and latitude in
            // radians. The month is moved from Calendar's zero-based value to 1–12.
            SunMoonCalculator smCalculator =
                    new SunMoonCalculator(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1,
                            calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE),
                            calendar.get(Calendar.SECOND), location.getLongitude() * Math.PI / 180, location.getLatitude() * Math.PI / 180);
            smCalculator.calcSunAndMoon();
            // 57.29577951308232 is 180/π and turns the returned radians into degrees.
            sunAngle = (float) (smCalculator.sun.azimuth * 57.29577951308232);
            moonAngle = (float) (smCalculator.moon.azimuth * 57.29577951308232);

            // Reached only when the calculation did not throw; on an exception the old angles and
            // flag stay.
            hasLocation = true;
        } catch (Exception e) {
        }
    }

    public boolean needSkipLocation() {
        return skipLocation;
    }
}
