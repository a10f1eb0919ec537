/*
 * Shows a full-screen, swipeable preview of the images passed in, lets the user check or uncheck
 * each page, and, when enabled, crop a page or restore it. The start position and image list come
 * from saved state or the arguments in onActivityCreated, which then builds the views and adapter
 * in initViews; page changes reach bindPage through onItemChanged. Selection is shared with the
 * hosting FileSelectorActivity's selectList and mirrored into each PhotoItem's index. Checks and
 * edits are also passed on to the MainFragment found by its class-name tag. Entry and exit run
 * paired 300 ms animations, and a completed exit removes the fragment.
 */
package com.solbetec.fileselector;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solbetec.R;
import com.solbetec.flexibleadapter.FlexibleAdapter;
import com.solbetec.flexibleadapter.items.FlexibleItem;
import com.solbetec.fileselector.sound.SoundPlayer;
import com.solbetec.media2.ImageItem;
import com.solbetec.media2.MediaFile;
import com.solbetec.ucrop.UCrop;
import com.solbetec.util.AttrUtils;
import com.solbetec.util.DisplayUtils;
import com.solbetec.util.DrawableUtils;
import com.solbetec.util.FileUtils;
import com.solbetec.widget.discretescrollview.DiscreteScrollView;
import com.solbetec.widget.discretescrollview.Orientation;
import com.solbetec.widget.discretescrollview.transform.ScaleTransformer;
import com.solbetec.widget.photogallery.PhotoItem;
import com.solbetec.widget.pinchimageview.PinchImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileSelectorPreviewFragment extends Fragment implements View.OnClickListener, DiscreteScrollView.OnItemChangedListener<RecyclerView.ViewHolder> {
    private RelativeLayout rootView;
    private ImageView backIcon;
    public TextView titleView;
    private LinearLayout checkLayout;
    private TextView checkText;
    private Button editButton;
    private Button restoreButton;
    private Button doneButton;
    public DiscreteScrollView gallery;
    public FlexibleAdapter<FlexibleItem> adapter;
    /**
     * Page last bound by bindPage; the enter and exit transitions, the zoom reset and the saved
     * state all read it, so it must follow the centered page.
     */
    private int currentPosition;
    /**
     * Images to page through, read in onActivityCreated and written back in onSaveInstanceState
     * under "data_source".
     */
    private List<ImageItem> dataSource;
    private RelativeLayout headerLayout;
    private RelativeLayout bottomLayout;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Saved state wins over the arguments, so after recreation the preview reopens on the page
        // last shown, because onSaveInstanceState stores currentPosition under the same
        // "start_pos" key.
        if (savedInstanceState != null) {
            currentPosition = savedInstanceState.getInt("start_pos");
            dataSource = (List<ImageItem>)savedInstanceState.getSerializable("data_source");
        } else if (getArguments() != null) {
            // A missing "start_pos" gives -1, which makes initViews skip the initial scroll.
            currentPosition = getArguments().getInt("start_pos", -1);
            dataSource = (List<ImageItem>)getArguments().getSerializable("data_source");
        }
        // Runs here because it needs getView(), the activity's params and the data read above.
        initViews();
    }

    @Override
    public void onClick(View v) {
        FileSelectorActivity activity = (FileSelectorActivity)getActivity();
        // Every button acts on the centered page, so its item is read once before the branches.
        PhotoItem photoItem = (PhotoItem)adapter.getItem(gallery.getCurrentItem());

        if (v.getId() == R.id.btn_edit) {

            // A page that was already cropped is cropped again from its cropped file in
            // photo.name; otherwise the crop starts from thumbPath.
            startCrop(photoItem.photo.name != null ? photoItem.photo.name : photoItem.photo.thumbPath);

        } else if (v.getId() == R.id.ll_check) {
            // The main list is told only when toggleSelection succeeded; it returns false after
            // showing the limit toast, with both lists unchanged.
            if (toggleSelection(gallery.getCurrentItem())) {
                MainFragment mainFragment = (MainFragment)activity.getFragmentManager().findFragmentByTag(MainFragment.class.getName());
                if (mainFragment != null && !mainFragment.isDetached()) {
                    // photo.cornerRadius is the value toggleSelection uses as the index into the
                    // activity's file list, so the same value is handed to the main list.
                    mainFragment.toggleSelection(photoItem.photo.cornerRadius);
                }
            }

        } else if (v.getId() == R.id.iv_back) {

            // Back and Done both leave through the exit animation, which removes this fragment
            // when it ends.
            animateOut();

        } else if (v.getId() == R.id.btn_done) {

            animateOut();

        } else if (v.getId() == R.id.btn_restore) {

            // Only a page with a non-empty cropped path can be restored; the cropped file is
            // deleted, the path cleared and the cached bitmap dropped, so the rebind below has no
            // edited image to reuse.
            if (photoItem.photo.name != null && photoItem.photo.name.length() > 0) {
                File file = new File(photoItem.photo.name);
                file.delete();
                photoItem.photo.name = null;
                photoItem.cachedBitmap = null;
                adapter.notifyItemChanged(gallery.getCurrentItem());

                // update the main list
                MainFragment mainFragment = (MainFragment)activity.getFragmentManager().findFragmentByTag(MainFragment.class.getName());
                if (mainFragment != null) {
                    // The path passed here is now null.
                    mainFragment.setItemPath(photoItem.photo.cornerRadius, photoItem.photo.name);
                }
            }

        }
    }

    @Override
    public void onItemChanged(RecyclerView.ViewHolder viewHolder, int adapterPosition) {
        // The cast holds because every item setupAdapter puts in the adapter is a PhotoItem.
        PhotoItem.PhotoViewHolder holder = (PhotoItem.PhotoViewHolder)viewHolder;
        bindPage(holder, adapterPosition);
    }

    private void bindPage(PhotoItem.PhotoViewHolder holder, int position) {
        PhotoItem photoItem = (PhotoItem)adapter.getItem(position);
        // An index above zero means selected; it is the item's 1-based place in the activity's
        // selectList.
        boolean checked = photoItem.index > 0;
        updateCheckState(checked, false, position);
        // Pages are shown 1-based, e.g. position 0 of 12 items reads "1 / 12".
        titleView.setText(String.format("%d / %d", position + 1, adapter.getItemCount()));
        // The previous page's holder must be looked up before currentPosition is overwritten
        // below; an identity matrix with duration 0 snaps its zoom back at once, so swiping back
        // finds it unzoomed.
        if (position != currentPosition) {
            // reset the zoom of the page that was shown before
            PhotoItem.PhotoViewHolder h = (PhotoItem.PhotoViewHolder)gallery.findViewHolderForItem(currentPosition);
            if (h != null) {
                Matrix matrix = new Matrix();
                h.photoView.animateMatrix(matrix, 0);
            }
        }
        currentPosition = position;
    }

    /**
     * Brings the check badge in line with the item's index; bindPage calls it without animation
     * when paging, toggleSelection with animation after a change.
     */
    private void updateCheckState(boolean checked, boolean withAnimation, int position) {
        FileSelectorActivity activity = (FileSelectorActivity)getActivity();
        PhotoItem photoItem = (PhotoItem)adapter.getItem(position);
        int resId = 0;
        // In multi-select the activity supplies the checkbox drawable; single-select, or a result
        // of zero or less, falls back to the single checkbox selector.
        if (activity.params.totalLimit() > 1) {
            resId = activity.getCheckboxResId(1);
        }

        if (resId <= 0) {
            resId = R.drawable.file_selector_checkbox_single_selector;
        }
        checkText.setBackgroundResource(resId);
        // The number is shown only when more than one item may be selected, e.g. the third pick
        // reads "3"; single-select shows an empty badge.
        if (photoItem.index > 0) {
            if (activity.params.totalLimit() > 1) {
                checkText.setText(String.valueOf(photoItem.index));
            } else {
                checkText.setText("");
            }
        } else {
            checkText.setText("");
        }
        checkText.setSelected(checked);

        // The pop-in animation plays only for a fresh check, never on uncheck or when a page is
        // merely shown.
        if (checked && withAnimation) {
            if (activity.modalInAnimation != null) {
                checkText.startAnimation(activity.modalInAnimation);
            }
        }
    }

    private void initViews() {
        FileSelectorActivity activity = (FileSelectorActivity)getActivity();

        rootView = (RelativeLayout)getView().findViewById(R.id.root_view);
        backIcon = (ImageView)getView().findViewById(R.id.iv_back);
        backIcon.setOnClickListener(this);
        titleView = (TextView)getView().findViewById(R.id.tv_title);
        headerLayout = (RelativeLayout)getView().findViewById(R.id.rl_header);
        // Header and footer start 50 dp off-screen above and below; the enter animation slides
        // them back to zero.
        headerLayout.setTranslationY(-DisplayUtils.dpToPx(getActivity(), 50));
        bottomLayout = (RelativeLayout)getView().findViewById(R.id.rl_bottom);
        bottomLayout.setTranslationY(DisplayUtils.dpToPx(getActivity(), 50));
        checkText = (TextView)getView().findViewById(R.id.tv_check);
        checkLayout = (LinearLayout)getView().findViewById(R.id.ll_check);
        checkLayout.setVisibility(View.VISIBLE);
        checkLayout.setOnClickListener(this);
        editButton = (Button)getView().findViewById(R.id.btn_edit);
        restoreButton = (Button)getView().findViewById(R.id.btn_restore);
        // Edit and restore are shown and wired only when cropping is enabled, so their onClick
        // branches never run otherwise.
        if (activity.params.cropEnabled) {
            editButton.setVisibility(View.VISIBLE);
            restoreButton.setVisibility(View.VISIBLE);
            editButton.setOnClickListener(this);
            restoreButton.setOnClickListener(this);
        } else {
            editButton.setVisibility(View.GONE);
            restoreButton.setVisibility(View.GONE);
        }
        doneButton = (Button)getView().findViewById(R.id.btn_done);
        doneButton.setOnClickListener(this);
        int corner = DisplayUtils.dpToPx(getActivity(), 4);
        int stroke = AttrUtils.getColor(getActivity(), android.R.attr.colorPrimary);
        int color = AttrUtils.getColor(getActivity(), android.R.attr.colorPrimaryDark);
        // The done button gets a rounded ripple background with 4 dp corners, built from the
        // theme's primary and primary-dark colors.
        ViewCompat.setBackground(doneButton, DrawableUtils.createRippleRect(corner, corner, corner, corner, stroke, color));

        gallery = (DiscreteScrollView)getView().findViewById(R.id.gallery);
        gallery.setOrientation(Orientation.HORIZONTAL);
        gallery.addOnItemChangedListener(this);
        gallery.setHasFixedSize(true);
        gallery.setNestedScrollingEnabled(false);
        // Pages beside the centered one are drawn at 90% scale.
        gallery.setItemTransformer(
                new ScaleTransformer.Builder()
                        .setScale(0.9f)
                        .build());
        // hand the touches to the zoomable image of the current page
        gallery.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                // Every event first goes to the centered page's PinchImageView; when it reports
                // the event consumed, RecyclerView routes the rest of the gesture to onTouchEvent
                // below instead of scrolling the gallery.
                PinchImageView view = getCurrentPinchImageView();
                if (view != null) {
                    return view.onTouchEvent(e);
                } else {
                    return false;
                }
            }

            @Override
            public void onTouchEvent(RecyclerView rv, MotionEvent e) {
                // Forwards the rest of an intercepted gesture so zoom and pan continue on the same
                // page.
                PinchImageView view = getCurrentPinchImageView();
                if (view != null) {
                    view.onTouchEvent(e);
                }
            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

            }
        });
        SimpleItemAnimator itemAnimator = (SimpleItemAnimator)gallery.getItemAnimator();
        // Turning off change animations lets notifyItemChanged after a check, crop or restore
        // rebind the page in place without a cross-fade.
        itemAnimator.setSupportsChangeAnimations(false);

        setupAdapter();
        // A negative start position leaves the gallery on its first page.
        if (currentPosition >= 0) {
            gallery.scrollToPosition(currentPosition);
        }

        // Swiping stays off until the fade-in below ends or is cancelled, so the entry transition
        // runs on the page it started on.
        gallery.setScrollable(false);
        // Posted so the gallery has laid out and findViewHolderForItem can return the start page's
        // holder; entry passes 1 here, while animateOut passes 2.
        gallery.post(new Runnable() {
            @Override
            public void run() {
                PhotoItem photoItem = (PhotoItem)adapter.getItem(currentPosition);
                PhotoItem.PhotoViewHolder holder = (PhotoItem.PhotoViewHolder)gallery.findViewHolderForItem(currentPosition);
                photoItem.animateTransition(1, holder);
            }
        });

        rootView.post(new Runnable() {
            @Override
            public void run() {
                ValueAnimator va = ValueAnimator.ofFloat(0.0f, 1.0f);
                va.setInterpolator(new LinearInterpolator());
                va.setDuration(300);
                // fade the black background in
                va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        // Turns the animated fraction into a two-digit hex alpha over black: 0.5
                        // gives (int)127.5 = 127, "7f", so "#7f000000"; 0.02 gives 5, padded to
                        // "05".
                        String tmp = Integer.toHexString((int)((float) animation.getAnimatedValue() * 255));
                        if (tmp.length() < 2) {
                            tmp = "0" + tmp;
                        }
                        rootView.setBackgroundColor(Color.parseColor("#" + tmp + "000000"));
                    }
                });
                va.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        // Header and footer slide in alongside the fade, over the same 300 ms but
                        // decelerating.
                        ObjectAnimator animator = ObjectAnimator.ofFloat(headerLayout, "translationY", DisplayUtils.dpToPx(getActivity(), -50), 0);
                        animator.setDuration(300);
                        animator.setInterpolator(new DecelerateInterpolator());
                        animator.start();
                        animator = ObjectAnimator.ofFloat(bottomLayout, "translationY", DisplayUtils.dpToPx(getActivity(), 50), 0);
                        animator.setDuration(300);
                        animator.setInterpolator(new DecelerateInterpolator());
                        animator.start();
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // End and cancel both leave a solid black background and re-enable
                        // swiping, so the preview is never left locked.
                        gallery.setScrollable(true);
                        rootView.setBackgroundColor(Color.BLACK);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        gallery.setScrollable(true);
                        rootView.setBackgroundColor(Color.BLACK);
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
                va.start();
            }
        });
    }

    /**
     * Reverses the entry sequence: locks swiping, runs the page's exit transition, fades the
     * background to transparent and slides the bars back out.
     */
    public void animateOut() {
        gallery.setScrollable(false);
        PhotoItem photoItem = (PhotoItem)adapter.getItem(currentPosition);
        PhotoItem.PhotoViewHolder holder = (PhotoItem.PhotoViewHolder)gallery.findViewHolderForItem(currentPosition);
        photoItem.animateTransition(2, holder);
        ValueAnimator va = ValueAnimator.ofFloat(1.0f, 0.0f);
        va.setInterpolator(new LinearInterpolator());
        va.setDuration(300);
        // fade the black background out
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                String tmp = Integer.toHexString((int)((float) animation.getAnimatedValue() * 255));
                if (tmp.length() < 2) {
                    tmp = "0" + tmp;
                }
                rootView.setBackgroundColor(Color.parseColor("#" + tmp + "000000"));
            }
        });
        va.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                ObjectAnimator animator = ObjectAnimator.ofFloat(headerLayout, "translationY", 0, DisplayUtils.dpToPx(getActivity(), -50));
                animator.setDuration(300);
                animator.setInterpolator(new DecelerateInterpolator());
                animator.start();
                animator = ObjectAnimator.ofFloat(bottomLayout, "translationY", 0, DisplayUtils.dpToPx(getActivity(), 50));
                animator.setDuration(300);
                animator.setInterpolator(new DecelerateInterpolator());
                animator.start();
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                gallery.setScrollable(true);
                rootView.setBackgroundColor(Color.TRANSPARENT);
                // Removal happens only on a normal end; a cancelled exit restores swiping and
                // leaves the fragment attached.
                getActivity().getFragmentManager().beginTransaction().remove(FileSelectorPreviewFragment.this).commit();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                gallery.setScrollable(true);
                rootView.setBackgroundColor(Color.TRANSPARENT);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        va.start();
    }

    /**
     * Called after a page was unselected and its file removed from selectList, with that page's
     * old number.
     */
    private void updateSelectionNumbers(int startNumber) {
        // renumber the selected items from startNumber on
        FileSelectorActivity activity = (FileSelectorActivity)getActivity();
        // Files after the removed one have shifted down by one in selectList, so each number i
        // from startNumber to the list size is matched back to its page by comparing fileName with
        // thumbPath. Example: A=1, B=2, C=3; removing B leaves [A, C], and i=2 finds C and sets
        // its index to 2. A startNumber of zero or less runs no iterations.
        for (int i = startNumber; i <= activity.selectList.size() && i > 0; i++) {
            // 计算出新的顺序号
            int newNumber = i;
            MediaFile newFile = activity.selectList.get(newNumber - 1);

            // Only adapter-selected pages are searched; the removed page was deselected before
            // this call, so it keeps its old number until the caller resets it.
            List<Integer> postions = adapter.getSelectedPositions();
            for (int j : postions) {
                PhotoItem photoItem = (PhotoItem)adapter.getItem(j);
                // 找到对应的item对象
                if (newFile.fileName.equals(photoItem.photo.thumbPath)) {
                    photoItem.index = newNumber;
                }
            }
        }
    }

    /**
     * Returns null when the centered page has no bound holder, e.g. before the first layout.
     */
    private PinchImageView getCurrentPinchImageView() {
        PhotoItem.PhotoViewHolder holder = (PhotoItem.PhotoViewHolder)gallery.findViewHolderForItem(gallery.getCurrentItem());
        return holder == null ? null : holder.photoView;
    }

    private void setupAdapter() {
        FileSelectorActivity activity = (FileSelectorActivity) getActivity();
        List<FlexibleItem> tmp = new ArrayList<>();
        List<Integer> selectedPositions = new ArrayList<>();
        if (dataSource != null && dataSource.size() > 0) {
            for (int i = 0; i < dataSource.size(); i++) {
                ImageItem item = dataSource.get(i);
                int index = 0;
                // Each image is looked up in selectList; its 1-based place there becomes the
                // item's index, or 0 when absent. E.g. with selectList [x, y], an image whose
                // thumbPath equals y's fileName gets index 2.
                for (int j = 1; j <= activity.selectList.size(); j++) {
                    if (activity.selectList.get(j - 1).fileName.equals(item.thumbPath)) {
                        // 还要在列表中标识出选中的项目
                        index = j;
                        selectedPositions.add(i);
                        break;
                    }
                }
                // The second argument is true only for the page at currentPosition.
                PhotoItem photoItem = new PhotoItem(item, i == currentPosition, index);
                tmp.add(photoItem);
            }
        }
        adapter = new FlexibleAdapter<>(tmp);
        // Adapter selection mirrors the indexes, so updateSelectionNumbers and toggleSelection see
        // the picks made before the preview opened.
        for (int i : selectedPositions) {
            adapter.addSelection(i);
        }
        gallery.setAdapter(adapter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.file_selector_preview, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Hides the status bar while the preview is visible; onStop clears every flag by setting
        // 0.
        getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    @Override
    public void onStop() {
        super.onStop();
        getActivity().getWindow().getDecorView().setSystemUiVisibility(0);
    }

    /**
     * uri is a plain file path, which is wrapped with Uri.fromFile below.
     */
    protected void startCrop(String uri) {
        FileSelectorActivity activity = (FileSelectorActivity)getActivity();
        UCrop.Options optionsBuilder = new UCrop.Options();

        int toolbarColor = AttrUtils.getColor(activity, android.R.attr.colorPrimary);
        int statusColor = AttrUtils.getColor(activity, R.attr.fileselector_status_color);
        int textColor = AttrUtils.getColor(activity, R.attr.fileselector_topbar_textColor);
        // Theme colors are set first, then the toolbar and status bar colors are overridden from
        // the activity's params; the widget color taken from the theme stays.
        optionsBuilder.setToolbarColor(toolbarColor);
        optionsBuilder.setStatusBarColor(statusColor);
        optionsBuilder.setToolbarWidgetColor(textColor);

        optionsBuilder.setActiveWidgetColor(activity.params.activeWidgetColor);
        optionsBuilder.setToolbarColor(activity.params.toolbarColor);
        optionsBuilder.setStatusBarColor(activity.params.statusBarColor);
	    optionsBuilder.setCompressionFormat(activity.params.compressFormat);
		optionsBuilder.setCompressionQuality(activity.params.compressQuality);
        optionsBuilder.setFreeStyleCropEnabled(true);
        Uri source = Uri.fromFile(new File(uri));
        // Each crop writes a new JPEG named by the current milliseconds in the "temp" cache
        // folder, so earlier outputs are not overwritten.
        String destination = FileUtils.createCacheDir("temp", activity.getApplicationContext()) + System.currentTimeMillis() + ".jpg";
        // Request code 69 is the one onActivityResult matches.
        UCrop.of(source, Uri.fromFile(new File(destination)))
                .withAspectRatio(activity.params.aspectRatioX, activity.params.aspectRatioY)
                .withMaxResultSize(activity.params.maxWidth, activity.params.maxHeight)
                .withOptions(optionsBuilder)
                .start(activity, this, 69);
    }

    /**
     * Returns false only when the limit toast is shown; otherwise it flips the page's selection in
     * the adapter, in selectList and in its index, and returns true.
     */
    public boolean toggleSelection(int position) {
        PhotoItem photoItem = (PhotoItem)adapter.getItem(position);
        FileSelectorActivity activity = (FileSelectorActivity)getActivity();
        // The limit blocks only adding, and only when both limits allow more than one item; an
        // already selected page can always be unchecked.
        if (activity.isSelectionFull(1) && photoItem.index <= 0 && activity.params.totalLimit() > 1 && activity.getLimit(1) > 1) {
            Toast.makeText(activity, activity.params.getExceedMessage(activity, 1), Toast.LENGTH_SHORT).show();
            return false;
        }

        // photo.cornerRadius is used as the position in the current media type's file list; the
        // same MediaFile is added and removed here.
        final MediaFile newFile = activity.items.get(activity.mediaType).files.get(photoItem.photo.cornerRadius);

        if (photoItem.index > 0) {
            adapter.removeSelection(position);
            // 删除找到的元素
            activity.selectList.remove(newFile);
            // Removing first and then renumbering from the old index keeps the remaining numbers
            // contiguous.
            updateSelectionNumbers(photoItem.index);
            photoItem.index = 0;
        } else {
            if (activity.params.totalLimit() > 1) {
                // 如果不允许多选，则需要先清除已经选中的元素，然后再添加新的元素
                if (activity.getLimit(1) > 1) {
                    photoItem.index = activity.selectList.size() + 1;
                } else {
                    // With a limit of one, the other selected pages are unchecked through
                    // recursive calls, each of which takes the removal branch because those pages
                    // have a positive index.
                    List<Integer> positions = adapter.getSelectedPositions();
                    if (positions != null && positions.size() > 0) {
                        for (int p : positions) {
                            if (p != position) {
                                toggleSelection(p);
                            }
                        }
                    }
                    // 自动更新索引号
                    photoItem.index = activity.selectList.size() + 1;
                }
            } else {
                // 如果不允许多选，则需要先清除已经选中的元素，然后再添加新的元素
                List<Integer> positions = adapter.getSelectedPositions();
                // Single-select clears the other selected pages the same way before adding this
                // one.
                if (positions != null && positions.size() > 0) {
                    for (int p : positions) {
                        if (p != position) {
                            toggleSelection(p);
                        }
                    }
                }
                // 自动更新索引号
                photoItem.index = 1;
            }
            adapter.addSelection(position);

            activity.selectList.add(newFile);
            // The final number is selectList's new size, e.g. with two picks already this page
            // becomes 3.
            photoItem.index = activity.selectList.size();
            SoundPlayer.playSound(activity, activity.params.soundEnabled);
        }
        // Plays the pop-in animation only when the page ended up checked.
        updateCheckState(photoItem.index > 0, true, position);
        adapter.notifyItemChanged(position, 1);
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        FileSelectorActivity activity = (FileSelectorActivity)getActivity();
        // The crop was started from the centered page, so its result is applied to that page.
        PhotoItem photoItem = (PhotoItem)adapter.getItem(gallery.getCurrentItem());
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 69:
                    Uri uri = UCrop.getOutput(data);
                    // The cropped file's path becomes the page's edited path, and the cached
                    // bitmap is cleared so the rebind does not show the previous image.
                    photoItem.photo.name = uri.getPath();
                    photoItem.cachedBitmap = null;
                    adapter.notifyItemChanged(gallery.getCurrentItem());

                    // update the main list
                    MainFragment mainFragment = (MainFragment)activity.getFragmentManager().findFragmentByTag(MainFragment.class.getName());
                    if (mainFragment != null) {
                        mainFragment.setItemPath(photoItem.photo.cornerRadius, photoItem.photo.name);
                    }

                    break;
            }
        } else if (resultCode == 96) {
            // Result code 96 carries a Throwable under the extra key shown, and its message is
            // shown in a toast.
            final Throwable cropError = (Throwable) data.getSerializableExtra("android.support.compat.Error");
            Toast.makeText(activity, cropError.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys match the ones read back in onActivityCreated.
        outState.putInt("start_pos", currentPosition);
        outState.putSerializable("data_source", (ArrayList)dataSource);
    }
}
