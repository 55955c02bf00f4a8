/*
 * Builds camera command URLs from the Wi-Fi gateway address and sends them off the main thread.
 * commandSetdeletesinglefileUrl yields a URL or null, and SendRequest takes such a URL as its
 * first parameter; its background call returns only the HTTP status, and the answer's body is
 * never read.
 */
package tw.com.WELLELIA.IPCamViewer;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import tw.com.WELLELIA.IPCamViewer.FileBrowser.FileBrowserFragment;

/**
 * The camera's commands, sent to its Config.cgi at the Wi-Fi DHCP gateway.
 */
public class CameraCommand {
    private static final String TAG = "CameraCommand";

    /** The command that deletes the file at cameraPath, or null without the camera's address. */
    public static URL commandSetdeletesinglefileUrl(String cameraPath) {
        String ip = MainActivity.cameraIp();
        if (ip == null) {
            return null;
        }
        try {
            // URLEncoder form-encodes the path, so /DCIM/MOV_0001.MOV goes out as
            // %2FDCIM%2FMOV_0001.MOV and a space becomes +. An unknown charset and a malformed URL
            // are both IOExceptions, so this one catch covers both.
            return new URL("http://" + ip + FileBrowserFragment.DEFAULT_PATH
                    + "?action=del&property=" + URLEncoder.encode(cameraPath, "UTF-8"));
        } catch (IOException e) {
            return null;
        }
    }

    /** Sends a command and gives the camera's HTTP answer code, or -1 when it can't be reached. */
    public static class SendRequest extends AsyncTask<URL, Integer, Integer> {
        @Override
        protected Integer doInBackground(URL... params) {
            HttpURLConnection connection = null;
            try {
                // Only params[0] is sent. getResponseCode is what sends the request and waits for
                // it, within 3 s to connect and 10 s to read. The disconnect in finally frees the
                // connection on both paths, and -1 can't be mistaken for a real status code.
                connection = (HttpURLConnection) params[0].openConnection();
                connection.setConnectTimeout(3000);
                connection.setReadTimeout(10000);
                return connection.getResponseCode();
            } catch (IOException e) {
                Log.w(TAG, "SendRequest " + params[0], e);
                return -1;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
    }
}
