// Stand-in for .NET MAUI's WebAuthenticatorCallbackActivity wrapper: the managed WebAuthenticator
// takes the callback URI that the browser opened and finishes the activity. Here the URI is kept
// for whoever waits for the web authentication result.
package crc6468b6408a11370c2f;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;

public abstract class WebAuthenticatorCallbackActivity extends Activity implements mono.android.IGCUserPeer {
    private static Uri callbackUri;

    public static synchronized Uri getCallbackUri() {
        return callbackUri;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        synchronized (WebAuthenticatorCallbackActivity.class) {
            callbackUri = getIntent().getData();
        }
        finish();
    }
}
