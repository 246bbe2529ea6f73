// Stand-in for .NET MAUI's Microsoft.Maui.MauiApplication wrapper: the managed application host.
// It is a plain Application that says on the console that the app started.
package crc6488302ad6e9e4df1a;

import android.app.Application;

public abstract class MauiApplication extends Application implements mono.android.IGCUserPeer {

    @Override
    public void onCreate() {
        super.onCreate();
        System.out.println("Security app started: " + getClass().getName() + " (" + getPackageName() + ")");
    }
}
