/*
 * Robolectric tests for SdkUtil covering the release-version check, hex digests, date formatting
 * in the default time zone and the two clock readings. Tests that change the default zone restore
 * it afterwards.
 */
package com.torlelin.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class SdkUtilTest {

    /**
     * Captured when JUnit builds the test instance, before the test body changes the default zone.
     */
    private final TimeZone defaultZone = TimeZone.getDefault();

    @After
    public void restoreTimeZone() {
        TimeZone.setDefault(defaultZone);
    }

    @Test
    public void lollipopOrLaterComparesTheWholeMajorVersion() {
        ShadowBuild.setVersionRelease("4.4");
        assertFalse(SdkUtil.isLollipopOrLater());
        ShadowBuild.setVersionRelease("5.0");
        assertTrue(SdkUtil.isLollipopOrLater());
        // "10" passing shows the major version is compared as a number, since as text "10" sorts
        // before "5".
        ShadowBuild.setVersionRelease("10");
        assertTrue(SdkUtil.isLollipopOrLater());
    }

    @Test
    public void digestHexGivesTwoLowercaseDigitsAByte() {
        // The 32 digits are two lowercase hex characters for each of 16 digest bytes.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", SdkUtil.digestHex("abc"));
        assertThrows(NullPointerException.class, () -> SdkUtil.digestHex(null));
    }

    @Test
    public void formatDateUsesTheDefaultTimeZone() {
        // 1970 is not a leap year, so 365 days reach 1 January 1971, and 3723000 ms adds 1 h 2 min
        // 3 s.
        long time = 365L * 24 * 3600 * 1000 + 3723000L;
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        assertEquals("01/01/1971 01:02:03", SdkUtil.formatDate(time));
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+02:00"));
        // Moving the zone to GMT+2 shifts the same instant from 01:02:03 to 03:02:03.
        assertEquals("01/01/1971 03:02:03", SdkUtil.formatDate(time));
    }

    @Test
    public void clockReadingsMeasureAnInterval() throws InterruptedException {
        int seconds = SdkUtil.currentSeconds();
        int millis = SdkUtil.currentMillis();
        Thread.sleep(1100);
        int elapsedMillis = SdkUtil.currentMillis() - millis;
        int elapsedSeconds = SdkUtil.currentSeconds() - seconds;
        // The lower bounds allow 1 ms and 1 s of truncation across the 1100 ms sleep, and the
        // upper bounds allow slow runners.
        assertTrue(elapsedMillis >= 1099 && elapsedMillis < 10000);
        assertTrue(elapsedSeconds >= 1 && elapsedSeconds <= 10);
    }
}
