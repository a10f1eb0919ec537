/*
 * Runs the global search screen: a top search bar, a main list of hot-keyword rows and stored
 * search history, and a suggestion list shown over it while text is typed. The main adapter is
 * laid out as hot-keyword header at position 0, hot-keyword items, history header, then history
 * items; both loaders rebuild their slice of it and then recompute the bounce scroll bounds. Each
 * bounce layout manager gets an offset provider that rebuilds the absolute scroll position from
 * fixed row heights, so every height used there must match the item layouts. Typed text fetches
 * suggestions; submitting the text opens a category page.
 */
package com.ixmenia.search;

import android.animation.ValueAnimator;
import android.app.Fragment;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.text.Editable;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ixmenia.bulletin.BulletinListFragment;
import com.ixmenia.database.DeviceToken;
import com.ixmenia.database.MemberHistory;
import com.ixmenia.ixmenia.MyApplication;
import com.ixmenia.ixmenia.R;
import com.ixmenia.marketinfo.MarketInfoListFragment;
import com.ixmenia.saleproduct.SaleProductListFragment;
import com.ixmenia.shop.ShopListFragment;
import com.ixmenia.tradelead.TradeleadListFragment;
import com.solbetec.data.HttpTask;
import com.solbetec.data.HttpTask.HttpRequest;
import com.solbetec.data.HttpTask.HttpResponse;
import com.solbetec.flexibleadapter.FlexibleAdapter;
import com.solbetec.flexibleadapter.decoration.DividerBuilder;
import com.solbetec.flexibleadapter.items.FlexibleItem;
import com.solbetec.flexibleadapter.items.AbstractHeaderItem;
import com.solbetec.flexibleadapter.layoutmanager.bouncing.BounceGridLayoutManager;
import com.solbetec.flexibleadapter.layoutmanager.bouncing.BounceHost;
import com.solbetec.flexibleadapter.layoutmanager.bouncing.BounceLinearLayoutManager;
import com.solbetec.flexibleadapter.layoutmanager.bouncing.OffsetProvider;
import com.solbetec.fragments.FragmentVisibilityListener;
import com.solbetec.fragments.NavigationFragment;
import com.solbetec.util.DeviceInfo;
import com.solbetec.util.DisplayUtils;
import com.solbetec.util.DrawableUtils;
import com.solbetec.util.NetworkUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchFragment extends Fragment implements TextWatcher, View.OnClickListener, TextView.OnEditorActionListener, FragmentVisibilityListener {
	private RelativeLayout headerLayout;
	private RecyclerView recyclerView;
	/**
	 * Hot-keyword header at 0, hot-keyword items after it, then the history header and history
	 * items; the offset and bounds code depends on this order.
	 */
	public FlexibleAdapter<FlexibleItem> mainAdapter;
	/**
	 * Its itemCount is set to the number of laid-out keyword rows, which the height math reads
	 * back.
	 */
	private SearchHeaderItem hotKeywordHeader;
	private SearchHeaderItem historyHeader;
	private RecyclerView filterRecyclerView;
	/**
	 * Holds auto-complete results; its list stays GONE unless there are results and the box has
	 * text.
	 */
	public FlexibleAdapter<FlexibleItem> filterAdapter;

	private void setupSearchBar() {
		headerLayout = (RelativeLayout) this.getView().findViewById(R.id.rl_header);
		// On API 19 and above the header is made taller by the status bar height.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			ViewGroup.LayoutParams layoutParams = headerLayout.getLayoutParams();
			layoutParams.height += DisplayUtils.getStatusBarHeight(getActivity());
			headerLayout.setLayoutParams( layoutParams );
		}

		Button button = (Button) headerLayout.findViewById(R.id.btn_cancel);
		button.setOnClickListener(this);
		
		final RelativeLayout searchBox = (RelativeLayout) headerLayout.findViewById(R.id.rl_search);
		int color = ContextCompat.getColor(getActivity(), R.color.material_translucent_white_200);
		Drawable bg = DrawableUtils.createRoundRect((float) DisplayUtils.dpToPx(getActivity(), 6), color);
		searchBox.setBackground(bg);
		
		ImageView icon = (ImageView) headerLayout.findViewById(R.id.iv_search);
		Drawable iconDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.shop_nav_search);
		iconDrawable.setColorFilter(ContextCompat.getColor(getActivity(), R.color.material_translucent_white_A00), PorterDuff.Mode.SRC_IN);
		icon.setImageDrawable(iconDrawable);

		EditText edit = (EditText) headerLayout.findViewById(R.id.edt_search);
		edit.setSingleLine();
		edit.addTextChangedListener( this );
		edit.setOnEditorActionListener( this );
		
		// Slide the search box from its initial left margin to its final one
		ValueAnimator valueAnimator = ValueAnimator.ofFloat(0f, 1f);
        valueAnimator.setDuration(300);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				// The animated value is read back through its string form and parsed to a float.
				float value = Float.valueOf(animation.getAnimatedValue().toString());
				ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) searchBox.getLayoutParams();
				params.leftMargin = (int) ( DisplayUtils.dpToPx(getActivity(), 53) * (1f - value) + DisplayUtils.dpToPx(getActivity(), 15) * value + 0.5f);
				searchBox.setLayoutParams(params);
				searchBox.requestLayout();
			}
        });
        valueAnimator.start();
	}
	
	private void setupMainList() {
		recyclerView = (RecyclerView) this.getView().findViewById(R.id.recycler_view);		
		mainAdapter = new FlexibleAdapter<FlexibleItem>(createHeaderItems());
		mainAdapter.setDisplayHeadersAtStartUp( true );
		recyclerView.setAdapter( mainAdapter );
		recyclerView.setHasFixedSize( true );
		
		DividerBuilder dividerDecoration = new DividerBuilder(getActivity())
			.addItemViewType(R.layout.search_history_item, 0, 1, 0, 0).withEdge(false);
		recyclerView.addItemDecoration(dividerDecoration);
		
		SimpleItemAnimator itemAnimator = (SimpleItemAnimator) recyclerView.getItemAnimator();
		// Change animations are off, so rebinding an item does not cross-fade it.
		itemAnimator.setSupportsChangeAnimations(false);
		
		final DisplayMetrics displayMetrics = getActivity().getResources().getDisplayMetrics();
		final BounceGridLayoutManager layoutManager = new BounceGridLayoutManager(recyclerView, displayMetrics.widthPixels);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
			@Override
			public int getSpanSize(int position) {
				// Each item reports its own span size, given the screen width in pixels and its
				// position.
				return mainAdapter.getItem( position ).getSpanSize(displayMetrics.widthPixels, position);
			}
		});

        // The provider rebuilds the absolute vertical scroll from the first visible item and fixed
        // row heights, because the RecyclerView does not track a total offset; MIN_VALUE means no
        // offset can be given.
        layoutManager.setOffsetProvider( new OffsetProvider() {
			@Override
			public int getHorizontalOffset() {
				return Integer.MIN_VALUE;
			}
			
			@Override
			public int getVerticalOffset() {
				int y = Integer.MIN_VALUE;
						
		        if ( layoutManager.getChildCount() > 0 ) {
					View firstChild = null;
					int p = layoutManager.findFirstVisibleItemPosition();
					if ( p != -1 )
						firstChild = layoutManager.findViewByPosition( p );
					if ( firstChild != null ) {
				        // Pixels of the first visible item already scrolled above the top edge.
				        int topOffset = -layoutManager.getDecoratedTop( firstChild );
						int headerHeight = DisplayUtils.dpToPx(getActivity(), 36);
						int hotKeywordPH = DisplayUtils.dpToPx(getActivity(), 8);
						int defaultLineHeight = DisplayUtils.dpToPx(getActivity(), 32);
						// A history row is 44dp plus one pixel; updateMainScrollBounds uses the
						// same value and must stay in step.
						int historyItemHeight = DisplayUtils.dpToPx(getActivity(), 44) + 1;
						FlexibleItem firstItem = mainAdapter.getItem( p );
						if ( firstItem instanceof SearchHeaderItem ) {
							y = topOffset;
							// At position 0 only the scroll inside the top header counts; any
							// later header is the history header, so the top header and the whole
							// hot-keyword block lie above it.
							if ( p > 0 ) {
								y += defaultLineHeight;
								
								SearchHeaderItem hotKeywordTitleItem = (SearchHeaderItem) mainAdapter.getItem( 0 );
								if ( hotKeywordTitleItem != null && hotKeywordTitleItem.itemCount > 0 ) {
									y += (headerHeight * hotKeywordTitleItem.itemCount) + hotKeywordPH;
								}
							}
							
						} else if ( firstItem instanceof SearchHotKeywordItem ) {
							SearchHotKeywordItem firstHotKeywordItem = (SearchHotKeywordItem) firstItem;
							y = topOffset;
							// Hot-keyword rows are 36dp each, so a row's index times that height
							// plus the top header gives its top.
							y += (headerHeight * firstHotKeywordItem.index);
							y += defaultLineHeight;
							
						} else if ( firstItem instanceof SearchHistoryItem ) {
							SearchHistoryItem firstHistoryItem = (SearchHistoryItem) firstItem;
							y = topOffset;
							y += (defaultLineHeight * 2);
							
							SearchHeaderItem hotKeywordTitleItem = (SearchHeaderItem) mainAdapter.getItem( 0 );
							if ( hotKeywordTitleItem != null && hotKeywordTitleItem.itemCount > 0 ) {
								y += (headerHeight * hotKeywordTitleItem.itemCount) + hotKeywordPH;
							}
							// Skips both headers and the hot-keyword block, then adds whole
							// history rows. Example at density 3 with two keyword rows, the
							// history header at 7 and p = 10 scrolled 40px: 40 + 192 + (216 + 24)
							// + 2 * 133 = 738.
							y += ( p - mainAdapter.getGlobalPositionOf( (AbstractHeaderItem) firstHistoryItem.getHeader() ) - 1) * historyItemHeight;
						}
					}
		        }
		        return y;
			}
		});
        
        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener( new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// The listener removes itself, so the bounds are set once after the first layout,
				// when the list height is known.
				recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener( this );

				updateMainScrollBounds();
			}
		});
		
		refreshHistoryItems();
		loadHotKeywords();
	}
	
	/**
	 * Sets the bottom bounce bound to the full content height minus the visible height, built from
	 * the same row heights as the offset provider.
	 */
	private void updateMainScrollBounds() {
		if ( getActivity() == null )
			return;
		
		int headerHeight = DisplayUtils.dpToPx(getActivity(), 36);
		int hotKeywordPH = DisplayUtils.dpToPx(getActivity(), 8);
		int defaultLineHeight = DisplayUtils.dpToPx(getActivity(), 32);
		int historyItemHeight = DisplayUtils.dpToPx(getActivity(), 44) + 1;
		// Both headers, at 32dp each.
		int lastScrollY = defaultLineHeight * 2;
		
		SearchHeaderItem hotKeywordTitleItem = (SearchHeaderItem) mainAdapter.getItem( 0 );
		if ( hotKeywordTitleItem != null && hotKeywordTitleItem.itemCount > 0 ) {
			lastScrollY += (headerHeight * hotKeywordTitleItem.itemCount) + hotKeywordPH;
		}
		
		// Scans back from the end for the last header; everything after it counts as history rows.
		int lastHeaderPosition = 0;
		for ( int i = mainAdapter.getItemCount(); i >= 0; i -- ) {
			if ( mainAdapter.getItem( i ) instanceof SearchHeaderItem ) {
				lastHeaderPosition = i;
				break;
			}
		}
		// Example: 9 items with the last header at 5 gives 3 history rows of 44dp plus one pixel
		// each.
		int lastItemCount = (mainAdapter.getItemCount() - 1) - lastHeaderPosition;
		lastScrollY += lastItemCount * historyItemHeight;
		
		int vh = recyclerView.getHeight();
		
		BounceHost layoutManager = (BounceHost) recyclerView.getLayoutManager();
		// Content shorter than the view gives a bound of 0, so no extra scroll.
		layoutManager.setBounds(0, 0, 0, Math.max(0, lastScrollY - vh));
	}
	
	private void setupFilterList() {
		filterRecyclerView = (RecyclerView) this.getView().findViewById(R.id.filter_recycler_view);
		// Starts hidden; loadSuggestions and afterTextChanged switch it.
		filterRecyclerView.setVisibility( View.GONE );
		
		filterAdapter = new FlexibleAdapter<FlexibleItem>( null );
		filterAdapter.setDisplayHeadersAtStartUp( true );
		filterRecyclerView.setAdapter( filterAdapter );
		filterRecyclerView.setHasFixedSize( true );
		
		DividerBuilder dividerDecoration = new DividerBuilder(getActivity())
			.addItemViewType(R.layout.search_record_item, 0, 1, 0, 0).withEdge(false);
		filterRecyclerView.addItemDecoration(dividerDecoration);
		
		SimpleItemAnimator itemAnimator = (SimpleItemAnimator) filterRecyclerView.getItemAnimator();
		itemAnimator.setSupportsChangeAnimations(false);
		
		final BounceLinearLayoutManager layoutManager = new BounceLinearLayoutManager( filterRecyclerView );
        // Every suggestion row is the same height, so the offset is the first visible position
        // times the row height plus the part of that row scrolled away; at density 3, p = 4
        // scrolled 20px gives 4 * 133 + 20 = 552.
        layoutManager.setBounceListener( new OffsetProvider() {
			@Override
			public int getHorizontalOffset() {
				return Integer.MIN_VALUE;
			}
			
			@Override
			public int getVerticalOffset() {
				int y = Integer.MIN_VALUE;
						
		        if ( layoutManager.getChildCount() > 0 ) {
					View firstChild = null;
					int p = layoutManager.findFirstVisibleItemPosition();
					if ( p != -1 )
						firstChild = layoutManager.findViewByPosition( p );
					if ( firstChild != null ) {
						int lineHeight = DisplayUtils.dpToPx(getActivity(), 44) + 1;
				        int topOffset = -layoutManager.getDecoratedTop( firstChild );
				        
				        y = (lineHeight * p) + topOffset;
					}
		        }
		        return y;
			}
		});
        
        filterRecyclerView.getViewTreeObserver().addOnGlobalLayoutListener( new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				filterRecyclerView.getViewTreeObserver().removeOnGlobalLayoutListener( this );

				updateFilterScrollBounds();
			}
		});
	}
	
	private void updateFilterScrollBounds() {
		if ( getActivity() == null )
			return;
		
		int lineHeight = DisplayUtils.dpToPx(getActivity(), 44) + 1;
		// Uses the same 44dp-plus-one-pixel row height as the offset provider above.
		int lastY = filterAdapter.getItemCount() * lineHeight;
		int vh = filterRecyclerView.getHeight();
		
		BounceHost layoutManager = (BounceHost) filterRecyclerView.getLayoutManager();
		layoutManager.setBounds(0, 0, 0, Math.max(0, lastY - vh));
	}
	
	/**
	 * Builds only the two headers; keyword and history items are inserted between and after them
	 * later.
	 */
	private List<FlexibleItem> createHeaderItems() {
		List<FlexibleItem> items = new ArrayList<FlexibleItem>();
		
		hotKeywordHeader = new SearchHeaderItem( this );
		hotKeywordHeader.setHidden( false );
		items.add( hotKeywordHeader );		
		
		historyHeader = new SearchHeaderItem( this );
		historyHeader.setHidden( false );
		items.add( historyHeader );
		
		return items;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.search_global_fragment, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		setupSearchBar();
		setupMainList();
		setupFilterList();
	}
	
	/**
	 * Width of a hot keyword label including its horizontal padding.
	 */
	public int measureKeywordWidth(String keyword){
		TextPaint textPaint = new TextPaint();
		textPaint.setTextSize(DisplayUtils.spToPx(getActivity(), 14));
		int horPadding = DisplayUtils.dpToPx(getActivity(), 8);
		return (int) (textPaint.measureText(keyword) + 0.5f) + horPadding;
	}
	
	/**
	 * Opens the result list page for the given result type.
	 */
	public void openCategoryPage(int type, int id, int categoryId, String categoryText, String keyword, String categoryIds, String categoryTexts) {
		MyApplication app = (MyApplication) getActivity().getApplicationContext();
		NavigationFragment navigationFragment = (NavigationFragment) getActivity().getFragmentManager().findFragmentById( R.id.navigation_fragment );
		
		switch ( type ) {
		case 1:
			{
				JSONObject category = new JSONObject();
				category.put("id", categoryId);
				category.put("text", categoryText);
				category.put("children_count", 0);

				String fragmentTag = MarketInfoListFragment.class.getName();
				MarketInfoListFragment fragment = new MarketInfoListFragment();

				Bundle args = new Bundle();
				args.putString( "keyword", keyword );
				args.putSerializable("category", category);
				fragment.setArguments( args );

				navigationFragment.pushFragment( fragment, fragmentTag );
				
				app.createMembershipAction(keyword, type, 3, categoryId, 0, id, 0, categoryText, categoryIds, categoryTexts, null);
			}
			break;
			
		case 2: // 询盘
			{
				JSONObject category = new JSONObject();
				category.put("id", categoryId);
				category.put("text", categoryText);
				category.put("children_count", 0);

				String fragmentTag = TradeleadListFragment.class.getName();
				TradeleadListFragment fragment = new TradeleadListFragment();

				Bundle args = new Bundle();
				args.putString( "keyword", keyword );
				args.putSerializable("category", category);
				args.putBoolean( "swichable", false );
				fragment.setArguments( args );

				navigationFragment.pushFragment( fragment, fragmentTag );
				
				app.createMembershipAction(keyword, type, 3, categoryId, 0, id, 0, categoryText, categoryIds, categoryTexts, null);
			}
			break;
			
		case 3: // 看货
			{
				JSONObject category = new JSONObject();
				category.put("id", categoryId);
				category.put("text", categoryText);
				category.put("children_count", 0);

				String fragmentTag = SaleProductListFragment.class.getName();
				SaleProductListFragment fragment = new SaleProductListFragment();

				Bundle args = new Bundle();
				args.putString( "keyword", keyword );
				args.putSerializable("category", category);
				args.putBoolean( "swichable", false );
				fragment.setArguments( args );

				navigationFragment.pushFragment( fragment, fragmentTag );
				
				app.createMembershipAction(keyword, type, 3, categoryId, 0, id, 0, categoryText, categoryIds, categoryTexts, null);
			}
			break;
			
		case 4: // 店铺
			{
				String fragmentTag = ShopListFragment.class.getName();
				ShopListFragment fragment = new ShopListFragment();

				Bundle args = new Bundle();
				args.putString( "keyword", keyword );
				fragment.setArguments( args );

				navigationFragment.pushFragment( fragment, fragmentTag );
				
				app.createMembershipAction(keyword, type, 3, 0, 0, id, 0, "店铺信息", null, null, null);
			}
			break;
			
		case 5: // 公告
			{
				String fragmentTag = BulletinListFragment.class.getName();
				BulletinListFragment fragment = new BulletinListFragment();

				Bundle args = new Bundle();
				args.putString( "keyword", keyword );
				args.putInt( "type", 1 );
				fragment.setArguments( args );

				navigationFragment.pushFragment( fragment, fragmentTag );
				
				// The fourth argument is 1 here and 2 in the next case, matching the bulletin type
				// passed in the arguments.
				app.createMembershipAction(keyword, type, 3, 1, 0, id, 0, "公告信息", null, null, null);
			}
			break;
			
		case 6: // 招标
			{
				String fragmentTag = BulletinListFragment.class.getName();
				BulletinListFragment fragment = new BulletinListFragment();

				Bundle args = new Bundle();
				args.putString( "keyword", keyword );
				args.putInt( "type", 2 );
				fragment.setArguments( args );

				navigationFragment.pushFragment( fragment, fragmentTag );
				
				app.createMembershipAction(keyword, type, 3, 2, 0, id, 0, "招标信息", null, null, null);
			}
			break;
		}
	}
	
	/**
	 * Requests auto-complete suggestions for the typed keyword.
	 */
	private void loadSuggestions( final String keyword ) {
		MyApplication app = (MyApplication) getActivity().getApplicationContext();

		if ( NetworkUtil.isNetworkAvailable( getActivity() ) ) {				
			DeviceToken token = DeviceToken.load();
			// With no stored token, an empty device_token is sent.
			String deviceToken = (token == null ? "" : token.deviceToken);

			HttpTask task = new HttpTask() {
				protected void handleResult(HttpResponse result) {
					// The fragment may be detached by the time the response arrives, so all view
					// work is skipped then.
					if ( getActivity() == null )
						return;
					
					final List<FlexibleItem> items = new ArrayList<FlexibleItem>();
					if ( result.body != null && result.body.length() > 0 ) {
						JSONArray jsonArray = JSON.parseArray( result.body );
						if ( jsonArray != null && jsonArray.size() > 0 ) {
							for ( int i = 0; i < jsonArray.size(); i ++ ) {
								JSONObject jsonObject = jsonArray.getJSONObject( i );
								
								SearchFilterItem item = new SearchFilterItem( jsonObject, SearchFragment.this );
								items.add( item );
							}
						}
					}
					
					EditText edit = (EditText) headerLayout.findViewById(R.id.edt_search);
					// A response for text other than the current box content is out of date.
					if ( edit.getText() == null || !keyword.equals( edit.getText().toString().trim() ) )
						return;
					// The list is shown only when there are results and the box is not blank;
					// otherwise it is hidden.
					if ( items.size() > 0 && edit.getText() != null && edit.getText().toString().trim().length() > 0 ) {
						filterRecyclerView.setVisibility( View.VISIBLE );
					} else {
						filterRecyclerView.setVisibility( View.GONE );
					}

					// The new data and its bounds are applied 300ms after the visibility change.
					filterRecyclerView.postDelayed( new Runnable() {
						@Override
						public void run() {
							filterAdapter.updateDataSet( items );
							updateFilterScrollBounds();
						}
					}, 300);
				}

				@Override
				protected void onPostExecute(HttpTask.HttpResponse o) {
					handleResult(o);
				}
			};
	
			String url = app.getApiBaseUrl() + "api/MembershipAction/AutoCompleteWithKeyword";

			Map<String, String> urlParams = new HashMap<String, String>();
			urlParams.put("shop_id", "0");
			urlParams.put("keyword", MyApplication.encode(keyword));
			urlParams.put("device_type", "1");
			urlParams.put("device_token", deviceToken);

			HttpRequest request = new HttpRequest(url, urlParams).setUserAgent(DeviceInfo
					.describeDevice());
			// Runs on the thread-pool executor, so suggestion requests for quick keystrokes can
			// overlap; the text check in handleResult drops the out-of-date ones.
			task.executeOnExecutor(HttpTask.THREAD_POOL_EXECUTOR, request);
		}
	}
	
	@Override
	public void afterTextChanged(Editable text) {
		EditText edit = (EditText) headerLayout.findViewById(R.id.edt_search);
		ImageView icon = (ImageView) headerLayout.findViewById(R.id.iv_search);
		TextView text1 = (TextView) headerLayout.findViewById(R.id.tv_search);
		if ( edit.getText() != null && edit.getText().length() > 0 ) {
			icon.setVisibility( View.GONE );
			text1.setVisibility( View.GONE );
			
			loadSuggestions( edit.getText().toString().trim() );
			
		} else {
			icon.setVisibility( View.VISIBLE );
			text1.setVisibility( View.VISIBLE );
			
			filterAdapter.updateDataSet( null );
			filterRecyclerView.setVisibility( View.GONE );
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		
	}
	
	@Override
	public void onClick(View v) {
		if ( v.getId() == R.id.btn_cancel ) {
			// Cancel closes the whole activity, not just this fragment.
			if ( !getActivity().isFinishing() ) {
				getActivity().finish();
			}
		}
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		String keyword = v.getText().toString().trim();
		
		if ( keyword == null || keyword.length() <= 0 )
			return true;
		
		MyApplication app = (MyApplication) getActivity().getApplicationContext();
		NavigationFragment navigationFragment = (NavigationFragment) getActivity().getFragmentManager().findFragmentById( R.id.navigation_fragment );
		
		String fragmentTag = SearchCategoryFragment.class.getName();
		SearchCategoryFragment fragment = new SearchCategoryFragment();
		
		Bundle args = new Bundle();
		args.putString( "keyword", keyword );
		
		fragment.setArguments( args );
		
		navigationFragment.pushFragment( fragment, fragmentTag );
		return true;
	}
	
	@Override
	public void onPreShow() {
		
	}

	@Override
	public void onShown() {
		// mainAdapter is null before onActivityCreated, so this skips calls made before setup.
		if ( mainAdapter == null || getActivity() == null )
			return;
		
		refreshHistoryItems();
		loadHotKeywords();
	}

	@Override
	public void onPreHide() {
		
	}

	@Override
	public void onHidden() {
		
	}
	
	/**
	 * Replaces the items after the last header with the stored search history.
	 */
	public void refreshHistoryItems() {
		int lastHeader = 0;
		for ( int i = mainAdapter.getItemCount(); i >= 0; i -- ) {
			if ( mainAdapter.getItem( i ) instanceof SearchHeaderItem ) {
				lastHeader = i;
				break;
			}
		}
		
		if ( mainAdapter.getItemCount() > lastHeader + 1 ) {
			// Second argument is a count: all items from lastHeader + 1 to the end.
			mainAdapter.removeRange( lastHeader + 1, mainAdapter.getItemCount() - (lastHeader + 1) );
		}

		List<MemberHistory> memberHistories = MemberHistory.queryByActionAndTypes(10, 3, "1,2,3,4,5,6,7", false);
		if ( memberHistories != null && memberHistories.size() > 0 ) {
			List<FlexibleItem> items = new ArrayList<FlexibleItem>();
			for ( int i = 0; i < memberHistories.size(); i ++ ) {
				MemberHistory memberHistory = memberHistories.get( i );
				
				SearchHistoryItem item = new SearchHistoryItem( historyHeader, memberHistory, this );
				items.add( item );
			}
			mainAdapter.addItems( mainAdapter.getItemCount(), items );
		}
		
		updateMainScrollBounds();
	}
	
	/**
	 * Fetches hot keywords and packs them into rows that fill the screen width, using each item's
	 * viewType as its width; the rows are inserted after the top header 300ms later.
	 */
	public void loadHotKeywords() {
		MyApplication app = (MyApplication) getActivity().getApplicationContext();

		if ( NetworkUtil.isNetworkAvailable( getActivity() ) ) {			
			DeviceToken token = DeviceToken.load();
			String deviceToken = (token == null ? "" : token.deviceToken);

			HttpTask task = new HttpTask() {
				protected void handleResult(HttpResponse result) {
					if ( getActivity() == null )
						return;
					
					final DisplayMetrics displayMetrics = getActivity().getResources().getDisplayMetrics();
					int screenWidth = displayMetrics.widthPixels;
					int margin = DisplayUtils.dpToPx(getActivity(), 8);
					int hmargin = margin / 2;
					int lineIndex = 0;
					
					final List<FlexibleItem> items = new ArrayList<FlexibleItem>();
					final List<SearchHotKeywordItem> lineItems = new ArrayList<SearchHotKeywordItem>();
					
					if ( result.body != null && result.body.length() > 0 ) {
						JSONArray jsonArray = JSON.parseArray( result.body );
						if ( jsonArray != null && jsonArray.size() > 0 ) {
							int firstRecord = 0;
							for ( int i = mainAdapter.getItemCount(); i >= 0; i -- ) {
								if ( mainAdapter.getItem( i ) instanceof SearchHeaderItem ) {
									firstRecord = i;
									break;
								}
							}
							// Removes the old keyword items that sit between the two headers, so a
							// reload does not duplicate them.
							if ( firstRecord > 1 )
								mainAdapter.removeRange( 1, firstRecord - 1 );
							
							// Lay the keywords out in rows; each full row spreads its spare width over its items
							int width = margin;
							for ( int i = 0; i < jsonArray.size(); i ++ ) {
								JSONObject jsonObject = jsonArray.getJSONObject( i );
								
								String keyword = jsonObject.getString( "keyword" );
								int keywordWidth = measureKeywordWidth(keyword);
								SearchHotKeywordItem item = new SearchHotKeywordItem( hotKeywordHeader,
										SearchFragment.this, jsonObject, keywordWidth, margin, lineIndex );
								if ( width + keywordWidth + margin > screenWidth ) {
									// A keyword too wide for an empty row gets a row to itself,
									// spanning the full screen width and aligned both sides.
									if ( lineItems.size() <= 0 ) {
										item.viewType = screenWidth;
										item.alignLeft = true;
										item.alignRight = true;
										items.add( item );
										
										width = margin;
										
										lineIndex ++;
									} else {
										// Spare width = screen minus one margin per gap (items
										// plus one) minus the items' widths, shared equally.
										// Example: screen 1080, margin 24, three widths of 300:
										// 1080 - 96 - 900 = 84, so 28 each; the widths become 364,
										// 352 and 364, summing to 1080.
										int itemsMargin = (lineItems.size() + 1) * margin;
										int lineWidth = screenWidth;
										lineWidth -= itemsMargin;
										for ( int j = 0; j < lineItems.size(); j ++ )
											lineWidth -= lineItems.get( j ).viewType;
										
										int itemWidth = lineWidth / lineItems.size();
										for ( int j = 0; j < lineItems.size(); j ++ ) {
											SearchHotKeywordItem searchItem = lineItems.get( j );
											searchItem.viewType += margin + itemWidth;
											if ( j == 0 ) {
												searchItem.alignLeft = true;
												// The outer items take the edge margin as half on
												// one side and the rest on the other, so each full
												// row totals exactly the screen width.
												searchItem.viewType += hmargin;
											}
											if ( j == lineItems.size() - 1 ) {
												searchItem.alignRight = true;
												int sub = margin - hmargin;
												searchItem.viewType += sub;
											}
										}
										// Leftover pixels go one each to the middle items; with
										// three items and 85 spare, the remainder 1 goes to the
										// item at (3 - 1) / 2 = 1.
										int lineExtWidth = lineWidth % lineItems.size();
										if ( lineExtWidth != 0 ) {
											int start = lineItems.size() - lineExtWidth;
											start = start / 2;
											for ( int j = start; j < start + lineExtWidth; j ++ ) {
												lineItems.get( j ).viewType ++;
											}
										}
										items.addAll( lineItems );
										lineItems.clear();
										
										// The overflowing keyword starts the next row, so width
										// restarts from its width plus a margin.
										width = keywordWidth + margin;
										
										lineIndex ++;
										
										// The item was built with the old row's lineIndex, so its
										// index is moved on by one for the new row.
										item.index ++;
										
										lineItems.add( item );
									}
								} else {
									width += keywordWidth + margin;
									lineItems.add( item );
								}
							}
							
							// The last row is not stretched; each item gets one margin, with the
							// outer ones split as in full rows, so the row keeps its natural
							// width.
							if ( lineItems.size() > 0 ) {
								for ( int i = 0; i < lineItems.size(); i ++ ) {
									lineItems.get( i ).viewType += margin;
									if ( i == 0 ) {
										lineItems.get( i ).alignLeft = true;
										lineItems.get( i ).viewType += hmargin;
									}
									if ( i == lineItems.size() - 1 ) {
										lineItems.get( i ).alignRight = true;
										int sub = margin - hmargin;
										lineItems.get( i ).viewType += sub;
									}
								}
								items.addAll( lineItems );
								lineItems.clear();
								lineIndex ++;
							}
							
							// The number of rows laid out, read by the offset provider and
							// updateMainScrollBounds as the height of the keyword block.
							hotKeywordHeader.itemCount = lineIndex;
							
							recyclerView.postDelayed( new Runnable() {
								@Override
								public void run() {
									// Inserted at position 1, directly after the top header, 300ms
									// after the response.
									mainAdapter.addItems( 1, items );
									updateMainScrollBounds();
								}
							}, 300 );
						}
					}
				}

				@Override
				protected void onPostExecute(HttpTask.HttpResponse o) {
					handleResult(o);
				}
			};

			String url = app.getApiBaseUrl() + "api/MembershipAction/GetHotKeywords";

			Map<String, String> urlParams = new HashMap<String, String>();
			urlParams.put("shop_id", "0");
			urlParams.put("device_type", "1");
			urlParams.put("device_token", deviceToken);

			HttpRequest request = new HttpRequest(url, urlParams).setUserAgent(DeviceInfo
					.describeDevice());
			task.executeOnExecutor(HttpTask.THREAD_POOL_EXECUTOR, request);
		}
	}

}
