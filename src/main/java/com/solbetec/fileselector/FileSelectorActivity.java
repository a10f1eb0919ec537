/*
 * Runs the file picker screen. It rebuilds its selection parameters and the list of chosen media
 * files from saved state, then the launching intent, then a default, and applies the configured
 * theme before the layout is inflated. It exposes that selection state as public fields, with
 * helpers for per-kind limits, themed checkbox drawables and view scale animations. A back press
 * is sent to the preview fragment while it is added. Granted permission results are forwarded to
 * the main fragment, and denials show a toast.
 */
package com.solbetec.fileselector;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.Toast;

import com.solbetec.R;
import com.solbetec.fileselector.FileSelectorBuilder.FileSelectorParams;
import com.solbetec.media2.MediaFile;
import com.solbetec.media2.MediaFolder;
import com.solbetec.util.AttrUtils;
import com.solbetec.util.PermissionUtils;
import com.solbetec.widget.dialog.indicator.LoadingDialogFragment;

import java.util.ArrayList;
import java.util.List;

public class FileSelectorActivity extends Activity {

    public List<MediaFolder> items = null;

    /**
     * Can be null until initViews runs; after that it is never null, which isSelectionFull and
     * onSaveInstanceState rely on.
     */
    public List<MediaFile> selectList; // 已选择的文件列表

    /**
     * Never null once restoreState finishes: it comes from the saved bundle, then the intent
     * extra, then a default FileSelectorParams(1, 1, 1, 1).
     */
    public FileSelectorParams params;

    public Animation modalInAnimation; // 动画变量

    public int mediaType = 0;

    /**
     * The saved bundle takes precedence over the intent for both params and the selection, so a
     * rotated screen keeps the user's picks instead of the caller's.
     */
    private void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            params = (FileSelectorParams) savedInstanceState.getParcelable("params");
            List<MediaFile> select_list = (List<MediaFile>) savedInstanceState.getSerializable("select_list");
            // An empty saved list is ignored, so selectList later falls back to the intent's list.
            if (select_list != null && select_list.size() > 0) {
                selectList = select_list;
            }
        }
        if (params == null && getIntent() != null) {
            params = (FileSelectorParams) getIntent().getParcelableExtra("params");
        }
        if (params == null) {
            params = new FileSelectorParams(1, 1, 1, 1);
        }
        // Must run before super.onCreate and setContentView, otherwise the inflated layout would
        // not pick up this theme.
        setTheme(params.theme);

        if (selectList == null) {
            /* 恢复选择列表 */
            if (getIntent() != null) {
                selectList = (List<MediaFile>) getIntent().getSerializableExtra("select_list");
            }
        }
    }

    private void initViews() {
        modalInAnimation = AnimationUtils.loadAnimation(FileSelectorActivity.this,
                R.anim.file_selector_modal_in);

        // Resets the selection when it is missing, or when the total limit is 1 or less but more
        // than one file was carried over; for example, limit 1 with 3 files passed in starts
        // empty.
        if (selectList == null || (params.totalLimit() <= 1 && selectList.size() > 1)) {
            selectList = new ArrayList<MediaFile>();
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onBackPressed()
     */
    @Override
    public void onBackPressed() {
        String fragmentName = FileSelectorPreviewFragment.class.getName();
        // The preview fragment is looked up by its class name used as the tag.
        FileSelectorPreviewFragment previewFragment = (FileSelectorPreviewFragment) getFragmentManager()
                .findFragmentByTag(fragmentName);

        if (previewFragment != null) {
            // A preview that is found but no longer added just closes the screen; an added one
            // plays its exit animation instead of closing.
            if (!previewFragment.isAdded()) {
                closeActivity();
            } else {
                previewFragment.animateOut();
            }
        } else {
            closeActivity();
        }
    }

    protected void closeActivity() {
        FileSelectorActivity.this.finish();
        // Called right after finish so the activity leaves with the push-bottom-out animation and
        // no enter animation for the screen beneath.
        FileSelectorActivity.this.overridePendingTransition(0, R.anim.activity_push_bottom_out);
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate so setTheme takes effect first.
        restoreState(savedInstanceState);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.file_selector_activity);
        initViews();
    }


    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
     */

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("params", params);

        // Only a non-empty selection is saved, which matches restoreState ignoring an empty saved
        // list.
        if (selectList.size() > 0) {
            outState.putSerializable("select_list", (ArrayList<MediaFile>) selectList);
        }
    }

    
    
    /**
     * 动画
     * 
     */
    public void animateScaleUp(ImageView imageView) {
        AnimatorSet animSet = new AnimatorSet();
        // Grows the view to 112% on both axes together; animateScaleDown runs the reverse, 1.12
        // back to 1.0, so calling both restores the original size.
        animSet.playTogether(ObjectAnimator.ofFloat(imageView, "scaleX", 1.0F, 1.12F),
                ObjectAnimator.ofFloat(imageView, "scaleY", 1.0F, 1.12F));// 动画时间为450毫秒
        animSet.setDuration(450L);
        animSet.start();
    }

    public void animateScaleDown(ImageView imageView) {
        AnimatorSet animSet = new AnimatorSet();
        animSet.playTogether(ObjectAnimator.ofFloat(imageView, "scaleX", 1.12F, 1.0F),
                ObjectAnimator.ofFloat(imageView, "scaleY", 1.12F, 1.0F));// 动画时间为450毫秒
        animSet.setDuration(450L);
        animSet.start();
    }

    public boolean isSelectionFull(int type) {
        int count = 0;
        // Counts the selected files of this kind, then reports full when the kind's limit is at or
        // below that count; for example, limit 3 with 3 images selected returns true.
        for (MediaFile file : selectList) {
            if (file.kind == type) {
                count += 1;
            }
        }
        if (params.limits.get(type) <= count) {
            return true;
        }
        return false;
    }

    public int getLimit(int type) {
        return params.limits.get(type);
    }

    public int getCheckboxResId(int type) {
        int resid = 0;
        // Kinds 1, 2 and 3 map to the theme's image, video and audio checkbox attributes; any
        // other kind returns 0.
        switch (type) {
            case 1:
                resid = AttrUtils.getResourceId(this, R.attr.fileselector_checkbox_image);
                break;
            case 2:
                resid = AttrUtils.getResourceId(this, R.attr.fileselector_checkbox_video);
                break;
            case 3:
                resid = AttrUtils.getResourceId(this, R.attr.fileselector_checkbox_audio);
                break;

        }

        return resid;
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses any loading dialog still attached to this activity so it does not outlive the
        // screen.
        LoadingDialogFragment.dismissLoading(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked, so a multi-permission request counts as granted when
        // its first entry is.
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        if (!granted) {
            // Code for permission denied
            if (requestCode == PermissionUtils.requestCode23) {
                Toast.makeText(this, getString(R.string.file_selector_camera), Toast.LENGTH_LONG).show();
                closeActivity();
            }else if (requestCode == 999) {
                Toast.makeText(this, getString(R.string.file_selector_camera), Toast.LENGTH_LONG).show();
            }else if (requestCode == 1000) {
                Toast.makeText(this, getString(R.string.file_selector_camera), Toast.LENGTH_LONG).show();
            } else if (requestCode == PermissionUtils.requestCode9) {
                Toast.makeText(this, getString(R.string.file_selector_audio), Toast.LENGTH_LONG).show();
            }
        } else {
            // Granted results go to the MainFragment found by its class-name tag; if it is not
            // attached, the result is dropped.
            MainFragment fragment = (MainFragment) getFragmentManager()
                    .findFragmentByTag(MainFragment.class.getName());
            if (fragment!= null){
                fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

}
