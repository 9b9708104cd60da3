/*
 * Checks the text DeviceInfo.buildDeviceInfo builds: device, OS and app version lines, a network
 * line only when the operator name is not empty, then a row of equals signs.
 */
package com.selletor.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {

    /** Device, OS and version lines; the network line only when the operator is known. */
    @Test
    public void buildsDeviceInfo() {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric's Build values are set so the device line can be predicted as "Acme Phone
        // 1".
        ShadowBuild.setManufacturer("Acme");
        ShadowBuild.setModel("Phone 1");
        // The app version 3.23 and version code 323 are written into the expected text, so they
        // must match what DeviceInfo reports.
        String head = "Device: Acme Phone 1\nOS: " + Build.VERSION.RELEASE
                + "\nAppVersion: 3.23 / App Version Code: 323\n";
        String end = "==============================\n";
        // An empty operator name leaves out the network line altogether.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperatorName("");
        assertEquals(head + end, DeviceInfo.buildDeviceInfo(app));
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperatorName("Carrier");
        assertEquals(head + "Network Provider: Carrier\n" + end, DeviceInfo.buildDeviceInfo(app));
    }
}
