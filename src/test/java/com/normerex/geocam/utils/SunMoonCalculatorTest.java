/*
 * Checks SunMoonCalculator against reference ephemerides at three places, and checks getDate's
 * conversion of Julian days to calendar fields. A calculator is built for a UTC instant and an
 * observer, and calcSunAndMoon fills its sun and moon ephemerides. Each body is then compared for
 * azimuth within one degree and for rise, transit and set within a few minutes.
 */
package com.normerex.geocam.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SunMoonCalculatorTest {
    /**
     * One minute as a fraction of a day, since rise, transit and set are Julian days.
     */
    private static final double MINUTE = 1.0 / 1440;

    /**
     * Reference values from the astronomy-engine npm package for the observer's day: azimuth in
     * degrees at the instant, then rise, transit and set as Julian days, for the Sun then the Moon.
     */
    private static void check(double lat, double lon, int[] utc, double[] sun, double[] moon) {
        // Seconds are 0, and the angles go in as radians, longitude before latitude.
        SunMoonCalculator calculator = new SunMoonCalculator(utc[0], utc[1], utc[2], utc[3], utc[4], 0, Math.toRadians(lon), Math.toRadians(lat));
        calculator.calcSunAndMoon();
        check(calculator.sun, sun, 2 * MINUTE);
        // The Moon gets five minutes against the Sun's two. Events are those of the observer's
        // day, so the Moon's set can precede its rise: in London, set 2460486.80339 comes before
        // rise 2460487.46323.
        check(calculator.moon, moon, 5 * MINUTE);
    }

    private static void check(SunMoonCalculator.Ephemeris body, double[] expected, double tolerance) {
        assertEquals(expected[0], Math.toDegrees(body.azimuth), 1);
        assertEquals(expected[1], body.rise, tolerance);
        assertEquals(expected[2], body.transit, tolerance);
        assertEquals(expected[3], body.set, tolerance);
    }

    @Test
    public void sunAndMoonMatchTheReferenceAtThreePlaces() {
        check(51.5074, -0.1278, new int[] { 2024, 6, 25, 12, 0 },
                new double[] { 178.401, 2460486.65594, 2460487.00228, 2460487.34851 },
                new double[] { 291.749, 2460487.46323, 2460486.62246, 2460486.80339 });
        check(-33.8688, 151.2093, new int[] { 2025, 1, 10, 3, 0 },
                new double[] { 309.694, 2460685.28826, 2460685.58515, 2460685.88183 },
                new double[] { 79.381, 2460685.74182, 2460685.94850, 2460685.12055 });
        check(40.7128, -74.0060, new int[] { 2023, 11, 5, 18, 30 },
                new double[] { 210.327, 2460253.97971, 2460254.19416, 2460254.40827 },
                new double[] { 295.907, 2460254.69134, 2460253.96531, 2460254.27557 });
    }

    @Test
    public void getDateCrossesMonthEndsAndLeapDaysAndRejectsMissingEvents() {
        // 2024-02-29 00:00 UTC is JD 2460369.5
        assertArrayEquals(new int[] { 2024, 2, 29, 12, 30, 15 }, SunMoonCalculator.getDate(2460369.5 + (12 * 3600 + 30 * 60 + 15) / 86400.0));
        // 0.2 s before 1 March rounds up to midnight, carrying past the leap day into March; one
        // second before 2024 stays in 2023.
        assertArrayEquals(new int[] { 2024, 3, 1, 0, 0, 0 }, SunMoonCalculator.getDate(2460370.5 - 0.2 / 86400));
        assertArrayEquals(new int[] { 2023, 12, 31, 23, 59, 59 }, SunMoonCalculator.getDate(2460310.5 - 1 / 86400.0));
        // A NaN Julian day, as for an event that does not occur, gives day 0.
        assertEquals(0, SunMoonCalculator.getDate(Double.NaN)[2]);
    }
}
