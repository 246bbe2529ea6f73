// Stand-in for the .NET for Android runtime (Mono.Android): the managed side is the host and
// is not in this repository. register() only records which managed type a Java wrapper binds.
package mono.android;

import java.util.ArrayList;
import java.util.List;

public final class Runtime {
    /** Managed type names in registration order; a test reads them back. */
    public static final List<String> registered = new ArrayList<>();

    private Runtime() {
    }

    public static synchronized void register(String managedType, Class<?> javaType, String methods) {
        registered.add(managedType);
    }
}
