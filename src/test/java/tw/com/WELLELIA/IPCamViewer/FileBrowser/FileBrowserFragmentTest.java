/*
 * Drives MainActivity under Robolectric against a CameraStandIn built on a temporary folder, and
 * exercises the file browser from end to end: listing, opening, deleting, selecting, downloading,
 * cancelling and leaving. Each test writes files into mDcim, opens the browser from the camera
 * screen, then acts through clicks, dialog buttons and the back key. Network work runs on real
 * background threads, so results are awaited with waitFor, which keeps the main looper moving.
 * Downloads land in MainActivity.getAppDir(), which outlives each test, so setUp empties it.
 */
package tw.com.WELLELIA.IPCamViewer.FileBrowser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.text.format.Formatter;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;

import camera.CameraStandIn;
import tw.com.WELLELIA.IPCamViewer.Control.CameraControlFragment;
import tw.com.WELLELIA.IPCamViewer.MainActivity;
import tw.com.WELLELIA.IPCamViewer.R;

/** The file browser as MainActivity and the camera screen open it, on the camera stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FileBrowserFragmentTest {
    /**
     * A fresh folder for every test. The files in its DCIM subfolder are what the tests then
     * expect to find under /DCIM/ on the camera.
     */
    @Rule
    public TemporaryFolder mStorage = new TemporaryFolder();
    private File mDcim;
    private CameraStandIn mCamera;
    private ActivityController<MainActivity> mController;
    private MainActivity mActivity;
    private GridView mGrid;

    @Before
    public void setUp() throws IOException {
        mDcim = mStorage.newFolder("DCIM");
        mCamera = new CameraStandIn(mStorage.getRoot());
        // setup() runs onCreate through onResume. That sets MainActivity's static activity and
        // folder before anything below calls getAppDir.
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        mActivity = mController.get();
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = 0x0100007F;
        shadowOf((WifiManager) mActivity.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
        // The app folder is not the temporary folder, so downloads from earlier tests are removed
        // here. A leftover MOV_0001.MOV would bring up the existing-file dialog.
        for (File file : MainActivity.getAppDir().listFiles()) {
            file.delete();
        }
    }

    @After
    public void tearDown() {
        mController.destroy();
        mCamera.stop();
    }

    private File onCamera(String name, int size) throws IOException {
        byte[] bytes = new byte[size];
        // Seeding with the name's hash makes each file's bytes repeatable. The download checks
        // compare against the camera file's own bytes.
        new Random(name.hashCode()).nextBytes(bytes);
        return Files.write(new File(mDcim, name).toPath(), bytes).toFile();
    }

    private static void waitFor(BooleanSupplier condition) {
        // Allows up to 30 s of real time. Each round advances the main looper by 100 ms of virtual
        // time so that posted callbacks and AsyncTask results run, then sleeps 10 ms so background
        // threads can move.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private Fragment screen() {
        // The screen that addFragment last put in the content container.
        return mActivity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    private String title() {
        return String.valueOf(mActivity.getActionBar().getTitle());
    }

    private void click(int id) {
        screen().getView().findViewById(id).performClick();
        // idle runs what the click posted; results of network calls still need waitFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String dialogTitle() {
        return String.valueOf(shadowOf(latestDialog()).getTitle());
    }

    private static void press(int button) {
        latestDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the browser from the camera screen and waits until the listing is complete. */
    private void openBrowser() {
        // The title ends with " items" only once the listing has finished, e.g. File browser : 19
        // items, so the grid is complete when this returns.
        click(R.id.file_browser);
        mGrid = (GridView) screen().getView().findViewById(R.id.browserList);
        waitFor(() -> title().endsWith(" items"));
    }

    private View cell(int position) {
        // Builds a new view with nothing to reuse, so its tag reflects the adapter's current data.
        return mGrid.getAdapter().getView(position, null, mGrid);
    }

    private void tap(int position) {
        // The position also serves as the id; the click reaches the grid's item listener.
        mGrid.performItemClick(cell(position), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void select(int... positions) {
        for (int position : positions) {
            // Checking an item is expected to start the selection mode, which shows the count and
            // the check marks.
            mGrid.setItemChecked(position, true);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) mActivity.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
    }

    @Test
    public void listsEveryPageWithNameSizeAndTypeIcon() throws IOException {
        // The names sort so that MOV_0001 to MOV_0017 take positions 0 to 16, PIC_0001 takes 17
        // and SOS_0001 takes 18, as the icon checks below expect. The sizes run from 101 to 117.
        for (int i = 1; i <= 17; i++) {
            onCamera(String.format("MOV_%04d.MOV", i), 100 + i);
        }
        onCamera("PIC_0001.JPG", 2048);
        onCamera("SOS_0001.MOV", 300);
        openBrowser();

        assertEquals("File browser : 19 items", title());
        assertEquals(19, mGrid.getAdapter().getCount());
        // Each pair is a position and the drawable expected there; the SOS movie gets
        // type_avilock, not the plain video icon.
        int[][] icons = {{0, R.drawable.type_video}, {17, R.drawable.type_photo}, {18, R.drawable.type_avilock}};
        for (int[] icon : icons) {
            ViewTag tag = (ViewTag) cell(icon[0]).getTag();
            assertEquals(icon[1], shadowOf(tag.mThumbnail.getDrawable()).getCreatedFromResId());
        }
        ViewTag photo = (ViewTag) cell(17).getTag();
        assertEquals("PIC_0001.JPG", photo.mFilename.getText().toString());
        // The expected text comes from the same Formatter and context as ViewTag.setSize, so the
        // check holds under any locale.
        assertEquals(Formatter.formatFileSize(mActivity, 2048), photo.mSize.getText().toString());
        assertFalse(photo.mTime.getText().toString().isEmpty());
    }

    @Test
    public void opensOnlyVideosFromTheCamera() throws IOException {
        onCamera("MOV_0001.MOV", 100);
        onCamera("PIC_0001.JPG", 100);
        openBrowser();

        // The photo at position 1 gets a dialog with its negative button hidden, and neutral
        // closes it. For the movie, the negative button starts ACTION_VIEW on the camera URL.
        tap(1);
        assertEquals(View.GONE, latestDialog().getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        press(AlertDialog.BUTTON_NEUTRAL);
        tap(0);
        press(AlertDialog.BUTTON_NEGATIVE);
        Intent intent = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("http://127.0.0.1/DCIM/MOV_0001.MOV"), intent.getData());
    }

    @Test
    public void deletesOneFileFromItsDialog() throws IOException {
        File first = onCamera("MOV_0001.MOV", 100);
        onCamera("MOV_0002.MOV", 100);
        openBrowser();

        tap(0);
        // Deletion and the new listing both run in the background, so the test waits on the title
        // before checking the camera folder.
        press(AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> title().equals("File browser : 1 items"));
        assertFalse(first.exists());
        // The remaining file moves up to position 0.
        assertEquals("/DCIM/MOV_0002.MOV", ((ViewTag) cell(0).getTag()).mFileNode.mName);
    }

    @Test
    public void selectsWithTheCountAndTogglesSelectAll() throws IOException {
        for (int i = 1; i <= 3; i++) {
            onCamera("MOV_000" + i + ".MOV", 100);
        }
        openBrowser();

        select(1);
        // The count is found through the window's decor view, not the fragment's view.
        TextView count = (TextView) mActivity.getWindow().getDecorView().findViewById(R.id.action_text);
        assertEquals("1 selected", count.getText().toString());
        assertTrue(((ViewTag) cell(1).getTag()).mSelect.getVisibility() == View.VISIBLE);
        FileBrowserFragment browser = (FileBrowserFragment) screen();
        // Called directly with no mode. The first call checks all 3 items and the second clears
        // them.
        browser.onActionItemClicked(null, FileBrowserFragment.select_item);
        assertEquals(3, mGrid.getCheckedItemCount());
        browser.onActionItemClicked(null, FileBrowserFragment.select_item);
        assertEquals(0, mGrid.getCheckedItemCount());
    }

    @Test
    public void deletesTheSelectedFilesAfterConfirmation() throws IOException {
        File first = onCamera("MOV_0001.MOV", 100);
        onCamera("MOV_0002.MOV", 100);
        File third = onCamera("MOV_0003.MOV", 100);
        openBrowser();
        click(R.id.deleteButton);
        // With nothing selected, the button only warns, and neutral dismisses the warning.
        assertEquals("No item selected", dialogTitle());
        press(AlertDialog.BUTTON_NEUTRAL);

        select(0, 2);
        click(R.id.deleteButton);
        // In this dialog, neutral is the button that confirms.
        assertEquals("Delete 2 items?", dialogTitle());
        press(AlertDialog.BUTTON_NEUTRAL);
        waitFor(() -> title().equals("File browser : 1 items"));
        assertFalse(first.exists() || third.exists());
    }

    @Test
    public void downloadsTheSelectedFilesSkipsAnExistingOneOnNoAndTellsOfAFailure() throws IOException {
        // MOV_0001 already exists locally with 3 bytes. MOV_0003 is deleted from the camera after
        // the listing, so it still shows but fails. Of the 4 selected, pressing negative in the
        // existing-file dialog skips MOV_0001, which leaves 3 notifications: two completed and one
        // failed.
        onCamera("MOV_0001.MOV", 5000);
        File second = onCamera("MOV_0002.MOV", 6000);
        File lost = onCamera("MOV_0003.MOV", 100);
        File third = onCamera("PIC_0001.JPG", 7000);
        File existing = new File(MainActivity.getAppDir(), "MOV_0001.MOV");
        Files.write(existing.toPath(), new byte[] {1, 2, 3});
        openBrowser();
        lost.delete();

        click(R.id.download_button);
        assertEquals("No item selected", dialogTitle());
        press(AlertDialog.BUTTON_NEUTRAL);

        select(0, 1, 2, 3);
        click(R.id.download_button);
        assertEquals("Download 4 items?", dialogTitle());
        press(AlertDialog.BUTTON_NEUTRAL);
        assertEquals("MOV_0001.MOV", dialogTitle());
        press(AlertDialog.BUTTON_NEGATIVE);
        waitFor(() -> notifications().size() == 3);

        // Skipping leaves the earlier local file untouched.
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(existing.toPath()));
        for (File file : new File[] {second, third}) {
            File local = new File(MainActivity.getAppDir(), file.getName());
            assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(local.toPath()));
        }
        Map<String, Notification> byName = new HashMap<>();
        for (Notification notification : notifications()) {
            // Notifications are titled by file name.
            byName.put(String.valueOf(shadowOf(notification).getContentTitle()), notification);
        }
        assertEquals("Download Failed", shadowOf(byName.get("MOV_0003.MOV")).getContentText());
        Notification completed = byName.get("PIC_0001.JPG");
        assertEquals("Download Completed", shadowOf(completed).getContentText());
        // The completed notification's intent opens the downloaded local file.
        assertEquals(Uri.fromFile(new File(MainActivity.getAppDir(), "PIC_0001.JPG")),
                shadowOf(completed.contentIntent).getSavedIntent().getData());
        // loading_text is a static field that holds the last progress text, a whole percentage.
        assertTrue(FileBrowserFragment.loading_text.getText().toString().matches("\\d+%"));
    }

    /**
     * Starts downloading a file that takes the stand-in seconds to send, presses button once its
     * first bytes are on the phone, confirms the dialog titled title, and waits until the partial
     * file is gone, the wake lock is released and the screen is as expected.
     */
    private void cancelDownloadWith(int button, String title, BooleanSupplier expected) throws IOException {
        // 3,000,000 bytes keep the download running long enough to interrupt. Waiting for a
        // non-empty partial file makes sure bytes have arrived before the button is pressed.
        onCamera("MOV_0001.MOV", 3_000_000);
        openBrowser();
        select(0);
        click(R.id.download_button);
        press(AlertDialog.BUTTON_NEUTRAL);
        File partial = new File(MainActivity.getAppDir(), "MOV_0001.MOV");
        waitFor(() -> partial.length() > 0);
        click(button);
        assertEquals(title, dialogTitle());
        press(AlertDialog.BUTTON_NEUTRAL);
        // Cancelling is expected to delete the partial file and to release the wake lock the
        // download holds.
        waitFor(() -> !partial.exists() && !ShadowPowerManager.getLatestWakeLock().isHeld()
                && expected.getAsBoolean());
    }

    @Test
    public void aDownloadQueueGoesOnWhileTheScreenIsOff() throws IOException {
        File first = onCamera("MOV_0001.MOV", 1_000_000);
        File second = onCamera("MOV_0002.MOV", 100);
        openBrowser();
        select(0, 1);
        click(R.id.download_button);
        press(AlertDialog.BUTTON_NEUTRAL);
        File partial = new File(MainActivity.getAppDir(), first.getName());
        waitFor(() -> partial.length() > 0);
        // Pausing and stopping the activity mid-download must not halt the queue: both
        // notifications still arrive, and the second file is complete.
        mController.pause().stop();
        waitFor(() -> notifications().size() == 2);
        assertArrayEquals(Files.readAllBytes(second.toPath()),
                Files.readAllBytes(new File(MainActivity.getAppDir(), second.getName()).toPath()));
    }

    @Test
    public void cancellingARunningDownloadRemovesItsPartialFile() throws IOException {
        cancelDownloadWith(R.id.download_button, "Cancel the download?", () -> true);
        // A cancelled download posts no notification at all.
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void backClearsTheSelectionFirstThenReturnsToTheCameraScreen() throws IOException {
        onCamera("MOV_0001.MOV", 100);
        Fragment first = screen();
        openBrowser();
        select(0);
        // The first Back only clears the selection and stays on the browser.
        click(R.id.BackButton);
        assertEquals(0, mGrid.getCheckedItemCount());
        assertTrue(screen() instanceof FileBrowserFragment);

        // Checkurl opens a new camera screen in place of the one the browser was opened from.
        click(R.id.BackButton);
        waitFor(() -> screen() instanceof CameraControlFragment && screen() != first);

        Fragment second = screen();
        openBrowser();
        // The hardware back key acts like BackButton, so another new camera screen replaces the
        // browser.
        mActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        mActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        waitFor(() -> screen() instanceof CameraControlFragment && screen() != second);
    }

    @Test
    public void backDuringADownloadAsksThenCancelsItAndLeaves() throws IOException {
        Fragment camera = screen();
        cancelDownloadWith(R.id.BackButton, "Cancel the download and leave?",
                () -> screen() instanceof CameraControlFragment && screen() != camera);
    }

    @Test
    public void backOpensNothingWhenTheCameraDoesNotAnswer() throws IOException {
        Fragment camera = screen();
        openBrowser();
        // With the camera stopped, Checkurl gets no answer.
        mCamera.stop();
        click(R.id.BackButton);
        long end = System.currentTimeMillis() + 2000;
        // Two real seconds for Checkurl to give up. Afterwards the original camera screen is back
        // and the back stack is empty, so Back removed the browser and nothing new was added.
        waitFor(() -> System.currentTimeMillis() > end);
        assertTrue(screen() == camera);
        assertEquals(0, mActivity.getFragmentManager().getBackStackEntryCount());
        // A new CameraStandIn, so that tearDown stops a fresh instance.
        mCamera = new CameraStandIn(mStorage.getRoot());
    }

    @Test
    public void phoneAlbumListsTheDownloadsAndOpensOne() throws IOException {
        File video = onCamera("MOV_0001.MOV", 100);
        openBrowser();
        select(0);
        click(R.id.download_button);
        press(AlertDialog.BUTTON_NEUTRAL);
        // One notification means the download has finished.
        waitFor(() -> notifications().size() == 1);

        click(R.id.phone_album);
        waitFor(() -> screen() instanceof LocalFileBrowserFragment);
        ListView album = (ListView) screen().getView();
        assertEquals(video.getName(), album.getAdapter().getItem(0));
        // The list itself is passed as the clicked view; the handler uses only the position.
        album.performItemClick(album, 0, 0);
        Intent intent = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.fromFile(new File(MainActivity.getAppDir(), video.getName())), intent.getData());
        // LocalFileBrowserFragment lowercases MOV to mov before asking MimeTypeMap.
        assertEquals("video/quicktime", intent.getType());
    }

    @Test
    public void phoneAlbumDuringADownloadAsksThenCancelsIt() throws IOException {
        // Leaving for the album during a download asks the same question as Back, and the album
        // opens once the download is cancelled.
        cancelDownloadWith(R.id.phone_album, "Cancel the download and leave?",
                () -> screen() instanceof LocalFileBrowserFragment);
    }
}
