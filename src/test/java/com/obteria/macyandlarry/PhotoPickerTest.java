/*
 * Runs the photo picker behind a web page's file input in UXinPublicWebActivity: the chooser
 * dialog, the camera and album paths, and permission refusals and cancels, each ending in one
 * answer to the page. A Gallery provider registered under the media store authority answers the
 * picked image's path and records the rows inserted for camera photos. Each answer the page or a
 * picker receives is appended to answers, with "none" for a cancel or a null value. Results of
 * started activities are fed back through receiveResult.
 */
package com.obteria.macyandlarry;

import android.Manifest;
import android.app.*;
import android.content.*;
import android.database.*;
import android.net.Uri;
import android.os.*;
import android.provider.MediaStore;
import android.view.*;
import android.webkit.*;
import android.widget.*;
import com.obteria.macyandlarry.activity.UXinPublicWebActivity;
import com.obteria.macyandlarry.util.ImagePicker;
import com.obteria.macyandlarry.widget.FileChooserCallback;
import com.zhijiao.lingwu.R;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import java.util.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.*;

/** A web page's file input: the photo picker dialog, the camera, the gallery and their refusals. */
@RunWith(RobolectricTestRunner.class)
public class PhotoPickerTest {
    private Activity page;
    /**
     * Values the page or a picker received, in order; "none" stands for a cancel or a null value.
     */
    private final List<Object> answers = new ArrayList<Object>();
    /**
     * Static because Robolectric creates the Gallery instance, so the test and the provider share
     * state only through static fields; setUp clears the inserts.
     */
    private static final List<ContentValues> galleryInserts = new ArrayList<ContentValues>();
    /**
     * Path that Gallery's query reports; answer sets it before each result is delivered.
     */
    private static String galleryPath;

    /** The media store: answers a picked image's file path and takes the camera's new photos. */
    public static class Gallery extends ContentProvider {
        public boolean onCreate() { return true; }
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            // Every query, whatever its uri or arguments, gets one row whose DATA column holds
            // galleryPath.
            MatrixCursor c = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            c.addRow(new Object[]{galleryPath});
            return c;
        }
        public String getType(Uri uri) { return null; }
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/9"));
            return out;
        }
        /**
         * Records each inserted row's values and returns null.
         */
        public Uri insert(Uri uri, ContentValues v) { galleryInserts.add(v); return null; }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        galleryInserts.clear();
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
        page = AppRunner.start(new Intent(RuntimeEnvironment.getApplication(), UXinPublicWebActivity.class));
    }

    /** The page's <input type=file>: the WebView asks its chrome client for a file. */
    private Dialog openFileInput() {
        // The page's WebView is the first child of web_container.
        WebView web = (WebView) ((ViewGroup) page.findViewById(R.id.web_container)).getChildAt(0);
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, new ValueCallback<Uri[]>() {
            public void onReceiveValue(Uri[] value) {
                // The page's callback records the first uri's path, or "none" when the value is
                // null.
                answers.add(value == null ? "none" : value[0].getPath());
            }
        }, null);
        ShadowLooper.idleMainLooper();
        return ShadowDialog.getLatestDialog();
    }

    private static View find(Dialog dialog, String text) {
        ArrayList<View> found = new ArrayList<View>();
        dialog.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // Takes the first view showing that text; throws when the dialog has none.
        return found.get(0);
    }

    private static void press(Dialog dialog, String label) {
        find(dialog, label).performClick();
        ShadowLooper.idleMainLooper();
    }

    private void answer(int result, String pickedPath) {
        galleryPath = pickedPath;
        shadowOf(page).receiveResult(shadowOf(page).getNextStartedActivityForResult().intent, result,
                pickedPath == null ? null : new Intent().setData(Uri.parse("content://media/external/images/media/7")));
    }

    private void grant(String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    /** A picker of its own on the page, whose every answer is kept. */
    private ImagePicker picker() {
        return new ImagePicker(page, new FileChooserCallback() {
            public void onImageSelected(String path) { answers.add(path); }
            public void onCancel() { answers.add("none"); }
        });
    }

    @Test
    public void galleryPhotoReachesThePageAndOnlyPngOrJpgPass() {
        grant(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Dialog dialog = openFileInput();
        assertTrue(dialog.isShowing() && find(dialog, "照片共享") instanceof TextView);
        press(dialog, "从相册选择");
        assertEquals(Intent.ACTION_PICK, shadowOf(page).peekNextStartedActivityForResult().intent.getAction());
        answer(Activity.RESULT_OK, "/sdcard/DCIM/class.JPG");
        // An upper-case JPG extension is accepted.
        assertEquals(List.of("/sdcard/DCIM/class.JPG"), answers);

        press(openFileInput(), "从相册选择");
        answer(Activity.RESULT_OK, "/sdcard/DCIM/anim.gif");
        // A gif is refused: the page gets "none" and the invalid-photo toast shows.
        assertEquals(List.of("/sdcard/DCIM/class.JPG", "none"), answers);
        assertTrue(ShadowToast.showedToast(page.getString(R.string.tips_invalid_photo)));
    }

    @Test
    public void cameraPhotoIsAddedToTheGalleryAndReachesThePage() {
        grant(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        press(openFileInput(), "拍照");
        Intent shot = shadowOf(page).peekNextStartedActivityForResult().intent;
        assertTrue(MediaStore.ACTION_IMAGE_CAPTURE.equals(shot.getAction()) && shot.hasExtra(MediaStore.EXTRA_OUTPUT));
        answer(Activity.RESULT_OK, null);
        String path = (String) answers.get(0);
        // The photo file is named by digits under unxin/camera on external storage, and the same
        // path is inserted into the gallery.
        assertTrue(path, path.matches(Environment.getExternalStorageDirectory().getPath() + "/unxin/camera/\\d+\\.jpg"));
        assertEquals(path, galleryInserts.get(0).getAsString(MediaStore.Images.Media.DATA));
    }

    @Test
    public void refusedCameraOrStorageAndCancelAnswerThePageWithNothing() {
        // No permissions are granted here, so each cancelled result shows the refusal toast for
        // the camera, then for storage.
        press(openFileInput(), "拍照");
        answer(Activity.RESULT_CANCELED, null);
        assertEquals(page.getString(R.string.permission_camara_refuse_for_pick), ShadowToast.getTextOfLatestToast());

        press(openFileInput(), "从相册选择");
        answer(Activity.RESULT_CANCELED, null);
        assertEquals(page.getString(R.string.permission_store_refuse_for_pick), ShadowToast.getTextOfLatestToast());

        press(openFileInput(), "取消");
        assertEquals(List.of("none", "none", "none"), answers);
        // Cancel answers "none" and starts nothing for a result.
        assertNull(shadowOf(page).getNextStartedActivityForResult());
    }

    @Test
    public void backOnThePickerAnswersOneCancel() {
        picker().showPickerDialog();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Back is sent as a key down and a key up, and the picker still answers exactly one
        // cancel.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(List.of("none"), answers);
    }

    @Test
    public void aPhotoTakenWhileTheScreenWasMadeAnewIsAFailureNotACrash() {
        grant(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        press(openFileInput(), "拍照");
        int request = shadowOf(page).getNextStartedActivityForResult().requestCode;
        // The result goes to a fresh picker that started no camera shot; it answers "none" and
        // shows the upload-failure toast instead of throwing.
        picker().handleActivityResult(request, Activity.RESULT_OK, null); // the new screen's picker
        assertEquals(List.of("none"), answers);
        assertEquals(page.getString(R.string.tips_upload_photo_failure), ShadowToast.getTextOfLatestToast());
    }
}
