/*
 * Converts coordinates into degree-minute-second and degree-decimal-minute text. It scales speeds,
 * distances and pressure by fixed factors and maps headings to the eight compass points. Every
 * method is static and keeps no state.
 */
package com.normerex.geocam.utils;

import java.math.RoundingMode;
import java.text.NumberFormat;

public class UnitConverter {
    /**
     * These are rounded factors; mphToKmh uses the exact 1.609344 instead. Example: 10 m/s gives
     * 22.3 mph.
     */
    public static double METERPERSECOND_TO_MPH = 2.23;
    public static double METERPERSECOND_TO_KMH = 3.6;
    public static double KMH_TO_MPH = 0.62;
    public static double MILLIBARS_PER_IN = 0.0295301;
    public static double METER_TO_MILE = 0.0006214;
    public static double METER_TO_KM = 0.001;
    public static double METER_TO_FEET = 3.2808399;
    public static double FEET_TO_METER = 0.3048;

    /**
     * Works on the absolute value, truncates each part and adds N or S from the sign. Example:
     * -12.5 gives 12°, 30.0 minutes and 0 seconds, written as "12°30'0'' S". Exactly 0 returns a
     * fixed string with no hemisphere letter.
     */
    public static String convertLatitudeToDMS(double latitude) {
        if (latitude == 0)
            return "00°00'00''";

        double absLatitude = latitude;
        if (latitude < 0)
            absLatitude = -1 * latitude;

        int g = (int) absLatitude;
        double minutes = Math.abs(absLatitude - g) * 60;
        int m = (int) minutes;
        int s = (int) (Math.abs(minutes - m) * 60);
        return String.format(latitude < 0 ? "%d°%d'%d'' S" : "%d°%d'%d'' N", g, m, s);
    }

    /**
     * Same steps as convertLatitudeToDMS, with E for positive and W for negative values.
     */
    public static String convertLongitudeToDMS(double longitude) {
        if (longitude == 0)
            return "00°00'00''";

        double absLongitude = longitude;
        if (longitude < 0)
            absLongitude = -1 * longitude;

        int g = (int) absLongitude;
        double minutes = Math.abs(absLongitude - g) * 60;
        int m = (int) minutes;
        int s = (int) (Math.abs(minutes - m) * 60);
        return String.format(longitude < 0 ? "%d°%d'%d'' W" : "%d°%d'%d'' E", g, m, s);
    }

    /**
     * Degrees are truncated toward zero, so the sign is added separately: -0.5 gives degrees 0, 30
     * minutes and "-0°30'". Minutes keep at most three decimals rounded up, so 30.0001 becomes
     * "30.001". The decimal separator follows the default locale.
     */
    public static String convertCoordinateToDMM(double coordinate) {
        if (coordinate == 0)
            return "00°00.00";

        int degrees = (int) coordinate;

        double mins = Math.abs(coordinate - degrees) * 60;

        NumberFormat numberFormat = NumberFormat.getNumberInstance();
        numberFormat.setMaximumFractionDigits(3);
        numberFormat.setRoundingMode(RoundingMode.UP);
        numberFormat.setGroupingUsed(false);
        String minStr = numberFormat.format(mins);

        return String.format("%s%d°%s'", coordinate < 0 ? "-" : "", Math.abs(degrees), minStr);
    }

    public static double millibarsToPoundsPerInch(double millibars) {
        // Example: 1013.25 mbar gives about 29.92.
        return millibars * MILLIBARS_PER_IN;
    }

    public static double mpsToMph(double mps) {
        return mps * METERPERSECOND_TO_MPH;
    }

    public static double mpsToKmh(double mps) {
        return mps * METERPERSECOND_TO_KMH;
    }

    public static double meterToMiles(double meter) {
        return meter * METER_TO_MILE;
    }

    public static double meterToKm(double meter) {
        return meter * METER_TO_KM;
    }

    public static double feetToMeter(double feet) {
        return feet * FEET_TO_METER;
    }

    public static double meterToFeet(double meter) {
        return meter * METER_TO_FEET;
    }

    public static double mphToKmh(double mph) {
        return mph * 1.609344;
    }

    /**
     * Eight sectors, each about 45° wide and centred on its point: 22 is N, 23 NE, 338 NW and 339
     * N.
     */
    public static String headingSymbol(int heading) {
        if (heading >= 339 || heading <= 22)
            return "N";

        if (heading > 22 && heading <= 68)
            return "NE";

        if (heading > 68 && heading <= 113)
            return "E";

        if (heading > 113 && heading <= 158)
            return "SE";

        if (heading > 158 && heading <= 203)
            return "S";

        if (heading > 203 && heading <= 248)
            return "SW";

        if (heading > 248 && heading <= 293)
            return "W";

        if (heading > 293 && heading <= 338)
            return "NW";

        return "";
    }
}
