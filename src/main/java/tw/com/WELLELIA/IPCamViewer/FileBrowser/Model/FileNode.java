/*
 * Holds one listing line's path, size and time, and sets the file type from the path's extension
 * when built.
 */
package tw.com.WELLELIA.IPCamViewer.FileBrowser.Model;

/**
 * One file on the camera, as its listing gives it.
 */
public class FileNode {

    /** A file's type, named by its extension; {@code all} asks a listing for every type. */
    public enum Format { all, mov, MOV, avi, jpg, JPG }

    /** The camera path, starting with "/", e.g. /DCIM/MOV_0001.MOV. */
    public String mName;
    /** From the extension; a file of any other extension stays {@code all}. */
    public Format mFormat = Format.all;
    public long mSize;
    public String mTime;

    public FileNode(String name, long size, String time) {
        mName = name;
        mSize = size;
        mTime = time;
        // The match is exact and case-sensitive on the text after the last dot. PIC_0001.JPG gives
        // JPG, while .Jpg or a name with no dot leaves all.
        String ext = name.substring(name.lastIndexOf('.') + 1);
        for (Format format : Format.values()) {
            if (format.name().equals(ext)) {
                mFormat = format;
            }
        }
    }
}
