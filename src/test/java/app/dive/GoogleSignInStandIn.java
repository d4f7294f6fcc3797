package app.dive;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import android.content.Context;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.internal.Storage;

/**
 * Stands in for Google sign-in and its token service (Google Play services, absent here): signIn() does what the
 * sign-in screen does when the user picks an account (keeps it as the last signed-in account, where
 * GoogleSignIn.getLastSignedInAccount finds it), and as a Robolectric shadow of GoogleAuthUtil it hands the Drive
 * client's GoogleAccountCredential the access token of that account (@Config(shadows = GoogleSignInStandIn.class)).
 */
@Implements(GoogleAuthUtil.class)
public class GoogleSignInStandIn {
    /** The access token handed out for the signed-in account. */
    public static String token;

    public static void signIn(Context context, String email, String name) throws Exception {
        GoogleSignInAccount account = GoogleSignInAccount.zaa("{\"id\":\"1\",\"email\":\"" + email + "\",\"displayName\":\"" + name
                + "\",\"expirationTime\":\"" + (System.currentTimeMillis() / 1000 + 3600) + "\",\"obfuscatedIdentifier\":\"1\","
                + "\"grantedScopes\":[\"https://www.googleapis.com/auth/drive\",\"https://www.googleapis.com/auth/drive.file\"]}");
        Storage.getInstance(context).saveDefaultGoogleSignInAccount(account, GoogleSignInOptions.DEFAULT_SIGN_IN);
    }

    @Implementation
    protected static String getToken(Context context, String accountName, String scope) {
        return token;
    }

    @Implementation
    protected static void clearToken(Context context, String token) {
    }
}
