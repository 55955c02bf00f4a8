/*
 * Shows a paged picture guide whose images depend on the device language, with previous/next
 * buttons and a back-key exit. The static counter sPage is the page index shared by the two button
 * listeners; they change it within each language's page range and pass it to one of four
 * per-language methods. Each of those methods maps a page number to a drawable and shows it
 * through readBitMap, which decodes it in a reduced-memory format. Releasing the back key pops the
 * back stack and adds a CameraControlFragment in the guide's place, and onDestroy resets sPage to
 * 1.
 */
package tw.com.WELLELIA.IPCamViewer;

import android.app.ActionBar;
import android.app.Fragment;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import tw.com.WELLELIA.IPCamViewer.Control.CameraControlFragment;

/**
 * Fragment that fills its ImageView from the per-language drawables and keeps the current page in
 * a static counter instead of instance state.
 */
public class UserGuide extends Fragment {

    /**
     * Button that steps the guide back one page, or redraws page 1 when already there.
     */
    private Button last;
    /**
     * Image view that every per-language method draws into; it is set in onCreateView, so those
     * methods must not run before it.
     */
    private ImageView userguide;
    /**
     * Button that steps the guide forward one page, stopping at the last page of the current
     * language.
     */
    private Button next;
    private View view;
    /**
     * One-based current page, shared by every instance because it is static and kept until
     * onDestroy sets it back to 1.
     */
    private static int sPage = 1;
    /**
     * Language codes compared against Locale.getDefault().getLanguage(); with any other language
     * the if-chains below match nothing, so no image is loaded and the buttons do nothing.
     */
    private String english = "en";
    private String chinese = "zh";
    private String Russia = "ru";
    private String Poland = "pl";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.user_guide, container,false);
        // NOSENSOR makes the activity ignore the orientation sensor, so turning the device does
        // not rotate the guide screen.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
        /**
         *  set up onKeyListener
         */
        view.setFocusableInTouchMode(true);  
        view.requestFocus();  
        view.setOnKeyListener(new android.view.View.OnKeyListener() {  
  
            public boolean onKey(View v, int keyCode, KeyEvent event) {  
                // Acts only on events that are not ACTION_DOWN, so one back press leaves the guide
                // once, on release, instead of twice.
                if(keyCode==KeyEvent.KEYCODE_BACK && event.getAction()!=KeyEvent.ACTION_DOWN){
                    getActivity().getFragmentManager().popBackStack();
                    // The camera control screen is added after the pop so that it replaces the
                    // guide rather than being removed with it.
                    MainActivity.addFragment(UserGuide.this, new
                            CameraControlFragment());
                }  
                // Returning true for every key code consumes all key events that reach this view,
                // not just the back key.
                return true;  
            }
        });
        last = (Button)view.findViewById(R.id.last);
        next = (Button)view.findViewById(R.id.Next);
        userguide = (ImageView)view.findViewById(R.id.image);
        Log.i("Language", "Locale.getDefault().getLanguage() = " + Locale.getDefault()
                .getLanguage());
        // Shows page 1 of the matching language; sPage itself is not changed here.
        if (english.equals(Locale.getDefault().getLanguage())) {
            englishImage(1);
        } else if (chinese.equals(Locale.getDefault().getLanguage())) {
            chineseImage(1);
        } else if (Russia.equals(Locale.getDefault().getLanguage())) {
            ruImage(1);
        } else if (Poland.equals(Locale.getDefault().getLanguage())) {
            PolandImage(1);
        }
        // The action bar is hidden for the guide and is not shown again anywhere in this class.
        ActionBar  bar = getActivity().getActionBar();
        bar.hide();
        last.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                // The language is read again on each click, so the page range follows the current
                // locale; at page 1 the page is redrawn instead of going to 0, otherwise the
                // counter drops first, e.g. sPage 3 becomes 2 and english2 is shown.
                if (english.equals(Locale.getDefault().getLanguage())) {
                    if (sPage == 1) {
                        englishImage(sPage);
                    }else {
                        sPage--;
                        englishImage(sPage);
                    }
                    
                } else if (chinese.equals(Locale.getDefault().getLanguage())) {
                    if (sPage == 1) {
                        chineseImage(sPage);
                    } else {
                        sPage--;
                        chineseImage(sPage);
                    }
                } else if (Russia.equals(Locale.getDefault().getLanguage())) {
                    if (sPage == 1) {
                        ruImage(sPage);
                    } else {
                        sPage--;
                        ruImage(sPage);
                    }
                } else if (Poland.equals(Locale.getDefault().getLanguage())) {
                    if (sPage == 1) {
                        PolandImage(sPage);
                    }else {
                        sPage--;
                        PolandImage(sPage);
                    }
                }
            }
            
        });
        next.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                // The upper limits match the number of drawables per language: English 12, Chinese
                // 10, Russian 16, Polish 5; e.g. English at 11 moves to 12, and another press
                // keeps 12 and redraws it.
                if (english.equals(Locale.getDefault().getLanguage())) {
                    if (sPage == 12) {
                        englishImage(sPage);
                    }else {
                        sPage++;
                        englishImage(sPage);
                    }
                    
                } else if (chinese.equals(Locale.getDefault().getLanguage())) {
                    // For Chinese and Polish the test is ">=", so a counter above the limit is not
                    // increased further, and the switch then shows nothing new.
                    if (sPage >= 10) {
                        chineseImage(sPage);
                    }else {
                        sPage++;
                        chineseImage(sPage);
                    }
                    
                } else if (Russia.equals(Locale.getDefault().getLanguage())) {
                    if (sPage == 16) {
                        ruImage(sPage);
                    }else {
                        sPage++;
                        ruImage(sPage);
                    }
                    
                } else if (Poland.equals(Locale.getDefault().getLanguage())) {
                    if (sPage >= 5) {
                        PolandImage(sPage);
                    }else {
                        sPage++;
                        PolandImage(sPage);
                    }
                }
            }
            
        });
        return view;
    }
    
    @Override
    public void onDestroy() {
        // Resetting the static counter makes the next guide start at page 1, since the value would
        // otherwise outlive this fragment.
        sPage = 1;
        super.onDestroy();
    }

    /**
     * Maps pages 1 to 12 to english1 to english12; any other page number falls to default and
     * leaves the current image in place.
     */
    private void englishImage(int page) {
        switch (page) {
        case 1:
            Bitmap bitmap = readBitMap(getActivity(), R.drawable.english1);
            userguide.setImageBitmap(bitmap);
            break;
        case 2:
            // The variable b declared in this case stays in scope for the rest of the switch
            // block, which is why the later cases assign it without declaring it.
            Bitmap b = readBitMap(getActivity(), R.drawable.english2);
            userguide.setImageBitmap(b);
            break;
        case 3:
            b = readBitMap(getActivity(), R.drawable.english3);
            userguide.setImageBitmap(b);
            break;
        case 4:
            b = readBitMap(getActivity(), R.drawable.english4);
            userguide.setImageBitmap(b);
            break;
        case 5:
            b = readBitMap(getActivity(), R.drawable.english5);
            userguide.setImageBitmap(b);
            break;
        case 6:
            b = readBitMap(getActivity(), R.drawable.english6);
            userguide.setImageBitmap(b);
            break;
        case 7:
            b = readBitMap(getActivity(), R.drawable.english7);
            userguide.setImageBitmap(b);
            break;
        case 8:
            b = readBitMap(getActivity(), R.drawable.english8);
            userguide.setImageBitmap(b);
            break;
        case 9:
            b = readBitMap(getActivity(), R.drawable.english9);
            userguide.setImageBitmap(b);
            break;
        case 10:
            b = readBitMap(getActivity(), R.drawable.english10);
            userguide.setImageBitmap(b);
            break;
        case 11:
            b = readBitMap(getActivity(), R.drawable.english11);
            userguide.setImageBitmap(b);
            break;
        case 12:
            b = readBitMap(getActivity(), R.drawable.english12);
            userguide.setImageBitmap(b);
            break;

        default:
            break;
        }
    }
    /**
     * Maps pages 1 to 16 to russia1 to russia16; other values leave the image unchanged.
     */
    private void ruImage(int page) {
        switch (page) {
        case 1:
            Bitmap bitmap = readBitMap(getActivity(), R.drawable.russia1);
            userguide.setImageBitmap(bitmap);
            break;
        case 2:
            Bitmap b = readBitMap(getActivity(), R.drawable.russia2);
            userguide.setImageBitmap(b);
            break;
        case 3:
            b = readBitMap(getActivity(), R.drawable.russia3);
            userguide.setImageBitmap(b);
            break;
        case 4:
            b = readBitMap(getActivity(), R.drawable.russia4);
            userguide.setImageBitmap(b);
            break;
        case 5:
            b = readBitMap(getActivity(), R.drawable.russia5);
            userguide.setImageBitmap(b);
            break;
        case 6:
            b = readBitMap(getActivity(), R.drawable.russia6);
            userguide.setImageBitmap(b);
            break;
        case 7:
            b = readBitMap(getActivity(), R.drawable.russia7);
            userguide.setImageBitmap(b);
            break;
        case 8:
            b = readBitMap(getActivity(), R.drawable.russia8);
            userguide.setImageBitmap(b);
            break;
        case 9:
            b = readBitMap(getActivity(), R.drawable.russia9);
            userguide.setImageBitmap(b);
            break;
        case 10:
            b = readBitMap(getActivity(), R.drawable.russia10);
            userguide.setImageBitmap(b);
            break;
        case 11:
            b = readBitMap(getActivity(), R.drawable.russia11);
            userguide.setImageBitmap(b);
            break;
        case 12:
            b = readBitMap(getActivity(), R.drawable.russia12);
            userguide.setImageBitmap(b);
            break;
        case 13:
            b = readBitMap(getActivity(), R.drawable.russia13);
            userguide.setImageBitmap(b);
            break;
        case 14:
            b = readBitMap(getActivity(), R.drawable.russia14);
            userguide.setImageBitmap(b);
            break;
        case 15:
            b = readBitMap(getActivity(), R.drawable.russia15);
            userguide.setImageBitmap(b);
            break;
        case 16:
            b = readBitMap(getActivity(), R.drawable.russia16);
            userguide.setImageBitmap(b);
            break;
        default:
            break;
        }
    }
    /**
     * Maps pages 1 to 10 to chinese1 to chinese10; other values leave the image unchanged.
     */
    private void chineseImage(int page) {
        switch (page) {
        case 1:
            Bitmap bitmap = readBitMap(getActivity(), R.drawable.chinese1);
            userguide.setImageBitmap(bitmap);
            break;
        case 2:
            Bitmap b = readBitMap(getActivity(), R.drawable.chinese2);
            userguide.setImageBitmap(b);
            break;
        case 3:
            b = readBitMap(getActivity(), R.drawable.chinese3);
            userguide.setImageBitmap(b);
            break;
        case 4:
            b = readBitMap(getActivity(), R.drawable.chinese4);
            userguide.setImageBitmap(b);
            break;
        case 5:
            b = readBitMap(getActivity(), R.drawable.chinese5);
            userguide.setImageBitmap(b);
            break;
        case 6:
            b = readBitMap(getActivity(), R.drawable.chinese6);
            userguide.setImageBitmap(b);
            break;
        case 7:
            b = readBitMap(getActivity(), R.drawable.chinese7);
            userguide.setImageBitmap(b);
            break;
        case 8:
            b = readBitMap(getActivity(), R.drawable.chinese8);
            userguide.setImageBitmap(b);
            break;
        case 9:
            b = readBitMap(getActivity(), R.drawable.chinese9);
            userguide.setImageBitmap(b);
            break;
        case 10:
            b = readBitMap(getActivity(), R.drawable.chinese10);
            userguide.setImageBitmap(b);
            break;
        default:
            break;
        }
    }
    /**
     * Maps pages 1 to 5 to poland1 to poland5; other values leave the image unchanged.
     */
    private void PolandImage(int page) {
        switch (page) {
        case 1:
            Bitmap bitmap = readBitMap(getActivity(), R.drawable.poland1);
            userguide.setImageBitmap(bitmap);
            break;
        case 2:
            Bitmap b = readBitMap(getActivity(), R.drawable.poland2);
            userguide.setImageBitmap(b);
            break;
        case 3:
            b = readBitMap(getActivity(), R.drawable.poland3);
            userguide.setImageBitmap(b);
            break;
        case 4:
            b = readBitMap(getActivity(), R.drawable.poland4);
            userguide.setImageBitmap(b);
            break;
        case 5:
            b = readBitMap(getActivity(), R.drawable.poland5);
            userguide.setImageBitmap(b);
            break;

        default:
            break;
        }
    }
    
    /**
     * 以最省内存的方式读取本地资源的图片
     */
    public static Bitmap readBitMap(Context context, int resId){
        // Decoding options shared by every page image; a new bitmap is decoded on each page change
        // and the previous one is only dropped from the view.
        BitmapFactory.Options opt = new BitmapFactory.Options();
        // RGB_565 stores 2 bytes per pixel instead of 4 for ARGB_8888, so an 800x480 page takes
        // 768,000 bytes instead of 1,536,000, at the cost of alpha and some colour depth.
        opt.inPreferredConfig = Bitmap.Config.RGB_565;
        // These two flags let older Android versions free the pixel data and decode it again from
        // the shared input when needed; newer versions ignore them.
        opt.inPurgeable = true;
        opt.inInputShareable = true;
        //获取资源图片
        InputStream is = context.getResources().openRawResource(resId);
        // decodeStream returns null if the resource cannot be decoded, and the caller then passes
        // that null to setImageBitmap.
        Bitmap bitmap = BitmapFactory.decodeStream(is,null,opt);
        try {
            // The stream is closed only after decoding finishes; a failure to close is printed and
            // the decoded bitmap is still returned.
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

}
