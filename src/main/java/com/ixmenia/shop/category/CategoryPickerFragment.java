/*
 * Lets the user pick a sub-category under a parent category in a CategoryFilterDialog and reports
 * the choice to OnCategorySelectedListener. onCreateDialog builds the dialog. onActivityCreated
 * reads the parent and current sub-category from the arguments and seeds the list with the parent
 * itself. When only that seed is present it fetches the children over HTTP, then fills the dialog
 * and pre-selects the current entry. The HTTP result appends rows and refreshes the dialog after a
 * delay; a tap comes back through onSelected, which forwards a new pick and then dismisses.
 */
package com.ixmenia.shop.category;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ixmenia.commonitem.SearchResultFilterItem;
import com.ixmenia.ixmenia.MyApplication;
import com.solbetec.data.HttpTask;
import com.solbetec.flexibleadapter.items.FlexibleItem;
import com.solbetec.util.DeviceInfo;
import com.solbetec.util.NetworkUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CategoryPickerFragment extends DialogFragment implements CategoryFilterDialog.OnFilterSelectedListener {
    public interface OnCategorySelectedListener {
        public void onCategoryPicked(JSONObject category);
    }

    private OnCategorySelectedListener listener;

    public JSONObject category;
    private JSONObject subCategory;
    /**
     * Index-aligned with the dialog rows: entry i is shown as row i, and index 0 is the parent
     * category itself.
     */
    private List<JSONObject> subCategories;

    private List<FlexibleItem> buildFilterItems() {
        List<FlexibleItem> items = new ArrayList<>();
        for (JSONObject subCat : subCategories) {
            // Each row shows the object's "text" value.
            items.add(new SearchResultFilterItem(subCat.getString("text")));
        }

        return items;
    }

    private void selectCurrent() {
        if (subCategory != null) {
            for (int idx = 0; idx < subCategories.size(); idx++) {
                // Matches by integer "id"; the first match is selected, and with no match the
                // dialog selection is left as it is.
                if (subCategories.get(idx).getIntValue("id") == subCategory.getIntValue("id")) {
                    CategoryFilterDialog dlg = (CategoryFilterDialog)getDialog();
                    dlg.selectSingle(idx);

                    break;
                }
            }
        }
    }

    /**
     * Set when a fetch starts and cleared only when a non-empty body comes back; onActivityCreated
     * checks it before starting another fetch.
     */
    private boolean loading = false;
    private void loadSubCategories() {
        loading = true;
        final MyApplication app = (MyApplication) getActivity().getApplicationContext();
        if (NetworkUtil.isNetworkAvailable(getActivity())) {
            HttpTask task = new HttpTask() {
                @Override
                protected void onPostExecute(HttpTask.HttpResponse o) {
                    onResult(o);
                }

                protected void onResult(HttpTask.HttpResponse response) {
                    if (response.body != null && response.body.length() > 0) {
                        loading = false;

                        JSONArray data = JSON.parseArray(response.body);
                        if (data != null && data.size() > 0) {
                            // Rows are appended after the seeded parent, so response index i
                            // becomes row i + 1.
                            for (int idx = 0; idx < data.size(); idx++) {
                                JSONObject category = data.getJSONObject(idx);
                                subCategories.add(category);
                            }
                            // Refreshes on the main looper after 500 ms; the null check skips the
                            // update if the fragment has no dialog by then.
                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    CategoryFilterDialog dlg = (CategoryFilterDialog)getDialog();
                                    if (dlg == null) {
                                        return;
                                    }
                                    dlg.setItems(buildFilterItems());
                                    selectCurrent();
                                }
                            }, 500);
                        }
                    }
                }
            };

            String reqUrl = app.getApiBaseUrl() + "api/TradeLead/GetMyTradeClassList";

            // category is set in onActivityCreated before this runs; its "id" is sent as
            // parent_id.
            int parentId = category.getIntValue("id");
            HashMap<String, String> paramMap = new HashMap<>();
            // If building a parameter throws, the trace is printed and the request still goes out
            // with whatever entries were already added.
            try {
                paramMap.put("member_id", Long.toString(app.member.memberId));
                paramMap.put("parent_id", Integer.toString(parentId));
            } catch (Exception e) {
                e.printStackTrace();
            }

            HttpTask.HttpRequest request = new HttpTask.HttpRequest(reqUrl, paramMap)
                    .setUserAgent(DeviceInfo.describeDevice());
            // Runs on the shared thread pool instead of AsyncTask's default serial executor, so it
            // does not queue behind other tasks.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
        }
    }

    // implement OnFilterSelectedListener
    @Override
    public void onSelected(int which, boolean yes) {
        // yes is false when the already-selected row was tapped; then nothing is reported and the
        // picker just closes.
        if (yes) {
            subCategory = subCategories.get(which);
            if (listener != null) {
                listener.onCategoryPicked(subCategory);
            }
        }

        dismiss();
    }

    public void setListener(OnCategorySelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Each argument may arrive as a plain HashMap or as a JSONObject; any other type leaves
        // the field unchanged.
        Serializable obj = getArguments().getSerializable("category");
        if (obj != null) {
            if (obj instanceof HashMap) {
                category = new JSONObject((HashMap<String, Object>) obj);
            } else if (obj instanceof JSONObject) {
                category = (JSONObject) obj;
            }
        }
        obj = getArguments().getSerializable("sub_category");
        if (obj != null) {
            if (obj instanceof HashMap) {
                subCategory = new JSONObject((HashMap<String, Object>) obj);
            } else if (obj instanceof JSONObject) {
                subCategory = (JSONObject) obj;
            }
        }

        if (category != null && subCategory != null) {
            // The seed list is created only once per instance, so the parent is never added twice.
            if (subCategories == null) {
                subCategories = new ArrayList<>();
                subCategories.add(category);
            }
            // Fetches children only while the list holds just the parent seed and no fetch is
            // marked as running.
            if (subCategories.size() <= 1 && !loading) {
                loadSubCategories();
            }

            CategoryFilterDialog dlg = (CategoryFilterDialog)getDialog();
            dlg.setItems(buildFilterItems());
            selectCurrent();
        } else {
            // A missing category or sub-category is fatal: a toast is shown and the host activity
            // is finished.
            Toast.makeText(getActivity(), "类别丢失！", Toast.LENGTH_SHORT).show();
            getActivity().finish();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Passing this makes onSelected receive the dialog's row selections.
        CategoryFilterDialog dlg = new CategoryFilterDialog(getActivity(), this);
        return dlg;
    }
}
