/*
 * Checks DeviceChecker.isBlockedDevice against Build values set by reflection: model and product
 * entries, case-sensitive model matches, and the 12key keyboard configuration. The answer is
 * cached in the static fields checked and result, so every probe clears them first and @After
 * clears them for later tests.
 */
package com.elvator.desktop;

import android.os.Build;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.*;

public class DeviceCheckerTest extends LauncherTestBase {

    /** The answer is cached for the process; other tests must see it worked out afresh. */
    @After
    public void forgetAnswer() {
        ReflectionHelpers.setStaticField(DeviceChecker.class, "checked", false);
        ReflectionHelpers.setStaticField(DeviceChecker.class, "result", false);
    }

    private boolean blocked(String manufacturer, String model, String product) {
        // Without clearing first, the answer from the previous probe would be returned.
        forgetAnswer();
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", manufacturer);
        ReflectionHelpers.setStaticField(Build.class, "MODEL", model);
        ReflectionHelpers.setStaticField(Build.class, "PRODUCT", product);
        return DeviceChecker.isBlockedDevice();
    }

    @Test
    public void fingerprintPrefixesAndExactModelsAreBlocked() {
        assertTrue(blocked("GiONEE", "GiONEE GN600", "any"));          // entry ending in "_"
        // One more character in the model no longer matches the blocked entry.
        assertFalse(blocked("GiONEE", "GiONEE GN6000", "any"));
        assertTrue(blocked("ElvaTor", "DM2018", "msm8909_cn"));        // prefix of the fingerprint
        // Shows that a shorter product does not give a matching fingerprint.
        assertFalse(blocked("ElvaTor", "DM2018", "msm"));
        assertTrue(blocked("alps", "TM1", "x"));                       // model list
        // Model entries are matched case-sensitively.
        assertFalse(blocked("alps", "tm1", "x"));
        assertFalse(blocked("Google", "Pixel", "pixel"));
    }

    @Test
    public void answerIsCachedAndKeypadPhonesAreBlocked() {
        assertFalse(blocked("Google", "Pixel", "pixel"));
        ReflectionHelpers.setStaticField(Build.class, "MODEL", "TM1");
        // MODEL changed without clearing the cache: the earlier false is still returned.
        assertFalse(DeviceChecker.isBlockedDevice());

        RuntimeEnvironment.setQualifiers("12key");
        // A 12-key keyboard configuration blocks a device that is otherwise allowed.
        assertTrue(blocked("Google", "Pixel", "pixel"));
    }
}
