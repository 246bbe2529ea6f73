package obrivio;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.ralnoro.mkt.mobile.sdk.SASCollector;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import aera.server.AeraBackend;
import device.keystore.AndroidKeyStoreStandIn;
import tagserver.TagServer;

/**
 * Starts the app as Android would: Robolectric reads the manifest and creates its Application; the
 * device's keystore and the servers the SDKs talk to run beside it as stand-ins.
 */
public class Start {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Device.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Device {
        @Test
        public void boot() throws Exception {
            AndroidKeyStoreStandIn.install();
            AeraBackend aera = AeraBackend.start();
            System.out.println("Aera backend stand-in: https://api.sdkhost.example, https://api.sdkvendor.example");

            Application app = RuntimeEnvironment.getApplication();
            Shadows.shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
            SASCollector collector = SASCollector.getInstance();
            collector.initialize(app);
            TagServer tagServer = TagServer.start(collector.getTagServer());
            collector.setTagServer(tagServer.url());
            System.out.println("Tag-server stand-in: " + tagServer.url());

            System.out.println("Application running: " + app.getClass().getName()
                    + ", collector device id " + collector.getDeviceID());

            // the app's icon tapped: Android starts the package's launch intent
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Activity launcher = Robolectric.buildActivity(
                    Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
            System.out.println("Launcher activity opened: " + launcher.getClass().getName());
            collector.shutdown();
            tagServer.stop();
            aera.stop();
        }
    }
}
