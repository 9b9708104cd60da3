/*
 * Robolectric tests for three classes in this package, each built directly with the test
 * application or the main looper. The tests read their results from a returned record's field,
 * from continuation return values, or from ShadowLog, so they depend on the exact log tags and
 * message texts the classes write. The first test also bounds wall time, so slow fallback handling
 * fails it.
 */
package com.google.android.gms.gass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.google.android.gms.internal.ads.zzbm;
import com.google.android.gms.internal.ads.zzbs;
import com.google.android.gms.internal.ads.zzsr;
import com.google.android.gms.tasks.Tasks;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GassTest {

    /** Without a reachable service zze answers the fallback at once, not after its timeout. */
    @Test
    public void unreachableServiceGivesFallback() throws Exception {
        // The start time is in nanoseconds and is divided down to milliseconds below. A response
        // that arrives only after a long wait, 4000 ms or more, fails the check.
        long begin = System.nanoTime();
        zzbs.zza response = new zze(RuntimeEnvironment.getApplication(), "key", "name").a(0);
        assertTrue((System.nanoTime() - begin) / 1_000_000 < 4000);
        // The flags field is read by reflection with access forced, and 32768 is the exact value
        // the response must carry.
        Field flags = zzbs.zza.class.getDeclaredField("flags");
        flags.setAccessible(true);
        assertEquals(32768L, flags.getLong(response));
    }

    /** zza logs the attempt when the task succeeded and answers false when it failed. */
    @Test
    public void continuationLogsAttemptOnSuccess() throws Exception {
        // One continuation gets a succeeded task and the other a failed one, so exactly one log
        // line is expected afterwards.
        assertEquals(true, new zza(new zzbm.zza.zza_2(), 3).then(Tasks.forResult(new zzsr())));
        assertEquals(false, new zza(new zzbm.zza.zza_2(), 4).then(Tasks.forException(new Exception())));
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("zzsr");
        assertEquals(1, logs.size());
        // The event number 3 is the first continuation's constructor argument, which tells its
        // line apart from the failed call's 4.
        assertEquals("event 3, 0 bytes", logs.get(0).msg);
    }

    /** zzf hands a blocked-impression record for this package to zzh. */
    @Test
    public void blockedImpressionGoesToSender() {
        // The main looper is idled before the log is read, so any work the call posted to it has
        // run.
        new zzf(RuntimeEnvironment.getApplication(), Looper.getMainLooper()).a("late");
        ShadowLooper.idleMainLooper();
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("GassClient");
        assertEquals(1, logs.size());
        // endsWith leaves the log's leading text unchecked. The argument "late" must reappear as
        // the reason's string, next to this app's package name.
        assertTrue(logs.get(0).msg, logs.get(0).msg.endsWith("dropped zzddn{packageName=maheshmanseta.app.statussaver,"
                + " type=BLOCKED_IMPRESSION, reason=zzddh{string=late, reason=BLOCKED_REASON_BACKGROUND}}"));
    }
}
