package com.normerex.geocam.utils;

/**
 * Sun and Moon for an observer. calcSunAndMoon() gives each body's azimuth at the given instant
 * and the rise, transit (highest point) and set of the observer's day, local midnight to midnight
 * at the observer's longitude, as Julian days (UT). Positions come from low-precision formulas,
 * about 0.01 degree for the Sun and a few tenths for the Moon.
 */
public class SunMoonCalculator {
    private static final double DEG = Math.PI / 180;
    private static final double J2000 = 2451545.0;
    // The day is searched in 15 minute steps, each sign change refined by bisection.
    private static final double STEP = 1.0 / 96;

    public static class Ephemeris {
        /** Radians, from north through east. */
        public double azimuth;
        /** NaN when the event does not happen that day. */
        public double rise = Double.NaN;
        public double transit = Double.NaN;
        public double set = Double.NaN;
    }

    public Ephemeris sun = new Ephemeris();
    public Ephemeris moon = new Ephemeris();

    private final double jd;
    private final double obsLon;
    private final double obsLat;

    /**
     * The instant is in UTC with month 1-12. Longitude (east positive) and latitude (north
     * positive) are in radians.
     */
    public SunMoonCalculator(int year, int month, int day, int hour, int minute, int second, double obsLon, double obsLat) {
        if (month < 3) {
            year--;
            month += 12;
        }
        int a = year / 100;
        int b = 2 - a + a / 4;
        jd = Math.floor(365.25 * (year + 4716)) + Math.floor(30.6001 * (month + 1)) + day + b - 1524.5
                + (hour + minute / 60.0 + second / 3600.0) / 24;
        this.obsLon = obsLon;
        this.obsLat = obsLat;
    }

    public void calcSunAndMoon() {
        // Local mean midnight before the instant, in UT.
        double lonDays = obsLon / (2 * Math.PI);
        double dayStart = Math.floor(jd + lonDays - 0.5) + 0.5 - lonDays;
        sun = calc(false, dayStart);
        moon = calc(true, dayStart);
    }

    private Ephemeris calc(boolean isMoon, double dayStart) {
        Ephemeris e = new Ephemeris();
        e.azimuth = horizontal(isMoon, jd)[0];
        double[] prev = horizontal(isMoon, dayStart);
        for (int i = 0; i < 96; i++) {
            double t = dayStart + i * STEP;
            double[] next = horizontal(isMoon, t + STEP);
            if (prev[1] < 0 && next[1] >= 0)
                e.rise = refine(isMoon, t, 1);
            else if (prev[1] >= 0 && next[1] < 0)
                e.set = refine(isMoon, t, 1);
            // The hour angle passes from negative to positive at the upper transit; its jump
            // from +180 to -180 degrees goes the other way.
            if (prev[2] < 0 && next[2] >= 0)
                e.transit = refine(isMoon, t, 2);
            prev = next;
        }
        return e;
    }

    /** The time within [t, t + STEP] where value index of horizontal() changes sign. */
    private double refine(boolean isMoon, double t, int index) {
        double low = t;
        double high = t + STEP;
        boolean lowNegative = horizontal(isMoon, low)[index] < 0;
        for (int i = 0; i < 20; i++) {
            double mid = (low + high) / 2;
            if ((horizontal(isMoon, mid)[index] < 0) == lowNegative)
                low = mid;
            else
                high = mid;
        }
        return (low + high) / 2;
    }

    /** {azimuth, altitude above the rise/set altitude, hour angle in -PI..PI}, in radians. */
    private double[] horizontal(boolean isMoon, double t) {
        double[] eq = isMoon ? moonPosition(t) : sunPosition(t);
        double gmst = (280.46061837 + 360.98564736629 * (t - J2000)) * DEG;
        double ha = Math.IEEEremainder(gmst + obsLon - eq[0], 2 * Math.PI);
        double dec = eq[1];
        double altitude = Math.asin(Math.sin(obsLat) * Math.sin(dec) + Math.cos(obsLat) * Math.cos(dec) * Math.cos(ha));
        double azimuth = Math.atan2(Math.sin(ha), Math.cos(ha) * Math.sin(obsLat) - Math.tan(dec) * Math.cos(obsLat)) + Math.PI;
        return new double[] { azimuth, altitude - eq[2], ha };
    }

    /** {right ascension, declination, rise/set altitude}: refraction and semidiameter. */
    private static double[] sunPosition(double t) {
        double n = t - J2000;
        double g = (357.528 + 0.9856003 * n) * DEG;
        double lambda = (280.460 + 0.9856474 * n + 1.915 * Math.sin(g) + 0.020 * Math.sin(2 * g)) * DEG;
        return equatorial(lambda, 0, n, -0.833 * DEG);
    }

    /** The main periodic terms of the Moon; its rise/set altitude allows for parallax too. */
    private static double[] moonPosition(double t) {
        double n = t - J2000;
        double c = n / 36525;
        double lambda = 218.32 + 481267.881 * c
                + 6.29 * sinDeg(135.0 + 477198.87 * c) - 1.27 * sinDeg(259.3 - 413335.36 * c)
                + 0.66 * sinDeg(235.7 + 890534.22 * c) + 0.21 * sinDeg(269.9 + 954397.74 * c)
                - 0.19 * sinDeg(357.5 + 35999.05 * c) - 0.11 * sinDeg(186.5 + 966404.03 * c);
        double beta = 5.13 * sinDeg(93.3 + 483202.02 * c) + 0.28 * sinDeg(228.2 + 960400.89 * c)
                - 0.28 * sinDeg(318.3 + 6003.15 * c) - 0.17 * sinDeg(217.6 - 407332.21 * c);
        double parallax = 0.9508 + 0.0518 * cosDeg(135.0 + 477198.87 * c) + 0.0095 * cosDeg(259.3 - 413335.36 * c)
                + 0.0078 * cosDeg(235.7 + 890534.22 * c) + 0.0028 * cosDeg(269.9 + 954397.74 * c);
        return equatorial(lambda * DEG, beta * DEG, n, (0.7275 * parallax - 0.5667) * DEG);
    }

    private static double[] equatorial(double lambda, double beta, double n, double riseAltitude) {
        double eps = (23.439 - 0.0000004 * n) * DEG;
        double ra = Math.atan2(Math.sin(lambda) * Math.cos(eps) - Math.tan(beta) * Math.sin(eps), Math.cos(lambda));
        double dec = Math.asin(Math.sin(beta) * Math.cos(eps) + Math.cos(beta) * Math.sin(eps) * Math.sin(lambda));
        return new double[] { ra, dec, riseAltitude };
    }

    private static double sinDeg(double degrees) {
        return Math.sin(degrees * DEG);
    }

    private static double cosDeg(double degrees) {
        return Math.cos(degrees * DEG);
    }

    /**
     * {year, month 1-12, day, hour, minute, second} in UTC, to the nearest second. NaN gives
     * day 0, which is no valid date.
     */
    public static int[] getDate(double jd) {
        double j = Math.rint((jd + 0.5) * 86400) / 86400;
        int z = (int) Math.floor(j);
        double f = j - Math.floor(j);
        int a = z;
        if (z >= 2299161) {
            int alpha = (int) ((z - 1867216.25) / 36524.25);
            a = z + 1 + alpha - alpha / 4;
        }
        int b = a + 1524;
        int c = (int) ((b - 122.1) / 365.25);
        int d = (int) (365.25 * c);
        int e = (int) ((b - d) / 30.6001);
        int day = (int) (b - d - (int) (30.6001 * e) + f);
        int month = e < 14 ? e - 1 : e - 13;
        int year = month > 2 ? c - 4716 : c - 4715;
        int seconds = (int) Math.rint(f * 86400);
        return new int[] { year, month, day, seconds / 3600, seconds / 60 % 60, seconds % 60 };
    }
}
