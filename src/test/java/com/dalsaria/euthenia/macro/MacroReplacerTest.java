/*
 * Checks that replaceMacros rewrites each supported macro spelling from device data and leaves
 * unknown markers as they are. The test fixes the Android ID and IMEI through Robolectric,
 * initialises the manager, then compares against MD5 hashes computed here. The six MAC spellings
 * all become the hash of the device MAC, %dm% becomes the package name, the four Android ID
 * spellings become the hash of the Android ID, __IMEI__ becomes the IMEI hash, and __REQUESTID__
 * becomes the given request ID.
 */
package com.dalsaria.euthenia.macro;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.dalsaria.euthenia.manager.DalsariaAdManager;
import com.dalsaria.euthenia.util.DeviceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.math.BigInteger;
import java.security.MessageDigest;

@RunWith(RobolectricTestRunner.class)
public class MacroReplacerTest {

    private static String md5(String text) throws Exception {
        // Produces 32 lowercase hex digits: signum 1 makes the digest a positive BigInteger, and
        // %032x restores leading zero digits that the number drops.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))));
    }

    @Test
    public void replacesEachMacroAndTheRequestId() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        // TelephonyManager only exposes the device ID to apps holding READ_PHONE_STATE, so the
        // permission is granted before the IMEI is set.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId("356938035643809");
        DalsariaAdManager.getInstance().init(app, "k", "0123456789abcdef", "tv");
        String mac = md5(DeviceUtils.getMac(app));
        String id = md5("a1b2c3");

        // Expected segments follow the input order; for example the input's 12th segment __IMEI__
        // becomes md5("356938035643809"), and __other__ passes through unchanged.
        assertEquals(mac + "/" + mac + "/" + mac + "/" + mac + "/" + mac + "/" + mac + "/com.dalsaria.euthenia/"
                        + id + "/" + id + "/" + id + "/" + id + "/" + md5("356938035643809") + "/r9/__other__",
                MacroReplacer.replaceMacros("__mac__/__MAC__/_mac_/_MAC_/%MAC%/%mac%/%dm%/__ANDROID__/__ANDROIDID__"
                        + "/__android__/_ANDROID_/__IMEI__/__REQUESTID__/__other__", "r9"));
        assertEquals("id=r9", MacroReplacer.replaceRequestId("id=__REQUESTID__", "r9"));
    }
}
