/*
 * Shows a shop's search results as one of three lists, bulletins, products or trade leads, and
 * lets the user narrow them with removable keyword labels and a category picker. onActivityCreated
 * runs readArguments, setupKeywordList, setupMainList and setupPopupMenu in that order, because
 * the later steps read the category, keywords and tabType that readArguments and updateTabs set.
 * tabType picks which of loadProducts, loadTradeleads or loadBulletins runs, and each
 * pull-to-refresh, page load, category pick and label removal goes through one of them with a
 * refresh flag. Each loader sends an HTTP request with the keywords joined by spaces, the shop's
 * member id and the ids already listed. Its response either replaces the adapter's data or is
 * appended as the next page. Both bouncing lists derive their scroll offsets and bounds from
 * measured label widths or fixed per-tab item heights, not from laid-out views.
 */
package com.ixmenia.shop;

import android.animation.ObjectAnimator;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ixmenia.bulletin.BulletinItem;
import com.ixmenia.chat.CompanyProfile;
import com.ixmenia.commonitem.LoadMoreItem;
import com.ixmenia.commonitem.OverscrollToRefreshItem;
import com.ixmenia.database.DeviceToken;
import com.ixmenia.ixmenia.MyApplication;
import com.ixmenia.ixmenia.R;
import com.ixmenia.message.ChatFragment;
import com.ixmenia.popup.ActionPopupWindow;
import com.ixmenia.saleproduct.MyProductItem;
import com.ixmenia.search.KeywordLabelItem;
import com.ixmenia.shop.category.CategoryPickerFragment;
import com.ixmenia.tradelead.TradeleadItem;
import com.solbetec.data.HttpTask;
import com.solbetec.flexibleadapter.FlexibleAdapter;
import com.solbetec.flexibleadapter.decoration.DividerBuilder;
import com.solbetec.flexibleadapter.items.FlexibleItem;
import com.solbetec.flexibleadapter.layoutmanager.bouncing.BounceLinearLayoutManager;
import com.solbetec.flexibleadapter.layoutmanager.bouncing.OffsetProvider;
import com.solbetec.fragments.FragmentEntry;
import com.solbetec.fragments.NavigationFragment;
import com.solbetec.util.DeviceInfo;
import com.solbetec.util.DisplayUtils;
import com.solbetec.util.DrawableUtils;
import com.solbetec.util.NetworkUtil;
import com.solbetec.widget.callback.IndexListener;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Acts as its own listener for view clicks, category picks, endless loading (onLoadMore) and
 * bounce state changes (onIndexChanged); each of these ends in a reload of the current tab.
 */
public class ShopSearchFragment extends Fragment implements View.OnClickListener, CategoryPickerFragment.OnCategorySelectedListener, FlexibleAdapter.FlexibleAdapterListener, IndexListener {
    /**
     * Search words shown as labels ahead of the category label, joined with single spaces into the
     * keyword request parameter; may be null when the arguments carry none.
     */
    public List<String> keywords;
    /**
     * Category the search started from; a negative id puts the screen in bulletin mode with the
     * product/trade-lead bar hidden, and removing its label replaces it with an id 0 object.
     */
    public JSONObject category;
    /**
     * Profile of the shop being searched; its memberId is sent as member_id and compared with the
     * signed-in member before opening a chat.
     */
    public CompanyProfile member;
    /**
     * Category whose id is actually sent as category_id; updateTabs resets it to category, and
     * onCategoryPicked replaces it without touching category or the labels.
     */
    private JSONObject subCategory;

    /**
     * 0 for bulletins, 1 for products, 2 for trade leads; it selects the loader, the per-item
     * height used for scroll estimates, and whether product or trade-lead responses are applied.
     */
    private int tabType;
    /**
     * Holds the refresh header item, the loaded result items and the endless-scroll load-more
     * item.
     */
    public FlexibleAdapter<FlexibleItem> adapter;
    /**
     * Header at the top of the main list; its state is driven by onIndexChanged and reset with
     * state 4 once a refresh ends.
     */
    public OverscrollToRefreshItem refreshItem;

    private RecyclerView mainRecyclerView;
    private RelativeLayout header;

    /**
     * Horizontal row of keyword labels plus the category label, backed by keywordAdapter.
     */
    private RecyclerView keywordRecyclerView;
    private FlexibleAdapter<FlexibleItem> keywordAdapter;
    /**
     * Built once in setupPopupMenu and toggled by the more button.
     */
    private ActionPopupWindow popupMenu = null;
    /**
     * Kept after the first click so later clicks toggle the same picker instead of creating
     * another.
     */
    private CategoryPickerFragment categoryDialog = null;

    /**
     * Only inflates the layout; all view wiring waits for onActivityCreated, where getView() is
     * already available.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.shop_search_result, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The order matters: buildKeywordLabels needs keywords and category from readArguments,
        // and the main list's offset estimates need the tabType chosen by updateTabs.
        super.onActivityCreated(savedInstanceState);
        readArguments();
        setupKeywordList();
        setupMainList();
        setupPopupMenu();
    }

    /**
     * Reads category, member and keywords from the fragment arguments and wires the header
     * buttons; if category or member is absent it shows a toast and finishes the activity instead.
     */
    private void readArguments() {
        // The category can arrive either as a plain HashMap, which is wrapped into a JSONObject,
        // or already as a JSONObject; any other type leaves category null.
        Serializable args1 = getArguments().getSerializable("category");
        if (args1 != null) {
            if (args1 instanceof HashMap) {
                category = new JSONObject((HashMap)args1);
            } else if (args1 instanceof JSONObject) {
                category = (JSONObject) args1;
            }
        }
        if (category == null) {
            Toast.makeText(getActivity(), "类别丢失！", Toast.LENGTH_SHORT).show();
            getActivity().finish();
        } else {
            member = (CompanyProfile)getArguments().getSerializable("member");
            if (member == null) {
                Toast.makeText(getActivity(), "数据丢失！", Toast.LENGTH_SHORT).show();
                getActivity().finish();
            } else {
                // getStringArrayList returns null when no keywords were passed; buildKeywordLabels
                // and the loaders both accept that.
                keywords = getArguments().getStringArrayList("keywords");
                header = (RelativeLayout) getView().findViewById(R.id.rl_header);
                // From KitKat on, the header's layout height is increased by the status bar
                // height, so the header also covers the area under the status bar.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    ViewGroup.LayoutParams layoutParams = header.getLayoutParams();
                    layoutParams.height += DisplayUtils.getStatusBarHeight(getActivity());
                    header.setLayoutParams(layoutParams);
                }
                Button backBtn = (Button) header.findViewById(R.id.btn_back);
                backBtn.setOnClickListener(this);

                LinearLayout keywordLabel = (LinearLayout) getView().findViewById(R.id.ll_category);
                keywordLabel.setOnClickListener(this);
                FrameLayout moreBtn = (FrameLayout) getView().findViewById(R.id.fl_more);
                moreBtn.setOnClickListener(this);

                ImageView iv_category = (ImageView)getView().findViewById(R.id.iv_category);
                // SRC_IN keeps the icon's shape from its alpha channel and paints every visible
                // pixel white.
                Drawable draw = ContextCompat.getDrawable(getActivity(), R.drawable.shop_nav_category);
                draw.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
                iv_category.setImageDrawable(draw);

                ImageView iv_more = (ImageView)getView().findViewById(R.id.iv_more);
                draw = ContextCompat.getDrawable(getActivity(), R.drawable.shop_nav_more);
                draw.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
                iv_more.setImageDrawable(draw);

                // Picks the initial tab and sizes the category button, action bar and tab
                // indicator from the category just read.
                updateTabs();
            }
        }
    }

    /**
     * Lets a caller push new search arguments into this already shown fragment; category changes
     * only when the bundle carries a HashMap or JSONObject, and keywords only when the key is
     * present.
     */
    public void updateArguments(Bundle bundle) {
        Serializable args1 = bundle.getSerializable("category");
        if (args1 != null) {
            if (args1 instanceof HashMap) {
                category = new JSONObject((HashMap)args1);
            } else if (args1 instanceof JSONObject) {
                category = (JSONObject) args1;
            }
        }
        if (bundle.containsKey("keywords")) {
            keywords = bundle.getStringArrayList("keywords");
        }
        // The label row and adapter exist only after onActivityCreated, so before that the new
        // values are merely stored and picked up by the normal setup.
        if (keywordRecyclerView != null && keywordAdapter != null) {
            keywordAdapter.updateDataSet(buildKeywordLabels());
            updateKeywordScroll();
            // updateTabs resets subCategory to the new category and may switch tabType, so the
            // reload below uses the new category and tab.
            updateTabs();
            if (tabType == 1) {
                loadProducts(true);
            } else if (tabType == 2) {
                loadTradeleads(true);
            } else {
                loadBulletins(true);
            }
        }
    }

    /**
     * Chooses the tab from the category id and lays out the category button, the
     * product/trade-lead bar and the sliding indicator; it also resets subCategory, discarding any
     * earlier picker choice.
     */
    private void updateTabs() {
        // A negative id selects bulletins; any other id switches to products and highlights the
        // product tab, whichever tab was active before.
        if (category.getIntValue("id") < 0) {
            tabType = 0;
        } else {
            tabType = 1;
            ((ImageView) getView().findViewById(R.id.iv_product)).setImageResource(R.drawable.shop_product_h);
            ((TextView) getView().findViewById(R.id.tv_product)).setTextColor(ContextCompat.getColor(getView().getContext(), R.color.colorAccentDark_light));

            ((ImageView) getView().findViewById(R.id.iv_tradelead)).setImageResource(R.drawable.shop_tradelead);
            ((TextView) getView().findViewById(R.id.tv_tradelead)).setTextColor(ContextCompat.getColor(getView().getContext(), R.color.material_color_grey_500));
        }

        // Missing keys count as 0, which hides the category picker button.
        int parent_id = 0;
        int children_count = 0;
        if (category.containsKey("parent_id")) {
            parent_id = category.getIntValue("parent_id");
        }
        if (category.containsKey("children_count")) {
            children_count = category.getIntValue("children_count");
        }
        FrameLayout cat = (FrameLayout) getView().findViewById(R.id.fl_category);
        // The picker button appears only when the category has both a parent and children, e.g.
        // parent_id 3 with children_count 5; a top-level category or a leaf hides it.
        if (parent_id > 0 && children_count > 0) {
            cat.getLayoutParams().width = DisplayUtils.dpToPx(getActivity(), 64);
            cat.setVisibility(View.VISIBLE);
            cat.setOnClickListener(this);
        } else {
            // Width 0 keeps the button from taking space, and the indicator width below is
            // computed from this same width.
            cat.getLayoutParams().width = 0;
            cat.setVisibility(View.INVISIBLE);
        }
        RelativeLayout rl = (RelativeLayout)getView().findViewById(R.id.rl_action);
        // The tab bar is collapsed to zero height in bulletin mode and given 40dp otherwise; its
        // tab listeners are attached only when it is shown.
        if (category.getIntValue("id") < 0) {
            rl.getLayoutParams().height = 0;
            rl.setVisibility(View.GONE);
        } else {
            rl.getLayoutParams().height = DisplayUtils.dpToPx(getActivity(), 40);
            rl.setVisibility(View.VISIBLE);
            LinearLayout btn = (LinearLayout)rl.findViewById(R.id.ll_product);
            btn.setOnClickListener(this);
            btn = (LinearLayout)rl.findViewById(R.id.ll_tradelead);
            btn.setOnClickListener(this);
        }

        subCategory = category;
        DisplayMetrics dm = getResources().getDisplayMetrics();
        View short_split = getView().findViewById(R.id.short_spliter);
        // The indicator covers half of the width left beside the category button, less 24 px; e.g.
        // 1080 px screen with a 192 px button gives (1080 - 192) / 2 - 24 = 420 px.
        short_split.getLayoutParams().width = (dm.widthPixels - cat.getLayoutParams().width) / 2 - 24;
        // The 12dp shift is the indicator's resting position under the product tab; the tab
        // animations in onClick slide between this value and this value plus half the width.
        short_split.setTranslationX(DisplayUtils.dpToPx(getActivity(), 12));
    }

    /**
     * Builds one label per keyword followed by the category's text as the last label;
     * KeywordRemoveListener relies on this order to tell keyword positions from the category
     * position.
     */
    private List<FlexibleItem> buildKeywordLabels() {
        List<FlexibleItem> items = new ArrayList<>();
        if (keywords != null && keywords.size() > 0) {
            for (int i = 0; i < keywords.size(); i++) {
                String keyword = keywords.get(i);
                items.add(new KeywordLabelItem(keyword));
            }
        }
        if (category != null) {
            String name = category.getString("text");
            items.add(new KeywordLabelItem(name));
        }
        return items;
    }

    /**
     * Sets up the keyword label row; its parent container gets this fragment as click listener, a
     * 16dp rounded translucent background, and the bouncing horizontal layout manager.
     */
    private void setupKeywordList() {
        keywordRecyclerView = (RecyclerView)getView().findViewById(R.id.keywords_recycler_view);
        ViewGroup vpack = (ViewGroup)keywordRecyclerView.getParent();
        vpack.setOnClickListener(this);
        vpack.setClipToPadding(true);
        int color = ContextCompat.getColor(getActivity(), R.color.material_translucent_white_200);
        vpack.setBackground(DrawableUtils.createRoundRect(DisplayUtils.dpToPx(getActivity(), 16), color));

        // keywordRemoveListener is initialized with the instance, so it is already set when this
        // adapter is created.
        keywordAdapter = new FlexibleAdapter<>(buildKeywordLabels(), keywordRemoveListener);
        keywordRecyclerView.setAdapter(keywordAdapter);
        keywordRecyclerView.setHasFixedSize(true);

        // The same 8dp gap is added between labels in updateKeywordScroll and in the offset
        // provider, so their width totals agree with this decoration.
        int rightSpacing = DisplayUtils.dpToPx(getActivity(), 8);
        DividerBuilder divB = new DividerBuilder(getActivity())
                .addItemViewType(R.layout.search_keyword_label_item, rightSpacing, 0, rightSpacing, 0)
                .withEdge(false);
        keywordRecyclerView.addItemDecoration(divB);
        ((SimpleItemAnimator)keywordRecyclerView.getItemAnimator()).setSupportsChangeAnimations(false);

        // Bounces only horizontally; the provider below reports the current scroll position so the
        // layout manager can compare it with the bounds from updateKeywordScroll.
        final BounceLinearLayoutManager llManager = new BounceLinearLayoutManager(LinearLayout.HORIZONTAL, false, keywordRecyclerView);
        llManager.setBounceListener(new OffsetProvider() {
            // Scroll offset of the keyword row: widths of the labels before the first visible one plus their spacing
            @Override
            public int getHorizontalOffset() {
                // Integer.MIN_VALUE is returned while the row is empty or the first visible view
                // cannot be found.
                int leftBound = Integer.MIN_VALUE;
                if (llManager.getItemCount() > 0) {
                    View firstView = null;
                    int pos = llManager.findFirstVisibleItemPosition();
                    if (pos != RecyclerView.NO_POSITION) {
                        firstView = llManager.findViewByPosition(pos);
                    }
                    if (firstView != null) {
                        // The result is minus the value llManager.getDecoratedLeft gives for the first visible
                        // view, plus the widths of all earlier labels, plus 8dp between each
                        // adjacent pair of them. For example, with pos 2, labels of 80 and 100 px,
                        // 16 px spacing and j = -30: 30 + 80 + 100 + 16 = 226.
                        leftBound = (int)(-llManager.getDecoratedLeft(firstView) + 0.5f);
                        for (int i = 0; i < pos; i++) {
                            KeywordLabelItem item = (KeywordLabelItem)keywordAdapter.getItem(i);
                            leftBound += item.measureWidth(getActivity());
                            if (i > 0) {
                                leftBound += DisplayUtils.dpToPx(getActivity(), 8);
                            }
                        }
                    }
                }
                return leftBound;
            }

            @Override
            public int getVerticalOffset() {
                // The row never scrolls vertically, so the vertical offset is always reported as
                // unknown.
                return Integer.MIN_VALUE;
            }
        });

        // The row's width is 0 until its first layout, so the bounds are computed once from inside
        // a global layout callback; the listener removes itself so it runs only that once.
        ViewTreeObserver vto = keywordRecyclerView.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                keywordRecyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                updateKeywordScroll();
            }
        });
    }

    /**
     * Sets the right scroll bound to how far the labels overflow the row: e.g. widths 120, 90 and
     * 150 px with a 24 px gap give 360 + 48 = 408; in a 300 px row the bound is 108, and in a 500
     * px row it is clamped to 0.
     */
    private void updateKeywordScroll() {
        int totalWidth = 0;
        for (int i = 0; i < keywordAdapter.getItemCount(); i++) {
            KeywordLabelItem item = (KeywordLabelItem)keywordAdapter.getItem(i);
            totalWidth += item.measureWidth(getActivity());
        }
        // With n labels there are n - 1 gaps; a single label or an empty row adds none.
        if (keywordAdapter.getItemCount() > 1) {
            totalWidth += (keywordAdapter.getItemCount() - 1)* DisplayUtils.dpToPx(getActivity(), 8);
        }
        int containerWidth = keywordRecyclerView.getWidth();
        BounceLinearLayoutManager llManager = (BounceLinearLayoutManager)keywordRecyclerView.getLayoutManager();
        llManager.setBounds(0, 0, Math.max(0, totalWidth - containerWidth), 0);
    }

    /**
     * Sets up the results list with a 60dp refresh header, endless paging of 20 items, and a
     * vertical bounce whose state changes reach onIndexChanged.
     */
    private void setupMainList() {
        mainRecyclerView = (RecyclerView)getView().findViewById(R.id.recycler_view);
        // Starts with no items; the first data arrives only once a refresh or load-more callback
        // fires.
        adapter = new FlexibleAdapter<FlexibleItem>(null);
        mainRecyclerView.setAdapter(adapter);
        mainRecyclerView.setHasFixedSize(true);

        DividerBuilder divB = new DividerBuilder(getActivity())
                .addItemViewType(R.layout.tradelead_item, 0, 1, 0, 1)
                .addItemViewType(R.layout.bulletin_item, 0, 1, 0, 1)
                .withEdge(false);
        mainRecyclerView.addItemDecoration(divB);

        ((SimpleItemAnimator)mainRecyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        // The same 60dp is given to the refresh header item, the bounce callback and the first
        // scroll, so the header's height and the pull distance match.
        final int refreshOffset = DisplayUtils.dpToPx(getActivity(), 60);
        final BounceLinearLayoutManager llManager = new BounceLinearLayoutManager(mainRecyclerView);
        // Registers this fragment as the bounce callback, which is how a completed pull reaches
        // onIndexChanged and starts a refresh.
        llManager.setBounceCallback(this, 0, refreshOffset, 0, 0);
        llManager.setBounceListener(new OffsetProvider() {
            @Override
            public int getHorizontalOffset() {
                return Integer.MIN_VALUE;
            }

            // Scroll offset of the list, estimated from the item height of the current tab
            @Override
            public int getVerticalOffset() {
                // Estimates the scroll position from a fixed height per row instead of measuring
                // every row, so each tab needs the height its items are laid out with.
                int topBound = Integer.MIN_VALUE;
                if (llManager.getItemCount() > 0) {
                    View firstView = null;
                    int pos = llManager.findFirstVisibleItemPosition();
                    if (pos != RecyclerView.NO_POSITION) {
                        firstView = llManager.findViewByPosition(pos);
                    }
                    if (firstView != null) {
                        int top = llManager.getDecoratedTop(firstView);
                        int itemHeight;
                        if (tabType == 1) {
                            // A product row is a third of the screen width less 64dp plus 120dp;
                            // e.g. 1080 px at density 3 gives (1080 - 192) / 3 + 360 = 656 px.
                            int imageWidth = (getResources().getDisplayMetrics().widthPixels - DisplayUtils.dpToPx(getActivity(), 64)) / 3;
                            itemHeight = imageWidth + DisplayUtils.dpToPx(getActivity(), 120);
                        } else {
                            if (tabType == 2) {
                                // Trade lead rows are 90dp and bulletin rows 96dp, each plus the 1
                                // px divider set in the decoration above.
                                itemHeight = DisplayUtils.dpToPx(getActivity(), 90) + 1;
                            } else {
                                itemHeight = DisplayUtils.dpToPx(getActivity(), 96) + 1;
                            }
                        }

                        // Position 0 is the refresh header, so the offset is just how far it has
                        // scrolled off the top.
                        if (pos == 0) {
                            topBound = (int) (-top + 0.5f);
                        } else {
                            // Past the header, the offset is the header height, plus the full rows
                            // before the first visible one, minus that row's top; e.g. 120 px
                            // header, 181 px rows, pos 3, top -50 gives 120 + 50 + 2 * 181 = 532.
                            topBound = (int) (refreshOffset - top + 0.5f)
                                    + (pos - 1) * itemHeight;
                        }
                    }
                }
                return topBound;
            }
        });

        // Runs once after the first layout, when the list height is known: it sets the bounds and
        // then scrolls down by the header's 60dp so the list opens with the header out of view.
        ViewTreeObserver vto = mainRecyclerView.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mainRecyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                updateMainScroll();
                int offset = DisplayUtils.dpToPx(getActivity(), 60);
                mainRecyclerView.scrollBy(0, offset);
            }
        });

        // The header is added as a scrollable header, so updateDataSet keeps it while the result
        // rows are replaced.
        refreshItem = new OverscrollToRefreshItem(refreshOffset);
        adapter.addScrollableHeader(refreshItem);
        // request_count in every loader comes from this page size; setTopEndless(false) keeps
        // paging at the bottom end only.
        adapter.setEndlessScrollEnabled(true).setEndlessPageSize(20)
                .setEndlessScrollListener(this, new LoadMoreItem()).setTopEndless(false);
    }

    /**
     * Recomputes the vertical bounce bounds from the item count and per-tab row height; it returns
     * early when the fragment is detached, because the loaders call it from delayed callbacks.
     */
    private void updateMainScroll() {
        if (getActivity() == null) {
            return;
        }

        int headSpacing = DisplayUtils.dpToPx(getActivity(), 60);
        // Adds 40dp to the 60dp header height when estimating the total content height.
        int refreshOffset = headSpacing + DisplayUtils.dpToPx(getActivity(), 40);

        int listHeight = 0;
        // Leaves two of the adapter's items out of the row count.
        int itemCount = adapter.getItemCount() - 2;
        if (tabType == 1) {
            int imageWidth = (getResources().getDisplayMetrics().widthPixels - DisplayUtils.dpToPx(getActivity(), 64)) / 3;
            // E.g. products at density 3, 1080 px wide, 10 counted rows: 300 + 10 * 656 = 6860 px.
            listHeight = refreshOffset + itemCount *
                    (DisplayUtils.dpToPx(getActivity(), 120) + imageWidth);
        } else {
            int itemHeight;
            if (tabType == 2) {
                itemHeight = DisplayUtils.dpToPx(getActivity(), 90) + 1;
            } else {
                itemHeight = DisplayUtils.dpToPx(getActivity(), 96) + 1;
            }
            listHeight = refreshOffset + itemCount * itemHeight;
        }

        int containerHeight = mainRecyclerView.getHeight();
        BounceLinearLayoutManager llManager = (BounceLinearLayoutManager)mainRecyclerView.getLayoutManager();
        // While bounce state 3 is reported for index 2, the top bound is 0; otherwise it stays at
        // the header height, and the bottom bound is at least that height, e.g. 2010 px of content
        // in a 1600 px list gives bounds (0, 120, 0, 410).
        if (llManager.getBounceState(2) == 3) {
            llManager.setBounds(0, 0, 0, Math.max(0, listHeight - containerHeight));
        } else {
            llManager.setBounds(0, headSpacing, 0, Math.max(headSpacing, listHeight - containerHeight));
        }
    }

    /**
     * Builds the two-entry more menu: one opens a chat with the shop's member, the other opens the
     * shop's rating page; both push onto the navigation fragment's current stack.
     */
    private void setupPopupMenu() {
        List<ActionPopupWindow.ActionItem> items = new ArrayList<>(2);
        items.add(new ActionPopupWindow.ActionItem(R.drawable.shop_detail_message, "联系店主", new ActionPopupWindow.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                MyApplication app = (MyApplication)getActivity().getApplicationContext();
                // Chat is refused with a toast when the shop belongs to the signed-in member.
                if (member.memberId != app.member.memberId) {
                    NavigationFragment navFragment = (NavigationFragment)getActivity().getFragmentManager().findFragmentById(R.id.navigation_fragment);
                    FragmentManager fm = navFragment.getCurrentManager();
                    // The tag includes the member id, so an existing chat with the same member is
                    // reused instead of being created again.
                    String tag = ChatFragment.class.getName() + member.memberId;
                    ChatFragment fragment = (ChatFragment)fm.findFragmentByTag(tag);
                    if (fragment == null) {
                        fragment = new ChatFragment();
                        Bundle args = new Bundle();
                        args.putSerializable("chater", member);
                        fragment.setArguments(args);
                    }
                    navFragment.pushFragment(fragment, tag, true);
                } else {
                    Toast.makeText(app, "操作非法, 该店铺为当前用户的店铺！", Toast.LENGTH_SHORT).show();
                }
            }
        }));
        items.add(new ActionPopupWindow.ActionItem(R.drawable.shop_detail_rate, "店铺点评", new ActionPopupWindow.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                NavigationFragment fragment = (NavigationFragment) getActivity().getFragmentManager().findFragmentById(R.id.navigation_fragment);
                FragmentManager fm = fragment.getCurrentManager();
                // Same reuse by tag as the chat entry: one rating page per shop member id.
                String tag = ShopHonourFragment.class.getName() + member.memberId;
                ShopHonourFragment sf = (ShopHonourFragment) fm.findFragmentByTag(tag);
                if (sf == null) {
                    sf = new ShopHonourFragment();
                    Bundle args = new Bundle();
                    args.putSerializable("member", member);
                    sf.setArguments(args);
                }
                fragment.pushFragment(sf, tag, true);
            }
        }));

        // Ripple background drawn from the light and dark primary colors.
        Drawable background = DrawableUtils.createRipple(
                ContextCompat.getColor(getActivity(), R.color.colorPrimary_light),
                ContextCompat.getColor(getActivity(), R.color.colorPrimaryDark_light), 0);

        popupMenu = new ActionPopupWindow(getActivity(), items, 0, DisplayUtils.dpToPx(getActivity(), 115),
                ContextCompat.getColor(getActivity(), R.color.colorPrimary_light), Color.WHITE, background);
    }

    /**
     * Requests a page of this shop's products; refresh asks for the first page, otherwise the ids
     * already listed are sent so the next page skips them, and without a network the pending
     * refresh or load-more is ended.
     */
    private void loadProducts(boolean refresh) {
        MyApplication app = (MyApplication)getActivity().getApplicationContext();

        if (NetworkUtil.isNetworkAvailable(getActivity())) {
            String excludeIds = "";
            // A refresh always sends "0" in exclude_ids, whatever is listed.
            if (refresh) {
                excludeIds = "0";
            } else {
                // Builds a comma-separated list of the listed product ids, e.g. ids 12 and 15
                // become "12,15," and then "12,15"; if no product rows are found it is "0", and
                // with an empty adapter it stays empty.
                if (adapter.getItemCount() > 0) {
                    for (FlexibleItem item : adapter.getCurrentItems()) {
                        if (item instanceof MyProductItem) {
                            MyProductItem data = (MyProductItem) item;
                            excludeIds += String.format("%d,", data.product.getIntValue("id"));
                        }
                    }
                    if (excludeIds.length() > 0) {
                        excludeIds = excludeIds.substring(0, excludeIds.length() - 1);
                    } else {
                        excludeIds = "0";
                    }
                }
            }

            DeviceToken token = DeviceToken.load();
            // Sends an empty device token when none has been stored.
            String device_token = token == null ? "" : token.deviceToken;
            String keyword = "";
            // Keywords are joined with single spaces, e.g. ["tea", "green"] becomes "tea green";
            // null or empty keywords send an empty keyword.
            if (keywords != null && keywords.size() > 0) {
                Iterator it = keywords.iterator();
                String txt = "";
                while (it.hasNext()) txt += ((String)it.next()) + " ";
                keyword = txt.trim();
            }

            // onPostExecute delivers the response on the main thread, where it is turned into rows
            // and applied to the adapter.
            HttpTask task = new HttpTask() {
                protected void handleResponse(HttpResponse response) {
                    // The flag is read from response.headers under the same key the request puts
                    // in its extra bundle, so the response is applied as refresh or page according
                    // to the request that produced it.
                    boolean refresh = response.headers.getBoolean("flag");
                    if (getActivity() == null) {
                        return;
                    }
                    List<FlexibleItem> data;
                    // If the user switched tabs while the request was in flight, the product
                    // response is dropped so it cannot fill the trade lead or bulletin list.
                    if (tabType != 1) {
                        return;
                    }
                    data = new ArrayList<>();
                    if (response.body != null && response.body.length() > 0) {
                        JSONArray arr = JSON.parseArray(response.body);
                        if (arr != null && arr.size() > 0) {
                            for (int i = 0; i < arr.size(); i++) {
                                JSONObject product = arr.getJSONObject(i);
                                data.add(new MyProductItem(product));
                            }
                        }
                    }
                    // A refresh first releases the bounce and resets the header with state 4, then
                    // swaps the data 300 ms later; a page load instead hands the rows to
                    // onLoadMoreComplete, and recomputes bounds only when rows arrived.
                    if (refresh) {
                        ((BounceLinearLayoutManager)mainRecyclerView.getLayoutManager()).releaseBounce(2);
                        refreshItem.updateState(4, 0);
                        final List<FlexibleItem> items = data;
                        mainRecyclerView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                adapter.updateDataSet(items);
                                updateMainScroll();
                            }
                        }, 300);
                    } else {
                        final List<FlexibleItem> items = data;
                        mainRecyclerView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                adapter.onLoadMoreComplete(items);
                                if (items != null && items.size() > 0) {
                                    updateMainScroll();
                                }
                            }
                        }, 300);
                    }
                }

                @Override
                protected void onPostExecute(HttpTask.HttpResponse o) {
                    handleResponse(o);
                }
            };

            // Search filters other than member, keyword, category, page size and excluded ids are
            // sent as fixed values.
            String url = app.getApiBaseUrl() + "api/SaleProduct/GetProducts";
            HashMap<String, String> params = new HashMap<>();
            try {
                params.put("member_id", Long.toString(member.memberId));
                params.put("keyword", MyApplication.encode(keyword));
                // subCategory is used here, so a picker choice narrows products without changing
                // the category label.
                params.put("category_id", Integer.toString(subCategory.getIntValue("id")));
                params.put("area_id", "0");
                params.put("distance", "0");
                params.put("lower_price", "0");
                params.put("high_price", "0");
                params.put("longitude", "-181");
                params.put("latitude", "-91");
                params.put("request_count", Integer.toString(adapter.getEndlessPageSize()));
                params.put("exclude_ids", excludeIds);
                params.put("device_type", "1");
                params.put("device_token", device_token);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The refresh flag rides along in the extra bundle so the response handler can tell a
            // refresh from a page load.
            Bundle extra = new Bundle();
            extra.putBoolean("flag", refresh);
            HttpTask.HttpRequest request = new HttpTask.HttpRequest(url, params, extra).setUserAgent(DeviceInfo.describeDevice());
            // Runs on AsyncTask's thread pool, so this request does not wait behind other
            // AsyncTasks.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
        } else {
            releaseLoading(refresh);
        }
    }

    /**
     * Requests a page of the shop's bulletins; the paging, keyword and response handling match
     * loadProducts, but the category only picks the bulletin type and no category id is sent.
     */
    private void loadBulletins(boolean refresh) {
        // A category id of exactly -1 sends type 1; any other id, including other negatives, sends
        // type 2.
        final int type = subCategory.getIntValue("id") == -1 ? 1 : 2;
        MyApplication app = (MyApplication)getActivity().getApplicationContext();

        if (NetworkUtil.isNetworkAvailable(getActivity())) {
            String excludeIds = "";
            if (refresh) {
                excludeIds = "0";
            } else {
                if (adapter.getItemCount() > 0) {
                    for (FlexibleItem item : adapter.getCurrentItems()) {
                        if (item instanceof BulletinItem) {
                            excludeIds += String.format("%d,", ((BulletinItem) item).bulletin.getIntValue("id"));
                        }
                    }
                    if (excludeIds.length() > 0) {
                        excludeIds = excludeIds.substring(0, excludeIds.length() - 1);
                    } else {
                        excludeIds = "0";
                    }
                }
            }

            DeviceToken token = DeviceToken.load();
            String device_token = token == null ? "" : token.deviceToken;
            String keyword = "";
            if (keywords != null && keywords.size() > 0) {
                Iterator it = keywords.iterator();
                String txt = "";
                while (it.hasNext()) txt += ((String)it.next()) + " ";
                keyword = txt.trim();
            }

            HttpTask task = new HttpTask() {
                protected void handleResponse(HttpResponse response) {
                    // Unlike the product and trade lead handlers, this one applies its response
                    // without checking tabType.
                    boolean refresh = response.headers.getBoolean("flag");
                    if (getActivity() == null) {
                        return;
                    }
                    List<FlexibleItem> data = new ArrayList<>();
                    if (response.body != null && response.body.length() > 0) {
                        JSONArray arr = JSON.parseArray(response.body);
                        if (arr != null && arr.size() > 0) {
                            for (int i = 0; i < arr.size(); i++) {
                                JSONObject bulletin = arr.getJSONObject(i);
                                data.add(new BulletinItem(null, bulletin));
                            }
                        }
                    }
                    if (refresh) {
                        ((BounceLinearLayoutManager)mainRecyclerView.getLayoutManager()).releaseBounce(2);
                        refreshItem.updateState(4, 0);
                        final List<FlexibleItem> items = data;
                        mainRecyclerView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                adapter.updateDataSet(items);
                                updateMainScroll();
                            }
                        }, 300);
                    } else {
                        final List<FlexibleItem> items = data;
                        mainRecyclerView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                adapter.onLoadMoreComplete(items);
                                if (items != null && items.size() > 0) {
                                    updateMainScroll();
                                }
                            }
                        }, 300);
                    }
                }

                @Override
                protected void onPostExecute(HttpTask.HttpResponse o) {
                    handleResponse(o);
                }
            };

            String url = app.getApiBaseUrl() + "api/Bulletin/GetBulletins";
            HashMap<String, String> params = new HashMap<>();
            try {
                // Sends both the signed-in member's id and the shop member's id.
                params.put("cur_member_id", Long.toString(app.member.memberId));
                params.put("member_id", Long.toString(member.memberId));
                params.put("keyword", MyApplication.encode(keyword));
                params.put("type", Integer.toString(type));
                params.put("request_count", Integer.toString(adapter.getEndlessPageSize()));
                params.put("exclude_ids", excludeIds);
                params.put("device_type", "1");
                params.put("device_token", device_token);
            } catch (Exception e) {
                e.printStackTrace();
            }

            Bundle extra = new Bundle();
            extra.putBoolean("flag", refresh);
            // The type is also stored in the extra bundle next to the refresh flag.
            extra.putInt("type", type);
            HttpTask.HttpRequest request = new HttpTask.HttpRequest(url, params, extra).setUserAgent(DeviceInfo.describeDevice());
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
        } else {
            releaseLoading(refresh);
        }
    }

    /**
     * Requests a page of the shop's trade leads; the paging, keyword and response handling match
     * loadProducts, and it also sends the stored location.
     */
    private void loadTradeleads(boolean refresh) {
        MyApplication app = (MyApplication)getActivity().getApplicationContext();

        if (NetworkUtil.isNetworkAvailable(getActivity())) {
            String excludeIds = "";
            if (refresh) {
                excludeIds = "0";
            } else {
                if (adapter.getItemCount() > 0) {
                    for (FlexibleItem item : adapter.getCurrentItems()) {
                        if (item instanceof TradeleadItem) {
                            excludeIds += String.format("%d,", ((TradeleadItem) item).json.getIntValue("id"));
                        }
                    }
                    if (excludeIds.length() > 0) {
                        excludeIds = excludeIds.substring(0, excludeIds.length() - 1);
                    } else {
                        excludeIds = "0";
                    }
                }
            }

            DeviceToken token = DeviceToken.load();
            String device_token = token == null ? "" : token.deviceToken;
            String keyword = "";
            if (keywords != null && keywords.size() > 0) {
                Iterator it = keywords.iterator();
                String txt = "";
                while (it.hasNext()) txt += ((String)it.next()) + " ";
                keyword = txt.trim();
            }

            HttpTask task = new HttpTask() {
                protected void handleResponse(HttpResponse response) {
                    if (getActivity() == null) {
                        return;
                    }
                    // The activity check comes before reading the refresh flag here, the reverse
                    // of the other two handlers.
                    boolean refresh = response.headers.getBoolean("flag");
                    List<FlexibleItem> data;
                    // Rows are built only while the trade lead tab is still selected; otherwise
                    // the response is ignored.
                    if (tabType == 2) {
                        data = new ArrayList<>();
                        if (response.body != null && response.body.length() > 0) {
                            JSONArray arr = JSON.parseArray(response.body);
                            if (arr != null && arr.size() > 0) {
                                for (int i = 0; i < arr.size(); i++) {
                                    JSONObject trdlead = arr.getJSONObject(i);
                                    data.add(new TradeleadItem(trdlead));
                                }
                            }
                        }
                    } else {
                        return;
                    }
                    if (refresh) {
                        ((BounceLinearLayoutManager)mainRecyclerView.getLayoutManager()).releaseBounce(2);
                        refreshItem.updateState(4, 0);
                        final List<FlexibleItem> items = data;
                        mainRecyclerView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                adapter.updateDataSet(items);
                                updateMainScroll();
                            }
                        }, 300);
                    } else {
                        final List<FlexibleItem> items = data;
                        mainRecyclerView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                adapter.onLoadMoreComplete(items);
                                if (items != null && items.size() > 0) {
                                    updateMainScroll();
                                }
                            }
                        }, 300);
                    }
                }

                @Override
                protected void onPostExecute(HttpTask.HttpResponse o) {
                    handleResponse(o);
                }
            };

            // Longitude and latitude come from the "login" preferences, with -181 and -91 sent
            // when no value has been stored.
            SharedPreferences preferences = app.getSharedPreferences("login", Context.MODE_PRIVATE);
            float longitude = preferences.getFloat("longitude", -181);
            float latitude = preferences.getFloat("latitude", -91);

            String url = app.getApiBaseUrl() + "api/TradeLead/GetTradeleads";
            HashMap<String, String> params = new HashMap<>();
            try {
                params.put("cur_member_id", Long.toString(app.member.memberId));
                params.put("member_id", Long.toString(member.memberId));
                params.put("keyword", MyApplication.encode(keyword));
                params.put("category_id", Integer.toString(subCategory.getIntValue("id")));
                params.put("area_id", "0");
                params.put("distance", "0");
                params.put("lower_price", "0");
                params.put("high_price", "0");
                params.put("type", "0");
                params.put("deliver_mode", "0");
                params.put("transport_mode", "0");
                params.put("longitude", Float.toString(longitude));
                params.put("latitude", Float.toString(latitude));
                params.put("request_count", Integer.toString(adapter.getEndlessPageSize()));
                params.put("exclude_ids", excludeIds);
                params.put("device_type", "1");
                params.put("device_token", device_token);
            } catch (Exception e) {
                e.printStackTrace();
            }

            Bundle extra = new Bundle();
            extra.putBoolean("flag", refresh);
            HttpTask.HttpRequest request = new HttpTask.HttpRequest(url, params, extra).setUserAgent(DeviceInfo.describeDevice());
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
        } else {
            releaseLoading(refresh);
        }
    }

    /**
     * Ends a pending refresh or page load when no request could be sent; it is posted to the list
     * so it runs after the current layout or touch pass.
     */
    private void releaseLoading(final boolean refresh) {
        mainRecyclerView.post(new Runnable() {
            @Override
            public void run() {
                if (refresh) {
                    ((BounceLinearLayoutManager)mainRecyclerView.getLayoutManager()).releaseBounce(2);
                    // Mirrors the success path of a refresh: release the bounce, then reset the
                    // header with state 4.
                    refreshItem.updateState(4, 0);
                } else {
                    // Completes the page load with an empty list.
                    adapter.onLoadMoreComplete(new ArrayList<FlexibleItem>());
                }
            }
        });
    }

    /**
     * Handles every click wired in this fragment and tells them apart by view id.
     */
    @Override
    public void onClick(final View view) {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        NavigationFragment fragment = (NavigationFragment)getActivity().getFragmentManager().findFragmentById(R.id.navigation_fragment);
        if (view.getId() == R.id.btn_back) {
            if (fragment != null) {
                fragment.popBack(true);
            }
        } else {
            // Tapping the keyword area or the category label reopens ShopSearchFragment2 with the
            // current keywords, category and member, replacing its earlier stack entry instead of
            // adding a second one.
            if (view.getId() == R.id.fl_keywords || view.getId() == R.id.ll_category) {
                // The stack is copied so entries can be removed and added before the whole copy is
                // handed to setStack.
                ArrayList<FragmentEntry> stack = new ArrayList<>(fragment.fragmentStack.size());
                stack.addAll(fragment.fragmentStack);
                for (FragmentEntry entry : stack) {
                    // Only the first matching entry is removed; the loop breaks right after, so
                    // removing during the for-each does not reach its iterator's next step.
                    if (entry.tag.equals(ShopSearchFragment2.class.getName())) {
                        stack.remove(entry);
                        break;
                    }
                }
                Bundle param = new Bundle();
                param.putStringArrayList("keywords", (ArrayList<String>)keywords);
                param.putSerializable("category", category);
                param.putSerializable("member", member);
                FragmentEntry entry = new FragmentEntry();
                entry.arguments = param;
                entry.className = ShopSearchFragment2.class.getName();
                entry.tag = ShopSearchFragment2.class.getName();
                stack.add(entry);

                // If that fragment is already attached, it gets the new arguments directly,
                // because setStack may keep the existing instance.
                ShopSearchFragment2 s2 = (ShopSearchFragment2)fragment.getCurrentManager().findFragmentByTag(entry.tag);
                if (s2 != null && s2.isAdded()) {
                    s2.updateArguments(param);
                }
                fragment.setStack(stack, true);
            } else if (view.getId() == R.id.fl_more) {
                if (popupMenu.isShowing()) {
                    popupMenu.dismiss();
                } else {
                    // Opens the menu under the header, anchored to the top-right corner 8dp in
                    // from the edge.
                    popupMenu.showAtLocation(getView(), Gravity.TOP | Gravity.RIGHT, DisplayUtils.dpToPx(getActivity(), 8), header.getHeight());
                }
            } else if (view.getId() == R.id.ll_product) {
                // Switches to the product tab only if it is not already active: restyles both
                // tabs, reloads from the first page, and slides the indicator back to its resting
                // position.
                if (tabType != 1) {
                    tabType = 1;
                    ((ImageView) view.findViewById(R.id.iv_product)).setImageResource(R.drawable.shop_product_h);
                    ((TextView) view.findViewById(R.id.tv_product)).setTextColor(ContextCompat.getColor(view.getContext(), R.color.colorAccentDark_light));

                    ViewGroup vpack = (ViewGroup)view.getParent();
                    ((ImageView) vpack.findViewById(R.id.iv_tradelead)).setImageResource(R.drawable.shop_tradelead);
                    ((TextView) vpack.findViewById(R.id.tv_tradelead)).setTextColor(ContextCompat.getColor(view.getContext(), R.color.material_color_grey_500));

                    loadProducts(true);

                    View short_split = getView().findViewById(R.id.short_spliter);
                    FrameLayout cat = (FrameLayout) getView().findViewById(R.id.fl_category);
                    // Same width formula as in updateTabs, so the animation's end points match the
                    // indicator's layout; e.g. 420 + 36 px slides to 36 px at density 3.
                    final int tx1 = (dm.widthPixels - cat.getLayoutParams().width) / 2 - 24;
                    final int tx2 = DisplayUtils.dpToPx(getActivity(), 12);

                    ObjectAnimator animator = ObjectAnimator.ofFloat(short_split, "translationX", new float[]{tx1 + tx2, tx2});
                    animator.setDuration(200);
                    animator.start();
                }
            } else if (view.getId() == R.id.ll_tradelead) {
                // The reverse of the product case: it highlights trade leads, reloads them from
                // the first page, and slides the indicator half a width to the right.
                if (tabType != 2) {
                    tabType = 2;
                    ((ImageView) view.findViewById(R.id.iv_tradelead)).setImageResource(R.drawable.shop_tradelead_h);
                    ((TextView) view.findViewById(R.id.tv_tradelead)).setTextColor(ContextCompat.getColor(view.getContext(), R.color.colorAccentDark_light));

                    ViewGroup vpack = (ViewGroup)view.getParent();
                    ((ImageView) vpack.findViewById(R.id.iv_product)).setImageResource(R.drawable.shop_product);
                    ((TextView) vpack.findViewById(R.id.tv_product)).setTextColor(ContextCompat.getColor(view.getContext(), R.color.material_color_grey_500));

                    loadTradeleads(true);

                    View short_split = getView().findViewById(R.id.short_spliter);
                    FrameLayout cat = (FrameLayout) getView().findViewById(R.id.fl_category);
                    final int tx1 = (dm.widthPixels - cat.getLayoutParams().width) / 2 - 24;
                    final int tx2 = DisplayUtils.dpToPx(getActivity(), 12);

                    ObjectAnimator animator = ObjectAnimator.ofFloat(short_split, "translationX", new float[]{tx2, tx1 + tx2});
                    animator.setDuration(200);
                    animator.start();
                }
            } else if (view.getId() == R.id.fl_category) {
                // The picker is shown on the activity's fragment manager, not the navigation
                // fragment's.
                FragmentManager fm = getActivity().getFragmentManager();
                String tag = CategoryPickerFragment.class.getName();
                if (categoryDialog == null) {
                    // An instance already registered under the tag, e.g. one kept across
                    // recreation, is reused before a new one is created.
                    categoryDialog = (CategoryPickerFragment)fm.findFragmentByTag(tag);
                    if (categoryDialog == null) {
                        categoryDialog = new CategoryPickerFragment();

                        Bundle args = new Bundle();
                        args.putSerializable("category", category);
                        categoryDialog.setArguments(args);
                        categoryDialog.setListener(this);
                    }
                }

                // Before each show, the current subCategory is put into the picker's arguments
                // under "sub_category"; a second click while it is added dismisses it instead.
                if (categoryDialog != null) {
                    if (categoryDialog.getArguments() != null) {
                        categoryDialog.getArguments().putSerializable("sub_category", subCategory);
                    }
                    if (categoryDialog.isAdded()) {
                        categoryDialog.dismiss();
                    } else {
                        categoryDialog.show(fm, tag);
                    }
                }
            }
        }
    }

    /**
     * Narrows the current tab to the picked category and reloads it from the first page; the
     * category field and the labels stay as they were.
     */
    @Override
    public void onCategoryPicked(JSONObject category) {
        subCategory = category;
        if (tabType == 1) {
            loadProducts(true);
        } else if (tabType == 2) {
            loadTradeleads(true);
        } else {
            loadBulletins(true);
        }
    }

    /**
     * Called by the adapter's endless scrolling to fetch the next page of the current tab.
     */
    @Override
    public void onLoadMore() {
        if (tabType == 1) {
            loadProducts(false);
        } else if (tabType == 2) {
            loadTradeleads(false);
        } else {
            loadBulletins(false);
        }
    }

    /**
     * Bounce state 3 starts a refresh of the current tab; changes that leave state 2 are passed on
     * to the refresh header together with the distance moved.
     */
    @Override
    public void onIndexChanged(int oldState, int newState, int positionChangedBy) {
        if (newState == 3) {
            if (tabType == 1) {
                loadProducts(true);
            } else if (tabType == 2) {
                loadTradeleads(true);
            } else {
                loadBulletins(true);
            }
        }

        if (oldState == 2) {
            refreshItem.updateState(newState, positionChangedBy);
        }
    }

    /**
     * Removes the tapped label and reloads the current tab from the first page; labels before the
     * category are keywords, and the last one is the category.
     */
    class KeywordRemoveListener implements FlexibleAdapter.ItemClickListener {
        @Override
        public boolean onItemClick(int position) {
            // With keywords ["a", "b"] the labels are [a, b, category]: tapping 0 removes "a",
            // tapping 2 replaces the category.
            if (keywords != null && position < keywords.size()) {
                keywords.remove(position);
            } else {
                // The replacement category has id 0 and a fixed text; since 0 is not negative,
                // later updateTabs calls treat it as a product/trade lead search.
                category = new JSONObject();
                category.put("id", 0);
                category.put("text", "所有分类");
                subCategory = category;
            }
            // The labels are rebuilt and the scroll bounds recomputed before the reload, so the
            // row always matches the keywords and category being searched.
            keywordAdapter.updateDataSet(buildKeywordLabels());
            updateKeywordScroll();

            if (tabType == 1) {
                loadProducts(true);
            } else if (tabType == 2) {
                loadTradeleads(true);
            } else {
                loadBulletins(true);
            }

            // Returns true, reporting the click as handled.
            return true;
        }
    }

    /**
     * Created with the fragment instance, so it already exists when setupKeywordList passes it to
     * the label adapter.
     */
    KeywordRemoveListener keywordRemoveListener = new KeywordRemoveListener();
}
