// Stand-in for the .NET for Android runtime (Mono.Android): Activate() would create the managed
// peer of a Java wrapper; here it only records the activation, as no managed code runs on the JVM.
package mono.android;

import java.util.ArrayList;
import java.util.List;

public final class TypeManager {
    /** Java instances activated, in order; a test reads them back. */
    public static final List<Object> activated = new ArrayList<>();

    private TypeManager() {
    }

    public static synchronized void Activate(String managedType, String signature, Object instance, Object[] args) {
        activated.add(instance);
    }
}
