package obrivio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import crc6468b6408a11370c2f.WebAuthenticatorCallbackActivity;
import crc6488302ad6e9e4df1a.MainActivity;
import mono.MonoPackageManager;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void androidCreatesTheManifestApplicationAndHandsItToTheRuntime() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MainApplication);
        assertSame(RuntimeEnvironment.getApplication(), MonoPackageManager.getContext());
    }

    @Test
    public void theAppsIconOpensTheLauncherActivity() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
    }

    @Test
    public void webAuthenticationCallbackHandsItsUriOnAndFinishes() {
        Uri uri = Uri.parse("obmevoapp://callback?code=42");
        WebAuthenticationCallbackActivity activity = Robolectric
                .buildActivity(WebAuthenticationCallbackActivity.class, new Intent(Intent.ACTION_VIEW, uri))
                .setup().get();
        assertSame(uri, WebAuthenticatorCallbackActivity.getCallbackUri());
        assertTrue(activity.isFinishing());
    }
}
