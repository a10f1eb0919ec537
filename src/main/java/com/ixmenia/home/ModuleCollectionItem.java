/*
 * Shows one tile of a market-module grid and opens a market-info screen when that tile is tapped.
 * In bindModule, the tile's label, gradient background and icon are chosen from its adapter
 * position and the mode field. The nested ViewHolder's click handler reads the same adapter
 * position and the clicked item's mode to decide which fragment to push onto the navigation
 * fragment's stack. Mode 0 selects one set of ten modules and any other value selects a second
 * set. Positions above 9 are neither styled nor routed anywhere.
 */
package com.ixmenia.home;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.alibaba.fastjson.JSONObject;
import com.ixmenia.ixmenia.R;
import com.ixmenia.marketinfo.MarketInfoListFragment;
import com.ixmenia.marketinfo.MarketinfoTableFragment;
import com.solbetec.flexibleadapter.FlexibleAdapter;
import com.solbetec.flexibleadapter.items.FlexibleItem;
import com.solbetec.flexibleadapter.viewholders.FlexibleViewHolder;
import com.solbetec.fragments.NavigationFragment;
import com.solbetec.shape.GradientRoundDrawable;
import com.solbetec.util.DisplayUtils;

import java.util.List;

public class ModuleCollectionItem extends FlexibleItem {
    // 0 shows the commodity modules, any other value the spot market modules
    private int mode = 0;

    /**
     * The layout has to contain fl_module, iv_module and tv_module, because the generated binding
     * requires all three when the ViewHolder is built.
     */
    @Override
    public int getLayoutId() {
        return R.layout.home_module_collection_item;
    }

    /**
     * Every tile takes exactly one span whatever its position or type, so the grid's column count
     * alone decides how many tiles share a row.
     */
    @Override
    public int getSpanSize(int position, int type) {
        return 1;
    }

    /**
     * Builds the holder that bindModule and onClick expect; onCreateViewHolder delegates here, so
     * both entry points yield the same kind of holder.
     */
    public ViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
        return new ViewHolder(view, adapter);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, RecyclerView.ViewHolder holder, int position, List payloads) {
        // The cast assumes the holder came from createViewHolder; any other holder type throws
        // ClassCastException here.
        bindModule(adapter, (ViewHolder) holder, position, payloads);
    }

    /**
     * The switch keys both text and styling on the adapter position, not on any data held by the
     * item, so the same instance bound at position 3 and at position 7 shows two different tiles.
     * Each handled branch sets all three views, which matters because holders are recycled. A
     * position outside 0 to 9 matches no case and leaves whatever an earlier bind put on the
     * recycled views.
     */
    public void bindModule(FlexibleAdapter adapter, final ViewHolder holder, int position, List payloads) {

        // The 6 dp radius is converted to pixels once per bind and shared by whichever branch
        // runs.
        int cornerRadius = DisplayUtils.dpToPx(holder.itemView.getContext(), 6.0F);

        switch (position) {
            case 0:
                // Only the exact value 0 takes this branch; any other mode value, including
                // negative ones, falls through to the second module set.
                if (mode == 0) {
                    holder.tvModule.setText("钢铁");
                    Context context = holder.itemView.getContext();
                    // A fresh drawable is built on every bind, so tiles never share a background
                    // instance even though setRadius and setColors change the drawable they are
                    // called on.
                    GradientRoundDrawable drawable = new GradientRoundDrawable();
                    drawable.setRadius(cornerRadius);
                    // The two colours are shades of one palette, passed with the darker first;
                    // most branches use the 900 and 400 shades, and a few below use other pairs.
                    drawable.setColors(ContextCompat.getColor(context, R.color.material_color_brown_900), ContextCompat.getColor(context, R.color.material_color_brown_400));
                    holder.flModule.setBackground(drawable);
                    // Icon resources follow the position: mode 0 uses home_module_ numbered
                    // position + 1, the other mode position + 11, so position 0 gives 01 or 11 and
                    // position 9 gives 10 or 20.
                    holder.ivModule.setImageResource(R.drawable.home_module_01);
                } else {
                    holder.tvModule.setText("长江现货");
                    Context context = holder.itemView.getContext();
                    GradientRoundDrawable drawable = new GradientRoundDrawable();
                    drawable.setRadius(cornerRadius);
                    drawable.setColors(ContextCompat.getColor(context, R.color.material_color_deep_orange_900), ContextCompat.getColor(context, R.color.material_color_deep_orange_400));
                    holder.flModule.setBackground(drawable);
                    holder.ivModule.setImageResource(R.drawable.home_module_11);
                }
                break;
            case 1:
                if (mode == 0) {
                    holder.tvModule.setText("有色金属");
                    Context context = holder.itemView.getContext();
                    GradientRoundDrawable drawable = new GradientRoundDrawable();
                    drawable.setRadius(cornerRadius);
                    drawable.setColors(ContextCompat.getColor(context, R.color.material_color_yellow_900), ContextCompat.getColor(context, R.color.material_color_yellow_400));
                    holder.flModule.setBackground(drawable);
                    holder.ivModule.setImageResource(R.drawable.home_module_02);
                } else {
                    holder.tvModule.setText("上海现货");
                    Context context = holder.itemView.getContext();
                    GradientRoundDrawable drawable = new GradientRoundDrawable();
                    drawable.setRadius(cornerRadius);
                    drawable.setColors(ContextCompat.getColor(context, R.color.material_color_blue_grey_900), ContextCompat.getColor(context, R.color.material_color_blue_grey_400));
                    holder.flModule.setBackground(drawable);
                    holder.ivModule.setImageResource(R.drawable.home_module_12);
                }
                break;
            case 2:
                if (mode == 0) {
                    holder.tvModule.setText("铁合金");
                    Context context = holder.itemView.getContext();
                    GradientRoundDrawable drawable = new GradientRoundDrawable();
                    drawable.setRadius(cornerRadius);
                    drawable.setColors(ContextCompat.getColor(context, R.color.material_color_indigo_900), ContextCompat.getColor(context, R.color.material_color_indigo_400));
                    holder.flModule.setBackground(drawable);
                    holder.ivModule.setImageResource(R.drawable.home_module_03);
                } else {
                    holder.tvModule.setText("金川镍");
                    Context context = holder.itemView.getContext();
                    GradientRoundDrawable drawable = new GradientRoundDrawable();
                    drawable.setRadius(cornerRadius);
                    drawable.setColors(ContextCompat.getColor(context, R.color.material_color_blue_900), ContextCompat.getColor(context, R.color.material_color_blue_400));
                    holder.flModule.setBackground(drawable);
                    holder.ivModule.setImageResource(R.drawable.home_module_13);
                }
                break;
            case 3:
                if (mode == 0) {
                    holder.tvModule.setText("废钢价格");
                    Context context = holder.itemView.getContext();
                    GradientRoundDrawable drawable = new GradientRoundDrawable();
                    drawable.setRadius(cornerRadius);
                    drawable.setColors(ContextCompat.getColor(context, R.color.material_color_light_blue_900), ContextCompat.getColor(context, R.color.material_color_light_blue_400));
                    holder.flModule.setBackground(drawable);
                    holder.ivModule.setImageResource(R.drawable.home_module_04);
                } else {
                    holder.tvModule.setText("华通现货");
                    Context context = holder.itemView.getContext();
                    GradientRoundDrawable drawable = new GradientRoundDrawable();
                    drawable.setRadius(cornerRadius);
                    drawable.setColors(ContextCompat.getColor(context, R.color.material_color_green_900), ContextCompat.getColor(context, R.color.material_color_green_400));
                    holder.flModule.setBackground(drawable);
                    holder.ivModule.setImageResource(R.drawable.home_module_14);
                }
                break;
            case 4:
                if (mode == 0) {
                    holder.tvModule.setText("废钢收购");
                    Context context = holder.itemView.getContext();
                    GradientRoundDrawable drawable = new GradientRoundDrawable();
                    drawable.setRadius(cornerRadius);
                    drawable.setColors(ContextCompat.getColor(context, R.color.material_color_teal_900), ContextCompat.getColor(context, R.color.material_color_teal_400));
                    holder.flModule.setBackground(drawable);
                    holder.ivModule.setImageResource(R.drawable.home_module_05);
                } else {
                    holder.tvModule.setText("废旧有色");
                    Context context = holder.itemView.getContext();
                    GradientRoundDrawable drawable = new GradientRoundDrawable();
                    drawable.setRadius(cornerRadius);
                    drawable.setColors(ContextCompat.getColor(context, R.color.material_color_deep_purple_900), ContextCompat.getColor(context, R.color.material_color_deep_purple_400));
                    holder.flModule.setBackground(drawable);
                    holder.ivModule.setImageResource(R.drawable.home_module_15);
                }
                break;
            case 5:
                if (mode == 0) {
                    holder.tvModule.setText("建材");
                    Context context = holder.itemView.getContext();
                    GradientRoundDrawable drawable = new GradientRoundDrawable();
                    drawable.setRadius(cornerRadius);
                    drawable.setColors(ContextCompat.getColor(context, R.color.material_color_light_green_900), ContextCompat.getColor(context, R.color.material_color_light_green_400));
                    holder.flModule.setBackground(drawable);
                    holder.ivModule.setImageResource(R.drawable.home_module_06);
                } else {
                    holder.tvModule.setText("废铅/废电瓶");
                    Context context = holder.itemView.getContext();
                    GradientRoundDrawable drawable = new GradientRoundDrawable();
                    drawable.setRadius(cornerRadius);
                    // This pair uses the 700 shade instead of 900 as the darker colour, so a
                    // change meant for the common 900/400 pattern would alter this tile.
                    drawable.setColors(ContextCompat.getColor(context, R.color.material_color_teal_700), ContextCompat.getColor(context, R.color.material_color_teal_400));
                    holder.flModule.setBackground(drawable);
                    holder.ivModule.setImageResource(R.drawable.home_module_16);
                }
                break;
            case 6:
                if (mode == 0) {
                    holder.tvModule.setText("钢坯");
                    Context context = holder.itemView.getContext();
                    GradientRoundDrawable drawable = new GradientRoundDrawable();
                    drawable.setRadius(cornerRadius);
                    drawable.setColors(ContextCompat.getColor(context, R.color.material_color_red_900), ContextCompat.getColor(context, R.color.material_color_red_400));
                    holder.flModule.setBackground(drawable);
                    holder.ivModule.setImageResource(R.drawable.home_module_07);
                } else {
                    holder.tvModule.setText("钴系");
                    Context context = holder.itemView.getContext();
                    GradientRoundDrawable drawable = new GradientRoundDrawable();
                    drawable.setRadius(cornerRadius);
                    // Unlike most branches, both shades here are lighter, 700 and 300, giving this
                    // tile a paler gradient than its neighbours.
                    drawable.setColors(ContextCompat.getColor(context, R.color.material_color_lime_700), ContextCompat.getColor(context, R.color.material_color_lime_300));
                    holder.flModule.setBackground(drawable);
                    holder.ivModule.setImageResource(R.drawable.home_module_17);
                }
                break;
            case 7:
                if (mode == 0) {
                    holder.tvModule.setText("中厚板");
                    Context context = holder.itemView.getContext();
                    GradientRoundDrawable drawable = new GradientRoundDrawable();
                    drawable.setRadius(cornerRadius);
                    drawable.setColors(ContextCompat.getColor(context, R.color.material_color_purple_900), ContextCompat.getColor(context, R.color.material_color_purple_400));
                    holder.flModule.setBackground(drawable);
                    holder.ivModule.setImageResource(R.drawable.home_module_08);
                } else {
                    holder.tvModule.setText("钨系");
                    Context context = holder.itemView.getContext();
                    GradientRoundDrawable drawable = new GradientRoundDrawable();
                    drawable.setRadius(cornerRadius);
                    drawable.setColors(ContextCompat.getColor(context, R.color.material_color_orange_900), ContextCompat.getColor(context, R.color.material_color_orange_400));
                    holder.flModule.setBackground(drawable);
                    holder.ivModule.setImageResource(R.drawable.home_module_18);
                }
                break;
            case 8:
                if (mode == 0) {
                    holder.tvModule.setText("钢厂出厂价");
                    Context context = holder.itemView.getContext();
                    GradientRoundDrawable drawable = new GradientRoundDrawable();
                    drawable.setRadius(cornerRadius);
                    drawable.setColors(ContextCompat.getColor(context, R.color.material_color_pink_900), ContextCompat.getColor(context, R.color.material_color_pink_400));
                    holder.flModule.setBackground(drawable);
                    holder.ivModule.setImageResource(R.drawable.home_module_09);
                } else {
                    holder.tvModule.setText("铬系");
                    Context context = holder.itemView.getContext();
                    GradientRoundDrawable drawable = new GradientRoundDrawable();
                    drawable.setRadius(cornerRadius);
                    // The darker colour here is the 800 shade, not 900.
                    drawable.setColors(ContextCompat.getColor(context, R.color.material_color_cyan_800), ContextCompat.getColor(context, R.color.material_color_cyan_400));
                    holder.flModule.setBackground(drawable);
                    holder.ivModule.setImageResource(R.drawable.home_module_19);
                }
                break;
            case 9:
                if (mode == 0) {
                    holder.tvModule.setText("成品分析");
                    Context context = holder.itemView.getContext();
                    GradientRoundDrawable drawable = new GradientRoundDrawable();
                    drawable.setRadius(cornerRadius);
                    drawable.setColors(ContextCompat.getColor(context, R.color.material_color_lime_900), ContextCompat.getColor(context, R.color.material_color_lime_400));
                    holder.flModule.setBackground(drawable);
                    holder.ivModule.setImageResource(R.drawable.home_module_10);
                } else {
                    holder.tvModule.setText("锰系");
                    Context context = holder.itemView.getContext();
                    GradientRoundDrawable drawable = new GradientRoundDrawable();
                    drawable.setRadius(cornerRadius);
                    // This tile uses the same pink pair as position 8 in mode 0, so the two tiles
                    // look alike apart from label and icon.
                    drawable.setColors(ContextCompat.getColor(context, R.color.material_color_pink_900), ContextCompat.getColor(context, R.color.material_color_pink_400));
                    holder.flModule.setBackground(drawable);
                    holder.ivModule.setImageResource(R.drawable.home_module_20);
                }
                break;
        }
    }

    /**
     * Simple delegation to createViewHolder; the returned holder already has its views bound.
     */
    public RecyclerView.ViewHolder onCreateViewHolder(View view, FlexibleAdapter adapter) {
        return createViewHolder(view, adapter);
    }


    /**
     * Holds the three views of one tile; the fields are public so that bindModule in the outer
     * class can set text, image and background directly.
     */
    public static class ViewHolder extends FlexibleViewHolder {
        @BindView(R.id.fl_module)
        public FrameLayout flModule;
        @BindView(R.id.iv_module)
        public ImageView ivModule;
        @BindView(R.id.tv_module)
        public TextView tvModule;

        public ViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter);
            // Binding has to run before the next line, since flModule stays null until ButterKnife
            // fills it from the inflated view.
            ButterKnife.bind(this, view);
            // The frame is set to draw in a software layer once, in the constructor, so the
            // setting persists for the holder's whole lifetime, across every recycle and rebind.
            flModule.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        /**
         * Handles a tap on the tile by mapping the current adapter position to a destination
         * screen and pushing it through the navigation fragment. The position is read at click
         * time, so it reflects the adapter as it is now, not as it was when the tile was bound.
         */
        @Override
        public void onClick(View v) {
            int position = getFlexibleAdapterPosition();
            // The adapter's entry at this position is cast to this item type, so mixing other item
            // types into those positions would throw here.
            ModuleCollectionItem item = (ModuleCollectionItem) adapter.getItem(position);

            // The cast requires the view's context to be the Activity itself; a wrapped context
            // would throw ClassCastException.
            Activity activity = (Activity) v.getContext();
            // The navigation fragment is found through the activity's framework fragment manager
            // by id; every push below goes through it, while fragmentManager_current is only used
            // to look up existing table fragments by tag.
            NavigationFragment navigationFragment = (NavigationFragment) activity.getFragmentManager().findFragmentById(R.id.navigation_fragment);
            FragmentManager fragmentManager_current = navigationFragment.getCurrentManager();

            // With no item at the position nothing is pushed and the method returns.
            if (item == null) return;

            // The cases repeat bindModule's position mapping, so the screen opened matches the
            // tile shown; positions above 9 match no case and nothing happens.
            switch (position) {
                case 0: {
                    // The mode comes from the clicked item, not from the holder, so a setMode call
                    // without a rebind can make the tile show one mode's label while opening the
                    // other mode's screen.
                    if (item.mode == 0) {
                        // Positions 0 to 2 in mode 0 open the table screen under a tag made of its
                        // class name plus position + 1; for example position 2 gives the suffix
                        // "3" and a type argument of 3.
                        String fragmentName = MarketinfoTableFragment.class.getName();
                        final String tag = fragmentName + "1";
                        MarketinfoTableFragment fragment = (MarketinfoTableFragment) fragmentManager_current.findFragmentByTag(tag);
                        // An existing fragment with this tag is reused as it is, keeping the
                        // arguments it was created with; only a newly created one gets the type
                        // argument.
                        if (fragment == null) {
                            fragment = new MarketinfoTableFragment();
                            Bundle args = new Bundle();
                            args.putInt("type", 1);
                            fragment.setArguments(args);
                        }
                        // Pushing under the numbered tag lets the next tap at the same position
                        // find this instance instead of creating another.
                        navigationFragment.pushFragment(fragment, tag);
                    } else {
                        String fragmentName = MarketInfoListFragment.class.getName();
                        // List screens are always created new, with no tag lookup, and all of them
                        // are pushed under the bare class name, so several can share one tag.
                        MarketInfoListFragment fragment = new MarketInfoListFragment();

                        // The category carries id, text and children_count as fixed values;
                        // fastjson's JSONObject is Serializable, which is what lets it travel
                        // through the Bundle via putSerializable.
                        JSONObject category = new JSONObject();
                        category.put("id", 94);
                        category.put("text", "长江现货");
                        category.put("children_count", 3);

                        Bundle args = new Bundle();
                        args.putString("keyword", "");
                        // The receiving list fragment gets the category under the key "category",
                        // so any change to the key or field names here has to match what that
                        // fragment reads.
                        args.putSerializable("category", category);
                        fragment.setArguments(args);
                        navigationFragment.pushFragment(fragment, fragmentName);
                    }
                }
                break;
                case 1: {
                    if (item.mode == 0) {
                        String fragmentName = MarketinfoTableFragment.class.getName();
                        // Same scheme as position 0: the tag suffix and type argument are both 2.
                        final String tag = fragmentName + "2";
                        MarketinfoTableFragment fragment = (MarketinfoTableFragment) fragmentManager_current.findFragmentByTag(tag);
                        if (fragment == null) {
                            fragment = new MarketinfoTableFragment();
                            Bundle args = new Bundle();
                            args.putInt("type", 2);
                            fragment.setArguments(args);
                        }
                        navigationFragment.pushFragment(fragment, tag);
                    } else {
                        String fragmentName = MarketInfoListFragment.class.getName();
                        MarketInfoListFragment fragment = new MarketInfoListFragment();

                        JSONObject category = new JSONObject();
                        category.put("id", 95);
                        category.put("text", "上海现货");
                        category.put("children_count", 5);

                        Bundle args = new Bundle();
                        args.putString("keyword", "");
                        args.putSerializable("category", category);
                        fragment.setArguments(args);
                        navigationFragment.pushFragment(fragment, fragmentName);
                    }
                }
                break;
                case 2: {
                    if (item.mode == 0) {
                        String fragmentName = MarketinfoTableFragment.class.getName();
                        // Same scheme as positions 0 and 1: the tag suffix and type argument are
                        // both 3.
                        final String tag = fragmentName + "3";
                        MarketinfoTableFragment fragment = (MarketinfoTableFragment) fragmentManager_current.findFragmentByTag(tag);
                        if (fragment == null) {
                            fragment = new MarketinfoTableFragment();
                            Bundle args = new Bundle();
                            args.putInt("type", 3);
                            fragment.setArguments(args);
                        }
                        navigationFragment.pushFragment(fragment, tag);
                    } else {
                        String fragmentName = MarketInfoListFragment.class.getName();
                        MarketInfoListFragment fragment = new MarketInfoListFragment();

                        JSONObject category = new JSONObject();
                        category.put("id", 100);
                        category.put("text", "金川镍");
                        category.put("children_count", 0);

                        Bundle args = new Bundle();
                        args.putString("keyword", "");
                        args.putSerializable("category", category);
                        fragment.setArguments(args);
                        navigationFragment.pushFragment(fragment, fragmentName);
                    }
                }
                break;
                case 3: {
                    if (item.mode == 0) {
                        // From position 3 onward both modes open the list screen; the table screen
                        // is used only for positions 0 to 2 in mode 0.
                        String fragmentName = MarketInfoListFragment.class.getName();
                        MarketInfoListFragment fragment = new MarketInfoListFragment();

                        JSONObject category = new JSONObject();
                        category.put("id", 6);
                        category.put("text", "废钢价格");
                        category.put("children_count", 14);

                        Bundle args = new Bundle();
                        args.putString("keyword", "");
                        args.putSerializable("category", category);
                        fragment.setArguments(args);
                        navigationFragment.pushFragment(fragment, fragmentName);
                    } else {
                        String fragmentName = MarketInfoListFragment.class.getName();
                        MarketInfoListFragment fragment = new MarketInfoListFragment();

                        JSONObject category = new JSONObject();
                        category.put("id", 97);
                        category.put("text", "华通现货");
                        category.put("children_count", 5);

                        Bundle args = new Bundle();
                        args.putString("keyword", "");
                        args.putSerializable("category", category);
                        fragment.setArguments(args);
                        navigationFragment.pushFragment(fragment, fragmentName);
                    }

                }
                break;
                case 4: {
                    if (item.mode == 0) {
                        String fragmentName = MarketInfoListFragment.class.getName();
                        MarketInfoListFragment fragment = new MarketInfoListFragment();

                        JSONObject category = new JSONObject();
                        // The category id and children_count go to the list fragment unchanged;
                        // this method does not interpret them.
                        category.put("id", 324);
                        category.put("text", "废钢收购");
                        category.put("children_count", 0);

                        Bundle args = new Bundle();
                        args.putString("keyword", "");
                        args.putSerializable("category", category);
                        fragment.setArguments(args);
                        navigationFragment.pushFragment(fragment, fragmentName);
                    } else {
                        String fragmentName = MarketInfoListFragment.class.getName();
                        MarketInfoListFragment fragment = new MarketInfoListFragment();

                        JSONObject category = new JSONObject();
                        category.put("id", 99);
                        category.put("text", "废旧有色");
                        category.put("children_count", 8);

                        Bundle args = new Bundle();
                        args.putString("keyword", "");
                        args.putSerializable("category", category);
                        fragment.setArguments(args);
                        navigationFragment.pushFragment(fragment, fragmentName);
                    }
                }
                break;
                case 5: {
                    if (item.mode == 0) {
                        String fragmentName = MarketInfoListFragment.class.getName();
                        MarketInfoListFragment fragment = new MarketInfoListFragment();

                        JSONObject category = new JSONObject();
                        category.put("id", 7);
                        category.put("text", "建材");
                        category.put("children_count", 23);

                        Bundle args = new Bundle();
                        args.putString("keyword", "");
                        args.putSerializable("category", category);
                        fragment.setArguments(args);
                        navigationFragment.pushFragment(fragment, fragmentName);
                    } else {
                        String fragmentName = MarketInfoListFragment.class.getName();
                        MarketInfoListFragment fragment = new MarketInfoListFragment();

                        JSONObject category = new JSONObject();
                        category.put("id", 302);
                        category.put("text", "废铅/废电瓶");
                        category.put("children_count", 6);

                        Bundle args = new Bundle();
                        args.putString("keyword", "");
                        args.putSerializable("category", category);
                        fragment.setArguments(args);
                        navigationFragment.pushFragment(fragment, fragmentName);
                    }

                }
                break;
                case 6: {
                    if (item.mode == 0) {
                        String fragmentName = MarketInfoListFragment.class.getName();
                        MarketInfoListFragment fragment = new MarketInfoListFragment();

                        JSONObject category = new JSONObject();
                        category.put("id", 9);
                        // The category text here is longer than the label bindModule shows for
                        // position 6 in mode 0, so the screen title and the tile label can differ.
                        category.put("text", "钢坯生铁");
                        category.put("children_count", 7);

                        Bundle args = new Bundle();
                        args.putString("keyword", "");
                        args.putSerializable("category", category);
                        fragment.setArguments(args);
                        navigationFragment.pushFragment(fragment, fragmentName);
                    } else {
                        String fragmentName = MarketInfoListFragment.class.getName();
                        MarketInfoListFragment fragment = new MarketInfoListFragment();

                        JSONObject category = new JSONObject();
                        category.put("id", 111);
                        category.put("text", "钴系");
                        category.put("children_count", 7);

                        Bundle args = new Bundle();
                        args.putString("keyword", "");
                        args.putSerializable("category", category);
                        fragment.setArguments(args);
                        navigationFragment.pushFragment(fragment, fragmentName);
                    }
                }
                break;
                case 7: {
                    if (item.mode == 0) {
                        String fragmentName = MarketInfoListFragment.class.getName();
                        MarketInfoListFragment fragment = new MarketInfoListFragment();

                        JSONObject category = new JSONObject();
                        category.put("id", 13);
                        category.put("text", "中厚板");
                        category.put("children_count", 7);

                        Bundle args = new Bundle();
                        args.putString("keyword", "");
                        args.putSerializable("category", category);
                        fragment.setArguments(args);
                        navigationFragment.pushFragment(fragment, fragmentName);
                    } else {
                        String fragmentName = MarketInfoListFragment.class.getName();
                        MarketInfoListFragment fragment = new MarketInfoListFragment();

                        JSONObject category = new JSONObject();
                        category.put("id", 112);
                        category.put("text", "钨系");
                        category.put("children_count", 5);

                        Bundle args = new Bundle();
                        args.putString("keyword", "");
                        args.putSerializable("category", category);
                        fragment.setArguments(args);
                        navigationFragment.pushFragment(fragment, fragmentName);
                    }
                }
                break;
                case 8: {
                    if (item.mode == 0) {
                        String fragmentName = MarketInfoListFragment.class.getName();
                        MarketInfoListFragment fragment = new MarketInfoListFragment();

                        JSONObject category = new JSONObject();
                        category.put("id", 222);
                        category.put("text", "钢厂出厂价");
                        category.put("children_count", 14);

                        Bundle args = new Bundle();
                        args.putString("keyword", "");
                        args.putSerializable("category", category);
                        fragment.setArguments(args);
                        navigationFragment.pushFragment(fragment, fragmentName);
                    } else {
                        String fragmentName = MarketInfoListFragment.class.getName();
                        MarketInfoListFragment fragment = new MarketInfoListFragment();

                        JSONObject category = new JSONObject();
                        category.put("id", 113);
                        category.put("text", "铬系");
                        category.put("children_count", 4);

                        Bundle args = new Bundle();
                        args.putString("keyword", "");
                        args.putSerializable("category", category);
                        fragment.setArguments(args);
                        navigationFragment.pushFragment(fragment, fragmentName);
                    }
                }
                break;
                case 9: {
                    if (item.mode == 0) {
                        String fragmentName = MarketInfoListFragment.class.getName();
                        MarketInfoListFragment fragment = new MarketInfoListFragment();

                        JSONObject category = new JSONObject();
                        // As with the other categories, the children_count of 0 is passed through
                        // unchanged for the list fragment to handle.
                        category.put("id", 224);
                        category.put("text", "成品分析");
                        category.put("children_count", 0);

                        Bundle args = new Bundle();
                        args.putString("keyword", "");
                        args.putSerializable("category", category);
                        fragment.setArguments(args);
                        navigationFragment.pushFragment(fragment, fragmentName);
                    } else {
                        String fragmentName = MarketInfoListFragment.class.getName();
                        MarketInfoListFragment fragment = new MarketInfoListFragment();

                        JSONObject category = new JSONObject();
                        category.put("id", 114);
                        category.put("text", "锰系");
                        category.put("children_count", 7);

                        Bundle args = new Bundle();
                        args.putString("keyword", "");
                        args.putSerializable("category", category);
                        fragment.setArguments(args);
                        navigationFragment.pushFragment(fragment, fragmentName);
                    }
                }
                break;
            }
        }
    }

    /**
     * Only stores the value; nothing is notified, so visible tiles keep their old labels and
     * colours until the adapter rebinds them, while clicks read the new value at once.
     */
    public void setMode(int mode) {
        this.mode = mode;
    }
}
