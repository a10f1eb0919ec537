/*
 * Describes one function entry in the user center grid, carrying an icon resource, a title, a
 * layout id and enabled and draggable flags. The FlexibleAdapter calls getLayoutId, getSpanSize,
 * createViewHolder and bindViewHolder to size, build and fill its cell. Binding sets the title,
 * shows the icon through a weakly held bitmap that is reloaded once it is collected or recycled,
 * and sizes the icon by adapter position. The nested ViewHolder binds its two views with
 * ButterKnife and handles taps itself. It maps the tapped adapter position to a screen and pushes
 * that fragment through the activity's NavigationFragment; most screens first require a positive
 * member id and otherwise open the login overlay activity, so the tap mapping depends on the order
 * of items in the adapter.
 */
package com.ixmenia.usercenter;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.ixmenia.bulletin.MyBulletinFragment;
import com.ixmenia.commonitem.CommonSectionHeaderItem;
import com.ixmenia.ixmenia.MyApplication;
import com.ixmenia.ixmenia.R;
import com.ixmenia.login.LoginOverlayerActivity;
import com.ixmenia.marketinfo.MyMarketInfoFragment;
import com.ixmenia.message.MessageCenterFragment;
import com.ixmenia.saleproduct.MyProductFragment;
import com.ixmenia.saleproduct.MyRateFragment;
import com.ixmenia.shop.ShopHonourFragment;
import com.ixmenia.system.BulletinFragment;
import com.ixmenia.system.ContactFragment;
import com.ixmenia.tradelead.MyPublishFragment;
import com.solbetec.data.BitmapCache;
import com.solbetec.flexibleadapter.FlexibleAdapter;
import com.solbetec.flexibleadapter.items.AbstractSectionableItem;
import com.solbetec.flexibleadapter.viewholders.FlexibleViewHolder;
import com.solbetec.fragments.NavigationFragment;
import com.solbetec.util.DisplayUtils;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Function entry item of the user center grid
 */
public class UserCenterItem extends AbstractSectionableItem {

    /**
     * Icon res id
     */
    private int iconRes;

    /**
     * Bitmap object
     */
    private WeakReference<Bitmap> iconCache;

    /**
     * Title
     */
    private String title;

    /**
     * View type
     */
    private int viewType;

    /**
     * Enabled
     */
    private boolean enabled;

    /**
     * Drag able
     */
    private boolean draggable;

    /**
     * Constructor without a parent section.
     *
     * @param title     the main title to display on the layout
     * @param enabled   true to make the item enabled, false otherwise
     * @param draggable true to make the item draggable, false otherwise
     */
    public UserCenterItem(int iconRes, String title, int viewType, boolean enabled, boolean draggable) {
        // Delegates with a null header, so the item is created without a parent section.
        this(iconRes, title, viewType, enabled, draggable, null);
    }

    /**
     * Constructor with a parent section associated to this item.
     *
     * @param title     the main title to display on the layout
     * @param enabled   true to make the item enabled, false otherwise
     * @param draggable true to make the item draggable, false otherwise
     * @param header    the parent section
     */
    public UserCenterItem(int iconRes, String title, int viewType, boolean enabled, boolean draggable, CommonSectionHeaderItem header) {
        // Hands the header, which may be null, to the sectionable base item.
        super(header);
        this.iconRes = iconRes;
        this.title = title;
        // viewType holds a layout resource id, not a small index; getLayoutId and getSpanSize both
        // read it.
        this.viewType = viewType;
        this.enabled = enabled;
        this.draggable = draggable;
    }

    @Override
    public int getLayoutId() {
        // The layout resource id is used directly as this item's layout, so items built with
        // different layouts get different cells.
        return viewType;
    }

    @Override
    public int getSpanSize(int spanCount, int position) {
        // Cells using uc_item_usercenter_lower take a quarter of the row and all others a fifth;
        // with spanCount 20 that is 5 spans, four per row, versus 4 spans, five per row. Integer
        // division drops remainders, so a spanCount below 4 or 5 gives 0.
        return (viewType == R.layout.uc_item_usercenter_lower) ? (spanCount / 4) : (spanCount / 5);
    }

    /**
     * This method creates the ViewHolder to be used to bind the item to the View.
     *
     * @param view     The view inflated
     * @param adapter The reference to the adapter.
     * @return The item's ViewHolder
     */
    public ViewHolder newViewHolder(final View view, final FlexibleAdapter adapter) {
        // Each call makes a new holder whose constructor binds mIcon and mTitle, so both views are
        // set before bindItem runs.
        return new ViewHolder(view, adapter);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, RecyclerView.ViewHolder holder, int position, List payloads) {
        // The cast expects a holder made by createViewHolder for this item; any other holder type
        // throws ClassCastException.
        bindItem(adapter, (ViewHolder) holder, position, payloads);
    }

    /**
     * This method binds the item to the ViewHolder.
     *
     * @param adapter The reference to the adapter
     * @param holder  A ViewHolder of this item
     */
    public void bindItem(FlexibleAdapter adapter, ViewHolder holder, int position, List payloads) {

        // Title
        holder.mTitle.setText(title);

        // Icon
        if (iconRes <= 0) {
            // A zero or negative resource id means no icon, so any bitmap left from an earlier
            // bind of this reused view is cleared.
            holder.mIcon.setImageBitmap(null);
        } else if (iconCache != null && iconCache.get() != null && !iconCache.get().isRecycled()) {
            // Reuses the bitmap only while the weak reference still holds it and it has not been
            // recycled, which avoids a reload on every rebind.
            holder.mIcon.setImageBitmap(iconCache.get());
        } else {
            // Drops the stale reference before reloading; if loading returns null it stays null,
            // so the next bind tries the load again.
            iconCache = null;
            MyApplication context = (MyApplication) holder.itemView.getContext().getApplicationContext();
            // Loads the icon through BitmapCache using the application's resources rather than the
            // activity's.
            Bitmap bitmap = BitmapCache.loadResource(context.getResources(), this.iconRes, 0, 0);
            if (bitmap != null) {
                holder.mIcon.setImageBitmap(bitmap);
                // Only a weak reference is kept, so the item does not hold the bitmap alive; once
                // the collector frees it, the next bind takes the reload branch.
                iconCache = new WeakReference<>(bitmap);
            }
        }

        // The first five positions, 0 to 4, get 32dp icons and every later position gets 24dp; for
        // example position 4 is 32dp and position 5 is 24dp. The size follows the bind position,
        // not viewType.
        if (position < 5) {
            holder.mIcon.getLayoutParams().width = DisplayUtils.dpToPx(holder.itemView.getContext(), 32.0F);
            holder.mIcon.getLayoutParams().height = DisplayUtils.dpToPx(holder.itemView.getContext(), 32.0F);
        } else {
            holder.mIcon.getLayoutParams().width = DisplayUtils.dpToPx(holder.itemView.getContext(), 24.0F);
            holder.mIcon.getLayoutParams().height = DisplayUtils.dpToPx(holder.itemView.getContext(), 24.0F);
        }
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
        // Routes the adapter's generic factory call to newViewHolder.
        return newViewHolder(view, adapter);
    }

    /**
     * Whether the item is enable
     */
    @Override
    public boolean isEnabled(int position) {
        // Returns the flag fixed at construction for any position.
        return this.enabled;
    }

    @Override
    public boolean isDraggable(int position) {
        // Draggability is also fixed at construction and ignores the position.
        return this.draggable;
    }

    /**
     * ViewHolder
     */
    public static class ViewHolder extends FlexibleViewHolder {

        /**
         * Icon
         */
        @BindView(R.id.iv_func)
        public ImageView mIcon;

        /**
         * Title
         */
        @BindView(R.id.tv_func_title)
        public TextView mTitle;

        /**
         * The default constructor of the View Holder
         *
         * @param view     the inflated view
         * @param adapter The reference to the adapter
         */
        public ViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter);
            // Assigns mIcon and mTitle from the view by their ids; bindItem relies on both being
            // set.
            ButterKnife.bind(this, view);
        }

        @Override
        public void onClick(View v) {
            // The adapter position, not the item, picks the destination, so inserting or
            // reordering items changes which screen each tile opens. Positions with no case, such
            // as 0 and 5, do nothing, and RecyclerView.NO_POSITION (-1) also matches no case.
            int position = getAdapterPosition();

            // Casts the view's context to Activity, so the grid must be inflated with an Activity
            // context or this throws ClassCastException.
            Activity context = (Activity) v.getContext();
            MyApplication application = (MyApplication) context.getApplicationContext();

            // The activity must host a NavigationFragment under R.id.navigation_fragment; its
            // current FragmentManager is the one searched for an existing screen fragment below.
            NavigationFragment navigator = (NavigationFragment) context.getFragmentManager().findFragmentById(R.id.navigation_fragment);
            FragmentManager fragmentManager = navigator.getCurrentManager();

            // Most cases follow one pattern: with a positive member id, look up the screen
            // fragment by its tag, create it when absent and push it; otherwise start
            // LoginOverlayerActivity sliding in from the bottom. Case 7 skips the member check.
            switch (position) {

                case 1: {
                    // A member id of zero or less leads to the login overlay instead of the
                    // screen.
                    if (application.member.memberId > 0) {
                        String classname = MyPublishFragment.class.getName();
                        MyPublishFragment myPublishFragment = (MyPublishFragment) fragmentManager.findFragmentByTag(classname);
                        if (myPublishFragment == null) {
                            myPublishFragment = new MyPublishFragment();
                        }

                        // Passes the same string used for the lookup above, so the lookup and the
                        // push agree on the tag.
                        navigator.pushFragment(myPublishFragment, classname);
                    } else {
                        Intent intent = new Intent(context, LoginOverlayerActivity.class);
                        context.startActivity(intent);
                        // Called right after startActivity so the bottom-in animation applies to
                        // the activity just started.
                        context.overridePendingTransition(R.anim.activity_push_bottom_in, R.anim.activity_fixed);
                    }
                    break;
                }

                case 2: {
                    if (application.member.memberId > 0) {
                        // The "2" suffix keeps this MyActionFragment under a different tag from
                        // the one in case 3, so the action 2 and action 1 instances are stored and
                        // reused separately.
                        String classname = MyActionFragment.class.getName() + "2";
                        MyActionFragment myCollectionFragment = (MyActionFragment) fragmentManager.findFragmentByTag(classname);
                        if (myCollectionFragment == null) {
                            myCollectionFragment = new MyActionFragment();
                            // Arguments are set only on a new fragment; a fragment found by tag
                            // keeps the arguments it was created with.
                            Bundle bundle = new Bundle();
                            bundle.putInt("action", 2);
                            myCollectionFragment.setArguments(bundle);
                        }

                        navigator.pushFragment(myCollectionFragment, classname);
                    } else {
                        Intent intent = new Intent(context, LoginOverlayerActivity.class);
                        context.startActivity(intent);
                        context.overridePendingTransition(R.anim.activity_push_bottom_in, R.anim.activity_fixed);
                    }
                    break;
                }

                case 3: {
                    if (application.member.memberId > 0) {
                        // Suffix "1" pairs with action 1, matching the suffix and action scheme of
                        // case 2.
                        String classname = MyActionFragment.class.getName() + "1";
                        MyActionFragment myActionFragment = (MyActionFragment) fragmentManager.findFragmentByTag(classname);
                        if (myActionFragment == null) {
                            myActionFragment = new MyActionFragment();
                            Bundle bundle = new Bundle();
                            bundle.putInt("action", 1);
                            myActionFragment.setArguments(bundle);
                        }

                        navigator.pushFragment(myActionFragment, classname);
                    } else {
                        Intent intent = new Intent(context, LoginOverlayerActivity.class);
                        context.startActivity(intent);
                        context.overridePendingTransition(R.anim.activity_push_bottom_in, R.anim.activity_fixed);
                    }
                    break;
                }

                case 4: {
                    if (application.member.memberId > 0) {
                        String classname = MySubscribeFragment.class.getName();
                        MySubscribeFragment mySubscribeFragment = (MySubscribeFragment) fragmentManager.findFragmentByTag(classname);
                        if (mySubscribeFragment == null) {
                            mySubscribeFragment = new MySubscribeFragment();
                        }

                        navigator.pushFragment(mySubscribeFragment, classname);
                    } else {
                        Intent intent = new Intent(context, LoginOverlayerActivity.class);
                        context.startActivity(intent);
                        context.overridePendingTransition(R.anim.activity_push_bottom_in, R.anim.activity_fixed);
                    }
                    break;
                }

                case 6: {
                    if (application.member.memberId > 0) {
                        String classname = MessageCenterFragment.class.getName();
                        MessageCenterFragment messageCenterFragment = (MessageCenterFragment) fragmentManager.findFragmentByTag(classname);
                        if (messageCenterFragment == null) {
                            messageCenterFragment = new MessageCenterFragment();
                        }

                        navigator.pushFragment(messageCenterFragment, classname);
                    } else {
                        Intent intent = new Intent(context, LoginOverlayerActivity.class);
                        context.startActivity(intent);
                        context.overridePendingTransition(R.anim.activity_push_bottom_in, R.anim.activity_fixed);
                    }
                    break;
                }

                case 7: {
                    // The bulletin screen opens with any member id, including zero or less, so
                    // this case needs no login.
                    String classname = BulletinFragment.class.getName();
                    BulletinFragment bulletinFragment = (BulletinFragment) fragmentManager.findFragmentByTag(classname);
                    if (bulletinFragment == null) {
                        bulletinFragment = new BulletinFragment();
                    }

                    navigator.pushFragment(bulletinFragment, classname);
                    break;
                }

                case 8: {
                    if (application.member.memberId > 0) {
                        String classname = ContactFragment.class.getName();
                        ContactFragment contactFragment = (ContactFragment) fragmentManager.findFragmentByTag(classname);
                        if (contactFragment == null) {
                            contactFragment = new ContactFragment();
                        }

                        navigator.pushFragment(contactFragment, classname);
                    } else {
                        Intent intent = new Intent(context, LoginOverlayerActivity.class);
                        context.startActivity(intent);
                        context.overridePendingTransition(R.anim.activity_push_bottom_in, R.anim.activity_fixed);
                    }
                    break;
                }

                case 9: {
                    if (application.member.memberId > 0) {
                        String classname = MyOrderFragment.class.getName();
                        MyOrderFragment myOrderFragment = (MyOrderFragment) fragmentManager.findFragmentByTag(classname);
                        if (myOrderFragment == null) {
                            myOrderFragment = new MyOrderFragment();
                        }

                        navigator.pushFragment(myOrderFragment, classname);
                    } else {
                        Intent intent = new Intent(context, LoginOverlayerActivity.class);
                        context.startActivity(intent);
                        context.overridePendingTransition(R.anim.activity_push_bottom_in, R.anim.activity_fixed);
                    }
                    break;
                }

                case 10: {
                    if (application.member.memberId > 0) {
                        String classname = MyMarketInfoFragment.class.getName();
                        MyMarketInfoFragment myMarketInfoFragment = (MyMarketInfoFragment) fragmentManager.findFragmentByTag(classname);
                        if (myMarketInfoFragment == null) {
                            myMarketInfoFragment = new MyMarketInfoFragment();
                        }

                        navigator.pushFragment(myMarketInfoFragment, classname);
                    } else {
                        Intent intent = new Intent(context, LoginOverlayerActivity.class);
                        context.startActivity(intent);
                        context.overridePendingTransition(R.anim.activity_push_bottom_in, R.anim.activity_fixed);
                    }
                    break;
                }

                case 11: {
                    if (application.member.memberId > 0) {
                        String classname = MyProductFragment.class.getName();
                        MyProductFragment myProductFragment = (MyProductFragment) fragmentManager.findFragmentByTag(classname);
                        if (myProductFragment == null) {
                            myProductFragment = new MyProductFragment();
                        }

                        navigator.pushFragment(myProductFragment, classname);
                    } else {
                        Intent intent = new Intent(context, LoginOverlayerActivity.class);
                        context.startActivity(intent);
                        context.overridePendingTransition(R.anim.activity_push_bottom_in, R.anim.activity_fixed);
                    }
                    break;
                }

                case 12: {
                    if (application.member.memberId > 0) {
                        // Cases 12 and 13 share MyBulletinFragment and are kept apart by the "1"
                        // and "2" tag suffixes and the matching action argument.
                        String classname = MyBulletinFragment.class.getName() + "1";
                        MyBulletinFragment myBulletinFragment = (MyBulletinFragment) fragmentManager.findFragmentByTag(classname);
                        if (myBulletinFragment == null) {
                            myBulletinFragment = new MyBulletinFragment();
                            Bundle bundle = new Bundle();
                            bundle.putInt("action", 1);
                            myBulletinFragment.setArguments(bundle);
                        }

                        navigator.pushFragment(myBulletinFragment, classname);
                    } else {
                        Intent intent = new Intent(context, LoginOverlayerActivity.class);
                        context.startActivity(intent);
                        context.overridePendingTransition(R.anim.activity_push_bottom_in, R.anim.activity_fixed);
                    }
                    break;
                }

                case 13: {
                    if (application.member.memberId > 0) {
                        String classname = MyBulletinFragment.class.getName() + "2";
                        MyBulletinFragment myBulletinFragment = (MyBulletinFragment) fragmentManager.findFragmentByTag(classname);
                        if (myBulletinFragment == null) {
                            myBulletinFragment = new MyBulletinFragment();
                            Bundle bundle = new Bundle();
                            bundle.putInt("action", 2);
                            myBulletinFragment.setArguments(bundle);
                        }

                        navigator.pushFragment(myBulletinFragment, classname);
                    } else {
                        Intent intent = new Intent(context, LoginOverlayerActivity.class);
                        context.startActivity(intent);
                        context.overridePendingTransition(R.anim.activity_push_bottom_in, R.anim.activity_fixed);
                    }
                    break;
                }

                case 14: {
                    if (application.member.memberId > 0) {
                        String classname = ShopHonourFragment.class.getName();
                        ShopHonourFragment shopHonourFragment = (ShopHonourFragment) fragmentManager.findFragmentByTag(classname);
                        if (shopHonourFragment == null) {
                            shopHonourFragment = new ShopHonourFragment();
                            Bundle bundle = new Bundle();
                            // Stores the current application member in the arguments as a
                            // Serializable; a fragment reused by tag keeps the member it was given
                            // when first created.
                            bundle.putSerializable("member", application.member);
                            shopHonourFragment.setArguments(bundle);
                        }

                        navigator.pushFragment(shopHonourFragment, classname);
                    } else {
                        Intent intent = new Intent(context, LoginOverlayerActivity.class);
                        context.startActivity(intent);
                        context.overridePendingTransition(R.anim.activity_push_bottom_in, R.anim.activity_fixed);
                    }
                    break;
                }

                case 15: {
                    if (application.member.memberId > 0) {
                        // Tagged by the plain class name, so the single instance found under that
                        // tag is reused on every tap.
                        String classname = MyRateFragment.class.getName();
                        MyRateFragment myRateFragment = (MyRateFragment) fragmentManager.findFragmentByTag(classname);
                        if (myRateFragment == null) {
                            myRateFragment = new MyRateFragment();
                        }

                        navigator.pushFragment(myRateFragment, classname);
                    } else {
                        Intent intent = new Intent(context, LoginOverlayerActivity.class);
                        context.startActivity(intent);
                        context.overridePendingTransition(R.anim.activity_push_bottom_in, R.anim.activity_fixed);
                    }
                    break;
                }
            }
        }
    }
}
