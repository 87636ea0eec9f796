/*
 * Stand-in for the phoneapp's speech service interface (com.elvator.phoneapp, bound through the
 * action "com.elvator.phoneapp.SpeakServiceForApp"). The phoneapp is another program: nothing in
 * this project implements the service. Only the calls PreferenceHelper makes are declared, in the
 * shape of an AIDL-generated interface; asInterface answers the local interface only (no remote
 * proxy).
 */
package lib.core.speak;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface ISpeakService extends IInterface {

    /**
     * Speaks text. Mode 0 replaces whatever is being spoken, mode 1 is spoken after it.
     */
    void speak(String text, int mode) throws RemoteException;

    /**
     * Speaks text like {@link #speak} and returns the id of this utterance.
     */
    int speakWithCallback(int mode, String text) throws RemoteException;

    /**
     * Plays a sound effect; type is the code of PreferenceHelper's effect.
     */
    void playEffect(int type, float volume, float pitch, boolean flag) throws RemoteException;

    /**
     * Asks the service for the answer to a request of the given type; null when it has none.
     */
    String requestCallback(int type) throws RemoteException;

    /**
     * Unlike an AIDL-generated Stub, this one has no onTransact, so a call arriving through the
     * binder from another process gets Binder's default handling and runs none of these methods.
     */
    public static abstract class Stub extends Binder implements ISpeakService {
        public static final String DESCRIPTOR = "lib.core.speak.ISpeakService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ISpeakService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof ISpeakService) {
                return (ISpeakService) iin;
            }
            return null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
