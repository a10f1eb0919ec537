/*
 * Drives the app through Robolectric for full-screen photo viewing and for picking, capturing,
 * recording and cropping media. A fake media store backed by an in-memory SQLite table is
 * registered under the platform media authority, and putImage and put fill it with real files
 * under the app's external files directory. Touch helpers build motion events by hand, and
 * drawnScale reads the zoom level from the matrices the view applies while it draws. Activities
 * started for a result are followed one by one: startedForResult finds the intent, the harness
 * follows it, and handBack delivers the finished activity's result to its caller, so each hop must
 * finish before it is handed back.
 */
package com.solbetec.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;

import com.ixmenia.ixmenia.AppHarness;
import com.ixmenia.ixmenia.AppTestBase;
import com.ixmenia.ixmenia.R;
import com.solbetec.fileselector.FileSelectorActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** Jobs 40 and 41: photos full screen; picking, capturing, recording and cropping media. */
public class MediaJobsTest extends AppTestBase {

    /** The device's media store, as the platform's media provider keeps it (one files table). */
    public static class DeviceMediaStore extends ContentProvider {
        /**
         * Created in onCreate and shared by every query, insert, update and delete, whatever URI
         * they are called with.
         */
        SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // A null path makes SQLite open a database that lives only in memory, so each new
            // provider instance starts with an empty table.
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, _data TEXT, date_added INTEGER,"
                    + " _display_name TEXT, _size INTEGER, mime_type TEXT, width INTEGER, height INTEGER,"
                    + " duration INTEGER)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The URI is ignored: every media query, whether for images, video or audio, reads the
            // one files table and relies on the caller's selection to narrow it.
            return db.query("files", projection, selection, args, null, null, order);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The returned URI is the caller's URI with the new row id appended, for example
            // .../external/7 for the seventh row.
            return ContentUris.withAppendedId(uri, db.insert("files", null, values));
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return db.update("files", values, selection, args);
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return db.delete("files", selection, args);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }

    /** Installs the media store (once per test; the user has let the app read it) and returns it. */
    public static DeviceMediaStore mediaStore() {
        // The permission is granted before the provider is looked up, so code under test that
        // checks for storage access finds it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        android.content.ContentProvider p = org.robolectric.shadows.ShadowContentResolver
                .getProvider(MediaStore.Files.getContentUri("external"));
        // An instance already registered for the external files URI is reused, so repeated calls
        // within a test keep adding to the same table instead of replacing it.
        return p instanceof DeviceMediaStore ? (DeviceMediaStore) p
                : Robolectric.setupContentProvider(DeviceMediaStore.class, MediaStore.AUTHORITY);
    }

    /** Writes a w x h picture file and lists it in the media store. */
    public static File putImage(String name, int w, int h) throws Exception {
        return putImage("DCIM", name, w, h);
    }

    public static File putImage(String folder, String name, int w, int h) throws Exception {
        // Folder names become folders under the app's external files directory, so the stored path
        // ends with folder/name; the selector's folder list is built from these paths.
        File dir = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), folder);
        dir.mkdirs();
        File file = new File(dir, name);
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_RGB);
        // Seeding the random generator with the name's hash fills the same name with the same
        // pixels each time, while different names almost surely get different content.
        java.util.Random random = new java.util.Random(name.hashCode());
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                image.setRGB(x, y, random.nextInt(0xffffff));
            }
        }
        javax.imageio.ImageIO.write(image, "png", file);
        // Stored as image/png with a duration of 0; video and audio entries are added through put
        // with their real mime types.
        put(file, "image/png", w, h, 0);
        return file;
    }

    static void put(File file, String mime, int w, int h, int durationMs) {
        ContentValues v = new ContentValues();
        v.put("_data", file.getAbsolutePath());
        // lastModified gives milliseconds, while the column holds seconds, so 1_700_000_123_456 ms
        // is stored as 1_700_000_123.
        v.put("date_added", file.lastModified() / 1000);
        v.put("_display_name", file.getName());
        v.put("_size", file.length());
        v.put("mime_type", mime);
        v.put("width", w);
        v.put("height", h);
        v.put("duration", durationMs);
        // Calling mediaStore here installs the provider if no earlier call has done so.
        mediaStore().insert(MediaStore.Files.getContentUri("external"), v);
    }


    /** Follows the file selector the caller started, picks the first n cells and returns the picks. */
    public static Intent pick(Activity caller, int n) throws Exception {
        // The next started-for-result intent is taken from the caller's queue and must name
        // FileSelectorActivity, or the assertion fails.
        Intent start = shadowOf(caller).getNextStartedActivityForResult().intent;
        assertEquals(FileSelectorActivity.class.getName(), start.getComponent().getClassName());
        FileSelectorActivity selector = AppHarness.follow(start);
        final RecyclerView grid = (RecyclerView) selector.findViewById(R.id.picture_recycler);
        // Waits until the grid has loaded items and has bound a holder for position 0; clicking
        // before then would find no view.
        AppHarness.waitFor(() -> grid.getAdapter().getItemCount() > 0 && grid.findViewHolderForAdapterPosition(0) != null);
        for (int i = 0; i < n; i++) {
            // Clicks each cell's check area rather than the cell itself, since in
            // pickPreviewCropAndCapture a click on the cell opens the preview.
            AppHarness.click(grid.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.ll_check));
        }
        AppHarness.click(selector.findViewById(R.id.tv_done));
        assertTrue(selector.isFinishing());
        // Delivers the selector's result code and intent to the caller, as the platform would when
        // the selector finishes, then idles so the caller can handle them.
        shadowOf(caller).receiveResult(start, shadowOf(selector).getResultCode(), shadowOf(selector).getResultIntent());
        AppHarness.idle();
        return shadowOf(selector).getResultIntent();
    }

    /** A one-finger horizontal drag across the view, as the user's swipe. */
    static void swipe(android.view.View view, float fromX, float toX) {
        // All events share one down time t; each event time is t plus an offset, so the gesture
        // reads as a single continuous touch.
        long t = android.os.SystemClock.uptimeMillis();
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, fromX, y, 0));
        // Ten moves at equal steps 10 ms apart. From 800 to 100, for example, the x positions are
        // 730, 660, … down to 100.
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + i * 10, android.view.MotionEvent.ACTION_MOVE,
                    fromX + (toX - fromX) * i / 10, y, 0));
        }
        // The up event comes 110 ms after the down, at the target x, and ends the drag so the
        // pager can settle on a page.
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 110, android.view.MotionEvent.ACTION_UP, toX, y, 0));
        AppHarness.idle();
    }

    /** Two quick taps in the middle of the view, as the user's double tap; then the zoom's animation. */
    static void doubleTap(android.view.View view) throws Exception {
        long t = android.os.SystemClock.uptimeMillis();
        // Two down/up pairs 150 ms apart, each lasting 50 ms, at the view's centre. Both fall
        // within the platform's double-tap window.
        for (long at : new long[]{t, t + 150}) {
            view.dispatchTouchEvent(android.view.MotionEvent.obtain(at, at, android.view.MotionEvent.ACTION_DOWN, view.getWidth() / 2f, view.getHeight() / 2f, 0));
            view.dispatchTouchEvent(android.view.MotionEvent.obtain(at, at + 50, android.view.MotionEvent.ACTION_UP, view.getWidth() / 2f, view.getHeight() / 2f, 0));
        }
        // Lets the zoom animation run before any caller reads the scale.
        AppHarness.settle(600);
    }

    /** The scale the view draws its picture at: the product of the matrices its drawing applies. */
    static float drawnScale(android.view.View view) {
        // Starts at 1 and is multiplied by the x scale of every matrix the view concatenates while
        // drawing into a 1×1 bitmap. Concats of 0.5 and then 2, for example, give 1.
        final float[] scale = {1};
        view.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(1, 1, android.graphics.Bitmap.Config.ARGB_8888)) {
            @Override
            public void concat(android.graphics.Matrix matrix) {
                float[] v = new float[9];
                matrix.getValues(v);
                // Only concat is captured and only its x scale is read, so drawing that sets a
                // matrix outright or scales y alone is not counted.
                scale[0] *= v[android.graphics.Matrix.MSCALE_X];
            }
        });
        return scale[0];
    }

    @Test
    public void viewPhotosFullScreen() throws Exception {
        Activity main = AppHarness.launch().get();
        RecyclerView home = (RecyclerView) main.findViewById(R.id.recycler_view);
        // Opens the row labelled with the given text on the home list, then the matching bulletin
        // row in the fragment that comes to the top.
        AppHarness.click(com.ixmenia.bulletin.BulletinJobsTest.waitRow(home, "招标信息"));
        com.ixmenia.bulletin.BulletinListFragment list = AppHarness.waitForTop(main, com.ixmenia.bulletin.BulletinListFragment.class);
        AppHarness.click(com.ixmenia.bulletin.BulletinJobsTest.waitRow(
                (RecyclerView) list.getView().findViewById(R.id.recycler_view), "废旧设备处置招标公告"));
        com.ixmenia.bulletin.BulletinDetailFragment detail = AppHarness.waitForTop(main, com.ixmenia.bulletin.BulletinDetailFragment.class);
        RecyclerView rows = (RecyclerView) detail.getView().findViewById(R.id.recycler_view);
        AppHarness.waitFor(() -> rows.findViewHolderForAdapterPosition(0) instanceof com.ixmenia.commonitem.GalleryHeaderItem.ViewHolder);
        // The first row of the detail list is the gallery header, and its pager holds the
        // bulletin's pictures.
        RecyclerView pager = ((com.ixmenia.commonitem.GalleryHeaderItem.ViewHolder) rows.findViewHolderForAdapterPosition(0)).pager;
        AppHarness.waitFor(() -> pager.findViewHolderForAdapterPosition(0) != null);
        AppHarness.click(pager.findViewHolderForAdapterPosition(0).itemView);
        com.solbetec.widget.photogallery.PhotoGalleryActivity gallery = AppHarness.follow(shadowOf(main).getNextStartedActivity());
        android.widget.TextView title = (android.widget.TextView) gallery.findViewById(R.id.tv_title);
        // The title counts the current picture against the total, so "1 / 2" confirms the gallery
        // opened at the first of two pictures.
        AppHarness.waitFor(() -> "1 / 2".equals(title.getText().toString()));
        // the original picture comes from the server
        RecyclerView pages = (RecyclerView) gallery.findViewById(R.id.gallery);
        // Gives the picture time to arrive and be bound before the image view is read.
        AppHarness.settle(1000);
        android.widget.ImageView photo = (android.widget.ImageView) pages.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.image_item);
        AppHarness.waitFor(() -> photo.getDrawable() != null);
        // zoom: a double tap doubles the picture's scale, another brings it back
        float fitted = drawnScale(photo);
        doubleTap(pages);
        // One double tap doubles the drawn scale and a second returns it to the fitted value, each
        // within 0.01.
        assertEquals(2 * fitted, drawnScale(photo), 0.01f);
        doubleTap(pages);
        assertEquals(fitted, drawnScale(photo), 0.01f);
        // A drag from 80% to 10% of the width moves to the next picture, and the reverse drag
        // moves back; the settle lets the paging animation finish before the title is read.
        swipe(pages, pages.getWidth() * 0.8f, pages.getWidth() * 0.1f);
        AppHarness.settle(1000);
        assertEquals("2 / 2", title.getText().toString());
        swipe(pages, pages.getWidth() * 0.1f, pages.getWidth() * 0.8f);
        AppHarness.settle(1000);
        assertEquals("1 / 2", title.getText().toString());
        AppHarness.click(gallery.findViewById(R.id.ib_back));
        AppHarness.settle(1000);
        assertTrue(gallery.isFinishing());
    }

    /** Member 1's picture as the server keeps it. */
    long portrait() {
        // Reads the backend's member list as JSON, finds the member whose id is 1 and takes that
        // member's portrait_file_id.
        for (Object m : com.alibaba.fastjson.JSON.parseArray(backend.state("members"))) {
            if (((com.alibaba.fastjson.JSONObject) m).getLongValue("id") == 1) {
                return ((com.alibaba.fastjson.JSONObject) m).getLongValue("portrait_file_id");
            }
        }
        // When no member has id 1, -1 is returned, which the crop step then compares against.
        return -1;
    }

    /** The latest activity the caller started for a result, of the given class. */
    static Intent startedForResult(Activity caller, Class<?> type) {
        // Drains every intent the caller started for a result and keeps the last one whose target
        // class is the given class or a subclass. Non-matching intents are consumed as well.
        for (Intent next = null; ; ) {
            org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
            if (started == null) {
                // Fails the test when the queue held nothing of the requested class.
                assertTrue("nothing started of " + type, next != null);
                return next;
            }
            // A subclass counts as a match, so asking for CameraBaseActivity also finds activities
            // that extend it.
            if (type.isAssignableFrom(classOf(started.intent))) {
                next = started.intent;
            }
        }
    }

    static Class<?> classOf(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            // Turns a component that names no loadable class into a test failure rather than a
            // checked exception.
            throw new AssertionError(e);
        }
    }

    /** Delivers what a started activity handed back to the activity that started it. */
    static Intent handBack(Activity caller, Intent started, Activity done) {
        assertTrue(done.isFinishing());
        // The result is delivered with the same intent that started the activity, so the caller's
        // request code matches.
        shadowOf(caller).receiveResult(started, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
        // Idling lets the caller's result handling and any work it posts run before the next step.
        AppHarness.idle();
        return shadowOf(done).getResultIntent();
    }

    @Test
    public void pickPreviewCropAndCapture() throws Exception {
        // Two images in two folders and one video: the image selector should list only the two
        // images in its recent folder, and only scrap2 under Download.
        putImage("scrap1.png", 400, 300);
        putImage("Download", "scrap2.png", 300, 300);
        // The video file holds 4096 zero bytes. Only its store entry (video/mp4, 640 × 480, 5000
        // ms) matters to the selector.
        File clip = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "clip.mp4");
        java.nio.file.Files.write(clip.toPath(), new byte[4096]);
        put(clip, "video/mp4", 640, 480, 5000);
        // Granting the camera permission up front lets the capture actions open the camera screen
        // without a permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        AppHarness.logIn("13800000001", "123456");
        Activity main = AppHarness.launch().get();
        Activity editor = com.ixmenia.bulletin.BulletinJobsTest.openEditor(main, "店铺公告");
        com.ixmenia.bulletin.BulletinEditFragment edit = (com.ixmenia.bulletin.BulletinEditFragment) AppHarness.top(editor);
        RecyclerView form = (RecyclerView) edit.getView().findViewById(R.id.recycler_view);
        form.scrollToPosition(3);
        AppHarness.idle();
        AppHarness.click(form.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.ib_add_file));
        // Form row 3 has an add-file button. It is scrolled into view first, because
        // findViewHolderForAdapterPosition returns null for rows that have not been laid out.
        Intent start = startedForResult(editor, FileSelectorActivity.class);
        FileSelectorActivity selector = AppHarness.follow(start);
        final RecyclerView grid = (RecyclerView) selector.findViewById(R.id.picture_recycler);
        android.widget.TextView folder = (android.widget.TextView) selector.findViewById(R.id.folder_title);
        // the images only (not the video), newest first, under the recent folder
        AppHarness.waitFor(() -> grid.getAdapter().getItemCount() == 2);
        assertEquals("最近使用", folder.getText().toString());
        // another folder
        AppHarness.click(folder);
        android.app.DialogFragment folders = (android.app.DialogFragment) selector.getFragmentManager()
                .findFragmentByTag(com.solbetec.fileselector.dialog.FolderDialogFragment.class.getName());
        RecyclerView folderList = (RecyclerView) folders.getDialog().findViewById(R.id.folder_list);
        // Choosing Download in the folder dialog narrows the grid to its single image and renames
        // the folder title.
        AppHarness.click(com.ixmenia.bulletin.BulletinJobsTest.waitRow(folderList, "Download"));
        AppHarness.settle(500);
        assertEquals("Download", folder.getText().toString());
        assertEquals(1, grid.getAdapter().getItemCount());
        // preview, pick
        AppHarness.click(grid.findViewHolderForAdapterPosition(0).itemView);
        AppHarness.settle(500);
        android.app.Fragment preview = selector.getFragmentManager()
                .findFragmentByTag(com.solbetec.fileselector.FileSelectorPreviewFragment.class.getName());
        // Checking inside the preview and pressing its done button returns to the grid with one
        // pick, which the selector's done label then counts.
        AppHarness.click(preview.getView().findViewById(R.id.ll_check));
        AppHarness.click(preview.getView().findViewById(R.id.btn_done));
        AppHarness.settle(1000);
        assertEquals("完成(1)", ((android.widget.TextView) selector.findViewById(R.id.tv_done)).getText().toString());
        // the camera screen opens from the selector's capture action
        AppHarness.click(selector.findViewById(R.id.tv_action));
        Activity camera = AppHarness.follow(startedForResult(selector, com.solbetec.media.camera.ui.CameraBaseActivity.class));
        assertTrue(camera instanceof com.solbetec.media.camera.ui.CameraBaseActivity);
        // the camera sent the selector to the background: what Android keeps to rebuild it holds its fragments
        android.app.Instrumentation instrumentation = androidx.test.platform.app.InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnPause(selector);
        instrumentation.callActivityOnStop(selector);
        android.os.Bundle saved = new android.os.Bundle();
        instrumentation.callActivityOnSaveInstanceState(selector, saved);
        assertTrue(saved.containsKey("android:fragments"));
        instrumentation.callActivityOnRestart(selector);
        instrumentation.callActivityOnStart(selector);
        instrumentation.callActivityOnResume(selector);
        // The camera is closed without a take, so the pick made earlier is what the selector hands
        // back.
        camera.finish();
        // hand the pick back to the editor
        AppHarness.click(selector.findViewById(R.id.tv_done));
        handBack(editor, start, selector);
        // The editor holds one image, and its path ends with the Download folder and file name
        // written by putImage.
        assertEquals(1, edit.images.size());
        assertTrue(edit.images.get(0).video.filePath.endsWith("Download/scrap2.png"));
        // video: the selector's capture action opens the camera in video mode; the device (Robolectric's
        // camera) records, the take is kept on the result screen and handed back to the editor
        org.robolectric.shadows.ShadowCamera.addCameraInfo(0, new android.hardware.Camera.CameraInfo());
        form.scrollToPosition(4);
        AppHarness.idle();
        AppHarness.click(form.findViewHolderForAdapterPosition(4).itemView.findViewById(R.id.ib_add_file));
        Intent videoStart = startedForResult(editor, FileSelectorActivity.class);
        FileSelectorActivity videos = AppHarness.follow(videoStart);
        AppHarness.click(videos.findViewById(R.id.tv_action));
        Intent cameraStart = startedForResult(videos, com.solbetec.media.camera.ui.CameraBaseActivity.class);
        // The selector asks the camera screen for the media action value 100 on this row's
        // request, and the test asserts that value as passed.
        assertEquals(100, cameraStart.getIntExtra("media_action", 0));
        Activity recorder = AppHarness.follow(cameraStart);
        // The camera screens' buttons have no ids, so they are found by the platform icon they
        // show.
        AppHarness.click(icon(recorder.getWindow().getDecorView(), android.R.drawable.ic_media_play));
        File take = new File(cameraStart.getStringExtra("output_file_path"));
        // The bytes are written after recording starts and before it stops, so the result screen
        // finds a non-empty take at the path the selector passed in.
        java.nio.file.Files.write(take.toPath(), new byte[8192]); // what the device records
        AppHarness.click(icon(recorder.getWindow().getDecorView(), android.R.drawable.ic_media_pause));
        Intent resultStart = startedForResult(recorder, com.solbetec.media.camera.ui.preview.VideoResultActivity.class);
        Activity result = AppHarness.follow(resultStart);
        AppHarness.click(icon(result.getWindow().getDecorView(), android.R.drawable.ic_menu_save));
        handBack(recorder, resultStart, result);
        // Metadata is registered before the recorder hands back to the selector, so the selector
        // reads a 3000 ms, 640 × 480 video for the take.
        metadata(take, "video/mp4", 3000, 640, 480);
        handBack(videos, cameraStart, recorder);
        AppHarness.click(videos.findViewById(R.id.tv_done));
        handBack(editor, videoStart, videos);
        assertEquals(take.getPath(), edit.videos.get(0).video.filePath);
        // The server's portrait id before the crop. A changed id afterwards shows the cropped
        // image was uploaded and set.
        final long before = portrait();
        // crop: the avatar's selector lets the picked image be cropped before it is handed back
        AppHarness.click(main.findViewById(R.id.rl_user));
        RecyclerView uc = (RecyclerView) AppHarness.top(main).getView().findViewById(R.id.recycler_view);
        AppHarness.waitFor(() -> uc.findViewHolderForAdapterPosition(0) != null);
        AppHarness.click(uc.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.rl_portrait));
        android.app.Fragment info = AppHarness.waitForTop(main, com.ixmenia.usercenter.UserInfoFragment.class);
        AppHarness.settle(400);
        RecyclerView infoRows = (RecyclerView) info.getView().findViewById(R.id.recycler_view);
        // Row 1 of the user-info list opens the avatar selector.
        infoRows.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent avatarStart = startedForResult(main, FileSelectorActivity.class);
        FileSelectorActivity avatar = AppHarness.follow(avatarStart);
        RecyclerView avatarGrid = (RecyclerView) avatar.findViewById(R.id.picture_recycler);
        AppHarness.waitFor(() -> avatarGrid.findViewHolderForAdapterPosition(0) != null);
        AppHarness.click(avatarGrid.findViewHolderForAdapterPosition(0).itemView);
        AppHarness.settle(500);
        android.app.Fragment avatarPreview = avatar.getFragmentManager()
                .findFragmentByTag(com.solbetec.fileselector.FileSelectorPreviewFragment.class.getName());
        AppHarness.click(avatarPreview.getView().findViewById(R.id.ll_check));
        AppHarness.click(avatarPreview.getView().findViewById(R.id.btn_edit));
        // The preview's edit button starts the crop screen for a result from the avatar selector.
        Intent cropStart = startedForResult(avatar, com.solbetec.ucrop.UCropActivity.class);
        Activity crop = AppHarness.follow(cropStart);
        AppHarness.click(AppHarness.findText(crop.getWindow().getDecorView(), "OK"));
        AppHarness.waitFor(crop::isFinishing);
        // The crop output path comes from the result the crop screen hands back, and the assertion
        // below checks the file is not empty.
        String cropped = com.solbetec.ucrop.UCrop.getOutput(handBack(avatar, cropStart, crop)).getPath();
        assertTrue(new File(cropped).length() > 0);
        AppHarness.click(avatarPreview.getView().findViewById(R.id.btn_done));
        AppHarness.settle(1000);
        AppHarness.click(avatar.findViewById(R.id.tv_done));
        java.util.List<?> picked = (java.util.List<?>) handBack(main, avatarStart, avatar).getSerializableExtra("select_list");
        // The first picked MediaFile's extension field holds the cropped path, so the avatar
        // selector returns the cropped file, not the original.
        assertEquals(cropped, ((com.solbetec.media2.MediaFile) picked.get(0)).extension);
        // Waits until the server's stored portrait id differs from the one read before the crop.
        AppHarness.waitFor(() -> portrait() != before);
        // audio: the trade-lead editor's audio row opens the selector, whose action records through
        // the recorder screen; the recording is picked and uploaded with its duration
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        AppHarness.settle(500);
        android.view.View top = AppHarness.top(main).getView();
        // The top fragment's back control has one of two ids depending on the screen, so whichever
        // is present is clicked.
        AppHarness.click(top.findViewById(top.findViewById(R.id.btn_back) != null ? R.id.btn_back : R.id.fl_back));
        AppHarness.waitForTop(main, com.ixmenia.ixmenia.MainTabFragment.class);
        AppHarness.click(main.findViewById(R.id.rl_publish));
        AppHarness.click(com.ixmenia.bulletin.BulletinJobsTest.waitRow(
                (RecyclerView) main.findViewById(R.id.bjxx_frame_container).findViewById(R.id.recycler_view), "钢铁"));
        // Each click on a category level brings up another category fragment. The loop waits for
        // that fragment before clicking the next label, and the last click starts the trade-lead
        // editor.
        for (String name : new String[]{"废钢", "重废"}) {
            AppHarness.settle(500);
            AppHarness.click(com.ixmenia.bulletin.BulletinJobsTest.waitRow(
                    (RecyclerView) AppHarness.waitForTop(main, com.ixmenia.publish.PublishCategoryFragment.class).getView().findViewById(R.id.recycler_view), name));
        }
        Activity lead = AppHarness.follow(shadowOf(main).getNextStartedActivity());
        com.ixmenia.tradelead.TradeleadEditFragment leadEdit = AppHarness.waitForTop(lead, com.ixmenia.tradelead.TradeleadEditFragment.class);
        RecyclerView leadRows = (RecyclerView) leadEdit.getView().findViewById(R.id.recycler_view);
        // Row 13 of the trade-lead form holds the audio add-file button.
        leadRows.scrollToPosition(13);
        AppHarness.idle();
        AppHarness.click(leadRows.findViewHolderForAdapterPosition(13).itemView.findViewById(R.id.ib_add_file));
        Intent audioStart = startedForResult(lead, FileSelectorActivity.class);
        FileSelectorActivity sounds = AppHarness.follow(audioStart);
        AppHarness.click(sounds.findViewById(R.id.tv_action));
        Intent recordStart = startedForResult(sounds, AudioRecorderActivity.class);
        Activity record = AppHarness.follow(recordStart);
        AppHarness.click(record.findViewById(R.id.rl_record));
        android.widget.TextView hint = (android.widget.TextView) record.findViewById(R.id.tv_hint);
        // Recording runs until the hint shows one elapsed second; a second click on the same
        // control then stops it.
        AppHarness.waitFor(() -> "00:01".equals(hint.getText().toString()));
        AppHarness.click(record.findViewById(R.id.rl_record));
        // A visible player area marks the recording as finished and ready to send.
        AppHarness.waitFor(() -> record.findViewById(R.id.rl_player).getVisibility() == android.view.View.VISIBLE);
        AppHarness.click(record.findViewById(R.id.btn_send));
        File sound = new File(recordStart.getStringExtra("output_file_path"));
        assertTrue(sound.length() > 0);
        // Registers 2000 ms of audio/mpeg for the recording so the selector and upload read its
        // duration.
        metadata(sound, "audio/mpeg", 2000, 0, 0);
        handBack(sounds, recordStart, record);
        AppHarness.click(sounds.findViewById(R.id.tv_done));
        handBack(lead, audioStart, sounds);
        // A positive id on the single audio entry shows the upload finished.
        AppHarness.waitFor(() -> leadEdit.audios.size() == 1 && leadEdit.audios.get(0).id > 0);
        assertEquals(sound.getPath(), leadEdit.audios.get(0).video.filePath);
        // The backend stores the duration in whole seconds: 2000 ms becomes 2.
        assertTrue(backend.state("attachments").contains("\"player_duration\":2,"));
    }

    /** What the platform's decoder tells of a media file. */
    static void metadata(File file, String mime, int durationMs, int w, int h) {
        // Registers each value as a string under the file's path, the key the shadowed retriever
        // uses to answer extractMetadata.
        org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(file.getPath(), android.media.MediaMetadataRetriever.METADATA_KEY_MIMETYPE, mime);
        org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(file.getPath(), android.media.MediaMetadataRetriever.METADATA_KEY_DURATION, "" + durationMs);
        org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(file.getPath(), android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "" + w);
        org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(file.getPath(), android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "" + h);
    }

    /** The button showing the icon (the camera screens' buttons carry no ids). */
    static android.view.View icon(android.view.View view, int drawable) {
        // Matches an ImageView whose drawable was created from the given resource id; views
        // without a drawable are skipped.
        if (view instanceof android.widget.ImageView && ((android.widget.ImageView) view).getDrawable() != null
                && shadowOf(((android.widget.ImageView) view).getDrawable()).getCreatedFromResId() == drawable) {
            return view;
        }
        // Searches children depth first and returns the first match in layout order, or null when
        // none of the view's descendants shows the icon.
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            android.view.View found = icon(((android.view.ViewGroup) view).getChildAt(i), drawable);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
