/*
 * Inflates the camera screen and wires its two buttons. Each click asks MainActivity.addFragment
 * to replace this screen and keep it on the back stack, so Back returns here.
 */
package tw.com.WELLELIA.IPCamViewer.Control;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import tw.com.WELLELIA.IPCamViewer.FileBrowser.FileBrowserFragment;
import tw.com.WELLELIA.IPCamViewer.MainActivity;
import tw.com.WELLELIA.IPCamViewer.R;
import tw.com.WELLELIA.IPCamViewer.UserGuide;

/**
 * The camera screen the app starts on: it opens the file browser and the user guide.
 */
public class CameraControlFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        View view = inflater.inflate(R.layout.camera_control, container, false);
        view.findViewById(R.id.file_browser).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // No address: the browser takes the camera's from the Wi-Fi DHCP gateway.
                MainActivity.addFragment(CameraControlFragment.this,
                        FileBrowserFragment.newInstance(null, null, null));
            }
        });
        view.findViewById(R.id.user_guide).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // CameraControlFragment.this is needed because a plain this would be the listener,
                // and addFragment takes its activity from the fragment. Each click builds a new
                // guide screen.
                MainActivity.addFragment(CameraControlFragment.this, new UserGuide());
            }
        });
        return view;
    }
}
