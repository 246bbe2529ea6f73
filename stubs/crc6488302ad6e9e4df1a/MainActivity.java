// Stand-in for the managed app's main activity (MainActivity : Microsoft.Maui.MauiAppCompatActivity), the
// screen the app's icon opens. It is a plain FragmentActivity: no managed code runs behind it.
package crc6488302ad6e9e4df1a;

import androidx.fragment.app.FragmentActivity;

public class MainActivity extends FragmentActivity {
}
