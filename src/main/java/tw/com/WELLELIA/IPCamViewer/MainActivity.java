/*
 * Hosts every screen in android.R.id.content and offers static helpers that the other classes
 * call: the download folder, the camera's address and screen swapping. onCreate stores the
 * activity and the folder in static fields. These helpers therefore work only once an activity has
 * been created, and cameraIp and the addFragment fallback use the most recently created activity.
 */
package tw.com.WELLELIA.IPCamViewer;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.Window;

import java.io.File;

import tw.com.WELLELIA.IPCamViewer.Control.CameraControlFragment;

/**
 * The start: shows the camera screen, and swaps screens for the fragments.
 */
public class MainActivity extends Activity {

    /** The phone folder that downloads go to. */
    public static File sAppDir;
    private static MainActivity sActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The file browser shows this spinner in the action bar while it reads the camera.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        sActivity = this;
        sAppDir = getExternalFilesDir(null);
        // Runs only on a fresh start. After a recreate the fragment manager restores the screens
        // itself, and adding again would stack a second camera screen.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(android.R.id.content, new CameraControlFragment()).commit();
        }
    }

    public static File getAppDir() {
        // mkdirs on every call recreates the folder if it has been removed, and does nothing when
        // the folder already exists.
        sAppDir.mkdirs();
        return sAppDir;
    }

    /** An address as WifiManager gives it (first byte lowest) in dotted form. */
    public static String intToIp(int i) {
        // The low byte comes first, so 0x0100007F gives 127.0.0.1.
        return (i & 0xFF) + "." + ((i >> 8) & 0xFF) + "." + ((i >> 16) & 0xFF) + "." + ((i >> 24) & 0xFF);
    }

    /** The camera's address: the Wi-Fi DHCP gateway, or null without one. */
    public static String cameraIp() {
        DhcpInfo info = ((WifiManager) sActivity.getSystemService(Context.WIFI_SERVICE)).getDhcpInfo();
        // A gateway of 0 means there is no address, and yields null.
        return (info != null && info.gateway != 0) ? intToIp(info.gateway) : null;
    }

    /**
     * Shows {@code to} in place of the current screen, on the back stack. {@code from} may already
     * be detached; the screen then opens in the running activity.
     */
    public static void addFragment(Fragment from, Fragment to) {
        Activity activity = from.getActivity() != null ? from.getActivity() : sActivity;
        // commit is asynchronous, so the swap takes effect on a later pass of the main looper, not
        // before this method returns.
        activity.getFragmentManager().beginTransaction()
                .replace(android.R.id.content, to).addToBackStack(null).commit();
    }
}
