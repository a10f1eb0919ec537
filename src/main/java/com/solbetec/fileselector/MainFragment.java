/*
 * Runs the media picker screen inside FileSelectorActivity. It loads folders through
 * RecentMediaLoader, turns the chosen MediaFolder's files into FileItem rows of a FlexibleAdapter,
 * and keeps three things in step: the adapter's selected positions, each FileItem's selectionOrder
 * and the activity's selectList. selectList is the shared state: an item's order is its index
 * there plus one, showFolder rebuilds orders from it, toggleSelection and updateSelectionOrder
 * edit it, and the done button returns it. Photos, videos and recordings started from the action
 * button come back through onActivityResult, go first in the first folder, are shown and selected,
 * and are written to MediaStore. onActivityCreated runs initViews before loading, since the other
 * methods use the views and adapter it creates.
 */
package com.solbetec.fileselector;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solbetec.R;
import com.solbetec.data.RecentMediaLoader;
import com.solbetec.fileselector.dialog.FolderDialogFragment;
import com.solbetec.fileselector.items.FileItem;
import com.solbetec.fileselector.sound.SoundPlayer;
import com.solbetec.flexibleadapter.FlexibleAdapter;
import com.solbetec.flexibleadapter.decoration.DividerBuilder;
import com.solbetec.flexibleadapter.items.FlexibleItem;
import com.solbetec.flexibleadapter.layoutmanager.bouncing.BounceGridLayoutManager;
import com.solbetec.flexibleadapter.layoutmanager.bouncing.OffsetProvider;
import com.solbetec.media.AudioRecorderActivity;
import com.solbetec.media.camera.CameraIntents;
import com.solbetec.media2.ImageItem;
import com.solbetec.media2.MediaFile;
import com.solbetec.media2.MediaFolder;
import com.solbetec.util.AttrUtils;
import com.solbetec.util.DisplayUtils;
import com.solbetec.util.DrawableUtils;
import com.solbetec.util.FileUtils;
import com.solbetec.util.PermissionUtils;
import com.solbetec.widget.dialog.actionsheet2.ActionSheetDialog;
import com.solbetec.widget.dialog.actionsheet2.ActionSheetDialogFragment;
import com.solbetec.widget.dialog.indicator.LoadingDialogFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Shows the media files of a folder in a bouncing three-column grid and lets the user select them.
 */
public class MainFragment extends Fragment implements View.OnClickListener {
    private RelativeLayout titleBar;
    /**
     * Public so other code can reach it; showFolder sets it to the folder name, and tapping it
     * opens or closes the folder dialog.
     */
    public TextView folderTitle;
    private TextView doneView;
    private TextView actionView;
    private RelativeLayout bottomBar;
    private Button statusButton;
    private RecyclerView pictureRecycler;
    private ImageView backView;

    /**
     * Adapter positions follow the order of the shown folder's files, because showFolder builds
     * one FileItem per file in that order. The selected positions held here must agree with the
     * activity's selectList.
     */
    public FlexibleAdapter<FlexibleItem> adapter;

    /**
     * Renumbers the selected items that follow a removed one, starting at the given order.
     */
    public void updateSelectionOrder(int position) {
        // selectList index i-1 holds the file whose order is i, so renumbering gives each later
        // file its new index plus one. For example, removing order 2 from [a,b,c] leaves [a,c],
        // and c becomes 2.
        FileSelectorActivity activity = (FileSelectorActivity) getActivity();
        // The loop runs from the removed order up to the new list size. An order of 0 means
        // nothing was selected, so it returns at once.
        for (int i = position; i <= activity.selectList.size(); i++) {
            if (i <= 0) {
                return;
            }
            MediaFile file = activity.selectList.get(i - 1);
            List<Integer> list = this.adapter.getSelectedPositions();
            for (Integer pos : list) {
                FileItem item = (FileItem) this.adapter.getItem(pos);
                // Files are matched by reference, as in showFolder. Only currently selected
                // positions are searched, since only those can hold a file of selectList.
                if (file == item.mediaFile) {
                    item.selectionOrder = i;
                    // The payload asks the adapter for a partial rebind of the cell rather than a
                    // full one.
                    this.adapter.notifyItemChanged(pos, Integer.valueOf(1));
                }
            }
        }
    }

    private void initViews() {
        final FileSelectorActivity activity = (FileSelectorActivity) getActivity();
        titleBar = (RelativeLayout) getView().findViewById(R.id.rl_title_bar);
        // On KitKat and later, the title bar's height grows by the status-bar height.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            ViewGroup.LayoutParams params = titleBar.getLayoutParams();
            params.height += DisplayUtils.getStatusBarHeight(getActivity());
            titleBar.setLayoutParams(params);
        }
        this.backView = (ImageView) getView().findViewById(R.id.iv_back);
        this.backView.setOnClickListener(this);
        this.folderTitle = (TextView) getView().findViewById(R.id.folder_title);
        this.folderTitle.setOnClickListener(this);
        this.doneView = (TextView) getView().findViewById(R.id.tv_done);
        this.doneView.setOnClickListener(this);
        this.bottomBar = (RelativeLayout) getView().findViewById(R.id.rl_bottom);
        this.actionView = (TextView) getView().findViewById(R.id.tv_action);
        this.actionView.setOnClickListener(this);
        // The action label depends on which kinds the params allow: audio alone, audio with image
        // or video, or image or video without audio. With none of them the button is hidden.
        if (activity.params.isAudio()) {
            if (!activity.params.isImage() && !activity.params.isVideo()) {
                this.actionView.setText(" 录音");
            } else {
                this.actionView.setText("相机/录音");
            }
        } else if (!activity.params.isImage() && !activity.params.isVideo()) {
            this.actionView.setVisibility(View.GONE);
        } else {
            this.actionView.setText(" 相机");
        }
        this.statusButton = (Button) getView().findViewById(R.id.btn_status);
        this.statusButton.setOnClickListener(this);
        this.statusButton.setTextColor(Color.GRAY);
        int radius = DisplayUtils.dpToPx(getActivity(), 4);
        int backColor = ContextCompat.getColor(getActivity(), R.color.material_color_grey_700);
        ViewCompat.setBackground(statusButton, DrawableUtils.createRoundRectShape(radius, radius, radius, radius, backColor));

        // The preview button shows only when more than one file may be picked in total.
        this.statusButton.setVisibility(activity.params.totalLimit() > 1 ? View.VISIBLE : View.GONE);
        this.pictureRecycler = (RecyclerView) getView().findViewById(R.id.picture_recycler);

        // The adapter starts empty; showFolder fills it once loadFolders gets its callback.
        adapter = new FlexibleAdapter<FlexibleItem>(null);
        this.pictureRecycler.setAdapter(adapter);
        this.pictureRecycler.setHasFixedSize(true);
        adapter.setAnimationOnScrolling(true);
        int dp2px = DisplayUtils.dpToPx(getActivity(), 2);
        int dp45px = DisplayUtils.dpToPx(getActivity(), 45);
        // Each grid cell gets 2dp spacing, and the last value adds 45dp more. These are the same
        // 2dp and 45dp that updateBounceLimits adds when it measures the content height.
        DividerBuilder builder = new DividerBuilder(getActivity()).withEdge(true)
                .addItemViewType(R.layout.file_selector_image_grid_item, dp2px, dp2px, dp2px, dp2px + dp45px);
        this.pictureRecycler.addItemDecoration(builder);
        SimpleItemAnimator animator = (SimpleItemAnimator) this.pictureRecycler.getItemAnimator();
        // Change animations are turned off, so notifyItemChanged after a selection does not run
        // the item animator's change animation on the whole cell.
        animator.setSupportsChangeAnimations(false);
        setupBounce();
        // The loading dialog shown here is dismissed in the loadFolders callback.
        if (!activity.params.hideProgress) LoadingDialogFragment.showLoading(activity);
    }

    /**
     * Limits the bounce scrolling to the height of the grid content plus the bottom bar.
     */
    private void updateBounceLimits() {
        // Rows are the item count divided by three, rounded up. For example, 10 items give 3 full
        // rows plus 1 for the remainder, so 4 rows.
        int rowCount = adapter.getCurrentItems().size() / 3;
        if (adapter.getCurrentItems().size() % 3 != 0) {
            rowCount++;
        }
        int dp2px = DisplayUtils.dpToPx(getActivity(), 2);
        int dp45px = DisplayUtils.dpToPx(getActivity(), 45);
        // Content height is the top gap, plus one cell and one gap per row, plus 45dp at the
        // bottom. With 352px cells, 6px gaps and 45dp as 135px, 4 rows give 6+358*4+135=1573. The
        // bottom bound is the part of that height beyond the RecyclerView's own height, never
        // below 0.
        int max = dp2px + ((getItemSize() + dp2px) * rowCount) + dp45px;
        ((BounceGridLayoutManager) this.pictureRecycler.getLayoutManager()).setBounds(0, 0, 0, Math.max(0, max - this.pictureRecycler.getHeight()));
    }

    private void setupBounce() {
        // Three columns, matching getItemSize and the row arithmetic in the offset provider below.
        final BounceGridLayoutManager layoutManager = new BounceGridLayoutManager(this.pictureRecycler, 3);
        layoutManager.setOffsetProvider(new OffsetProvider() {
            @Override
            public int getVerticalOffset() {
                // Integer.MIN_VALUE is returned when nothing is laid out or the first visible view
                // cannot be found.
                int offset = Integer.MIN_VALUE;
                if (layoutManager.getItemCount() > 0) {
                    View firstVisible = null;
                    int firstVisiblePos = layoutManager.findFirstVisibleItemPosition();
                    if (firstVisiblePos != -1) {
                        firstVisible = layoutManager.findViewByPosition(firstVisiblePos);
                    }
                    if (firstVisible != null) {
                        int top = layoutManager.getDecoratedTop(firstVisible);
                        // The offset is the first visible row times the row pitch (gap plus cell),
                        // minus that row's decorated top. For example, position 7 is row 2, so
                        // with a 358px pitch and a top of -100 the offset is 716+100=816.
                        offset = (int) (firstVisiblePos / 3 * (DisplayUtils.dpToPx(getActivity(), 2) + getItemSize()) - top
                                + 0.5F);
                    }
                }
                return offset;
            }

            @Override
            public int getHorizontalOffset() {
                // The horizontal offset is always Integer.MIN_VALUE, the same value
                // getVerticalOffset gives when it has nothing to measure.
                return Integer.MIN_VALUE;
            }
        });
        // The bounds need the RecyclerView's height, which is 0 until the first layout pass.
        this.pictureRecycler.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself first, so the bounds are computed only once here;
                // showFolder recomputes them after each data change.
                pictureRecycler.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                updateBounceLimits();
            }
        });
    }

    /**
     * Edge length of a grid cell: three columns separated by 2dp gaps.
     */
    public int getItemSize() {
        // Four 2dp gaps (two edges and two between columns) are taken from the screen width, and
        // the rest is split in three. At 1080px wide with 2dp as 6px, this is (1080-24)/3 = 352.
        return (int) ((getResources().getDisplayMetrics().widthPixels - DisplayUtils.dpToPx(getActivity(), 2) * 4) / 3 + 0.5);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.file_selector_main_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initViews();
        // A result of 0 is PERMISSION_GRANTED. With storage access already granted, the folders
        // load now; otherwise onRequestPermissionsResult calls loadFolders when requestCode23
        // comes back.
        if (ContextCompat.checkSelfPermission(getActivity(), "android.permission.READ_EXTERNAL_STORAGE") == 0) {
            loadFolders();
            return;
        }
        PermissionUtils.requestPermissionBatch(getActivity(), PermissionUtils.requestCode23);
    }

    /**
     * Takes 999 for a photo or 1000 for a video. The same number is used as the permission request
     * code, so onRequestPermissionsResult can resume the matching capture after the user answers.
     */
    public void launchCaptureIfPermitted(int requestCode) {
        if (ContextCompat.checkSelfPermission(getActivity(), "android.permission.CAMERA") == 0) {
            if (requestCode == 999) {
                launchCamera();
            } else if (requestCode == 1000) {
                launchVideoCapture();
            }
        } else {
            PermissionUtils.requestPermission(getActivity(), requestCode);
        }
    }

    /**
     * Starts recording at once when RECORD_AUDIO is granted. Otherwise requestCode9 brings the
     * flow back through onRequestPermissionsResult to startAudioCapture.
     */
    public void recordAudio() {
        if (ContextCompat.checkSelfPermission(getActivity(), "android.permission.RECORD_AUDIO") == 0) {
            startAudioCapture();
        } else {
            PermissionUtils.requestPermissionAlt(getActivity(), PermissionUtils.requestCode9);
        }
    }

    public void launchCamera() {
        FileSelectorActivity activity = (FileSelectorActivity) getActivity();
        // FileUtils.getMediaDir supplies the output location. A null result means it could not be
        // created, so a toast is shown and nothing is launched.
        File tempFile = FileUtils.getMediaDir(getActivity(), 1);
        if (tempFile == null) {
            Toast.makeText(getActivity(), "输出路径创建失败", Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = CameraIntents.buildIntent(activity);
        // The camera writes to this path and hands it back under the same output_file_path extra,
        // which onActivityResult reads.
        intent.putExtra("output_file_path", tempFile.getAbsolutePath());
        intent.addFlags(3);
        intent.putExtra("media_action", 102);
        intent.putExtra("camera_media_quality", activity.params.mediaQuality);
        // Request code 999 routes the result to the photo branch of onActivityResult.
        startActivityForResult(intent, 999);
        activity.overridePendingTransition(0, R.anim.activity_fixed);
    }

    public void launchVideoCapture() {
        // Does nothing when the fragment has no activity. This method is also reached from
        // onRequestPermissionsResult, after the user has answered a dialog.
        if (getActivity() != null) {
            FileSelectorActivity activity = (FileSelectorActivity) getActivity();
            File tempFile = FileUtils.getMediaDir(getActivity(), 2);
            if (tempFile == null) {
                Toast.makeText(getActivity(), "输出路径创建失败", Toast.LENGTH_SHORT).show();
                return;
            }
            Intent intent = CameraIntents.buildIntent(activity);
            intent.putExtra("output_file_path", tempFile.getAbsolutePath());
            intent.addFlags(3);
            intent.putExtra("media_action", 100);
            intent.putExtra("camera_media_quality", activity.params.mediaQuality);
            // Unlike the photo intent, the video intent also carries the maximum duration from
            // params. Request code 1000 routes the result to the video branch.
            intent.putExtra("max_video_duration", activity.params.maxDuration);
            startActivityForResult(intent, 1000);
            activity.overridePendingTransition(0, R.anim.activity_fixed);
        }
    }

    private void startAudioCapture() {
        if (getActivity() != null) {
            FileSelectorActivity activity = (FileSelectorActivity) getActivity();
            Intent intent = new Intent(getActivity(), AudioRecorderActivity.class);
            File tempFile = FileUtils.getMediaDir(getActivity(), 3);
            // When an output path exists, request code 1001 routes the recording to the audio
            // branch of onActivityResult. The toast below is reached only when no path could be
            // made.
            if (tempFile != null) {
                intent.addFlags(3);
                intent.putExtra("output_file_path", tempFile.getAbsolutePath());
                intent.putExtra("max_audio_duration", activity.params.maxDuration);
                startActivityForResult(intent, 1001);
                return;
            }
            Toast.makeText(getActivity(), "输出路径创建失败", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // -1 is RESULT_OK. Each branch reads back the output path, builds a MediaFile, puts it
        // first in the first folder, shows and selects it, then adds a MediaStore row.
        if (resultCode == -1) {
            switch (requestCode) {
                case 999:
                    try {
                        // A missing path or file leaves the grid unchanged. Any exception, such as
                        // one from a null data intent, is printed and the result is dropped.
                        String outputFile = data.getStringExtra("output_file_path");
                        if (outputFile != null) {
                            File file = new File(outputFile);
                            if (file != null && file.exists()) {
                                BitmapFactory.Options options = new BitmapFactory.Options();
                                // With inJustDecodeBounds, only the image size is read and no
                                // pixels are decoded.
                                options.inJustDecodeBounds = true;
                                BitmapFactory.decodeFile(outputFile, options);
                                int width = options.outWidth;
                                int height = options.outHeight;
                                String path = outputFile;
                                // The title is the part of the path after the last slash.
                                String title = path.substring(path.lastIndexOf("/") + 1);
                                // The kind byte is 1 in this photo branch, 2 in the video branch
                                // and 3 in the audio branch. Photos get a duration of 0.
                                MediaFile mediaFile = new MediaFile(title, outputFile, null, null, (byte) 1, file.length(), 0, width, height);
                                FileSelectorActivity activity = (FileSelectorActivity) getActivity();
                                MediaFolder folder = null;
                                // With no folders loaded yet, a new folder is created to hold the
                                // capture. Otherwise the capture goes into the first folder, which
                                // is the one loadFolders shows first.
                                if (activity.items == null || activity.items.size() <= 0) {
                                    if (activity.items == null) {
                                        activity.items = new ArrayList<>();
                                    }
                                    folder = new MediaFolder("最近使用");
                                    activity.items.add(folder);
                                } else {
                                    folder = activity.items.get(0);
                                }
                                // Index 0 puts the new file at adapter position 0 once showFolder
                                // rebuilds the grid, and that is the position toggleSelection
                                // selects next.
                                folder.files.add(0, mediaFile);
                                showFolder(folder);
                                // toggleSelection applies the selection limits, so when the kind
                                // is full the exceed toast appears and the capture stays
                                // unselected.
                                toggleSelection(0);
                                ContentValues values = new ContentValues();
                                values.put("_data", outputFile);
                                values.put("date_added", Long.valueOf(new Date().getTime()));
                                values.put("_display_name", title);
                                values.put("_size", Long.valueOf(file.length()));
                                values.put("mime_type", FileUtils.getMimeType(file.getPath()));
                                values.put("width", Integer.valueOf(width));
                                values.put("height", Integer.valueOf(height));
                                // Files outside external storage are recorded in the internal
                                // images table.
                                Uri uri = FileUtils.isInExternalStorage(outputFile) ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                                        : MediaStore.Images.Media.INTERNAL_CONTENT_URI;
                                getActivity().getContentResolver().insert(uri, values);
                                break;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        break;
                    }
                    break;
                case 1000:
                    try {
                        String outputFile = data.getStringExtra("output_file_path");
                        if (outputFile != null) {
                            File file = new File(outputFile);
                            if (file != null && file.exists()) {
                                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                                // The retriever returns size, MIME type and duration as strings.
                                // It is released before those strings are parsed.
                                retriever.setDataSource(outputFile);
                                String height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                                String width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                                String mimetype = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
                                String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                                retriever.release();
                                String path = outputFile;
                                String title = path.substring(path.lastIndexOf("/") + 1);
                                // The duration comes in milliseconds and the MediaFile keeps whole
                                // seconds, so 12345 becomes 12. A missing value makes
                                // Integer.valueOf throw, and the catch drops the result.
                                MediaFile mediaFile = new MediaFile(title, outputFile, null, null, (byte) 2, file.length(), Integer.valueOf(duration).intValue() / 1000, Integer.valueOf(width).intValue(), Integer.valueOf(height).intValue());
                                FileSelectorActivity activity = (FileSelectorActivity) getActivity();
                                MediaFolder folder = null;
                                if (activity.items == null || activity.items.size() <= 0) {
                                    if (activity.items == null) {
                                        activity.items = new ArrayList<>();
                                    }
                                    folder = new MediaFolder("最近使用");
                                    activity.items.add(folder);
                                } else {
                                    folder = activity.items.get(0);
                                }
                                folder.files.add(0, mediaFile);
                                showFolder(folder);
                                toggleSelection(0);
                                ContentValues values = new ContentValues();
                                values.put("_data", outputFile);
                                values.put("date_added", Long.valueOf(new Date().getTime()));
                                values.put("_display_name", title);
                                values.put("_size", Long.valueOf(file.length()));
                                values.put("mime_type", mimetype);
                                values.put("width", Integer.valueOf(width));
                                values.put("height", Integer.valueOf(height));
                                // Unlike the MediaFile, the MediaStore row keeps the duration in
                                // milliseconds.
                                values.put("duration", Integer.valueOf(duration));
                                Uri uri = FileUtils.isInExternalStorage(outputFile) ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                                        : MediaStore.Video.Media.INTERNAL_CONTENT_URI;
                                getActivity().getContentResolver().insert(uri, values);
                                break;
                            }
                        }
                    } catch (Exception e2) {
                        e2.printStackTrace();
                        break;
                    }
                    break;
                case 1001:
                    try {
                        String outputFile = data.getStringExtra("output_file_path");
                        if (outputFile != null) {
                            File file = new File(outputFile);
                            if (file != null && file.exists()) {
                                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                                retriever.setDataSource(outputFile);
                                String mimetype = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
                                String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                                retriever.release();
                                String path = outputFile;
                                String title = path.substring(path.lastIndexOf("/") + 1);
                                // Recordings have no frame size, so width and height are 0 here
                                // and in the MediaStore row.
                                MediaFile mediaFile = new MediaFile(title, outputFile, null, null, (byte) 3, file.length(), Integer.valueOf(duration).intValue() / 1000, 0, 0);
                                FileSelectorActivity activity = (FileSelectorActivity) getActivity();
                                MediaFolder folder = null;
                                if (activity.items == null || activity.items.size() <= 0) {
                                    if (activity.items == null) {
                                        activity.items = new ArrayList<>();
                                    }
                                    folder = new MediaFolder("最近使用");
                                    activity.items.add(folder);
                                } else {
                                    folder = activity.items.get(0);
                                }
                                folder.files.add(0, mediaFile);
                                showFolder(folder);
                                toggleSelection(0);
                                ContentValues values = new ContentValues();
                                values.put("_data", outputFile);
                                values.put("date_added", Long.valueOf(new Date().getTime()));
                                values.put("_display_name", title);
                                values.put("_size", Long.valueOf(file.length()));
                                values.put("mime_type", mimetype);
                                values.put("width", Integer.valueOf(0));
                                values.put("height", Integer.valueOf(0));
                                values.put("duration", Integer.valueOf(duration));
                                Uri uri = FileUtils.isInExternalStorage(outputFile) ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                                        : MediaStore.Audio.Media.INTERNAL_CONTENT_URI;
                                getActivity().getContentResolver().insert(uri, values);
                                break;
                            }
                        }
                    } catch (Exception e3) {
                        e3.printStackTrace();
                        break;
                    }
                    break;
                default:
                    break;
            }
        } else if (resultCode == 96) {
            // Result code 96 carries a Throwable under this extra, and its message is shown as a
            // long toast.
            Throwable throwable = (Throwable) data.getSerializableExtra("android.support.compat.Error");
            if (throwable != null) {
                Toast.makeText(getActivity(), throwable.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }

    public void showFolder(MediaFolder item) {
        FileSelectorActivity activity = (FileSelectorActivity) getActivity();
        // An empty folder changes only the title; the grid keeps the items it showed before.
        if (item.files.size() > 0) {
            List<FlexibleItem> FlexibleItems = new ArrayList<>();
            List<Integer> positions = new ArrayList<>();
            int idx = 0;
            for (MediaFile file : item.files) {
                int selectionOrder = 0;
                // Each file's order is its index in selectList plus one, found by reference. Files
                // not in selectList get 0.
                for (int i = 1; i <= activity.selectList.size(); i++) {
                    if (file == activity.selectList.get(i - 1)) {
                        positions.add(Integer.valueOf(idx));
                        selectionOrder = i;
                        break;
                    }
                }
                FlexibleItems.add(new FileItem(this, file, selectionOrder));
                idx++;
            }
            // The data set is replaced before the selections are restored, because addSelection
            // takes positions in the new list.
            adapter.updateDataSet(FlexibleItems);
            for (Integer num : positions) {
                adapter.addSelection(num);
            }
            // The bounce bounds are recomputed because the row count may have changed.
            updateBounceLimits();
        }
        this.folderTitle.setText(item.name);
    }

    public void updateItemSelection(boolean selected, boolean animate, FileItem.FileViewHolder vh) {
        // A null holder means the cell is not laid out, and it is ignored.
        if (vh != null) {
            FileSelectorActivity activity = (FileSelectorActivity) getActivity();
            vh.checkText.setSelected(selected);
            // Selected cells get the darker 800 overlay and, when asked and available, the check
            // animation. Unselected cells get the lighter 200 overlay.
            if (selected) {
                if (animate && activity.modalInAnimation != null) {
                    vh.checkText.startAnimation(activity.modalInAnimation);
                }
                vh.picture.setColorFilter(ContextCompat.getColor(getActivity(), R.color.material_translucent_black_800), PorterDuff.Mode.SRC_ATOP);
                return;
            }
            vh.picture.setColorFilter(ContextCompat.getColor(getActivity(), R.color.material_translucent_black_200), PorterDuff.Mode.SRC_ATOP);
        }
    }

    public void toggleSelection(int position) {
        // The holder is null when the cell is not laid out, as happens right after showFolder. The
        // animations and overlay are then skipped, but the selection still changes.
        FileItem.FileViewHolder vh = (FileItem.FileViewHolder) this.pictureRecycler.findViewHolderForAdapterPosition(position);
        FileItem item = (FileItem) this.adapter.getItem(position);
        FileSelectorActivity activity = (FileSelectorActivity) getActivity();
        // Deselecting is always allowed. Selecting is allowed when the kind is not full, or when
        // the new pick replaces an old one because the total limit or the kind limit is 1.
        // Otherwise the exceed message is shown.
        if (!activity.isSelectionFull(item.mediaFile.kind) || item.selectionOrder > 0 || activity.params.totalLimit() <= 1 || activity.getLimit(item.mediaFile.kind) <= 1) {
            if (item.selectionOrder > 0) {
                // selectList loses the file before updateSelectionOrder runs with the old order,
                // so every later file moves down by one. Only then is this item's order cleared.
                this.adapter.removeSelection(position);
                activity.selectList.remove(item.mediaFile);
                updateSelectionOrder(item.selectionOrder);
                item.selectionOrder = 0;
                if (vh != null) {
                    activity.animateScaleDown(vh.picture);
                }
            } else {
                List<Integer> selected;
                if (activity.params.totalLimit() <= 1) {
                    // Single selection: deselect everything else
                    selected = this.adapter.getSelectedPositions();
                    if (selected != null && selected.size() > 0) {
                        for (Integer p : selected) {
                            if (p.intValue() != position) {
                                // Each recursive call takes the deselect branch, because these
                                // positions are selected.
                                toggleSelection(p.intValue());
                            }
                        }
                    }
                } else if (activity.getLimit(item.mediaFile.kind) <= 1) {
                    // Only one item of this kind allowed: deselect the others of the same kind
                    selected = this.adapter.getSelectedPositions();
                    if (selected != null && selected.size() > 0) {
                        for (Integer idx : selected) {
                            FileItem allSelectedItem = (FileItem) this.adapter.getItem(idx.intValue());
                            if (allSelectedItem != null && idx.intValue() != position && allSelectedItem.mediaFile.kind == item.mediaFile.kind) {
                                toggleSelection(idx.intValue());
                            }
                        }
                    }
                }
                // contains keeps selectList free of duplicates, so the sound plays only for a new
                // entry.
                this.adapter.addSelection(position);
                if (!activity.selectList.contains(item.mediaFile)) {
                    activity.selectList.add(item.mediaFile);
                    SoundPlayer.playSound(activity, activity.params.soundEnabled);
                }
                // With several picks allowed, the new item is last in selectList, so its order is
                // the list size; a third pick gets 3.
                if (activity.params.totalLimit() > 1) {
                    item.selectionOrder = activity.selectList.size();
                } else {
                    item.selectionOrder = 1;
                }
                if (vh != null) {
                    activity.animateScaleUp(vh.picture);
                }
            }
            boolean selected2 = item.selectionOrder > 0;
            updateItemSelection(selected2, true, vh);
            int radius = DisplayUtils.dpToPx(getActivity(), 4);
            // The done label shows the count, and the preview button becomes enabled with a ripple
            // between the accent and orange colours. With nothing selected, both return to the
            // grey, disabled look set in initViews.
            if (activity.selectList.size() > 0) {
                this.doneView.setText(String.format("完成(%d)", new Object[]{Integer.valueOf(activity.selectList.size())}));
                this.statusButton.setEnabled(true);
                this.statusButton.setTextColor(-1);
                int normalColor = AttrUtils.getColor(getActivity(), android.R.attr.colorAccent);
                int activeColor = ContextCompat.getColor(getActivity(), R.color.material_color_orange_700);
                ViewCompat.setBackground(this.statusButton, DrawableUtils.createRippleRect(radius, radius, radius, radius, normalColor, activeColor));
            } else {
                this.doneView.setText("完成");
                this.statusButton.setEnabled(false);
                this.statusButton.setTextColor(Color.GRAY);
                int backColor = ContextCompat.getColor(getActivity(), R.color.material_color_grey_700);
                ViewCompat.setBackground(this.statusButton, DrawableUtils.createRoundRectShape(radius, radius, radius, radius, backColor));
            }
            // The payload asks for a partial rebind of this one cell.
            this.adapter.notifyItemChanged(position, Integer.valueOf(1));
            return;
        }
        Toast.makeText(activity, activity.params.getExceedMessage(activity, item.mediaFile.kind), Toast.LENGTH_SHORT).show();
    }

    protected void loadFolders() {
        final FileSelectorActivity activity = (FileSelectorActivity) getActivity();
        String[] args = null;
        // The mimeTypes become the selection arguments; a null or empty list leaves them null.
        if (activity.params.mimeTypes != null && activity.params.mimeTypes.size() > 0) {
            args = new String[activity.params.mimeTypes.size()];
            activity.params.mimeTypes.toArray(args);
        }
        new RecentMediaLoader(getActivity(), activity.params.selection, args, activity.params.uri).load(new RecentMediaLoader.Callback() {
            @Override
            public void onLoaded(List<MediaFolder> mediaFolders) {
                // activity.items is replaced only when at least one folder came back. The loading
                // dialog is dismissed either way.
                if (mediaFolders.size() > 0) {
                    showFolder(mediaFolders.get(0));
                    activity.items = mediaFolders;
                }
                LoadingDialogFragment.dismissLoading(activity);
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Each request code resumes the action that asked for the permission: storage loads
        // folders, 999 and 1000 resume photo or video capture, and requestCode9 resumes audio
        // recording.
        if (requestCode == PermissionUtils.requestCode23) {
            loadFolders();
        } else if (requestCode == 999) {
            launchCamera();
        } else if (requestCode == 1000) {
            launchVideoCapture();
        } else if (requestCode == PermissionUtils.requestCode9) {
            startAudioCapture();
        }
    }

    public void setItemPath(int position, String finalPath) {
        // Ignored once the fragment is detached. Otherwise the path is stored in
        // mediaFile.extension, thumbnailRef is cleared, and the cell is rebound in full without a
        // payload.
        if (!isDetached()) {
            FileItem item = (FileItem) adapter.getItem(position);
            item.mediaFile.extension = finalPath;
            item.thumbnailRef = null;
            adapter.notifyItemChanged(position);
        }
    }

    /**
     * Builds preview entries for the selected images, with their on-screen bounds when visible.
     */
    private ArrayList<ImageItem> collectSelectedItems() {
        ArrayList<ImageItem> list = new ArrayList<>();
        final int edge = getItemSize();

        // getSelectedPositions is read again on each pass, and only files of kind 1 become
        // entries.
        for (int i = 0; i < adapter.getSelectedPositions().size(); i++) {
            Integer idxNum = adapter.getSelectedPositions().get(i);
            int idx = idxNum.intValue();

            final FileItem fileItem = (FileItem) adapter.getItem(idx);
            if (fileItem.mediaFile.kind == 1) {
                FileItem.FileViewHolder holder =
                        (FileItem.FileViewHolder) pictureRecycler.findViewHolderForAdapterPosition(idx);
                // A laid-out cell supplies its screen position and view size. The thumbnail size
                // is the bitmap's own size when the drawable is a BitmapDrawable, and the view
                // size otherwise.
                if (holder != null) {
                    int[] viewLocation = new int[2];
                    holder.picture.getLocationOnScreen(viewLocation);

                    int thumbnailWidth = holder.picture.getWidth();
                    int thumbnailHeight = holder.picture.getHeight();
                    if (holder.picture.getDrawable() instanceof BitmapDrawable) {
                        BitmapDrawable bd = (BitmapDrawable) holder.picture.getDrawable();
                        thumbnailWidth = bd.getBitmap().getWidth();
                        thumbnailHeight = bd.getBitmap().getHeight();
                    }
                    ImageItem item = new ImageItem(null, fileItem.mediaFile.fileName,
                            fileItem.mediaFile.extension, null, null,
                            viewLocation[0], viewLocation[1], holder.picture.getWidth(),
                            holder.picture.getHeight(), idx, fileItem.mediaFile.fileName,
                            edge, edge, thumbnailWidth, thumbnailHeight,
                            holder.picture.getScaleType(), true);
                    list.add(item);
                } else {
                    // Cells that are not laid out get -1 for position and sizes, and CENTER_CROP
                    // as the scale type. Both forms carry the adapter position and the cell edge
                    // from getItemSize.
                    ImageItem item = new ImageItem(null, fileItem.mediaFile.fileName,
                            fileItem.mediaFile.extension, null, null,
                            -1, -1, -1, -1, idx, fileItem.mediaFile.fileName,
                            edge, edge, -1, -1, ImageView.ScaleType.CENTER_CROP, true);
                    list.add(item);
                }

            }
        }
        return list;
    }

    @Override
    public void onClick(View view) {
        final FileSelectorActivity activity = (FileSelectorActivity) getActivity();
        if (view.getId() == R.id.iv_back) {
            activity.closeActivity();
        } else if (view.getId() == R.id.tv_done) {
            // The activity gets result -1 (RESULT_OK) with selectList under select_list before it
            // closes. With nothing selected, a toast is shown and the screen stays open.
            if (activity.selectList.size() > 0) {
                activity.setResult(-1, new Intent().putExtra("select_list", (ArrayList) activity.selectList));
                activity.closeActivity();
            } else {
                Toast.makeText(activity, "未有任何选中项", Toast.LENGTH_SHORT).show();
            }
        } else if (view.getId() == R.id.folder_title) {
            if (activity.items != null && activity.items.size() > 0) {
                String FolderDFName = FolderDialogFragment.class.getName();
                // The folder dialog is looked up by its class-name tag, so a tap while it is
                // showing dismisses it instead of adding a second one.
                FolderDialogFragment folderDF = (FolderDialogFragment) getFragmentManager().findFragmentByTag(FolderDFName);
                if (folderDF == null) {
                    folderDF = new FolderDialogFragment();
                }
                if (folderDF != null) {
                    if (folderDF.getDialog() == null || !folderDF.getDialog().isShowing()) {
                        folderDF.show(getFragmentManager(), FolderDFName);
                    } else {
                        folderDF.dismiss();
                    }
                }
            }
        } else if (view.getId() == R.id.tv_action) {
            // One sheet entry is added for each allowed kind. With two or more entries the sheet
            // is shown; with one, that capture starts directly.
            ArrayList<ActionSheetDialog.ActionSheetItem> list = new ArrayList<>();
            if (activity.params.isImage()) {
                list.add(new ActionSheetDialog.ActionSheetItem("拍照", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        launchCaptureIfPermitted(999);
                    }
                }));
            }
            if (activity.params.isVideo()) {
                list.add(new ActionSheetDialog.ActionSheetItem("录像", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        launchCaptureIfPermitted(1000);
                    }
                }));
            }
            if (activity.params.isAudio()) {
                list.add(new ActionSheetDialog.ActionSheetItem("录音", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        recordAudio();
                    }
                }));
            }
            if (list.size() > 1) {
                ActionSheetDialogFragment dialogFragment = new ActionSheetDialogFragment();
                Bundle bundle = new Bundle();
                bundle.putSerializable("others", list);
                dialogFragment.setArguments(bundle);
                dialogFragment.show(getFragmentManager(), ActionSheetDialogFragment.class.getName());
            } else if (activity.params.isImage()) {
                launchCaptureIfPermitted(999);
            } else if (activity.params.isVideo()) {
                launchCaptureIfPermitted(1000);
            } else if (activity.params.isAudio()) {
                recordAudio();
            }
        } else if (view.getId() == R.id.btn_status) {
            // Nothing opens while selectList is empty. Otherwise the preview fragment is added
            // over this screen in fragment_container, given the image entries from
            // collectSelectedItems and starting at index 0.
            if (activity.selectList.size() > 0) {
                FragmentManager fm = activity.getFragmentManager();
                String PreviewDFName = FileSelectorPreviewFragment.class.getName();
                FileSelectorPreviewFragment previewFragment = new FileSelectorPreviewFragment();
                Bundle extraBundle = new Bundle();
                ArrayList<ImageItem> list = collectSelectedItems();
                extraBundle.putSerializable("data_source", list);
                extraBundle.putInt("start_pos", 0);
                previewFragment.setArguments(extraBundle);
                fm.beginTransaction().add(R.id.fragment_container, previewFragment, PreviewDFName).commit();
            }
        }
    }
}
