/*
 * Builds the login form's footer row with login, register and forgot-password buttons. The adapter
 * creates the holder through createViewHolder, binding gives the login button a ripple background,
 * and the holder's onClick routes each tap. Login calls attemptLogin on the LoginFragment held
 * weakly by the item. Register and forget look up the NavigationFragment in the hosting activity
 * and push a reused or new fragment onto it.
 */
package com.ixmenia.login;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.ixmenia.ixmenia.R;
import com.solbetec.flexibleadapter.FlexibleAdapter;
import com.solbetec.flexibleadapter.items.FlexibleItem;
import com.solbetec.flexibleadapter.viewholders.FlexibleViewHolder;
import com.solbetec.fragments.NavigationFragment;
import com.solbetec.util.DisplayUtils;
import com.solbetec.util.DrawableUtils;

import java.lang.ref.WeakReference;
import java.util.List;

public class LoginFooterItem extends FlexibleItem {
    /**
     * Held weakly, so this list item alone does not keep the fragment reachable; the holder reads
     * it through the item on each login tap.
     */
    private WeakReference<LoginFragment> loginFragmentRef;

    public LoginFooterItem( LoginFragment fragment) {
        this.loginFragmentRef = new WeakReference<>(fragment);
    }

    @Override
    public boolean isEnabled( int position) {
        return true;
    }

    @Override
    public boolean isSelectable( int position) {
        return true;
    }

    @Override
    public int getLayoutId() {
        return R.layout.login_item_footer;
    }

    public ViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
        return new ViewHolder(view, adapter);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, RecyclerView.ViewHolder holder, int position, List payloads) {
        // Narrows the generic holder to this item's ViewHolder, relying on the adapter passing the
        // holder built by createViewHolder.
        bindViewHolder(adapter, (ViewHolder) holder, position, payloads);
    }

    /**
     * Pads the login button background by 4 dp, converted to pixels for the current screen. The
     * ripple built from the accent color and the darker pressed color is passed to ViewCompat.setBackground together
     * with the login button.
     */
    public void bindViewHolder(FlexibleAdapter adapter, ViewHolder holder, int position, List payloads) {
        Context context = holder.itemView.getContext();
        int padding = DisplayUtils.dpToPx(context, 4.0F);
        int color = ContextCompat.getColor(context, R.color.colorAccent_light);
        int pressColor = ContextCompat.getColor(context, R.color.colorAccentDark_light);
        ViewCompat.setBackground(holder.btnLogin, DrawableUtils.createRipple(color, pressColor, padding));
    }

    public RecyclerView.ViewHolder onCreateViewHolder(View view, FlexibleAdapter adapter) {
        return createViewHolder(view, adapter);
    }

    /**
     * Holds the three footer buttons and handles their clicks for whichever footer item is bound
     * at its position.
     */
    public static class ViewHolder extends FlexibleViewHolder {
        @BindView(R.id.btn_login)
        public TextView btnLogin;
        @BindView(R.id.btn_register)
        public TextView btnRegister;
        @BindView(R.id.btn_forget)
        public TextView btnForget;

        public ViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter);
            // The fields stay null until bind fills them, so the listeners can only be set after
            // this call.
            ButterKnife.bind(this, view);
            btnLogin.setOnClickListener(this);
            btnForget.setOnClickListener(this);
            btnRegister.setOnClickListener(this);
        }
        
        @Override
        public void onClick(View view) {
            if(view.getId() == R.id.btn_login){
                // The item is found from the holder's current adapter position, so the tap reaches
                // the item now bound to this row.
                LoginFooterItem item = (LoginFooterItem) adapter.getItem(getAdapterPosition());
                item.loginFragmentRef.get().attemptLogin();
            }else if(view.getId() == R.id.btn_register){
                // The view's context is cast to Activity, so this path needs the holder to be
                // inflated with an activity context.
                NavigationFragment navFragment = ((NavigationFragment) ((Activity) view.getContext())
                        .getFragmentManager().findFragmentById(R.id.navigation_fragment));
                if(navFragment != null){
                    FragmentManager fm = navFragment.getCurrentManager();
                    Fragment fragment = null;
                    String tag = RegisterFragment.class.getName();
                    // The lookup uses the same class-name tag that is passed to pushFragment, so
                    // an existing register fragment is pushed again instead of a new one.
                    fragment = fm.findFragmentByTag(tag);
                    if(fragment == null){
                        fragment = new RegisterFragment();
                    }
                    if(fragment != null) {
                        navFragment.pushFragment(fragment, tag);
                    }
                }
            }else if(view.getId() == R.id.btn_forget){
                // Same path as the register branch, with ForgetPasswordFragment and its class-name
                // tag.
                NavigationFragment navFragment = ((NavigationFragment) ((Activity)view.getContext())
                        .getFragmentManager().findFragmentById(R.id.navigation_fragment));
                if(navFragment != null){
                    FragmentManager fm = navFragment.getCurrentManager();
                    Fragment fragment = null;
                    String tag = ForgetPasswordFragment.class.getName();
                    fragment = fm.findFragmentByTag(tag);
                    if(fragment == null){
                        fragment = new ForgetPasswordFragment();
                    }
                    if(fragment != null) {
                        navFragment.pushFragment(fragment, tag);
                    }
                }
            }else{
                // Clicks on any other view go to the default FlexibleViewHolder handling.
                super.onClick(view);
            }
        }
    }
}
