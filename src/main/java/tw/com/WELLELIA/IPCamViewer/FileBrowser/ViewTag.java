/*
 * Keeps a grid cell's views together with its FileNode; the tests read it back as the cell view's
 * tag. The adapter can then refill the text, thumbnail and check mark without looking the views up
 * again.
 */
package tw.com.WELLELIA.IPCamViewer.FileBrowser;

import android.content.Context;
import android.text.format.Formatter;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import tw.com.WELLELIA.IPCamViewer.FileBrowser.Model.FileNode;

/**
 * The views of one cell of the file grid, and the file it shows.
 */
public class ViewTag {
    public FileNode mFileNode;
    public ImageView mThumbnail;
    public ImageView mSelect;
    public TextView mFilename;
    public TextView mSize;
    public TextView mTime;
    private Context mContext;

    public ViewTag(Context context, ImageView thumbnail, ImageView select, FileNode fileNode,
            TextView filename, TextView size, TextView time) {
        mContext = context;
        mThumbnail = thumbnail;
        mSelect = select;
        mFileNode = fileNode;
        mFilename = filename;
        mSize = size;
        mTime = time;
    }

    /** Shows the size in a readable form, e.g. 1.50 MB. */
    public void setSize(long size) {
        // formatFileSize uses the context's locale and units, so the text varies by device. The
        // tests build their expected string the same way.
        mSize.setText(Formatter.formatFileSize(mContext, size));
    }

    /** Shows the check mark of a selected file. */
    public void setChecked(boolean checked) {
        // INVISIBLE, rather than GONE, keeps the mark's space, so checking a cell does not shift
        // its layout.
        mSelect.setVisibility(checked ? View.VISIBLE : View.INVISIBLE);
    }
}
