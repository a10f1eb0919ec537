/*
 * A drop-down dialog placed under a 44 dp top offset that lists media folders in a bouncing
 * RecyclerView and lets the user pick one. setFolders wraps each MediaFolder in a FolderItem,
 * loads the items into the adapter and preselects one position. A click keeps a single selection,
 * asks the MainFragment found by its class-name tag to show that folder, and then dismisses. show
 * and dismiss swap the arrow icon on that fragment's folderTitle and animate the list; the window
 * itself only closes after the exit animation ends. Scroll bounds assume each row is 62 dp plus
 * one pixel tall.
 */
package com.solbetec.fileselector.dialog;

import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import com.solbetec.R;
import com.solbetec.fileselector.FileSelectorActivity;
import com.solbetec.fileselector.MainFragment;
import com.solbetec.fileselector.items.FolderItem;
import com.solbetec.flexibleadapter.FlexibleAdapter;
import com.solbetec.flexibleadapter.decoration.DividerBuilder;
import com.solbetec.flexibleadapter.items.FlexibleItem;
import com.solbetec.flexibleadapter.layoutmanager.bouncing.BounceLinearLayoutManager;
import com.solbetec.flexibleadapter.layoutmanager.bouncing.OffsetProvider;
import com.solbetec.media2.MediaFolder;
import com.solbetec.util.AttrUtils;
import com.solbetec.util.DisplayUtils;
import com.solbetec.util.DrawableUtils;

import java.util.ArrayList;
import java.util.List;

public class FolderDialog extends Dialog implements View.OnClickListener, FlexibleAdapter.ItemClickListener {

  /**
   * Public so FolderDialogFragment can read the selected position when the dialog is dismissed.
   */
  public FlexibleAdapter<FlexibleItem> adapter;

  private LinearLayout rootLayout;
  private RecyclerView recyclerView;

  private View contentView;

  private Drawable upIcon;
  private Drawable downIcon;

  private Animation showAnimation;
  private Animation dismissAnimation;

  /**
   * True while the exit animation runs, so repeated dismiss calls don't restart it; cleared when
   * the animation ends.
   */
  private boolean dismissing = false;

  /**
   * Builds every view and animation up front; initViews must run here because show, dismiss and
   * setFolders all use recyclerView and adapter.
   */
  public FolderDialog(Context context) {
    super(context, R.style.folder_pop_dialog);
    contentView =
        LayoutInflater.from(context).inflate(R.layout.file_selector_window_folder,
            null);
    setContentView(contentView);
    contentView.setBackgroundColor(android.support.v4.content.ContextCompat.getColor(context,
        R.color.material_translucent_black_600));
    upIcon = AttrUtils.getDrawable(context, R.attr.fileselector_arrow_up_icon);
    downIcon = AttrUtils.getDrawable(context, R.attr.fileselector_arrow_down_icon);
    showAnimation = AnimationUtils.loadAnimation(context, R.anim.file_selector_photo_album_show);
    dismissAnimation = AnimationUtils.loadAnimation(context,  R.anim.file_selector_photo_album_dismiss);
    dismissAnimation.setAnimationListener(new Animation.AnimationListener() {
      @Override
      public void onAnimationStart(Animation animation) {

      }

      @Override
      public void onAnimationEnd(Animation animation) {
        dismissing = false;

        // 窗口的关闭放到下一个消息中处理
        new Handler().post(new Runnable() {
          @Override
          public void run() {
            // Calls Dialog.dismiss directly, skipping the override, which would otherwise start
            // the exit animation again now that dismissing is false.
            FolderDialog.super.dismiss();
          }
        });
      }

      @Override
      public void onAnimationRepeat(Animation animation) {

      }
    });
    initViews();
  }

  @Override
  public void onClick(View v) {
    // Only the root layout around the list is registered with this listener, so a tap on the
    // dimmed area outside the list closes the dialog.
    if (v.getId() == R.id.id_ll_root) {
      this.dismiss();
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Window window = getWindow();
    int h = DisplayUtils.getScreenHeight(window);
    window.getDecorView().setPadding(0, 0, 0, 0);
    WindowManager.LayoutParams lp = window.getAttributes();
    lp.y = DisplayUtils.dpToPx(getContext(), 44);
    lp.width = WindowManager.LayoutParams.MATCH_PARENT;
    // The window fills the screen below the offset, minus status and navigation bars: on a 1920 px
    // screen where 44 dp is 132 px, with a 72 px status bar and 144 px navigation bar, the height
    // is 1920 - 132 - 72 - 144 = 1572.
    lp.height = h - lp.y - DisplayUtils.getStatusBarHeight(getContext()) - DisplayUtils.getNavigationBarHeight(getContext());
    lp.gravity = Gravity.TOP;
    this.onWindowAttributesChanged(lp);
    this.setCanceledOnTouchOutside(true);
  }

  @Override
  public void dismiss() {
    if (!dismissing) {
      // contentView was inflated from the constructor's context, so this cast needs that context
      // to be a FileSelectorActivity.
      Fragment fragment =
          ((FileSelectorActivity) contentView.getContext()).getFragmentManager().findFragmentByTag(MainFragment.class.getName());
      if (fragment != null) {
        DrawableUtils.setCompoundDrawable(((MainFragment) fragment).folderTitle, downIcon, 2);
      }
      dismissing = true;
      recyclerView.startAnimation(dismissAnimation);
    }
  }

  @Override
  public void show() {
    // super.show comes first so the window exists, and onCreate has run, before the list animation
    // starts.
    super.show();
    recyclerView.startAnimation(showAnimation);
    Fragment fragment =
        ((FileSelectorActivity) contentView.getContext()).getFragmentManager().findFragmentByTag(
            MainFragment.class.getName());
    if (fragment != null) {
      DrawableUtils.setCompoundDrawable(((MainFragment) fragment).folderTitle, upIcon, 2);
    }
  }

  public void initViews() {
    DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
    rootLayout = (LinearLayout) contentView.findViewById(R.id.id_ll_root);
    rootLayout.setOnClickListener(this);
    recyclerView = (RecyclerView) contentView.findViewById(R.id.folder_list);
    // The list is fixed at 60% of the display height, so a 1920 px display gives 1152 px.
    recyclerView.getLayoutParams().height = ((int)(dm.heightPixels * 0.6));
    // Starts empty; setFolders fills it later.
    adapter = new FlexibleAdapter<FlexibleItem>(null);
    recyclerView.setAdapter(adapter);
    recyclerView.setHasFixedSize(true);
    adapter.setStickyHeaders(true);
    adapter.addListener(this);

    DividerBuilder dividerBuilder = new DividerBuilder(getContext())
        .addItemViewType(R.layout.file_selector_album_folder_item, 0, 1, 0, 1);
    recyclerView.addItemDecoration(dividerBuilder);
    // Must install the bounce layout manager here, because updateScrollRange casts the layout
    // manager to BounceLinearLayoutManager.
    setupBounceLayout();

    ((SimpleItemAnimator)recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
  }


  /**
   * An empty list leaves the adapter untouched. mediaType is used as a position to preselect: with
   * three folders and mediaType 1, the second row is selected if the adapter allows it.
   */
  public void setFolders(List<MediaFolder> folders, int mediaType) {

    if (folders.size() > 0) {
      List<FlexibleItem> items = new ArrayList<>();
      for (MediaFolder folder : folders) {
        FolderItem item = new FolderItem(folder);
        items.add(item);
      }
      adapter.updateDataSet(items);
      adapter.selectItem(mediaType);

      // Before the first layout recyclerView.getHeight() may still be 0; the global-layout
      // listener in setupBounceLayout runs this again once the list has its real height.
      updateScrollRange();
    }
  }

  /**
   * Clicking the row that is already selected only closes the dialog. Any other row replaces the
   * old selection and opens that folder in MainFragment. Always returns true.
   */
  @Override
  public boolean onItemClick(int position) {
    if (!adapter.isSelected(position)) {
      // Deselects every other row and redraws it, so only one folder stays highlighted whatever
      // the adapter's mode.
      for (int i = 0; i < adapter.getCurrentItems().size(); i++) {
        if (position != i && adapter.isSelected(i)) {
          adapter.deselectItem(i);
          adapter.notifyItemChanged(i);
        }
      }
      adapter.toggleSelection(position);
      FolderItem item = (FolderItem) adapter.getItem(position);
      FileSelectorActivity activity = (FileSelectorActivity) contentView.getContext();
      if (activity != null) {
        Fragment fragment =
            activity.getFragmentManager().findFragmentByTag(MainFragment.class.getName());
        if (fragment != null) {
          ((MainFragment) fragment).showFolder(item.folder);
        }
      }
    }
    // Runs for every click, whether or not the selection changed.
    this.dismiss();
    return true;
  }

  /*
   * ====================================================================================================================
   * Bounce
   * ====================================================================================================================
   */

  private void updateScrollRange() {
    // Row height plus a 1 px divider. At 3 px per dp this is 187; ten folders give 1870, and with
    // a 1152 px list the last bound becomes 718. Content shorter than the list gives 0.
    int itemH = DisplayUtils.dpToPx(getContext(), 62) + 1;
    int textTotal = adapter.getCurrentItems().size() * itemH;
    int dataTotal = textTotal;
    ((BounceLinearLayoutManager) recyclerView.getLayoutManager()).setBounds(0,
        0,
        0,
        Math.max(0, dataTotal - recyclerView.getHeight()));
  }

  private void setupBounceLayout() {
    final BounceLinearLayoutManager layoutManager = new BounceLinearLayoutManager(recyclerView);
    layoutManager.setBounceListener(new OffsetProvider() {
      @Override
      public int getHorizontalOffset() {
        // Returns the same Integer.MIN_VALUE that getVerticalOffset uses when it can't work out an
        // offset.
        return Integer.MIN_VALUE;
      }

      @Override
      public int getVerticalOffset() {
        int length = layoutManager.getItemCount();

        if (length > 0) {
          final int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();
          View firstItem =
              firstVisibleItemPosition != -1 ? layoutManager.findViewByPosition(firstVisibleItemPosition) : null;
          if (firstItem != null) {
            int firstViewTop = layoutManager.getDecoratedTop(firstItem);
            int itemH = DisplayUtils.dpToPx(firstItem.getContext(), 62) + 1;
            // The scrolled distance is estimated from the fixed row height: with itemH 187, first
            // visible position 3 and its top at -40, the result is 561 + 40 = 601.
            return (int) ((float) itemH * firstVisibleItemPosition - firstViewTop + 0.5f);
          }
        }
        return Integer.MIN_VALUE;
      }
    });
    // Use the available space the Adapter and RecyclerView math to obtain the right Bounds
    recyclerView.getViewTreeObserver()
        .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
          @Override
          public void onGlobalLayout() {
            // Removed on the first callback, so the bounds are recomputed only once, after the
            // first layout.
            recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            updateScrollRange();
          }
        });
  }
}
