/*
 * Robolectric tests for DeviceIdProvider: each pick resets its static cachedId by reflection, sets
 * the Android ID through the content resolver and reads getDeviceId. They show that a missing ID
 * and "id2" give the same value, that "id3" and "id4" differ from it and from each other, and that
 * a cached value survives a later Android ID change. A null context still yields the missing-ID
 * value and logs one error carrying a NullPointerException.
 */
package com.torlelin.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.provider.Settings;
import android.util.Log;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class DeviceIdProviderTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void clearCache() throws Exception {
        Field cachedId = DeviceIdProvider.class.getDeclaredField("cachedId");
        cachedId.setAccessible(true);
        // The null target works because cachedId is static, and null forces the next getDeviceId
        // call to compute afresh.
        cachedId.set(null, null);
    }

    // Computes a fresh pick for the given Android ID.
    private String pick(String androidId) throws Exception {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
        // Clearing after writing the setting makes getDeviceId read the new Android ID rather than
        // an earlier cached pick.
        clearCache();
        return DeviceIdProvider.getDeviceId(app);
    }

    @Test
    public void picksByAndroidIdAndKeepsTheFirstPick() throws Exception {
        String noId = pick(null);
        // "id2" has index 0, "id3" index 1, "id4" index 2.
        assertEquals(noId, pick("id2"));
        String first = pick("id3");
        assertNotEquals(first, noId);
        assertNotEquals(first, pick("id4"));

        String kept = pick("id3");
        assertEquals(first, kept);
        // The cache is deliberately left filled, so assertSame proves the cached instance is
        // returned and "id4" is never read.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "id4");
        assertSame(kept, DeviceIdProvider.getDeviceId(app));
    }

    @Test
    public void nullContextFallsBackToTheFirstCandidateAndLogsTheFailure() throws Exception {
        String noId = pick(null);
        // pick(null) filled the cache, so it is cleared again to make the null-context call
        // compute its own value.
        clearCache();
        // Clearing the log leaves only the entries written by the null-context call for the count
        // below.
        ShadowLog.clear();

        assertEquals(noId, DeviceIdProvider.getDeviceId(null));
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        assertEquals(1, logs.size());
        assertEquals(Log.ERROR, logs.get(0).type);
        assertTrue(logs.get(0).throwable instanceof NullPointerException);
    }

    @Test
    public void constantIsFourCharactersAndStable() {
        String constant = DeviceIdProvider.getConstant();
        assertEquals(4, constant.length());
        assertFalse(constant.isBlank());
        // assertSame checks that repeated calls return the same instance, not merely equal text.
        assertSame(constant, DeviceIdProvider.getConstant());
    }
}
