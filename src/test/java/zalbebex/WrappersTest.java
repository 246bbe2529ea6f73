package zalbebex;

import static org.junit.Assert.assertTrue;

import mono.android.Runtime;
import mono.android.TypeManager;

import org.junit.Test;

public class WrappersTest {

    @Test
    public void eachWrapperRegistersAndActivatesItsManagedType() {
        Object[] wrappers = {new AndroidAeraSdk(), new ErrorFunc(), new ResultFunc(), new SdkResult(), new IntegrityDeviceVerification()};
        for (Object wrapper : wrappers) {
            assertTrue(Runtime.registered.contains("AeraFramework." + wrapper.getClass().getSimpleName() + ", AeraFramework.Prod"));
            assertTrue(TypeManager.activated.contains(wrapper));
        }
    }
}
