/*
 * Shows a table of futures quotes for the category passed in the fragment arguments. Once the
 * activity exists, loadQuotes sizes the header, reads the category and builds a request URL. The
 * URL holds either a list of dated contract codes or the category's single symbol, and an HttpTask
 * is started with gb2312 as the charset. onPostExecute hands the response to handleResponse, which
 * parses semicolon-separated quoted records into the shared quotes field. Half a second later,
 * renderQuotes turns each quote into a name row on the left and a figures row on the right. The
 * back button pops the navigation stack.
 */
package com.ixmenia.future;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixmenia.chat.FutureQuote;
import com.ixmenia.chat.OptionItem;
import com.ixmenia.ixmenia.MyApplication;
import com.ixmenia.ixmenia.R;
import com.solbetec.data.HttpTask;
import com.solbetec.fragments.NavigationFragment;
import com.solbetec.util.DisplayUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class FutureFragment extends Fragment implements View.OnClickListener {

    /**
     * Replaced by the response handler in loadQuotes and read by renderQuotes; it stays null until
     * a non-empty response has been parsed, and nothing is drawn while it is null or empty.
     */
    public ArrayList<FutureQuote> quotes = null;
    /**
     * Read from the "category" argument in loadQuotes: key becomes the title, label the symbol or
     * symbol prefix, and selected picks the request, the parse layout and the decimals shown.
     */
    public OptionItem category = null;

    // two-digit year followed by two-digit month of the contract "offset" months from now
    private String buildContractCode(int offset) {
        Date date = new Date();
        SimpleDateFormat format = new SimpleDateFormat("yy");
        int year = Integer.parseInt(format.format(date));
        format.applyPattern("MM");
        int month = Integer.parseInt(format.format(date));
        // The year goes up by one when the target month passes December and by two when it passes
        // the next December; loadQuotes keeps offset below 14, so month + offset is at most 25.
        // For example, month 11 with offset 3 gives 14, so the year goes up by one and the month
        // becomes 2.
        if (month + offset > 24) {
            year += 2;
        } else if (month + offset > 12) {
            ++year;
        }
        // Keeps the year at two digits when the increment carries past 99; 99 + 1 becomes 0 and is
        // padded to 00.
        year %= 100;
        String yearCode = year < 10 ? ("0" + year) : ("" + year);
        // The remainder is 0 for month sums of 12 and 24, which both mean December and map back to
        // 12.
        month = (month + offset) % 12;
        month = month == 0 ? 12 : month;
        String monthCode = month < 10 ? ("0" + month) : ("" + month);
        return yearCode + monthCode;
    }

    private void renderQuotes() {
        // The view check covers the delayed call running after the fragment's view was destroyed.
        if (quotes == null || quotes.size() <= 0 || getView() == null) return;
        // Rows go in pairs, one into each column at the same index, so names and figures stay
        // aligned row for row.
        LinearLayout llLeft = (LinearLayout) getView().findViewById(R.id.ll_Left);
        LinearLayout llRight = (LinearLayout) getView().findViewById(R.id.ll_Right);
        // The same pattern formats prices, the change and the percentage.
        String format = category.selected ? "%.3f" : "%.2f";
        for (int i = 0; i < quotes.size(); i++) {
            FutureQuote quote = quotes.get(i);
            // Change against last; differences under 1e-6 count as unchanged, so float rounding
            // doesn't colour a flat quote.
            float fValue = quote.latest - quote.last;
            int color;
            if (Math.abs(fValue) < 1e-6) {
                color = Color.BLACK;
            } else if (fValue > 0){
                // Dark red for a rise and dark green for a fall; the chosen colour goes on every
                // text in both rows of this quote.
                color = Color.parseColor("#7F0000");
            } else {
                color = Color.parseColor("#007F00");
            }
            // Percent change relative to last: latest 101.5 and last 100 give 1.5, shown as 1.50%
            // with two decimals.
            double dValue = (double) fValue/quote.last*100;
            View nameItem = getActivity().getLayoutInflater().inflate(R.layout.future_name_item, llLeft, false);
            TextView tvNumber = (TextView) nameItem.findViewById(R.id.tvNumber);
            tvNumber.setText(String.format("%d.", i + 1));
            tvNumber.setTextColor(color);
            TextView tvName = (TextView) nameItem.findViewById(R.id.tvName);
            tvName.setText(quote.name);
            tvName.setTextColor(color);
            llLeft.addView(nameItem);
            View quoteItem = getActivity().getLayoutInflater().inflate(R.layout.future_item, llRight, false);
            TextView tvLatest = (TextView) quoteItem.findViewById(R.id.tvLatest);
            tvLatest.setText(String.format(format, quote.latest));
            tvLatest.setTextColor(color);
            TextView tvPercent = (TextView) quoteItem.findViewById(R.id.tvPercent);
            if (color == Color.BLACK) {
                tvPercent.setText("-.-");
            } else {
                tvPercent.setText(String.format(format + "%%", dValue));
            }
            tvPercent.setTextColor(color);
            TextView tvChange = (TextView) quoteItem.findViewById(R.id.tvChange);
            if (color == Color.BLACK) {
                tvChange.setText("-.-");
            } else {
                tvChange.setText(String.format(format, fValue));
            }
            tvChange.setTextColor(color);
            TextView tvLast = (TextView) quoteItem.findViewById(R.id.tvLast);
            tvLast.setText(String.format(format, quote.last));
            tvLast.setTextColor(color);
            TextView tvPositions = (TextView) quoteItem.findViewById(R.id.tvPositions);
            tvPositions.setText(String.format("%d", quote.positions));
            tvPositions.setTextColor(color);
            TextView tvOpen = (TextView) quoteItem.findViewById(R.id.tvOpen);
            tvOpen.setText(String.format(format, quote.open));
            tvOpen.setTextColor(color);
            TextView tvHigh = (TextView) quoteItem.findViewById(R.id.tvHigh);
            tvHigh.setText(String.format(format, quote.high));
            tvHigh.setTextColor(color);
            TextView tvLow = (TextView) quoteItem.findViewById(R.id.tvLow);
            tvLow.setText(String.format(format, quote.low));
            tvLow.setTextColor(color);
            TextView tvBuy = (TextView) quoteItem.findViewById(R.id.tvBuy);
            tvBuy.setText(String.format(format, quote.buy));
            tvBuy.setTextColor(color);
            TextView tvSale = (TextView) quoteItem.findViewById(R.id.tvSale);
            tvSale.setText(String.format(format, quote.sale));
            tvSale.setTextColor(color);
            llRight.addView(quoteItem);
        }
    }

    public void loadQuotes() {
        RelativeLayout rlHeader = (RelativeLayout) getView().findViewById(R.id.rl_header);
        // From KitKat on, the header grows by the status-bar height; each call adds it again to
        // the current height.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            ViewGroup.LayoutParams params = rlHeader.getLayoutParams();
            params.height += DisplayUtils.getStatusBarHeight(getActivity());
            rlHeader.setLayoutParams(params);
        }
        Button btnBack = (Button) rlHeader.findViewById(R.id.btn_back);
        btnBack.setOnClickListener(this);
        // The category must be present in the arguments, since title, URL and parsing all read it.
        category = (OptionItem) getArguments().getSerializable("category");
        TextView tvTitle = (TextView) rlHeader.findViewById(R.id.tv_title);
        tvTitle.setText(category.key);
        String url;
        if (!category.selected) {
            // the main contract followed by the contracts of the next 14 months
            String params = category.label + "0";
            // Offsets 0 to 13 start at the current month; in month 11 the codes run yy11, yy12,
            // then (yy+1)01 and on.
            for (int i = 0; i < 14; i++) {
                params += "," + category.label + buildContractCode(i);
            }
            // The symbols are appended unencoded after list= to the base URL from MyApplication.
            url = ((MyApplication) getActivity().getApplicationContext()).getQuotesBaseUrl() + "list=" + params;
            new HttpTask() {
                protected void handleResponse(HttpResponse response) {
                    String alert = null;
                    // A missing response, a null body or an empty body counts as a network failure
                    // and shows a fixed alert text instead of rendering.
                    if (response == null || response.body == null || response.body.length() <= 0) {
                        alert = "网络失败";
                    } else {
                        String[] items = response.body.split(";");
                        if (items != null && items.length > 0) {
                            // A fresh list replaces quotes on each response, even when every
                            // record is then skipped.
                            quotes = new ArrayList<>(items.length);
                            for (int i = 0; i < items.length; i++) {
                                FutureQuote quote = new FutureQuote();
                                // Each record must contain a double quote; with none, both
                                // positions are -1 and substring(0, -1) throws.
                                int pos1 = items[i].indexOf("\"");
                                int pos2 = items[i].lastIndexOf("\"");
                                String item = items[i].substring(pos1+1, pos2);
                                // Records with nothing between their quotes are skipped, so quotes
                                // can end up shorter than items or empty.
                                if (item.trim().contentEquals("")) continue;
                                // Fixed positions for this layout: 0 name, 2 to 10 prices, 11 and
                                // 12 int volumes, 13 and 14 long counts, 15 market, 17 date; a
                                // shorter record or a non-numeric value throws.
                                String[] values = item.split(",");
                                quote.open = Float.parseFloat(values[2]);
                                quote.high = Float.parseFloat(values[3]);
                                quote.low = Float.parseFloat(values[4]);
                                quote.previousClose = Float.parseFloat(values[5]);
                                quote.buy = Float.parseFloat(values[6]);
                                quote.sale = Float.parseFloat(values[7]);
                                quote.latest = Float.parseFloat(values[8]);
                                quote.settle = Float.parseFloat(values[9]);
                                quote.last = Float.parseFloat(values[10]);
                                quote.buyVolume = Integer.parseInt(values[11]);
                                quote.saleVolume = Integer.parseInt(values[12]);
                                quote.positions = Long.parseLong(values[13]);
                                quote.volume = Long.parseLong(values[14]);
                                quote.market = values[15];
                                quote.name = values[0];
                                quote.date = values[17];
                                quotes.add(quote);
                            }
                        }
                    }
                    if (alert != null) {
                        Toast.makeText(getActivity(), alert, Toast.LENGTH_SHORT).show();
                    } else if (getView() != null) {
                        // Rendering is deferred 500 ms on the view's message queue. It is skipped
                        // when the view no longer exists when the response arrives.
                        getView().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                renderQuotes();
                            }
                        }, 500);
                    }
                }

                // Forwards the finished request's result to handleResponse, which does the parsing
                // and the UI work.
                @Override
                protected void onPostExecute(HttpTask.HttpResponse o) {
                    handleResponse(o);
                }
            }.execute(new HttpTask.HttpRequest(url, null, "gb2312"));
        } else {
            url = ((MyApplication) getActivity().getApplicationContext()).getQuotesBaseUrl() + "list=" + category.label;
            new HttpTask() {
                protected void handleResponse(HttpResponse response) {
                    String alert = null;
                    if (response == null || response.body == null || response.body.length() <= 0) {
                        alert = "网络失败";
                    } else {
                        String[] items = response.body.split(";");
                        if (items != null && items.length > 0) {
                            quotes = new ArrayList<>(items.length);
                            for (int i = 0; i < items.length; i++) {
                                FutureQuote quote = new FutureQuote();
                                int pos1 = items[i].indexOf("\"");
                                int pos2 = items[i].lastIndexOf("\"");
                                String item = items[i].substring(pos1+1, pos2);
                                if (item.trim().contentEquals("")) continue;
                                // This layout reads latest at 0, buy and sale at 2 and 3, high and
                                // low at 4 and 5, previous close at 7, open at 8, positions at 9,
                                // volumes at 10 and 11, date at 12 and name at 13.
                                String[] values = item.split(",");
                                quote.open = Float.parseFloat(values[8]);
                                quote.high = Float.parseFloat(values[4]);
                                quote.low = Float.parseFloat(values[5]);
                                quote.previousClose = Float.parseFloat(values[7]);
                                quote.buy = Float.parseFloat(values[2]);
                                quote.sale = Float.parseFloat(values[3]);
                                quote.latest = Float.parseFloat(values[0]);
                                // settle repeats latest, and last repeats the previous close, so
                                // renderQuotes measures the change from the previous close.
                                quote.settle = Float.parseFloat(values[0]);
                                quote.last = Float.parseFloat(values[7]);
                                quote.buyVolume = Integer.parseInt(values[10]);
                                quote.saleVolume = Integer.parseInt(values[11]);
                                quote.positions = Long.parseLong(values[9]);
                                // Total volume is not read here; it is the sum of the two int
                                // volumes.
                                quote.volume = quote.buyVolume + quote.saleVolume;
                                // Every quote in this branch gets the same fixed market label.
                                quote.market = "外盘";
                                quote.name = values[13];
                                quote.date = values[12];
                                quotes.add(quote);
                            }
                        }
                    }
                    if (alert != null) {
                        Toast.makeText(getActivity(), alert, Toast.LENGTH_SHORT).show();
                    } else if (getView() != null) {
                        getView().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                renderQuotes();
                            }
                        }, 500);
                    }
                }

                @Override
                protected void onPostExecute(HttpTask.HttpResponse o) {
                    handleResponse(o);
                }
            }.execute(new HttpTask.HttpRequest(url, null, "gb2312"));
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // loadQuotes reads views, arguments and the application context, so it starts only after
        // both the view and the activity exist.
        loadQuotes();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
            savedInstanceState) {
        return inflater.inflate(R.layout.future_fragment, container, false);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_back) {
            // Nothing happens if no NavigationFragment is registered under that id.
            NavigationFragment fragment = (NavigationFragment) getActivity().getFragmentManager().findFragmentById(R.id.navigation_fragment);
            if (fragment != null) {
                fragment.popBack(true);
            }
        }
    }
}
