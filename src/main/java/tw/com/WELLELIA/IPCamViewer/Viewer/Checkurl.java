/*
 * Probes the camera in the background; when any HTTP answer comes back, it opens a new camera
 * screen from the main thread. The address is read when the task is constructed, on the caller's
 * thread, not in doInBackground, and with no address the probe returns false at once.
 */
package tw.com.WELLELIA.IPCamViewer.Viewer;

import android.app.Activity;
import android.app.Fragment;
import android.os.AsyncTask;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import tw.com.WELLELIA.IPCamViewer.Control.CameraControlFragment;
import tw.com.WELLELIA.IPCamViewer.FileBrowser.FileBrowserFragment;
import tw.com.WELLELIA.IPCamViewer.MainActivity;

/**
 * Opens the camera screen once the camera answers at the Wi-Fi DHCP gateway; opens nothing when
 * it does not.
 */
public class Checkurl extends AsyncTask<URL, Void, Boolean> {
    private final Fragment mFragment;
    /**
     * As a field initializer, cameraIp runs during construction, so MainActivity must already have
     * created an activity.
     */
    private final String mIp = MainActivity.cameraIp();

    /** fragment may be detached by the time the camera answers; the screen opens all the same. */
    public Checkurl(Activity activity, Fragment fragment) {
        mFragment = fragment;
    }

    @Override
    protected Boolean doInBackground(URL... params) {
        if (mIp == null) {
            return false;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL("http://" + mIp + FileBrowserFragment.DEFAULT_PATH)
                    .openConnection();
            connection.setConnectTimeout(3000);
            // Both timeouts are 3 s, so an absent camera is given up on within about 6 s.
            connection.setReadTimeout(3000);
            // Any HTTP answer means the camera is there.
            connection.getResponseCode();
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(Boolean answers) {
        if (answers) {
            // Runs on the main thread. A false result, whether from no address or a failed
            // connection, leaves the current screen as it is.
            MainActivity.addFragment(mFragment, new CameraControlFragment());
        }
    }
}
