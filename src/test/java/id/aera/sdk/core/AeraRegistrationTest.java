package id.aera.sdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import aera.server.AeraBackend;
import id.aera.sdk.AeraInitializationMode;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class AeraRegistrationTest {
    private static AeraBackend server;

    @Before
    public void startServer() throws Exception {
        server = AeraDevice.server(server);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void registersWithTheLockScreen() {
        AeraDevice device = AeraDevice.registered();

        assertTrue(device.sdk.isInitialized());
        assertEquals(0, device.sdk.isInitializedWithReporting());
        UUID.fromString(device.sdk.getSdkId());
        assertEquals(AeraInitializationMode.RequireSecureLockScreenAuthentication, device.sdk.getInitializationMode());
    }
}
