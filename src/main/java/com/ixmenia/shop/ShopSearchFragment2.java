/*
 * Shows a shop's search screen: a search header bar above a six-column grid with two fixed entries
 * and seven expandable category headers, whose subcategories are fetched over HTTP and expanded
 * when they arrive. The header is inflated apart from the content view and is moved between
 * activity containers as the navigation framework shows the fragment. onActivityCreated must run
 * setupHeader, setupContent and setupPopupMenu in that order, since they fill the shared fields
 * category, member, keywords, adapter and popupMenu. Pressing the editor action splits the typed
 * text into keywords, rebuilds the navigation stack with a ShopSearchFragment on top and submits
 * the search for the current category.
 */
package com.ixmenia.shop;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Fragment;
import android.app.FragmentManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ixmenia.chat.CompanyProfile;
import com.ixmenia.ixmenia.MyApplication;
import com.ixmenia.ixmenia.R;
import com.ixmenia.message.ChatFragment;
import com.ixmenia.popup.ActionPopupWindow;
import com.solbetec.data.HttpTask;
import com.solbetec.data.ShowKeyboardRunnable;
import com.solbetec.flexibleadapter.FlexibleAdapter;
import com.solbetec.flexibleadapter.layoutmanager.bouncing.BounceGridLayoutManager;
import com.solbetec.fragments.FragmentEntry;
import com.solbetec.fragments.FragmentVisibilityListener;
import com.solbetec.fragments.NavigationFragment;
import com.solbetec.util.DeviceInfo;
import com.solbetec.util.DisplayUtils;
import com.solbetec.util.DrawableUtils;
import com.solbetec.util.NetworkUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Registers itself in setupHeader as the search box's text watcher and editor-action listener, and
 * as the click listener of the back button and the more frame.
 */
public class ShopSearchFragment2 extends Fragment implements TextWatcher, View.OnClickListener,
        TextView.OnEditorActionListener, FragmentVisibilityListener{
    /**
     * Built in setupContent; before that it is null. Holds both the fixed CategorySubItems and the
     * header items, plus any expanded sub items.
     */
    public FlexibleAdapter<com.solbetec.flexibleadapter.items.FlexibleItem> adapter;
    private RecyclerView recyclerView;
    /**
     * Inflated in onCreateView without being attached. onPreShow and onShown then add it to an
     * activity container.
     */
    private RelativeLayout searchHeader;
    /**
     * Stays null until setupPopupMenu runs; onClick uses it for the more button.
     */
    private ActionPopupWindow popupMenu = null;

    /**
     * The selected category, read from the arguments. Its "id" is -1 or -2 for the fixed entries,
     * or a header id; submitKeywordSearch and findCategoryPosition branch on it.
     */
    public JSONObject category;

    /**
     * The shop's member profile; its memberId keys the chat and rating fragment tags and is passed
     * to each search action.
     */
    public CompanyProfile member;

    /**
     * Space-separated words from the search box; may be null when the arguments carry no list.
     */
    public List<String> keywords;

    @Override
    public void afterTextChanged(Editable s) {
        // Views are looked up on each text change. The search icon and hint are shown only while
        // the box is empty.
        EditText searchInput = (EditText)searchHeader.findViewById(R.id.edt_search);
        ImageView searchButton = (ImageView)searchHeader.findViewById(R.id.iv_search);
        TextView hint = (TextView)searchHeader.findViewById(R.id.tv_search);
        if(searchInput.getText() != null && searchInput.getText().length() > 0) {
            searchButton.setVisibility(View.GONE);
            hint.setVisibility(View.GONE);
        }else{
            searchButton.setVisibility(View.VISIBLE);
            hint.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    /**
     * Returns true for every action id, so the editor event is always consumed here.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

        NavigationFragment navigationFragment = (NavigationFragment) getActivity().getFragmentManager()
                .findFragmentById(R.id.navigation_fragment);

        // Works on a copy so the live fragmentStack stays unchanged until setStack replaces it.
        ArrayList<FragmentEntry> stack = new ArrayList<>(navigationFragment.fragmentStack.size());
        stack.addAll(navigationFragment.fragmentStack);

        // Removes only the first ShopSearchFragment entry. The break right after remove is needed,
        // because advancing a for-each iterator after a structural removal throws
        // ConcurrentModificationException.
        for(FragmentEntry e : stack){
            if(e.tag.equals(ShopSearchFragment.class.getName())){
                stack.remove(e);
                break;
            }
        }

        EditText searchInput = (EditText)searchHeader.findViewById(R.id.edt_search);
        // A new list on each action, so an earlier keyword list is never appended to.
        keywords = new ArrayList<>();
        if(searchInput.getText() != null && searchInput.getText().toString().trim().length() > 0){
            // Splits on single spaces and drops empty pieces, so "steel  pipe" splits to ["steel",
            // "", "pipe"] and yields the keywords ["steel", "pipe"].
            String [] items = searchInput.getText().toString().trim().split(" ");
            if(items != null && items.length > 0){
                for(int i = 0; i < items.length; ++i){
                    if(items[i].trim().length() > 0){
                        keywords.add(items[i]);
                    }
                }
            }
        }


        Bundle arguments = new Bundle();
        // The cast holds because keywords was just built as an ArrayList.
        arguments.putStringArrayList("keywords", (ArrayList<String>) keywords);
        arguments.putSerializable("category", category);
        arguments.putSerializable("member", member);

        FragmentEntry searchEntry = new FragmentEntry();
        searchEntry.arguments = arguments;
        searchEntry.className = ShopSearchFragment.class.getName();
        searchEntry.tag = ShopSearchFragment.class.getName();

        // Appended last, so the search fragment becomes the top of the new stack.
        stack.add(searchEntry);

        ShopSearchFragment searchFragment = (ShopSearchFragment)navigationFragment
                .getCurrentManager()
                .findFragmentByTag(searchEntry.tag);
        // An already attached ShopSearchFragment under the same tag gets the new arguments
        // directly, before the stack is reset.
        if(searchFragment != null && searchFragment.isAdded()){
            searchFragment.updateArguments(arguments);
        }

        navigationFragment.setStack(stack, true);

        // Runs after keywords is rebuilt; it returns without action when no words were typed.
        submitKeywordSearch();

        return true;
    }

    /**
     * Acts only when the header has no parent, such as on first show. It adds the header to the
     * main root and widens the search frame from 43dp to the screen width minus 94dp over 300 ms.
     */
    @Override
    public void onPreShow() {
        if(searchHeader != null && searchHeader.getParent() == null){
            FrameLayout frameLayout = (FrameLayout)(getActivity().findViewById(R.id.fl_main_root));
            frameLayout.addView(searchHeader);
            DisplayMetrics dm = getResources().getDisplayMetrics();
            final RelativeLayout searchLayout = (RelativeLayout)searchHeader.findViewById(R.id.rl_search);

            final int fromWidth = DisplayUtils.dpToPx(getActivity(), 43);
            final int targetWidth = dm.widthPixels - DisplayUtils.dpToPx(getActivity(), 94);
            ValueAnimator expandAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
            expandAnimator.setInterpolator(new DecelerateInterpolator());
            expandAnimator.setDuration(300);
            expandAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    // ofFloat values are Floats, so parsing their text gives the current fraction
                    // from 0 to 1.
                    float value = Float.valueOf(animation.getAnimatedValue().toString());
                    ViewGroup.LayoutParams params = searchLayout.getLayoutParams();
                    // Linear blend between the two widths, rounded by adding 0.5. For example,
                    // with fromWidth 86 and targetWidth 532 at value 0.5: 266 + 43 + 0.5 = 309.5,
                    // truncated to 309.
                    params.width = (int)( (float)targetWidth * value + (1.0f - value) * (float)fromWidth + 0.5f);
                    searchLayout.requestLayout();
                }
            });
            expandAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Forces the exact target width at the end, so rounding in the last frame
                    // cannot leave the frame short.
                    searchLayout.getLayoutParams().width = targetWidth;
                    searchLayout.requestLayout();
                    EditText edtSearch = (EditText)searchLayout.findViewById(R.id.edt_search);
                    // Posting defers showing the keyboard until the edit box has gone through the
                    // pending layout.
                    edtSearch.post(new ShowKeyboardRunnable(edtSearch));
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            expandAnimator.start();

        }
    }

    /**
     * Moves the header into fl_header_holder once the fragment is shown. The old parent is
     * detached first, because adding a View that already has a parent throws
     * IllegalStateException.
     */
    @Override
    public void onShown() {
        FrameLayout frameLayout = (FrameLayout)(getActivity().findViewById(R.id.fl_header_holder));
        if(searchHeader != null && searchHeader.getParent() != frameLayout) {
            if(searchHeader.getParent() != null) {
                ((ViewGroup) searchHeader.getParent()).removeView(searchHeader);
            }
            frameLayout.addView(searchHeader);
        }
    }

    /**
     * Hides the soft keyboard before the fragment is hidden.
     */
    @Override
    public void onPreHide() {
        MyApplication application = (MyApplication)getActivity().getApplicationContext();
        application.hideKeyboard(getActivity());
    }

    @Override
    public void onHidden() {

    }

    /**
     * Estimates the content height as 80dp plus each header's measured height, then lets the
     * layout manager bounce past the bottom by however much this exceeds the RecyclerView height.
     */
    public void updateBottomPadding(){
        int totalPadding = DisplayUtils.dpToPx(getActivity(), 80);

        for(int position = 0; position < adapter.getItemCount(); ++position){
            com.solbetec.flexibleadapter.items.FlexibleItem item = adapter.getItem(position);
            // Only headers are summed, since measureItemHeight already includes the rows of an
            // expanded header's sub items. Fixed entries add nothing beyond the 80dp base.
            if(item instanceof ExpandableCategoryHeaderItem){
                totalPadding += measureItemHeight((ExpandableCategoryHeaderItem) item);
            }
        }

        BounceGridLayoutManager manager = (BounceGridLayoutManager)recyclerView.getLayoutManager();
        // Only the last bound is non-zero, and it is clamped at 0. For example, at density 1 with
        // three collapsed headers, the estimate is 80 + 3 × 44 = 212; against a 600px view this
        // gives max(0, -388) = 0.
        manager.setBounds(0, 0, 0, Math.max(0, totalPadding - recyclerView.getHeight()));
    }

    /**
     * Does nothing when no network is available. Otherwise it sends member_id and parent_id as
     * form fields and adds the returned subcategories under the header with that id.
     */
    private void loadSubCategories(int parentId){
        final MyApplication application = (MyApplication)(getActivity().getApplicationContext());

        if(NetworkUtil.isNetworkAvailable(getActivity())) {
            HttpTask httpTask = new HttpTask(){

                // AsyncTask calls onPostExecute on the main thread, so this handler touches the
                // adapter and views from that thread. Because the task starts during
                // buildCategoryItems, the handler cannot run until setupContent has returned and
                // adapter is set.
                protected void handleResponse(final HttpResponse response){
                    if(response.body != null && response.body.length() > 0){

                        // Requests run in parallel on THREAD_POOL_EXECUTOR and can finish in any
                        // order, so the reply is matched to a header by the parent_id that the
                        // request Bundle carried.
                        int parentCategoryId = response.headers.getInt("parent_id");
                        ExpandableCategoryHeaderItem header = null;
                        // header is reset to null at the end of every pass that does not break, so
                        // after the loop it is non-null only when a header with a matching id was
                        // found.
                        for(int i = 0; i < adapter.getItemCount(); ++i){
                            if(adapter.getItem(i) instanceof ExpandableCategoryHeaderItem){
                                header = (ExpandableCategoryHeaderItem)adapter.getItem(i);
                                if(parentCategoryId == header.category.getIntValue("id")){
                                    break;
                                }
                            }
                            header = null;
                        }

                        if(header != null){
                            // The body is expected to be a JSON array, with each element becoming
                            // one sub item under the matched header.
                            JSONArray categories = JSON.parseArray(response.body);
                            if(categories != null && categories.size() > 0){
                                for(int j = 0; j < categories.size(); ++j){
                                    JSONObject category = categories.getJSONObject(j);
                                    header.addSubItem(new CategorySubItem(header, category, ShopSearchFragment2.this));
                                }

                                final ExpandableCategoryHeaderItem target = header;

                                // After the delay, the header is expanded and the bounce bound is
                                // recomputed, because the expanded rows change the estimated
                                // content height.
                                recyclerView.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        adapter.expand(target);
                                        updateBottomPadding();
                                    }

                                }, 500);

                            }
                        }
                    }
                }

                @Override
                protected void onPostExecute(HttpTask.HttpResponse result) {
                    handleResponse(result);
                }
            };

            String queryUrl = application.getApiBaseUrl() + "api/TradeLead/GetMyTradeClassList";

            HashMap<String, String> form = new HashMap<>();
            // An exception here is only printed. The request is still sent with whatever fields
            // were added before it was thrown.
            try {
                form.put("member_id", Long.toString(application.member.memberId));
                form.put("parent_id", Integer.toString(parentId));
            }catch (Exception ex){
                ex.printStackTrace();
            }

            // Carries parent_id alongside the request; the response handler reads the same key
            // back.
            Bundle written = new Bundle();
            written.putInt("parent_id", parentId);

            HttpTask.HttpRequest request = new HttpTask.HttpRequest(queryUrl, form, written).setUserAgent(DeviceInfo.describeDevice());
            httpTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
        }
    }


    /**
     * A header is 44dp tall. When expanded, it adds ceil(n/3) rows of 48dp with 8dp gaps above,
     * between and below them. For example, 7 sub items give 3 rows: 44 + 3 × 48 + 4 × 8 = 220dp.
     */
    private int measureItemHeight(ExpandableCategoryHeaderItem item){
        int itemHeight = DisplayUtils.dpToPx(getActivity(), 44);
        if(item.isExpanded()){

            int verticalCount = item.getSubItemsCount() / 3;
            if(item.getSubItemsCount() % 3 != 0){
                ++verticalCount;
            }
            itemHeight += DisplayUtils.dpToPx(getActivity(), 48) *  verticalCount + (1 + verticalCount) * DisplayUtils.dpToPx(getActivity(), 8);

        }
        return itemHeight;
    }


    /**
     * Wires the header views and shows any keywords from the arguments in the search box.
     */
    private void setupHeader(){
        // From KitKat on, the header is made taller by the status bar height, matching the holder
        // enlarged in setupContent.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            ViewGroup.LayoutParams layoutParams = searchHeader.getLayoutParams();
            layoutParams.height += DisplayUtils.getStatusBarHeight(getActivity());
            searchHeader.setLayoutParams(layoutParams);
        }

        Button backButton = (Button)searchHeader.findViewById(R.id.btn_back);
        backButton.setOnClickListener(this);

        RelativeLayout searchFrame = (RelativeLayout)searchHeader.findViewById(R.id.rl_search);
        int bgColor = ContextCompat.getColor(getActivity(), R.color.material_translucent_white_200);
        // Rounded background with a 16dp corner radius.
        Drawable background = DrawableUtils.createRoundRect((float) DisplayUtils.dpToPx(getActivity(), 16), bgColor);
        searchFrame.setBackground(background);

        FrameLayout moreFrame = (FrameLayout)searchHeader.findViewById(R.id.fl_more);
        moreFrame.setOnClickListener(this);

        ImageView searchButton = (ImageView)searchHeader.findViewById(R.id.iv_search);
        Drawable searchIcon = ContextCompat.getDrawable(getActivity(), R.drawable.shop_nav_search);
        searchIcon.setColorFilter(ContextCompat.getColor(getActivity(), R.color.material_translucent_white_A00), PorterDuff.Mode.SRC_IN);
        searchButton.setImageDrawable(searchIcon);

        ImageView moreButton = (ImageView)searchHeader.findViewById(R.id.iv_more);
        Drawable moreIcon = ContextCompat.getDrawable(getActivity(), R.drawable.shop_nav_more);
        // -1 is the opaque white ARGB value, so SRC_IN paints the icon fully white.
        moreIcon.setColorFilter(-1, PorterDuff.Mode.SRC_IN);
        moreButton.setImageDrawable(moreIcon);

        TextView hint =  (TextView)searchHeader.findViewById(R.id.tv_search);
        EditText edtSearch = (EditText)searchHeader.findViewById(R.id.edt_search);
        edtSearch.setSingleLine();
        // Listeners are set before the text is filled in below, so that setText also fires
        // afterTextChanged.
        edtSearch.addTextChangedListener(this);
        edtSearch.setOnEditorActionListener(this);

        keywords = getArguments().getStringArrayList("keywords");
        // Words are rejoined with single spaces, and the icon and hint are hidden because the box
        // is no longer empty.
        if(keywords != null && keywords.size() > 0){
            Iterator<String> iterator = keywords.iterator();
            String text = "";
            while(iterator.hasNext()){
                text += iterator.next() + " ";
            }
            edtSearch.setText(text.trim());

            searchButton.setVisibility(View.GONE);
            hint.setVisibility(View.GONE);
        }

    }



    /**
     * Reads category, member and keywords from the arguments. It then builds the adapter, the grid
     * layout with its bounce offsets, and a one-time bottom-bound update.
     */
    private void setupContent(){

        Serializable categoryObject = getArguments().getSerializable("category");
        if(categoryObject != null){
            // A Parcel writes any Map as a map and reads it back as a HashMap. A JSONObject stored
            // with putSerializable can therefore come back as a HashMap after the Bundle has been
            // parceled, so both forms are accepted.
            if(categoryObject instanceof HashMap){
                this.category = new JSONObject(( HashMap<String, Object>)categoryObject);
            }else if(categoryObject instanceof JSONObject){
                this.category = (JSONObject)categoryObject;
            }
        }

        // Without a category or a member, the screen cannot work: it shows a short toast, finishes
        // the host activity and skips the rest of the setup.
        if(category == null){
            Toast.makeText(getActivity(), "类别丢失！", Toast.LENGTH_SHORT).show();
            getActivity().finish();
            return;
        }

        this.member = (CompanyProfile)getArguments().getSerializable("member");
        if(this.member == null){
            Toast.makeText(getActivity(), "数据丢失！", Toast.LENGTH_SHORT).show();
            getActivity().finish();
            return;
        }

        keywords = getArguments().getStringArrayList("keywords");

        FrameLayout headerHolder = (FrameLayout)getView().findViewById(R.id.fl_header_holder);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            ViewGroup.LayoutParams layoutParams = headerHolder.getLayoutParams();
            layoutParams.height += DisplayUtils.getStatusBarHeight(getActivity());
            headerHolder.setLayoutParams(layoutParams);
        }


        recyclerView = (RecyclerView)getView().findViewById(R.id.recycler_view);

        // Builds the items and also starts one subcategory request per header.
        List<com.solbetec.flexibleadapter.items.FlexibleItem> categories = buildCategoryItems();
        adapter = new FlexibleAdapter<>(categories);
        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(true);

        // Puts an 8dp gap on every side of items of the common_item_label view type, including at
        // the grid edges.
        int divider = DisplayUtils.dpToPx(getActivity(), 8);
        com.solbetec.flexibleadapter.decoration.DividerBuilder itemDivider = new com.solbetec.flexibleadapter.decoration.DividerBuilder(getActivity())
                .addItemViewType(R.layout.common_item_label, divider, divider, divider, divider)
                .withEdge(true);

        recyclerView.addItemDecoration(itemDivider);

        adapter.expandItemsAtStartUp().setAutoCollapseOnExpand(false).setDisplayHeadersAtStartUp(true).setMinCollapsibleLevel(1).setAutoScrollOnExpand(true).setMode(2).setAutoScroll(true).setAnimationOnScrolling(true);

        ((SimpleItemAnimator)recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);

        // Each item reports its own span out of these six columns.
        final int columnCount = 6;

        final BounceGridLayoutManager layoutManager = new BounceGridLayoutManager(recyclerView, columnCount);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int i) {
                return adapter.getItem(i).getSpanSize(columnCount, i);
            }
        });

        // Supplies the layout manager with an estimated scroll distance from the top of the
        // content. The horizontal offset is always Integer.MIN_VALUE, the same value the vertical
        // one returns when it cannot estimate.
        layoutManager.setOffsetProvider(new com.solbetec.flexibleadapter.layoutmanager.bouncing.OffsetProvider() {
            @Override
            public int getHorizontalOffset() {
                return Integer.MIN_VALUE;
            }

            @Override
            public int getVerticalOffset() {
                // Stays Integer.MIN_VALUE when there are no items or the first visible position
                // has no view.
                int offset = Integer.MIN_VALUE;
                int targetIndex = -1;
                if(layoutManager.getItemCount() > 0){
                    View targetItemView = null;
                    targetIndex = layoutManager.findFirstVisibleItemPosition();
                    if(targetIndex != -1){
                        targetItemView = layoutManager.findViewByPosition(targetIndex);
                    }

                    if(targetItemView != null){

                        int scrolled = layoutManager.getDecoratedTop(targetItemView);

                        int itemHeaderHeight = DisplayUtils.dpToPx(getActivity(), 64);
                        // Relies on the order built in buildCategoryItems: positions 0 and 1 are
                        // the fixed entries, and position 2 is the first header, 64dp down.
                        if(targetIndex < 2){
                            offset = (int)( - scrolled + .5f);
                        }else if(targetIndex == 2){
                            offset = (int)(itemHeaderHeight - scrolled + .5f);
                        }else{
                            // For a header, the measured heights of every header between position
                            // 2 and it are added. Sub items in between are skipped because their
                            // header's measure covers them.
                            offset = (int)(itemHeaderHeight - scrolled + .5f);
                            com.solbetec.flexibleadapter.items.FlexibleItem flexibleItem = adapter.getItem(targetIndex);
                            if(flexibleItem instanceof ExpandableCategoryHeaderItem){
                                for(int i = 2; i < targetIndex; ++i){
                                    if(adapter.getItem(i) instanceof ExpandableCategoryHeaderItem){
                                        ExpandableCategoryHeaderItem categoryHeaderItem = (ExpandableCategoryHeaderItem)adapter.getItem(i);
                                        offset += measureItemHeight(categoryHeaderItem);
                                    }
                                }
                            }else if(flexibleItem instanceof CategorySubItem){
                                // For a sub item: 44dp for its header row plus 56dp (a 48dp row
                                // and an 8dp gap) per full row of three before it, plus the
                                // headers above its own. For example, the sub item at position 4
                                // of the second header, with the first header collapsed and its
                                // top at -10px at density 1, gives 64 + 10 + 44 + 56 + 44 = 218.
                                offset += DisplayUtils.dpToPx(getActivity(), 44);
                                CategorySubItem itemTarget = (CategorySubItem)flexibleItem;
                                ExpandableCategoryHeaderItem headerItem = (ExpandableCategoryHeaderItem)itemTarget.getHeader();
                                offset += (headerItem.getSubItemPosition(itemTarget) / 3 )* DisplayUtils.dpToPx(getActivity(), 56);
                                for(int i = 2; i < targetIndex; ++i){
                                    if(adapter.getItem(i) instanceof ExpandableCategoryHeaderItem){
                                        ExpandableCategoryHeaderItem categoryHeaderItem = (ExpandableCategoryHeaderItem)adapter.getItem(i);
                                        if( categoryHeaderItem == headerItem ){
                                            break;
                                        }
                                        offset += measureItemHeight(categoryHeaderItem);
                                    }
                                }

                            }

                        }
                    }

                }

                return offset;
            }
        });

        // The listener removes itself first, so it runs once. The bottom bound needs the
        // RecyclerView's real height, which is only known after layout.
        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                updateBottomPadding();
            }
        });


    }

    /**
     * Builds the more menu with two actions, one opening a chat with the shop's member and one
     * opening the shop rating fragment. Each reuses a fragment found under a tag that includes the
     * member id, or creates one with that member as argument.
     */
    private void setupPopupMenu(){

        List<ActionPopupWindow.ActionItem> actions = new ArrayList<>(2);
        ActionPopupWindow.ActionItem companyProfileItem = new ActionPopupWindow.ActionItem(R.drawable.shop_detail_message, "联系店主", new ActionPopupWindow.OnItemClickListener(){
            @Override
            public void onItemClick(View contentView, int position) {
                MyApplication application = (MyApplication)getActivity().getApplicationContext();
                // Opening a chat with one's own shop is refused with a toast.
                if(member.memberId != application.member.memberId) {

                    NavigationFragment navigationFragment = (NavigationFragment) getActivity().getFragmentManager()
                            .findFragmentById(R.id.navigation_fragment);
                    FragmentManager manager = navigationFragment.getCurrentManager();
                    String tag = ChatFragment.class.getName() + member.memberId;
                    ChatFragment detailFragment = (ChatFragment) manager.findFragmentByTag(tag);
                    if (detailFragment == null) {
                        detailFragment = new ChatFragment();
                        Bundle arguments = new Bundle();
                        arguments.putSerializable("chater", member);
                        detailFragment.setArguments(arguments);
                    }
                    navigationFragment.pushFragment(detailFragment, tag, true);
                }else{
                    Toast.makeText(application, "操作非法, 该店铺为当前用户的店铺！", Toast.LENGTH_SHORT).show();
                }
            }
        });
        actions.add(companyProfileItem);

        ActionPopupWindow.ActionItem rateItem = new ActionPopupWindow.ActionItem(R.drawable.shop_detail_rate, "店铺点评", new ActionPopupWindow.OnItemClickListener(){
            @Override
            public void onItemClick(View contentView, int position) {
                NavigationFragment navigationFragment = (NavigationFragment) getActivity().getFragmentManager()
                        .findFragmentById(R.id.navigation_fragment);
                FragmentManager manager = navigationFragment.getCurrentManager();
                String tag = ShopHonourFragment.class.getName() + member.memberId;
                ShopHonourFragment detailFragment = (ShopHonourFragment) manager.findFragmentByTag(tag);
                if (detailFragment == null) {
                    detailFragment = new ShopHonourFragment();
                    Bundle arguments = new Bundle();
                    arguments.putSerializable("member", member);
                    detailFragment.setArguments(arguments);
                }

                navigationFragment.pushFragment(detailFragment, tag, true);
            }
        });
        actions.add(rateItem);

        int normalColor = ContextCompat.getColor(getActivity(), R.color.colorPrimary_light);
        int pressedColor = ContextCompat.getColor(getActivity(), R.color.colorPrimaryDark_light);
        Drawable pressedBg = DrawableUtils.createRipple(normalColor, pressedColor, 0);
        // Uses a 115dp menu width and the pressed ripple background built above.
        this.popupMenu = new ActionPopupWindow(getActivity(),
                actions, 0, DisplayUtils.dpToPx(getActivity(), 115), normalColor, -1, pressedBg);

    }

    /**
     * setupContent needs the view from onCreateView, and the popup must exist before the more
     * frame can be clicked.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setupHeader();
        setupContent();
        setupPopupMenu();
    }

    /**
     * Builds nine items: two fixed entries with ids -1 and -2 and no header, then seven headers
     * with ids 1 to 5, 404 and 405. Each header starts its own subcategory request. The offset
     * provider depends on this order.
     */
    private List<com.solbetec.flexibleadapter.items.FlexibleItem> buildCategoryItems() {
        List<com.solbetec.flexibleadapter.items.FlexibleItem> items = new ArrayList<>(9);

        JSONObject category1 = new JSONObject();
        category1.put("id", -1);
        category1.put("text", "店铺公告");
        CategorySubItem categorySubItem1 = new CategorySubItem(null, category1, this);
        items.add(categorySubItem1);

        JSONObject category = new JSONObject();
        category.put("id", -2);
        category.put("text", "招标信息");
        CategorySubItem categorySubItem = new CategorySubItem(null, category, this);
        items.add(categorySubItem);


        JSONObject category2 = new JSONObject();
        category2.put("id", 1);
        category2.put("text", "钢铁");
        ExpandableCategoryHeaderItem header = new ExpandableCategoryHeaderItem(category2, this);
        items.add(header);
        loadSubCategories(1);

        JSONObject category3 = new JSONObject();
        category3.put("id", 2);
        category3.put("text", "有色金属");
        ExpandableCategoryHeaderItem header3 = new ExpandableCategoryHeaderItem(category3, this);
        items.add(header3);
        loadSubCategories(2);

        JSONObject category4 = new JSONObject();
        category4.put("id", 3);
        category4.put("text", "铁合金");
        ExpandableCategoryHeaderItem header4 = new ExpandableCategoryHeaderItem(category4, this);
        items.add(header4);
        loadSubCategories(3);

        JSONObject category5 = new JSONObject();
        category5.put("id", 4);
        category5.put("text", "设备");
        ExpandableCategoryHeaderItem header5 = new ExpandableCategoryHeaderItem(category5, this);
        items.add(header5);
        loadSubCategories(4);

        JSONObject category6 = new JSONObject();
        category6.put("id", 5);
        category6.put("text", "物流");
        ExpandableCategoryHeaderItem header6 = new ExpandableCategoryHeaderItem(category6, this);
        items.add(header6);
        loadSubCategories(5);

        JSONObject category7 = new JSONObject();
        category7.put("id", 404);
        category7.put("text", "纸");
        ExpandableCategoryHeaderItem header7 = new ExpandableCategoryHeaderItem(category7, this);
        items.add(header7);
        loadSubCategories(404);

        JSONObject category8 = new JSONObject();
        category8.put("id", 405);
        category8.put("text", "塑料");
        ExpandableCategoryHeaderItem header8 = new ExpandableCategoryHeaderItem(category8, this);
        items.add(header8);
        loadSubCategories(405);



        return items;
    }



    @Override
    public void onClick(View v) {

        // The back button pops the navigation stack; the more frame toggles the popup.
        if(v.getId() == R.id.btn_back){
            NavigationFragment navigationFragment = (NavigationFragment) getActivity().getFragmentManager()
                    .findFragmentById(R.id.navigation_fragment);
            if(navigationFragment != null) {
                navigationFragment.popBack(true);
            }
            return;
        }else if(v.getId() == R.id.fl_more){
            if(this.popupMenu.isShowing()){
                this.popupMenu.dismiss();
            }else{
                // Anchored top-right, 8dp in from the edge and as far down as the header is tall,
                // so the menu opens just below the header.
                this.popupMenu.showAtLocation(getView(), Gravity.TOP | Gravity.RIGHT,
                        DisplayUtils.dpToPx(getActivity(), 8), searchHeader.getHeight());
            }
            return;
        }

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with the container for its layout params but not attached; only the main layout
        // is returned as the fragment's view.
        this.searchHeader = (RelativeLayout)inflater.inflate(R.layout.shop_search_header, container, false);
        return inflater.inflate(R.layout.shop_search, container, false);
    }

    /**
     * Applies new arguments to a fragment that is already showing. Keywords are replaced only when
     * the key is present, and the box is cleared if the new list is empty.
     */
    public void updateArguments(Bundle arguments){

        // The item of the category held before the update is refreshed, since this runs before
        // category is replaced.
        int targetPosition = findCategoryPosition();
        if(adapter != null && targetPosition >= 0 && targetPosition < adapter.getItemCount()){
            adapter.notifyItemChanged(targetPosition);
        }

        Serializable categoryObject = arguments.getSerializable("category");
        if(categoryObject != null){
            if(categoryObject instanceof HashMap){
                this.category = new JSONObject(( HashMap<String, Object>)categoryObject);
            }else if(categoryObject instanceof JSONObject){
                this.category = (JSONObject)categoryObject;
            }
        }

        if(arguments.containsKey("keywords")){
            keywords = arguments.getStringArrayList("keywords");
            if(searchHeader != null) {
                EditText searchInput = (EditText) searchHeader.findViewById(R.id.edt_search);
                if (keywords != null && keywords.size() > 0) {

                    // Words are rejoined with single spaces, the same as in setupHeader.
                    String text = "";
                    for (String keyword : keywords) {
                        text += keyword + " ";
                    }
                    searchInput.setText(text.trim());
                } else {
                    searchInput.setText("");
                }
            }
        }

    }

    /**
     * Runs nothing when there are no keywords. Otherwise it joins them with spaces and creates one
     * action for each fixed entry, or two actions carrying the category id for any header
     * category.
     */
    public void submitKeywordSearch(){
        MyApplication application = (MyApplication)getActivity().getApplicationContext();

        if(keywords == null || keywords.size() <= 0){
            return;
        }

        String searchText = "";
        for(String keyword : keywords){
            searchText += keyword + " ";
        }

        searchText = searchText.trim();

        // getIntValue yields 0 when "id" is missing, so that case falls into the header branch.
        int categoryId = category.getIntValue("id");

        if(categoryId == -1){ // 店铺公告
            application.createMembershipAction(searchText, 5, 3, 0, 0, 0, (int)this.member.memberId, "公告信息", null, null, null);
        }else if(categoryId == -2) { // 招标信息
            application.createMembershipAction(searchText, 6, 3, 0, 0, 0, (int)this.member.memberId, "招标信息", null, null, null);
        }else{
            application.createMembershipAction(searchText, 2, 3, categoryId, 0, 0, (int)this.member.memberId, "供求信息", null, null, null);
            application.createMembershipAction(searchText, 3, 3, categoryId, 0, 0, (int)this.member.memberId, "商品信息", null, null, null);
        }

    }

    /**
     * Returns the first adapter position whose sub item or header has the selected category's id,
     * or -1 when none matches.
     */
    public int findCategoryPosition(){
        int targetCategoryId = category.getIntValue("id");
        for(int position = 0; position < adapter.getItemCount(); ++position){
            if(adapter.getItem(position) instanceof CategorySubItem
                    && ((CategorySubItem)adapter.getItem(position)).category.getIntValue("id") == targetCategoryId){
                return position;
            }else if(adapter.getItem(position) instanceof ExpandableCategoryHeaderItem
                    && ((ExpandableCategoryHeaderItem)adapter.getItem(position)).category.getIntValue("id") == targetCategoryId){
                return position;
            }
        }
        return -1;
    }
}
