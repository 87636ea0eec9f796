/*
 * Exercises Fusion's helpers (network type, URL building, emptiness checks, a toast that is also
 * spoken, the text detail screen) and SecretUtil's encoding, which is keyed by the app's signing
 * certificate. The encoding test sets a certificate as the package signature and clears
 * SecretUtil's cached secretBytes so the key is derived again from it. It then checks every output
 * byte against the XOR rule stated in the test.
 */
package com.elvator.support;

import android.app.Activity;
import android.content.pm.Signature;
import android.net.*;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elvator.common.*;
import com.elvator.desktop.LauncherTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.*;

import java.io.*;
import java.security.cert.*;
import java.util.*;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Job 21: Fusion's support calls and SecretUtil's encoding. */
public class SupportTest extends LauncherTestBase {

    /** Stands for the app's signing certificate. */
    private static final String CERT = "MIIBMDCB2KADAgECAgkAg216EOL+v44wCgYIKoZIzj0EAwIwDDEKMAgGA1UEAxMBdDAgFw0yNjEyMTYwMDE3MjZa"
            + "GA8yMTI2MTEyMjAwMTcyNlowDDEKMAgGA1UEAxMBdDBZMBMGByqGSM49AgEGCCqGSM49AwEHA0IABFwht+GMW+lgOPl7dQmDNOldXN6k5ZMn"
            + "+nia5twrnMNwiXQ2rttWODpdN0yYq1HgdStLUE52a0j3EGKMWX51Es+jITAfMB0GA1UdDgQWBBQrlofTSpxjB1eMY/4ocE9FAdKokzAKBggq"
            + "hkjOPQQDAgNHADBEAiAOpG0yRTEGQBkiUpuD1jNTwvBqq1l+sp96qkeaInc+oAIgDfy5EPyAEdwY8tOs3OUE5ISqSp+8tWxsS+PInm4LtFw=";

    @Test
    public void networkTypeUrlsAndIsEmpty() {
        // "connectivity" is the value of Context.CONNECTIVITY_SERVICE.
        ShadowConnectivityManager cm = shadowOf((ConnectivityManager) app.getSystemService("connectivity"));
        cm.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals(ConnectivityManager.TYPE_WIFI, Fusion.getNetworkType(app));
        cm.setActiveNetworkInfo(null);
        // With no active network the result is -1.
        assertEquals(-1, Fusion.getNetworkType(app));

        // The scheme is added and host and path are joined with '/'.
        assertEquals("http://host:8080/a/b", Fusion.getURL("host:8080", "a/b"));

        // Null, an empty string and empty collections or maps count as empty; whitespace,
        // non-empty containers and other objects such as 0 do not.
        for (Object empty : new Object[] {null, "", new ArrayList<>(), new HashMap<>()}) assertTrue(Fusion.isEmpty(empty));
        for (Object full : new Object[] {" ", Arrays.asList(1), Collections.singletonMap(1, 1), 0}) assertFalse(Fusion.isEmpty(full));
    }

    @Test
    public void toastSpeaksEvenWithSpeechOffAndTextDetailShows() throws Exception {
        File off = new File(Environment.getExternalStorageDirectory(), ".igTTS");
        off.getParentFile().mkdirs();
        // The flag file under external storage turns speech off; resume() reads it again, so
        // speech stays off until it is removed and resume() is called once more.
        assertTrue(off.createNewFile());
        PreferenceHelper.getInstance().resume();
        Fusion.syncTTS("不说");
        Fusion.toast(app, "网络不可用");
        off.delete();
        PreferenceHelper.getInstance().resume();
        assertEquals("网络不可用", ShadowToast.getTextOfLatestToast());
        // Only the toast text was spoken: syncTTS was silenced, but the toast speaks even with
        // speech off.
        assertEquals(Collections.singletonList("网络不可用"), speech.texts);

        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        Fusion.openTextDetail(caller, "详细内容");
        ContentDetailView view = Robolectric.buildActivity(ContentDetailView.class,
                shadowOf(caller).getNextStartedActivity()).setup().get();
        // The text view is the first child of the detail screen's root layout.
        TextView text = (TextView) ((ViewGroup) ((ViewGroup) view.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        assertEquals("详细内容", text.getText().toString());
        // 14sp in pixels is 14 times scaledDensity.
        assertEquals(14 * app.getResources().getDisplayMetrics().scaledDensity, text.getTextSize(), 0.01);
    }

    @Test
    public void secretUtilEncodesWithSigningCertificateAndSalt() throws Exception {
        byte[] der = java.util.Base64.getDecoder().decode(CERT);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {new Signature(der)};
        // The certificate's signature bytes are the key material in the XOR rule below.
        byte[] sig = ((X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(der))).getSignature();
        // Clearing the cache makes SecretUtil derive its key from the signature just set.
        SecretUtil.secretBytes = null;

        // Byte i is input ^ signature[i] ^ salt 0x5B, the last signature byte serving past its end.
        String input = "imei=1&" + new String(new char[sig.length]).replace('\0', 'k');
        String encoded = SecretUtil.encodeStr(app, input);
        byte[] bytes = java.util.Base64.getDecoder().decode(encoded);
        for (int i = 0; i < input.length(); i++) {
            assertEquals(input.charAt(i), (char) (bytes[i] ^ sig[Math.min(i, sig.length - 1)] ^ 0x5B));
        }
        // The same input always gives the same output.
        assertEquals(encoded, SecretUtil.encodeStr(app, input));
        assertNull(SecretUtil.encodeStr(app, ""));

        // The key: non-null values sorted by name as "k=v&".
        Map<String, String> params = new TreeMap<>(Comparator.reverseOrder());
        params.putAll(Map.of("b", "2", "a", "1", "d", "null"));
        params.put("c", null);
        assertEquals(SecretUtil.encodeStr(app, "a=1&b=2&"), SecretUtil.getSecrectKey(app, params));
    }
}
