/*
 * Fetches the camera's directory listing over HTTP one page at a time and parses it into FileNode
 * lists. Each retrieveFileList call replaces both the held page and the completed flag, so
 * getFileList and isCompleted describe only the latest call and must be read before the next one.
 * A caller walks the whole listing by passing each returned offset back in as from until
 * isCompleted is true.
 */
package tw.com.WELLELIA.IPCamViewer.FileBrowser;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import tw.com.WELLELIA.IPCamViewer.FileBrowser.Model.FileNode;

/**
 * Reads the camera's file listing from its Config.cgi, one page of count entries at a time.
 * The camera answers a line "path TAB size TAB time" for each file, then "completed" when the
 * page holds the last file, or "more".
 */
public class FileBrowser {
    private static final String TAG = "FileBrowser";
    private final URL mConfigCgi;
    private final int mCount;
    /**
     * Replaced, not appended to, by every retrieveFileList call; anyone holding an earlier page
     * keeps that list.
     */
    private List<FileNode> mFileList = new ArrayList<FileNode>();
    private boolean mCompleted;

    public FileBrowser(URL configCgi, int count) {
        mConfigCgi = configCgi;
        mCount = count;
    }

    /**
     * Reads the page of directory that starts at offset from, and returns the offset of the next
     * page. When the camera can't be read, the page holds what was read and is not completed, so
     * the caller asks again.
     */
    public int retrieveFileList(String directory, FileNode.Format format, int from) {
        List<FileNode> page = new ArrayList<FileNode>();
        // Reset first, so a failed or cut-off read never reports the previous page's completed.
        mCompleted = false;
        HttpURLConnection connection = null;
        try {
            // With count 16 and from 0, this asks for the first 16 entries. The format enum prints
            // its name, e.g. format=all.
            URL url = new URL(mConfigCgi + "?action=dir&property=" + URLEncoder.encode(directory, "UTF-8")
                    + "&format=" + format + "&count=" + mCount + "&from=" + from);
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(3000);
            connection.setReadTimeout(10000);
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(connection.getInputStream(), "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                String[] fields = line.split("\t");
                // Only three-field lines become nodes. "more", blank lines and anything else fall
                // through and are ignored, and a path that holds a tab splits into more fields and
                // is dropped.
                if (fields.length == 3) {
                    page.add(new FileNode(fields[0], Long.parseLong(fields[1]), fields[2]));
                } else if (line.equals("completed")) {
                    mCompleted = true;
                }
            }
            reader.close();
        } catch (IOException e) {
            Log.w(TAG, "retrieveFileList " + from, e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        // Set even after a failure, so the page keeps the entries read before the error. For
        // example, from=16 with 5 entries read returns 21.
        mFileList = page;
        return from + page.size();
    }

    /** The nodes of the page just read. */
    public List<FileNode> getFileList() {
        return mFileList;
    }

    /** Whether the camera said the page just read holds its last file. */
    public boolean isCompleted() {
        return mCompleted;
    }
}
