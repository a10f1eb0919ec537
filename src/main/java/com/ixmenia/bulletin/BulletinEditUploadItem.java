/*
 * Builds the attachment rows of the bulletin form: a row whose value is 3 lists the draft's
 * images, a row whose value is 4 lists its video. Each row holds a label, an add button and a
 * horizontal strip with its own adapter of UploadingFileItem entries, rebuilt from the fragment's
 * image or video list on every bind. After a bind, and again after the first layout once the strip
 * has a width, the holder sets the bouncing layout manager's bounds so scrolling stops at the end
 * of the content. The add button opens the file selector on the fragment for the remaining image
 * slots out of 10, or for a single video.
 */
package com.ixmenia.bulletin;

import android.app.Fragment;
import android.graphics.Color;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.ixmenia.commonitem.CommonSectionHeaderItem;
import com.ixmenia.ixmenia.R;
import com.ixmenia.tradelead.UploadingFileItem;
import com.solbetec.fileselector.FileSelectorBuilder;
import com.solbetec.flexibleadapter.FlexibleAdapter;
import com.solbetec.flexibleadapter.items.FlexibleItem;
import com.solbetec.flexibleadapter.items.SectionableItem;
import com.solbetec.flexibleadapter.layoutmanager.bouncing.BounceLinearLayoutManager;
import com.solbetec.flexibleadapter.layoutmanager.bouncing.OffsetProvider;
import com.solbetec.flexibleadapter.viewholders.FlexibleViewHolder;
import com.solbetec.media2.Attachment;
import com.solbetec.util.DisplayUtils;
import com.solbetec.util.DrawableUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class BulletinEditUploadItem extends SectionableItem {

    /**
     * Weak so the row does not keep the fragment alive; the holder also reads the image and video
     * lists through it.
     */
    private WeakReference<BulletinEditFragment> draftRef = null;

    public BulletinEditUploadItem(CommonSectionHeaderItem header, BulletinEditFragment frag) {
        super(header);
        this.draftRef = new WeakReference<>(frag);
    }

    @Override
    public int getLayoutId() {
        return R.layout.common_item_editor_upload_file;
    }

    /**
     * These rows cannot be selected but stay enabled, so clicks on the add button still reach the
     * holder.
     */
    @Override
    public boolean isSelectable(int viewType) {
        return false;
    }

    /**
     * The video row, value 4, is treated as the last one.
     */
    @Override
    public boolean isLastItem(int viewType) {
        return viewType == 4;
    }

    @Override
    public boolean isEnabled(int viewType) {
        return true;
    }

    public RecyclerView.ViewHolder onCreateViewHolder(View view, FlexibleAdapter adapter) {
        return createViewHolder(view, adapter);
    }

    public ViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
        return new ViewHolder(this, view, adapter);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, RecyclerView.ViewHolder holder, int viewType, List payloads) {
        bindFileList(adapter, (ViewHolder) holder, viewType, payloads);
    }

    /**
     * Rebuilds the strip's items from the fragment's current list each time, so additions or
     * removals show up on the next bind. Requires the fragment to still be reachable.
     */
    public void bindFileList(FlexibleAdapter adapter, ViewHolder holder, int viewType, List payloads) {

        switch (viewType) {
            case 3: {
                holder.tvFileType.setText("上传图片");

                // For example, with 3 images, three UploadingFileItem entries are created, each
                // registered with the strip's adapter, and then handed over as the new data set.
                if (draftRef.get().images.size() > 0) {
                    List<FlexibleItem> fileItems = new ArrayList<>(draftRef.get().images.size());
                    for (int i = 0; i < draftRef.get().images.size(); ++i) {
                        UploadingFileItem fileItem = new UploadingFileItem(draftRef.get().images.get(i), draftRef.get());
                        holder.fileAdapter.registerViewType(fileItem);
                        fileItems.add(fileItem);
                    }
                    holder.fileAdapter.updateDataSet(fileItems);
                } else {
                    // With no files the strip's data set is replaced by null rather than an empty
                    // list.
                    holder.fileAdapter.updateDataSet((List)null);
                }

                break;
            }
            case 4: {
                holder.tvFileType.setText("上传视频");

                if (draftRef.get().videos.size() > 0) {
                    List<FlexibleItem> fileItems = new ArrayList<>(draftRef.get().videos.size());
                    for (int i = 0; i < draftRef.get().videos.size(); ++i) {
                        UploadingFileItem fileItem = new UploadingFileItem(draftRef.get().videos.get(i), draftRef.get());
                        holder.fileAdapter.registerViewType(fileItem);
                        fileItems.add(fileItem);
                    }
                    holder.fileAdapter.updateDataSet(fileItems);
                } else {
                    holder.fileAdapter.updateDataSet((List)null);
                }

                break;
            }
            // Other values leave the strip untouched; the scroll range below then uses a content
            // width of 0, so its end bound is 0.
            default: {
                break;
            }
        }

        // Runs after the strip is updated because the file count decides how far it may scroll.
        holder.updateScrollRange(viewType, this);
    }

    /**
     * Unlike bindFileList, this checks for a missing fragment and returns an empty list, as it
     * also does for values other than 3 or 4 and for empty lists. The items are not registered
     * with any adapter here.
     */
    public List<FlexibleItem> getFileItems(int viewType) {
        List<FlexibleItem> fileItems = new ArrayList<>();
        if (draftRef.get() != null) {
            if (viewType == 3 && draftRef.get().images.size() > 0) {

                for (Attachment image : draftRef.get().images) {
                    UploadingFileItem fileItem = new UploadingFileItem(image, draftRef.get());
                    fileItems.add(fileItem);
                }

            } else if (viewType == 4 && draftRef.get().videos.size() > 0) {

                for (Attachment video : draftRef.get().videos) {
                    UploadingFileItem fileItem = new UploadingFileItem(video, draftRef.get());
                    fileItems.add(fileItem);
                }
            }
        }

        return fileItems;
    }

    public static class ViewHolder extends FlexibleViewHolder {
        @BindView(R.id.tv_file_type) public TextView tvFileType;
        @BindView(R.id.ib_add_file) public ImageButton ibAddFile;
        @BindView(R.id.files_recycler_view) public RecyclerView recyclerView;
        /**
         * Created once per holder in setupRecyclerView; later binds only swap its data.
         */
        public FlexibleAdapter<FlexibleItem> fileAdapter;

        public ViewHolder(BulletinEditUploadItem item, View view, FlexibleAdapter adapter) {
            super(view, adapter);
            ButterKnife.bind(this, view);

            // The add button gets a ripple background with 4dp corners.
            int colorNormal = ContextCompat.getColor(view.getContext(), R.color.main_background_light);
            int radius = DisplayUtils.dpToPx(view.getContext(), 4.0F);
            ViewCompat.setBackground(ibAddFile, DrawableUtils.createRipple(Color.WHITE, colorNormal, radius));
            // Clicks on the add button are handled in this holder's onClick.
            ibAddFile.setOnClickListener(this);

            setupRecyclerView(item);
        }

        /**
         * Each file takes 70dp. For example, with a 70dp width of 210px, 4 images give a content
         * width of 840; in a 600px strip the end bound is 240. When the strip is as wide as the
         * content or wider, the bound is 0.
         */
        private void updateScrollRange(int viewType, BulletinEditUploadItem item) {
            final int itemWidth = DisplayUtils.dpToPx(recyclerView.getContext(), 70.0F);
            int contentWidth = 0;
            if (viewType == 3) {
                contentWidth = item.draftRef.get().images.size() * itemWidth;
            } else if (viewType == 4) {
                contentWidth = item.draftRef.get().videos.size() * itemWidth;
            }

            // Before the first layout the width is 0, so the bound equals the full content width;
            // the global layout listener recomputes it once the real width is known.
            int viewWidth = recyclerView.getWidth();
            int maxX = Math.max(0, contentWidth - viewWidth);

            BounceLinearLayoutManager layoutManager = (BounceLinearLayoutManager)recyclerView.getLayoutManager();
            // Only the horizontal end bound is non-zero, so the strip cannot scroll vertically.
            layoutManager.setBounds(0, 0, maxX, 0);
        }

        private void setupRecyclerView(final BulletinEditUploadItem editUploadItem) {
            // The position is captured once, when the holder is created. The layout listener below
            // reads the bound position instead.
            final int position = getAdapterPosition();
            // getFileItems returns an empty list unless the value is 3 or 4, so the strip's
            // initial contents depend on that value; bindFileList fills it later in any case.
            fileAdapter = new FlexibleAdapter<>(editUploadItem.getFileItems(position));
            recyclerView.setAdapter(fileAdapter);
            recyclerView.setHasFixedSize(true);

            SimpleItemAnimator defaultAnimator = (SimpleItemAnimator)recyclerView.getItemAnimator();
            // Change animations are switched off for file items updated in place.
            defaultAnimator.setSupportsChangeAnimations(false);

            // horizontal orientation
            final BounceLinearLayoutManager layoutManager = new BounceLinearLayoutManager(0, false, recyclerView);
            // Reports how far the strip has scrolled, derived from the first visible item and the
            // fixed 70dp item width.
            layoutManager.setBounceListener(new OffsetProvider() {
                @Override
                public int getHorizontalOffset() {
                    int maxOverscrollStartX = Integer.MIN_VALUE;

                    if (layoutManager.getItemCount() > 0) {

                        View firstView = null;
                        int firstItemPosition = layoutManager.findFirstVisibleItemPosition();
                        if (firstItemPosition != -1) {
                            firstView = layoutManager.findViewByPosition(firstItemPosition);
                        }

                        if (firstView != null) {
                            int offset = layoutManager.getDecoratedLeft(firstView);
                            // For example, with a 70dp width of 210px, first visible position 2
                            // and a left edge at -50, the offset is 2 × 210 − (−50) = 470.
                            maxOverscrollStartX = DisplayUtils.dpToPx(recyclerView.getContext(), 70.0F) * firstItemPosition - offset;
                        }

                    }

                    // Integer.MIN_VALUE is returned when the strip has no items or no first
                    // visible view can be found.
                    return maxOverscrollStartX;
                }

                @Override
                public int getVerticalOffset() {
                    // The strip only scrolls horizontally, so the vertical offset is always
                    // Integer.MIN_VALUE.
                    return Integer.MIN_VALUE;
                }
            });

            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Removed at its first call, so the range is recomputed exactly once, after
                    // the strip has a measured width.
                    recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    updateScrollRange(getAdapterPosition(), editUploadItem);
                }
            });
        }

        @Override
        public void onClick(View view) {
            int id = view.getId();
            if (id == R.id.ib_add_file) {

                // The clicked row's position picks the picker: 3 adds images, any other position
                // adds the video.
                int position = getAdapterPosition();
                BulletinEditUploadItem uploadItem = (BulletinEditUploadItem)adapter.getItem(position);
                if (uploadItem != null && uploadItem.draftRef.get() != null) {

                    if (position == 3) {    //图片添加按钮点击
                        // Images are capped at 10; once the draft holds 10, only a toast is shown.
                        if (uploadItem.draftRef.get().images.size() >= 10) {

                            Toast.makeText(view.getContext(), "最多可上传10张图片", Toast.LENGTH_SHORT).show();

                        } else {

                            // The count passed is the number of slots left; for example, with 7
                            // images the selector allows up to 3 more.
                            FileSelectorBuilder.from((Fragment)uploadItem.draftRef.get(), 10 - uploadItem.draftRef.get().images.size(), 0, 0, 0)
                                    .uri(MediaStore.Files.getContentUri("external"))
                                    .mimeFilter("image/jpeg", 180,0, 180,0,0,0, 1024,0)      //图片
                                    .mimeFilter("image/png", 180,0, 180,0,0,0, 1024,0)      //图片
                                    .theme(R.style.FileSelector_Default)                //选择器样式
                                    .showCamera(true)                                        //是否支持拍摄
                                    .start(1);
                        }

                    } else {                //视频添加按钮点击

                        // Only one video is allowed, so any existing video blocks the picker.
                        if (uploadItem.draftRef.get().videos.size() > 0) {

                            Toast.makeText(view.getContext(), "最多可上传1个视频", Toast.LENGTH_SHORT).show();

                        } else {

                            FileSelectorBuilder.from((Fragment)uploadItem.draftRef.get(), 0, 1, 0, 0)
                                    .uri(MediaStore.Files.getContentUri("external"))
                                    .videoFilter(100, 0,100, 0,500,0, 1024,0)
                                    .theme(R.style.FileSelector_Default)            //选择器样式
                                    .showCamera(true)                                    //是否支持拍摄
                                    .start(2);
                        }
                    }
                }
            } else {
                // Clicks on other views keep FlexibleViewHolder's own handling.
                super.onClick(view);
            }
        }
    }
}
