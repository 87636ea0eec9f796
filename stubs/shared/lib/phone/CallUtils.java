/*
 * Stand-in for the phone library's CallUtils, an outside library that no registry serves.
 */
package shared.lib.phone;

import android.content.Context;
import android.telephony.TelephonyManager;

public class CallUtils {

    /** The device id from TelephonyManager, or null when this app may not read it. */
    @SuppressWarnings("deprecation")
    public static String getDeviceId(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            return tm.getDeviceId();
        } catch (SecurityException e) {
            return null;
        }
    }
}
