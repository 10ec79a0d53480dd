// Stand-in for the RxFirebase2 library (not served here): RxJava 2 wrapper over custom-token sign-in;
// the result arrives on the Android main thread.
package durdinapps.rxfirebase2;

import android.os.Handler;
import android.os.Looper;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import io.reactivex.Maybe;

public final class RxFirebaseAuth {
    private RxFirebaseAuth() {}

    public static Maybe<AuthResult> signInWithCustomToken(FirebaseAuth auth, String token) {
        return Maybe.create(emitter -> {
            Runnable deliver;
            try {
                AuthResult result = auth.signInWithCustomToken(token);
                deliver = () -> emitter.onSuccess(result);
            } catch (RuntimeException e) {
                deliver = () -> emitter.onError(e);
            }
            Looper main = null;
            try {
                main = Looper.getMainLooper();
            } catch (Throwable ignored) {
                // plain JVM without Android: deliver inline
            }
            if (main == null) deliver.run();
            else new Handler(main).post(deliver);
        });
    }
}
