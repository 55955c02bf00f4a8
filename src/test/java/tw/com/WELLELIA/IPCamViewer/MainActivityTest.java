/*
 * Checks MainActivity's start screen, its navigation to the user guide and the file browser, and
 * how guide pages respond to Next and last under a given default locale. The locale is restored in
 * tearDown, because Locale.setDefault changes it for the whole JVM and would leak into later
 * tests.
 */
package tw.com.WELLELIA.IPCamViewer;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ImageView;

import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import tw.com.WELLELIA.IPCamViewer.Control.CameraControlFragment;
import tw.com.WELLELIA.IPCamViewer.FileBrowser.FileBrowserFragment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Locale mLocale = Locale.getDefault();
    private ActivityController<MainActivity> mController;
    private MainActivity mActivity;

    @Before
    public void setUp() {
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        mActivity = mController.get();
    }

    @After
    public void tearDown() {
        mController.destroy();
        Locale.setDefault(mLocale);
    }

    private Fragment screen() {
        return mActivity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    private void click(int id) {
        screen().getView().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void pressBack() {
        mActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        mActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // idle lets the back stack pop run before the screen is checked.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startsOnTheCameraScreenThatOpensTheGuideAndTheBrowser() {
        assertTrue(screen() instanceof CameraControlFragment);
        click(R.id.user_guide);
        assertTrue(screen() instanceof UserGuide);
        pressBack();
        assertTrue(screen() instanceof CameraControlFragment);
        click(R.id.file_browser);
        assertTrue(screen() instanceof FileBrowserFragment);
    }

    private void assertPage(int drawable) {
        // sameAs compares pixel content, so the shown bitmap matches a separately obtained one of
        // the same image.
        Bitmap shown = ((BitmapDrawable) ((ImageView) screen().getView().findViewById(R.id.image))
                .getDrawable()).getBitmap();
        assertTrue(shown.sameAs(UserGuide.readBitMap(mActivity, drawable)));
    }

    @Test
    public void guidePagesStayWithinTheLanguageAndBackReturnsToTheCamera() {
        Locale.setDefault(Locale.ENGLISH);
        click(R.id.user_guide);
        assertPage(R.drawable.english1);
        // English has 12 pages. Twelve Next clicks from page 1 stop at page 12 rather than running
        // past it, and twelve last clicks from page 11 stop at page 1.
        for (int i = 0; i < 12; i++) {
            click(R.id.Next);
        }
        assertPage(R.drawable.english12);
        click(R.id.last);
        assertPage(R.drawable.english11);
        for (int i = 0; i < 12; i++) {
            click(R.id.last);
        }
        assertPage(R.drawable.english1);

        pressBack();
        assertTrue(screen() instanceof CameraControlFragment);

        Locale.setDefault(Locale.GERMAN);
        click(R.id.user_guide);
        click(R.id.Next);
        // Under German, the test expects no image after a single Next.
        assertNull(((ImageView) screen().getView().findViewById(R.id.image)).getDrawable());
    }
}
