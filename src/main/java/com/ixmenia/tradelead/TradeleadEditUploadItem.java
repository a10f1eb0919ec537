/*
 * Renders one upload row of the trade-lead editor: a title, an add button and a horizontal strip
 * showing the files already attached on the host fragment. The row's adapter position selects the
 * media kind (6 for images, 12 for video, 13 for audio). The scroll-bound code and the click code
 * treat every value other than 6 and 12 as audio. Each bind rebuilds the strip's item list from
 * the host's images, videos or audios list, then resets the strip's scroll bounds from the file
 * count. The host is held only weakly, and every read of it goes through hostRef.get().
 */
package com.ixmenia.tradelead;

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

public class TradeleadEditUploadItem extends SectionableItem{
    /**
     * Weak, so this row item does not keep the editor fragment reachable; each use reads it again
     * with get().
     */
    private WeakReference<TradeleadEditFragment> hostRef;
    public TradeleadEditUploadItem(CommonSectionHeaderItem header, TradeleadEditFragment host) {
        super(header);
        hostRef = new WeakReference<>(host);
    }

    @Override
    public int getLayoutId() {
        return R.layout.common_item_editor_upload_file;
    }

    public ViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
        return new ViewHolder(this,view,adapter);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, RecyclerView.ViewHolder holder, int position, List payloads) {
        bindViewHolder(adapter, (ViewHolder)holder, position, payloads);
    }

    /**
     * Positions other than 6, 12 and 13 skip the switch, leaving the title and strip as they were,
     * but updateScrollPosition still runs and measures against the audio list. For each attachment
     * a sub item is built and its view type registered with the strip's adapter, then the whole
     * list is handed over with updateDataSet.
     */
    public void bindViewHolder(FlexibleAdapter adapter,ViewHolder holder, int position, List payloads){
        // rows 6, 12 and 13 of the editor hold the images, the video and the audio
        switch(position){
            case 6:
                holder.tvFileType.setText("上传图片");
                if(hostRef.get().images.size()>0){
                    List<FlexibleItem> items = new ArrayList<>(hostRef.get().images.size());
                    for(int i=0;i<hostRef.get().images.size();i++){
                        UploadingFileItem subItem = new UploadingFileItem(hostRef.get().images.get(i),hostRef.get());
                        holder.subAdapter.registerViewType(subItem);
                        items.add(subItem);
                    }
                    holder.subAdapter.updateDataSet(items);
                }
                else{
                    // With nothing attached, the strip is given null instead of a list.
                    holder.subAdapter.updateDataSet((List)null);
                }
                break;
            case 12:
                holder.tvFileType.setText("上传视频");
                if(hostRef.get().videos.size()>0){
                    List<FlexibleItem> items = new ArrayList<>(hostRef.get().videos.size());
                    for(int i=0;i<hostRef.get().videos.size();i++){
                        UploadingFileItem subItem = new UploadingFileItem(hostRef.get().videos.get(i),hostRef.get());
                        holder.subAdapter.registerViewType(subItem);
                        items.add(subItem);
                    }
                    holder.subAdapter.updateDataSet(items);
                }
                else{
                    holder.subAdapter.updateDataSet((List)null);
                }
                break;
            case 13:
                holder.tvFileType.setText("上传音频");
                if(hostRef.get().audios.size()>0){
                    List<FlexibleItem> items = new ArrayList<>(hostRef.get().audios.size());
                    for(int i=0;i<hostRef.get().audios.size();i++){
                        UploadingFileItem subItem = new UploadingFileItem(hostRef.get().audios.get(i),hostRef.get());
                        holder.subAdapter.registerViewType(subItem);
                        items.add(subItem);
                    }
                    holder.subAdapter.updateDataSet(items);
                }
                else{
                    holder.subAdapter.updateDataSet((List)null);
                }
                break;
        }

        // Runs after the data change so the bounds match the new count. On a first bind the strip
        // may not have been laid out yet, and the global-layout listener from setupRecyclerView
        // recomputes the bounds once it has a width.
        holder.updateScrollPosition(position,this);
    }

    @Override
    public boolean isSelectable(int orientation) {
        return true;
    }

    @Override
    public boolean isDraggable(int orientation) {
        return false;
    }

    @Override
    public boolean isSwipeable(int orientation) {
        return orientation == 13;
    }

    public RecyclerView.ViewHolder onCreateViewHolder(View view, FlexibleAdapter flexibleAdapter) {
        return createViewHolder(view,flexibleAdapter);
    }

    /**
     * Builds a fresh list of UploadingFileItem wrappers for one media kind. It returns an empty
     * list, never null, when the host is gone or type is not 6, 12 or 13. For example, type 12
     * with one video gives a one-element list.
     */
    public List<FlexibleItem> getUploadItems(int type){
        List<FlexibleItem> items = new ArrayList<>();
        if(hostRef.get()!=null){
            if(type==6){
                if(hostRef.get().images.size()>0){
                    for(Attachment media:hostRef.get().images){
                        items.add(new UploadingFileItem(media,hostRef.get()));
                    }
                }
            }
            else if(type==12){
                if(hostRef.get().videos.size()>0){
                    for(Attachment media:hostRef.get().videos){
                        items.add(new UploadingFileItem(media,hostRef.get()));
                    }
                }
            }
            else if(type==13){
                if(hostRef.get().audios.size()>0){
                    for(Attachment media:hostRef.get().audios){
                        items.add(new UploadingFileItem(media,hostRef.get()));
                    }
                }
            }
        }
        return items;
    }

    /**
     * Holds the bound views plus a nested FlexibleAdapter that feeds the horizontal file strip.
     * The holder itself is the add button's click listener.
     */
    public static class ViewHolder extends FlexibleViewHolder {
        @BindView(R.id.tv_file_type)
        public TextView tvFileType;
        @BindView(R.id.ib_add_file)
        public ImageButton ibAddFile;
        @BindView(R.id.files_recycler_view)
        public RecyclerView recyclerView;
        /**
         * Created once in setupRecyclerView and reused; each bind swaps its data instead of
         * replacing the adapter.
         */
        public FlexibleAdapter<FlexibleItem> subAdapter;
        public ViewHolder(TradeleadEditUploadItem item, View view, FlexibleAdapter adapter) {
            super(view,adapter);
            // Must come before any field use, because it assigns tvFileType, ibAddFile and
            // recyclerView, which the next lines and setupRecyclerView dereference.
            ButterKnife.bind(this, view);
            int backgroundColor = ContextCompat.getColor(view.getContext(), R.color.main_background_light);
            int rippleRadius = DisplayUtils.dpToPx(view.getContext(), 4);
            // Gives the add button a ripple background with a 4dp radius, built from white and the
            // light main background color.
            ViewCompat.setBackground(ibAddFile, DrawableUtils.createRipple(Color.WHITE, backgroundColor, rippleRadius));
            ibAddFile.setOnClickListener(this);
            setupRecyclerView(item);
        }

        /**
         * Computes how far the strip can scroll: file count times 70dp, minus the strip's current
         * width, floored at 0. For example, with 70dp = 210px and 3 images, the content is 630px.
         * A 540px strip gives a bound of 90; a 700px strip gives 0. The orientation argument is an
         * adapter position, read with the same 6/12/else mapping as onClick.
         */
        private void updateScrollPosition(int orientation,TradeleadEditUploadItem item){
            int itemWidth = DisplayUtils.dpToPx(recyclerView.getContext(), 70);
            int contentWidth = 0;
            if(orientation==6){
                contentWidth = item.hostRef.get().images.size()*itemWidth;
            }
            else if(orientation == 12){
                contentWidth = item.hostRef.get().videos.size()*itemWidth;
            }
            else{
                contentWidth = item.hostRef.get().audios.size()*itemWidth;
            }
            int recyclerWidth = recyclerView.getWidth();

            BounceLinearLayoutManager layoutManager = (BounceLinearLayoutManager)recyclerView.getLayoutManager();
            layoutManager.setBounds(0, 0, Math.max(0, contentWidth-recyclerWidth), 0);
        }

        /**
         * Runs once, from the constructor. The first list comes from getUploadItems with the value
         * getAdapterPosition() gives at that time, and bindViewHolder later replaces it.
         */
        private void setupRecyclerView(TradeleadEditUploadItem item){
            final int orientation = getAdapterPosition();
            subAdapter = new FlexibleAdapter<>(item.getUploadItems(orientation));
            recyclerView.setAdapter(subAdapter);
            // With a fixed size, RecyclerView does not re-measure itself when only the strip's
            // contents change.
            recyclerView.setHasFixedSize(true);
            SimpleItemAnimator animator = (SimpleItemAnimator)recyclerView.getItemAnimator();
            // Turning off change animations stops an item updated in place from cross-fading.
            animator.setSupportsChangeAnimations(false);
            final BounceLinearLayoutManager layoutManager = new BounceLinearLayoutManager(LinearLayoutManager.HORIZONTAL, false, recyclerView);
            layoutManager.setBounceListener(new OffsetProvider() {
                @Override
                public int getHorizontalOffset() {
                    int horizontalOffset = Integer.MIN_VALUE;

                    if (layoutManager.getItemCount()>0){
                        int pos = layoutManager.findFirstVisibleItemPosition();
                        View targetView = null;
                        if(pos != RecyclerView.NO_POSITION){
                            targetView = layoutManager.findViewByPosition(pos);
                        }
                        if(targetView!=null){
                            int left = layoutManager.getDecoratedLeft(targetView);
                            horizontalOffset = DisplayUtils.dpToPx(recyclerView.getContext(), 70) * pos - left;
                        }
                    }
                    return horizontalOffset;
                }

                @Override
                public int getVerticalOffset() {
                    return Integer.MIN_VALUE;
                }
            });

            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Removing itself first makes this a one-shot callback; left registered, it
                    // would rerun on every layout pass. By this point the strip has a measured
                    // width, so the bounds computed here use it.
                    recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    updateScrollPosition(getAdapterPosition(), item);
                }
            });
        }

        /**
         * Clicks on the add button open a file selector for the row's media kind unless that kind
         * is full. Any other click goes to FlexibleViewHolder's own handling.
         */
        @Override
        public void onClick(View view) {
            if(view.getId() == R.id.ib_add_file){
                int orientation = getAdapterPosition();
                // The value from getAdapterPosition() serves both as the adapter position and as the row selector,
                // so the 6/12/13 mapping from bindViewHolder applies here too.
                TradeleadEditUploadItem item = (TradeleadEditUploadItem)adapter.getItem(orientation);
                if(item != null && item.hostRef.get()!=null){
                    if(orientation == 6) {
                        // Images are capped at 10. At 10 or more a toast is shown; otherwise the
                        // selector's second argument is the remaining room, so 7 attached images
                        // allow 3 more.
                        if(item.hostRef.get().images.size()>=10){
                            Toast.makeText(view.getContext(),"最多可上传10张图片", Toast.LENGTH_SHORT).show();
                        }
                        else{
                            // Each picker starts with its own code: 1 here, 2 for video and 3 for
                            // audio.
                            FileSelectorBuilder
                                    .from(item.hostRef.get(),10-item.hostRef.get().images.size(),0,0,0)
                                    .uri(MediaStore.Files.getContentUri("external"))
                                    .mimeFilter("image/jpeg", 180, 0, 180, 0, 0,0,1024,0)
                                    .mimeFilter("image/png",180,0,180,0,0,0,1024,0)
                                    .theme(R.style.FileSelector_Default)
                                    .showCamera(true)
                                    .start(1);
                        }
                    }
                    else if(orientation == 12){
                        // Video is capped at one, so any attached video blocks the selector.
                        if(item.hostRef.get().videos.size()>0){
                            Toast.makeText(view.getContext(),"最多可上传1个视频", Toast.LENGTH_SHORT).show();
                        }
                        else {
                            FileSelectorBuilder
                                    .from(item.hostRef.get(),0, 1, 0, 0)
                                    .uri(MediaStore.Files.getContentUri("external"))
                                    .videoFilter(100,0,100,0,500,0,1024,0)
                                    .theme(R.style.FileSelector_Default)
                                    .showCamera(true)
                                    .start(2);
                        }
                    }
                    else{
                        // Reached for any position other than 6 and 12. Audio is also capped at
                        // one, and its picker additionally gets setMaxDuration(300).
                        if(item.hostRef.get().audios.size()>0){
                            Toast.makeText(view.getContext(),"最多可上传1个音频", Toast.LENGTH_SHORT).show();
                        }
                        else {
                            FileSelectorBuilder
                                    .from(item.hostRef.get(),0, 0, 1, 0)
                                    .uri(MediaStore.Files.getContentUri("external"))
                                    .audioFilter(500, 0, 1024, 0)
                                    .theme(R.style.FileSelector_Default)
                                    .showCamera(true)
                                    .setMaxDuration(300)
                                    .start(3);
                        }
                    }
                }
            }
            else{
                super.onClick(view);
            }
        }
    }
}
