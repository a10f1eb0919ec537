/*
 * Shows an image-upload row in the sale-product editor: a label, an add-file button and a
 * horizontal, bounce-scrolling strip of thumbnails. The strip has one UploadingFileItem per
 * Attachment in the owning fragment's mediaItems. The owner is held weakly, and the strip is
 * rebuilt from mediaItems on every bind, so the fragment's list decides which thumbnails appear.
 * After each bind and after the first layout, the holder works out how far the strip may scroll
 * from the item count at 70dp per thumbnail. On the row at position 7, the add-file button opens a
 * file selector for JPEG and PNG images, capped at ten attachments in total.
 */
package com.ixmenia.saleproduct;

import android.app.Fragment;
import android.graphics.Color;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.LinearLayoutManager;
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
import com.solbetec.flexibleadapter.viewholders.FlexibleViewHolder;
import com.solbetec.flexibleadapter.layoutmanager.bouncing.BounceLinearLayoutManager;
import com.solbetec.flexibleadapter.layoutmanager.bouncing.OffsetProvider;
import com.solbetec.media2.Attachment;
import com.solbetec.util.DisplayUtils;
import com.solbetec.util.DrawableUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class EditSaleProductUploadItem extends SectionableItem {
    private WeakReference<EditSaleProductFragment> ownerRef;

    public EditSaleProductUploadItem(CommonSectionHeaderItem header, EditSaleProductFragment owner) {
        super(header);
        this.ownerRef = new WeakReference<>(owner);
    }

    @Override
    public int getLayoutId() {
        return R.layout.common_item_editor_upload_file;
    }

    public ViewHolder createViewHolder(View itemView, FlexibleAdapter adapter) {
        return new ViewHolder(this, itemView, adapter);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, RecyclerView.ViewHolder viewHolder, int position, List payloads) {
        bindViewHolder(adapter, (ViewHolder) viewHolder, position, payloads);
    }

    public void bindViewHolder(FlexibleAdapter adapter, ViewHolder viewHolder, int position, List payloads) {
        viewHolder.tvFileType.setText("上传图片");

        // Each bind replaces the nested adapter's whole data set, registering each new item's view
        // type before the list is handed over. With no attachments the data set is set to null,
        // which empties the strip.
        if (ownerRef.get().mediaItems.size() > 0) {
            List<FlexibleItem> fileItems = new ArrayList<>(ownerRef.get().mediaItems.size());
            FlexibleItem item;
            for (int i = 0; i < ownerRef.get().mediaItems.size(); i++) {
                item = new UploadingFileItem(ownerRef.get().mediaItems.get(i), ownerRef.get());
                viewHolder.fileAdapter.registerViewType(item);
                fileItems.add(item);
            }
            viewHolder.fileAdapter.updateDataSet(fileItems);
        }
        else {
            viewHolder.fileAdapter.updateDataSet((List) null);
        }
        // The range is refreshed here because the attachment count may have changed since the last
        // layout.
        viewHolder.updateScrollRange(position, this);
    }

    public RecyclerView.ViewHolder onCreateViewHolder(View view, FlexibleAdapter adapter) {
        return createViewHolder(view, adapter);
    }

    @Override
    public boolean isSwipeable(int position) {
        return true;
    }

    @Override
    public boolean isSelectable(int position) {
        return true;
    }

    public List<FlexibleItem> createFileItems(int type) {
        List<FlexibleItem> fileItems = new ArrayList<>();
        if (ownerRef.get() == null) {
            return fileItems;
        }

        // Only type 7 produces items. Any other type, or a collected owner, gives an empty list.
        if (type == 7 && ownerRef.get().mediaItems.size() > 0) {
            for (Attachment mediaItem : ownerRef.get().mediaItems) {
                fileItems.add(new UploadingFileItem(mediaItem, ownerRef.get()));
            }
        }

        return fileItems;
    }

    public static class ViewHolder extends FlexibleViewHolder {
        @BindView(R.id.tv_file_type)
        public TextView tvFileType;

        @BindView(R.id.ib_add_file)
        public ImageButton ibAddFile;

        @BindView(R.id.files_recycler_view)
        public RecyclerView recyclerView;

        public FlexibleAdapter<FlexibleItem> fileAdapter;

        public ViewHolder(EditSaleProductUploadItem attachedItem, View view, FlexibleAdapter parentAdapter) {
            super(view, parentAdapter);
            ButterKnife.bind(this, view);

            int rippleColor = ContextCompat.getColor(view.getContext(), R.color.main_background_light);
            int radius = DisplayUtils.dpToPx(view.getContext(), 4f);
            ViewCompat.setBackground(ibAddFile, DrawableUtils.createRipple(Color.WHITE, rippleColor, radius));
            ibAddFile.setOnClickListener(this);
            setupRecycler(attachedItem);
        }

        private void updateScrollRange(int position, EditSaleProductUploadItem uploadItem) {
            // Content width assumes 70dp per thumbnail. Example at 3x density: 8 items are 8 x 210
            // = 1680px, so a 1080px-wide strip gets a 600px range. 5 items (1050px) give max(0,
            // -30) = 0, so there is no scrolling.
            int contentWidth = DisplayUtils.dpToPx(recyclerView.getContext(), 70f) * uploadItem.ownerRef.get().mediaItems.size();
            int viewWidth = recyclerView.getWidth();
            int maxScrollRange = Math.max(0, contentWidth - viewWidth);
            BounceLinearLayoutManager layoutManager = (BounceLinearLayoutManager) recyclerView.getLayoutManager();
            layoutManager.setBounds(0, 0, maxScrollRange, 0);
        }

        private void setupRecycler(final EditSaleProductUploadItem attachedItem) {
            // At construction the holder is not yet attached to an adapter position, so this is
            // RecyclerView.NO_POSITION and createFileItems starts the strip empty. bindViewHolder
            // fills it later.
            final int type = getAdapterPosition();
            fileAdapter = new FlexibleAdapter<>(attachedItem.createFileItems(type));
            recyclerView.setAdapter(fileAdapter);
            recyclerView.setHasFixedSize(true);
            ((SimpleItemAnimator)recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);

            final BounceLinearLayoutManager layoutManager = new BounceLinearLayoutManager(LinearLayoutManager.HORIZONTAL, false, recyclerView);
            layoutManager.setBounceListener(new OffsetProvider() {
                @Override
                public int getHorizontalOffset() {
                    if (layoutManager.getItemCount() > 0) {
                        int firstVisiblePosition = layoutManager.findFirstVisibleItemPosition();
                        View firstVisibleView = firstVisiblePosition != -1 ? layoutManager.findViewByPosition(firstVisiblePosition) : null;
                        if (firstVisibleView != null) {
                            int firstVisibleOffset = layoutManager.getDecoratedLeft(firstVisibleView);
                            return DisplayUtils.dpToPx(recyclerView.getContext(), 70f)*firstVisiblePosition - firstVisibleOffset;
                        }
                    }
                    // Integer.MIN_VALUE is returned in place of an offset when the strip is empty
                    // or no first view is laid out. The vertical offset always returns it, since
                    // the list scrolls only horizontally.
                    return Integer.MIN_VALUE;
                }

                @Override
                public int getVerticalOffset() {
                    return Integer.MIN_VALUE;
                }
            });

            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                   // The listener removes itself, so the range is computed once, after the first
                   // layout gives the strip a real width. Before layout, getWidth() is 0.
                   recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                   updateScrollRange(type, attachedItem);
                }
            });
        }

        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.ib_add_file) {
                int pos = getAdapterPosition();
                EditSaleProductUploadItem uploadItem = (EditSaleProductUploadItem)adapter.getItem(pos);
                // Nothing happens if the item is gone from the adapter or its owning fragment has
                // been collected.
                if (uploadItem == null || uploadItem.ownerRef.get() == null) {
                    return;
                }

                // Only the row at position 7 opens the picker. The same number selects items in
                // createFileItems.
                if (pos == 7) {
                    // Ten attachments is the cap, so at ten or more a toast is shown instead.
                    // Otherwise the selector may return at most the remaining slots, e.g. 6 when 4
                    // are attached.
                    if (uploadItem.ownerRef.get().mediaItems.size() >= 10) {
                        Toast.makeText(view.getContext(), "最多可上传10张图片", Toast.LENGTH_SHORT).show();
                    } else {
                        // The owner is cast to android.app.Fragment so the selector starts from
                        // it. The selector browses external storage, filtered to JPEG and PNG.
                        FileSelectorBuilder.from((Fragment) uploadItem.ownerRef.get(), 10 - uploadItem.ownerRef.get().mediaItems.size(), 0, 0, 0)
                                .uri(MediaStore.Files.getContentUri("external"))
                                .mimeFilter("image/jpeg", 180, 0, 180, 0, 0, 0, 1024, 0)
                                .mimeFilter("image/png", 180, 0, 180, 0, 0, 0, 1024, 0)
                                .theme(R.style.FileSelector_Default)
                                .setHideProgress(true)
                                .start(1);
                    }
                }
            }
            else {
                super.onClick(view);
            }
        }
    }
}
