// Stand-in for the .NET for Android runtime loader (MonoPackageManager): the real one loads the
// managed assemblies for the application context; here it keeps the context it is given.
package mono;

import android.content.Context;

public final class MonoPackageManager {
    private static Context context;

    private MonoPackageManager() {
    }

    public static synchronized void setContext(Context ctx) {
        context = ctx;
    }

    public static synchronized Context getContext() {
        return context;
    }
}
