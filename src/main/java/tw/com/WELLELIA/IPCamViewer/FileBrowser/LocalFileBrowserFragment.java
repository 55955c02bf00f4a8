/*
 * Lists the app's download folder by name and hands a tapped file to whatever app views its type.
 * One File array, read in onCreateView, feeds both the adapter's names and the click handler, so
 * list positions match files. The list is a snapshot and does not show files added later.
 */
package tw.com.WELLELIA.IPCamViewer.FileBrowser;

import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.Arrays;
import java.util.Locale;

import tw.com.WELLELIA.IPCamViewer.MainActivity;
import tw.com.WELLELIA.IPCamViewer.R;

/**
 * The phone album: the files downloaded to MainActivity.getAppDir(); tapping one opens it.
 */
public class LocalFileBrowserFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView list = (ListView) inflater.inflate(R.layout.local_browser, container, false);
        final File[] files = MainActivity.getAppDir().listFiles();
        // Files sort by path, so inside the one folder the names come out in order, and names[i]
        // always matches files[i].
        Arrays.sort(files);
        String[] names = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            names[i] = files[i].getName();
        }
        list.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String name = files[position].getName();
                // Takes the text after the last dot and lowercases it for MimeTypeMap.
                // MOV_0001.MOV gives mov, which the album test expects as video/quicktime. A name
                // with no dot yields the whole name.
                String ext = name.substring(name.lastIndexOf(".") + 1).toLowerCase(Locale.US);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(files[position]),
                        MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext));
                startActivity(intent);
            }
        });
        return list;
    }
}
