package obrivio;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import aera.server.AeraBackend;
import device.keystore.AndroidKeyStoreStandIn;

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
            System.out.println("Application running: " + RuntimeEnvironment.getApplication().getClass().getName());
            aera.stop();
        }
    }
}
