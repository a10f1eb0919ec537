/*
 * Shows a list of system data options chosen by the "type" argument and returns the picked option
 * to the caller. Types 1 to 3 come from local CodeLabels lists. Types 4 and 5 start empty and are
 * filled from GetSysSettings responses that are appended after a short delay. A bounce layout
 * manager reads a vertical offset computed from fixed header and row heights, and its scroll
 * bounds are recomputed after layout and after each append. A chosen NamedId is stored with the
 * "tag" argument in the application's pendingExtras under fragment_tag, and then the navigation
 * fragment pops back.
 */
package com.ixmenia.system;

import android.app.Fragment;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ixmenia.chat.CodeLabels;
import com.ixmenia.ixmenia.MyApplication;
import com.ixmenia.ixmenia.R;
import com.solbetec.data.HttpTask;
import com.solbetec.flexibleadapter.FlexibleAdapter;
import com.solbetec.flexibleadapter.layoutmanager.bouncing.BounceLinearLayoutManager;
import com.solbetec.fragments.NavigationFragment;
import com.solbetec.media2.NamedId;
import com.solbetec.util.DeviceInfo;
import com.solbetec.util.DisplayUtils;
import com.solbetec.util.NetworkUtil;
import com.solbetec.widget.dialog.indicator.LoadingDialogFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SelectSystemDataFragment extends Fragment
	implements
		View.OnClickListener {

	/**
	 * Key of the pendingExtras bundle that receives the selection. It is read from the arguments
	 * before setupViews runs.
	 */
	private String fragmentTag;

    public FlexibleAdapter<com.solbetec.flexibleadapter.items.FlexibleItem> adapter;

    public RecyclerView recyclerView;

    /**
     * Number of GetSysSettings responses still expected. The loading dialog is dismissed once it
     * drops to zero.
     */
    private int loadCounter = 0;
    
    private void setupViews() {
    	
		RelativeLayout rlHeader = (RelativeLayout) getView().findViewById(R.id.rl_header);

		// From KitKat on, the header is made taller by the status bar height.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

			ViewGroup.LayoutParams lp = rlHeader.getLayoutParams();
		   	int statusBarHeight = DisplayUtils.getStatusBarHeight(getActivity());
		   	lp.height = lp.height + statusBarHeight;
		   	rlHeader.setLayoutParams(lp);

		}

		Button btnBack = (Button) getView().findViewById(R.id.btn_back);
		btnBack.setOnClickListener(this);

        recyclerView = (RecyclerView) getView().findViewById(R.id.recycler_view);

        // buildItems also sets the title. It returns null for types 4 and 5, so the list starts
        // empty until the server data arrives.
        adapter = new FlexibleAdapter<>(buildItems());
        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(true);

        // Dividers are drawn only for rows using the sys_item_select_area layout, with the given
        // drawable painted over the items.
        com.solbetec.flexibleadapter.decoration.DividerBuilder dividerBuilder = new com.solbetec.flexibleadapter.decoration.DividerBuilder(getActivity())
                .addItemViewType(R.layout.sys_item_select_area, 0, 1, 0, 0)
                .withDivider(R.drawable.v4_recyclerview_spliter)
                .withDrawOver(true);

        recyclerView.addItemDecoration(dividerBuilder);

        adapter
                .setMode(2)
                .setAutoScroll(true)
                .setDisplayHeadersAtStartUp(true)
                .setAnimationOnScrolling(false);

        final BounceLinearLayoutManager layoutManager = new BounceLinearLayoutManager(recyclerView);
        // The bounce manager reads the current scroll position through this provider.
        layoutManager.setBounceListener(new com.solbetec.flexibleadapter.layoutmanager.bouncing.OffsetProvider() {

            @Override
            public int getHorizontalOffset() {

                // Horizontal position is not tracked. MIN_VALUE is returned here, and also for the
                // vertical offset when the list is empty.
                return Integer.MIN_VALUE;

            }

            @Override
            public int getVerticalOffset() {

                if (layoutManager.getItemCount() > 0) {

                    int firstVisibleItemIndex = layoutManager.findFirstVisibleItemPosition();
                    View firstVisibleView = null;

                    if (firstVisibleItemIndex != RecyclerView.NO_POSITION) {

                        firstVisibleView = layoutManager.findViewByPosition(firstVisibleItemIndex);

                    }

                    int firstItemTop = layoutManager.getDecoratedTop(firstVisibleView);
                    // The fixed 44dp header and 48dp-plus-one-pixel rows must match the real
                    // layouts, or the computed offset drifts.
                    float headerHeight = DisplayUtils.dpToPx(getActivity(), 44);
                    int itemHeight = DisplayUtils.dpToPx(getActivity(), 48) + 1;

                    // Example: if dpToPx gives 132 and 144, rows are 145 px. With row 3 first
                    // visible and its top at -20, the offset is 2*145 + 132 + 20 = 442.
                    if (firstVisibleItemIndex == 0) {

                        // The header is still visible, so the offset is how far its top has moved
                        // above the list, rounded.
                        return (int)(-firstItemTop + 0.5f);

                    } else {

                        // offset of the first visible row: header plus the rows above it
                        return (int)((firstVisibleItemIndex - 1) * itemHeight + headerHeight - firstItemTop + 0.5f);

                    }

                } else {

                    return Integer.MIN_VALUE;

                }

            }

        });
        // Runs once after the first layout, when the list has a real height, so the initial bounds
        // can be computed.
        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {

                // API 16 renamed the removal method, so the older name is used below it.
                if (Build.VERSION.SDK_INT >= 16) {

                    SelectSystemDataFragment.this.recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                } else {

                    SelectSystemDataFragment.this.recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                }

                updateScrollPosition();

            }
        });

		final int type = getArguments().getInt("type");
		final boolean online = NetworkUtil.isNetworkAvailable(getActivity());

		// Type 4 loads both the type 4 and type 5 lists, so two responses must arrive. Other types
		// show no dialog and make no request, and neither does any type without a network.
		if (type == 4 && online) {

			LoadingDialogFragment.showLoading(getActivity());
			loadCounter = 2;
			loadSysSettings(4);
			loadSysSettings(5);

		} else if (type == 5 && online) {

			LoadingDialogFragment.showLoading(getActivity());
			loadCounter = 1;
			loadSysSettings(5);

		}
	    	
    }

	/**
	 * Sends one GetSysSettings request for the given type. The response is turned into NamedId
	 * items from each element's id and name. If the network is unavailable at this point, no
	 * request is sent.
	 */
	private void loadSysSettings(int type) {

		final MyApplication app = (MyApplication) getActivity().getApplicationContext();

		String apiUrl = app.getApiBaseUrl() + "api/SysSettings/GetSysSettings";

		if (NetworkUtil.isNetworkAvailable(getActivity())) {

			HttpTask task = new HttpTask() {

				protected void onResponse(HttpResponse response) {

					List<com.solbetec.flexibleadapter.items.FlexibleItem> items = null;

					// A missing or empty body leaves items null. The delayed block below still
					// runs, so the counter still drops.
					if (response.body != null && response.body.length() > 0) {

						JSONArray array = JSON.parseArray(response.body);

						if (array != null && array.size() > 0) {

							items = new ArrayList<com.solbetec.flexibleadapter.items.FlexibleItem>(array.size());

							for (int i = 0; i < array.size(); i++) {

								JSONObject obj = array.getJSONObject(i);
								NamedId item = new NamedId();
								item.id = obj.getIntValue("id");
								item.name = obj.getString("name");

								// When the fragment's type argument is 4, each name is shown as
								// "元/" followed by the name.
								if (getArguments().getInt("type") == 4) { // price:

									item.name = String.format("元/%s", item.name);

								}

								items.add(new SelectSystemDataItem(item, SelectSystemDataFragment.this));

							}

						}

					}

					final List<com.solbetec.flexibleadapter.items.FlexibleItem> finalItems = items;
					// Applied 500 ms later on the list's thread. The getActivity check skips the
					// update if the fragment has been detached by then.
					recyclerView.postDelayed(new Runnable() {

						@Override
						public void run() {

							if (getActivity() == null) {

								return;

							}

							// For type 4, both responses decrement the same counter, so the dialog
							// closes after the second one.
							loadCounter -= 1;

							if (loadCounter <= 0) {

								LoadingDialogFragment.dismissLoading(getActivity());

							}

							// Appended after the current items, so two lists appear in the order
							// their responses are handled.
							adapter.addItems(adapter.getItemCount(), finalItems);
							// The bounds depend on the item count, so they are refreshed after
							// every append.
							updateScrollPosition();

						}

					}, 500);

				}

				@Override
				protected void onPostExecute(HttpTask.HttpResponse result) {

					onResponse(result);

				}

			};

			HashMap<String, String> params = new HashMap<String, String>();

			try {

				params.put("type", Integer.toString(type));

			} catch (Exception e) {

				e.printStackTrace();

			}

			// Sent with a device description as the user agent, on the shared pool, so the two
			// type 4 requests can run at the same time.
			HttpTask.HttpRequest request = new HttpTask.HttpRequest(apiUrl, params)
			.setUserAgent(DeviceInfo.describeDevice());
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);

		}

	}

    /**
     * Caps the bottom bounce bound at the content height minus the visible height, never below 0.
     * For example, 10 rows of 145 px in a 1000 px list give 1450 - 1000 = 450, while 5 rows give
     * 0.
     */
    private void updateScrollPosition() {

        int itemHeight = DisplayUtils.dpToPx(getActivity(), 48) + 1;
        int itemCount = adapter.getItemCount();

        BounceLinearLayoutManager layoutManager = (BounceLinearLayoutManager) recyclerView.getLayoutManager();
        int currentHeight = itemHeight * itemCount;
        layoutManager.setBounds(0, 0, 0, Math.max(0, currentHeight - recyclerView.getHeight()));

    }

    /**
     * Sets the title for types 1 to 5 and wraps the CodeLabels list in items for types 1 to 3.
     * Types 4, 5 and any other value return null.
     */
    private List<com.solbetec.flexibleadapter.items.FlexibleItem> buildItems() {

        List<NamedId> sysData = null;
        List<com.solbetec.flexibleadapter.items.FlexibleItem> items = null;

		int dataType = getArguments().getInt("type");

		TextView tvTitle = (TextView) getView().findViewById(R.id.tv_title);

		switch (dataType) {

        	case 1: { // trade_type:
        		
        		tvTitle.setText("供求类别");
        		sysData = CodeLabels.getTradeTypes();
        		break;
        		
        	}
        	case 2: { // delivery_method:
        		
        		tvTitle.setText("提货方式");
        		sysData = CodeLabels.getDeliveryMethods();
        		break;
        		
        	}
        	case 3: { // shipping_method:
        		
        		tvTitle.setText("运输方式");
        		sysData = CodeLabels.getShippingMethods();
        		break;
        		
        	}
        	case 4: { // price_unit:
        		
        		tvTitle.setText("价格单位");
        		break;
        		
        	}
        	case 5: { // weight_unit:
        		
        		tvTitle.setText("重量单位");
        		break;
        		
        	}
	    	default:
	    		
	    		break;
    	
		}

        if (sysData != null) {

            items = new ArrayList<com.solbetec.flexibleadapter.items.FlexibleItem>(sysData.size());

            for (NamedId area : sysData) {

                items.add(new SelectSystemDataItem(area, this));

            }

        }

        return items;

    }

	/**
	 * Merges into any bundle already stored under fragmentTag, so other extras there are kept, and
	 * then asks the navigation fragment to pop back.
	 */
	public void saveSelectedData(
		NamedId selectedSysData) {
		
		final MyApplication app = (MyApplication) getActivity().getApplicationContext();
		
		Bundle args = app.pendingExtras.getBundle(fragmentTag);
		
		if (args == null) {
			
			args = new Bundle();
			
		}

		// The int tag is boxed and stored as a Serializable next to the chosen NamedId.
		args.putSerializable("tag", getArguments().getInt("tag"));
		args.putSerializable("selected_sys_data", selectedSysData);
		app.pendingExtras.putBundle(fragmentTag, args);
	
	    final NavigationFragment navFragment =
	    	(NavigationFragment)getActivity()
	    		.getFragmentManager().findFragmentById(R.id.navigation_fragment);
	
	    if (navFragment != null) {
	
	    	navFragment.popBack(true);
	
	    }
		
	}
	
	/**
	 * fragmentTag is set before setupViews. setupViews relies on getView, which exists by this
	 * point in the lifecycle.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		
		super.onActivityCreated(savedInstanceState);
		
		fragmentTag = getArguments().getString("fragment_tag");
		setupViews();
		
	}

	/**
	 * Back pops without writing to pendingExtras, so no new selection is handed over.
	 */
	@Override
	public void onClick(View v) {

		if (v.getId() == R.id.btn_back) {

			final NavigationFragment navFragment =
				(NavigationFragment)getActivity()
					.getFragmentManager().findFragmentById(R.id.navigation_fragment);

			if (navFragment != null) {

				navFragment.popBack(true);

			}

		}

	}

	/**
	 * Only inflates the layout; the views are wired in onActivityCreated.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.sys_select_basic_data, container, false);
		
		return rootView;
		
	}
	
}
