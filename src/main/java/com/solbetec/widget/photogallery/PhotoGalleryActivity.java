/*
 * Full-screen photo pager that takes a start index and a list of ImageItem from the saved state or
 * the launching Intent, wraps each image in a PhotoItem, and shows them in a horizontal
 * DiscreteScrollView where the centered page is full size. On opening it posts an enter transition
 * for the start item, together with a black background fade-in and a header slide-down, and keeps
 * scrolling locked until the fade ends. finish() plays the mirror sequence and only then closes.
 * startPosition is shared across these steps: it starts as the opened index and updatePage moves
 * it to each newly centered page, so the exit animation targets the page on screen.
 */
package com.solbetec.widget.photogallery;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solbetec.R;
import com.solbetec.media2.ImageItem;
import com.solbetec.flexibleadapter.FlexibleAdapter;
import com.solbetec.flexibleadapter.items.FlexibleItem;
import com.solbetec.util.DisplayUtils;
import com.solbetec.widget.discretescrollview.DiscreteScrollView;
import com.solbetec.widget.discretescrollview.Orientation;
import com.solbetec.widget.discretescrollview.transform.ScaleTransformer;
import com.solbetec.widget.photogallery.PhotoItem.PhotoViewHolder;
import com.solbetec.widget.pinchimageview.PinchImageView;

import java.util.ArrayList;
import java.util.List;

public class PhotoGalleryActivity extends Activity implements View.OnClickListener,
        DiscreteScrollView.OnItemChangedListener<RecyclerView.ViewHolder> {

    private FrameLayout rootView;
    private RelativeLayout headerLayout;
    private ImageButton backButton;
    private TextView titleView;
    public DiscreteScrollView galleryView;
    public FlexibleAdapter <FlexibleItem> adapter;

    /**
     * Index of the page currently shown; it is -1 when the Intent carries no start_pos.
     */
    private int startPosition;
    private List<ImageItem> dataSource;

    /**
     * Reads startPosition and dataSource and looks up views, so onCreate must set both fields and
     * inflate the layout before calling this.
     */
    private void initViews() {
        rootView = (FrameLayout) findViewById(R.id.fl_root_view);
        headerLayout = (RelativeLayout) findViewById(R.id.rl_header);
        titleView = (TextView) headerLayout.findViewById(R.id.tv_title);
        backButton = (ImageButton) headerLayout.findViewById(R.id.ib_back);
        backButton.setOnClickListener(this);

        galleryView = (DiscreteScrollView) findViewById(R.id.gallery);
        galleryView.setOrientation(Orientation.HORIZONTAL);
        galleryView.addOnItemChangedListener(this);
        galleryView.setHasFixedSize(true);
        galleryView.setNestedScrollingEnabled(false); //禁止嵌套滑动

        // A minimum scale of 0.9 gives a scaleRange of 0.1: the centered page draws at 1.0 and its
        // neighbours at 0.9.
        galleryView.setItemTransformer(new ScaleTransformer.Builder()
                .setScale(0.9f)
                .build());

        //RecyclerView 触摸事件监听器
        galleryView.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            @Override //是否拦截触摸事件
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                // Every intercepted event is also fed to the image view, and the pager claims the
                // gesture as soon as the image view reports it consumed one. After that,
                // RecyclerView sends the rest of the gesture to onTouchEvent below, which keeps
                // forwarding it. With no bound current holder the pager keeps its normal
                // scrolling.
                PinchImageView pinchImageView = getCurrentPinchImageView();
                return pinchImageView == null ? false : pinchImageView.onTouchEvent(e);
            }

            @Override //处理触摸事件
            public void onTouchEvent(RecyclerView rv, MotionEvent e) {
                PinchImageView pinchImageView = getCurrentPinchImageView();
                if (pinchImageView != null) {
                    pinchImageView.onTouchEvent(e);
                }
            }

            // Left empty, so a child asking its parents not to intercept does not change how this
            // listener behaves.
            @Override //忽略禁止拦截的请求
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {}
        });

        //禁用条目变更动画
        ((SimpleItemAnimator) galleryView.getItemAnimator()).setSupportsChangeAnimations(false);

        //创建条目并设置适配器
        setupAdapter();

        //恢复视图
        if (startPosition >= 0)
            galleryView.scrollToPosition(startPosition);
        // Locked for the entry animation; the background animator's end and cancel callbacks
        // unlock it.
        galleryView.setScrollable(false);
        // Posted so it runs after the pager has laid out its children, when the start holder can
        // be found and measured; a null holder makes animateTransition return at once.
        galleryView.post(new Runnable() {
            @Override
            public void run() {
                PhotoItem photoItem = (PhotoItem) PhotoGalleryActivity.this.adapter.getItem(startPosition);
                PhotoViewHolder viewHolder = (PhotoViewHolder) galleryView.findViewHolderForItem(startPosition);
                if (photoItem != null)
                    photoItem.animateTransition(1, viewHolder);
            }
        });
        // Also posted after layout; the 300 ms fade has the same length as the item's 300 ms rect
        // and matrix animations.
        rootView.post(new Runnable() {
            @Override
            public void run() {
                //背景的透明度渐变
                ValueAnimator bgAnim = ValueAnimator.ofFloat(0, 1);
                bgAnim.setInterpolator(new LinearInterpolator());
                bgAnim.setDuration(300);
                bgAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        float alpha = (float) animation.getAnimatedValue();
                        // The animated fraction becomes the alpha byte of an ARGB string with
                        // black RGB: 0.5 gives 127, hex "7f", color "#7f000000". Values below 16
                        // get a leading zero, for example 10 becomes "0a", so the string keeps the
                        // eight hex digits that parseColor needs.
                        int hex = (int) (alpha * 255);
                        String hexStr = Integer.toHexString(hex);
                        if (hexStr.length() < 2)
                            hexStr = "0" + hexStr;
                        rootView.setBackgroundColor(Color.parseColor("#" + hexStr + "000000"));
                    }
                });
                bgAnim.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {//头部位移动画
                        // The header slides down from 50 dp above its place to its place, starting
                        // together with the fade.
                        ObjectAnimator headAnim = ObjectAnimator.ofFloat(headerLayout, "translationY"
                                , DisplayUtils.dpToPx(PhotoGalleryActivity.this, -50), 0);
                        headAnim.setDuration(300);
                        headAnim.setInterpolator(new DecelerateInterpolator());
                        headAnim.start();
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // End and cancel both apply the final state, so an interrupted fade still
                        // leaves scrolling enabled and an opaque black background.
                        galleryView.setScrollable(true);
                        rootView.setBackgroundColor(Color.BLACK);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        galleryView.setScrollable(true);
                        rootView.setBackgroundColor(Color.BLACK);
                    }
                });
                bgAnim.start();
            }
        });

    }

    /**
     * The title is 1-based; for example, pos 2 with 5 items shows "3 / 5". When the page changes,
     * the previously shown page's image snaps to the identity matrix with zero duration, so its
     * zoom is gone when the user comes back to it.
     */
    private void updatePage(PhotoViewHolder viewHolder, int pos) {
        titleView.setText(String.format("%d / %d", pos + 1, adapter.getItemCount()));
        if (pos != startPosition) {
            PhotoViewHolder preViewHolder = (PhotoViewHolder) galleryView.findViewHolderForItem(startPosition);
            if (preViewHolder != null) {
                Matrix preMatrix = new Matrix();
                preViewHolder.photoView.animateMatrix(preMatrix, 0); //恢复矩阵状态
            }
        }
        // finish() and onSaveInstanceState read this, so the exit animation and a restored
        // Activity use the last centered page.
        startPosition = pos; //记录当前位置
    }

    /**
     * Returns null when the current page has no bound holder yet, for example before the first
     * layout.
     */
    private PinchImageView getCurrentPinchImageView() {
        PhotoViewHolder viewHolder = (PhotoViewHolder) galleryView.findViewHolderForItem(galleryView.getCurrentItem());
        return viewHolder == null ? null : viewHolder.photoView;
    }

    /**
     * Only the item at startPosition is created hidden, so it stays invisible until the posted
     * entry transition reveals it. A null or empty list gives an empty adapter, and every item
     * gets index 0.
     */
    private void setupAdapter() {
        List<FlexibleItem> items = new ArrayList<>();

        if (dataSource != null && dataSource.size() > 0) {
            for (int i = 0; i < dataSource.size(); i++) {
                ImageItem photo = dataSource.get(i);
                PhotoItem item = new PhotoItem(photo, i == startPosition, 0);
                items.add(item);
            }
        }
        //为每张图片创建条目，最终设置给RecyclerView
        adapter = new FlexibleAdapter <>(items);
        galleryView.setAdapter(adapter);
    }

    //galleryView current View is Changed
    @Override
    public void onItemChanged(RecyclerView.ViewHolder viewHolder, int pos) {
        // The cast relies on the adapter holding only PhotoItems, whose holders are
        // PhotoViewHolders.
        updatePage((PhotoViewHolder) viewHolder, pos);
    }

    /**
     * Overridden so the exit animation plays first. The Activity really closes through
     * super.finish() in the animator's end or cancel callback, followed by
     * overridePendingTransition(0, 0) so no window animation plays on top.
     */
    @Override
    public void finish() {
        // Scrolling stays locked so the page being shrunk cannot move away during the animation.
        galleryView.setScrollable(false);// 禁止滑动
        // startPosition holds the current page, as updatePage keeps it in step with the pager.
        PhotoItem item = (PhotoItem) adapter.getItem(startPosition);
        PhotoViewHolder viewHolder = (PhotoViewHolder) galleryView.findViewHolderForItem(startPosition);
        // Type 2 shrinks the page back to its source rectangle over 300 ms, in step with the
        // background fade below.
        if (item != null)
            item.animateTransition(2, viewHolder);
        // 背景过度动画
        ValueAnimator animator = ValueAnimator.ofFloat(1, 0);
        animator.setInterpolator(new LinearInterpolator());
        animator.setDuration(300);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float alpha = (float) animation.getAnimatedValue();
                int hex = (int) (alpha * 255);
                String hexStr = Integer.toHexString(hex);
                if (hexStr.length() < 2)
                    hexStr = "0" + hexStr;
                rootView.setBackgroundColor(Color.parseColor("#" + hexStr + "000000"));
            }
        });
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // The header slides up by 50 dp, the reverse of the entry slide.
                ObjectAnimator headAnim = ObjectAnimator.ofFloat(headerLayout, "translationY", 0,
                        DisplayUtils.dpToPx(PhotoGalleryActivity.this, -50));
                headAnim.setDuration(300);
                headAnim.setInterpolator(new DecelerateInterpolator());
                headAnim.start();
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                galleryView.setScrollable(true);
                // Transparent rather than black, so the previous screen shows through as the
                // Activity closes.
                rootView.setBackgroundColor(Color.TRANSPARENT);
                PhotoGalleryActivity.super.finish();
                overridePendingTransition(0, 0);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                galleryView.setScrollable(true);
                rootView.setBackgroundColor(Color.TRANSPARENT);
                PhotoGalleryActivity.super.finish();
                overridePendingTransition(0, 0);
            }
        });
        animator.start();

        galleryView.setScrollable(false);
        // Rebinds the current item with payload 2 right after the animations start.
        adapter.notifyItemChanged(galleryView.getCurrentItem(), 2);// 以 payload 刷新当前条目
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Only the back button is registered with this listener, so any click here closes through the
     * animated finish().
     */
    @Override
    public void onClick(View v) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state takes priority over the Intent, and both are read before setContentView and
        // initViews, which depend on them. A missing start_pos extra gives -1, which skips the
        // initial scrollToPosition.
        if (savedInstanceState != null) { //恢复数据
            startPosition = savedInstanceState.getInt("start_pos");
            dataSource = (List<ImageItem>) savedInstanceState.getSerializable("data_source");
        } else if (getIntent() != null) {
            startPosition = getIntent().getIntExtra("start_pos", -1);
            dataSource = (List<ImageItem>) getIntent().getSerializableExtra("data_source");
        }

        setContentView(R.layout.photo_gallery_activity);

        initViews();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        if (savedInstanceState != null) { //恢复数据
            startPosition = savedInstanceState.getInt("start_pos");
            dataSource = (List<ImageItem>) savedInstanceState.getSerializable("data_source");
        } else if (getIntent() != null) {
            startPosition = getIntent().getIntExtra("start_pos", -1);
            dataSource = (List<ImageItem>) getIntent().getSerializableExtra("data_source");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Fullscreen is applied again on each resume and cleared in onStop.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("start_pos", startPosition);
        // dataSource must be an ArrayList or null here, since any other List type fails the cast.
        outState.putSerializable("data_source", (ArrayList<ImageItem>) dataSource);
    }

    @Override
    public void onStop() {
        super.onStop();
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
    }

}
