/*
 * Header row of a market-info table that shows when the table's data was updated. With no rows
 * yet, it shows a loading text in light gray. Otherwise it parses the time string, shows it as a
 * relative time, and colours it red when it falls on today's date and gray otherwise. It spans the
 * full grid width, both through getSpanSize and by marking its holder full-span.
 */
package com.ixmenia.marketinfo;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.ixmenia.ixmenia.R;
import com.solbetec.flexibleadapter.FlexibleAdapter;
import com.solbetec.flexibleadapter.items.FlexibleItem;
import com.solbetec.flexibleadapter.viewholders.FlexibleViewHolder;
import com.solbetec.util.DisplayUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class UpdateTimeHeaderItem extends FlexibleItem {
    private String timeText;
    /**
     * Row count from the owning table. Zero selects the loading text.
     */
    private int dataCount;

    public UpdateTimeHeaderItem(String timeText, int dataCount) {
        this.timeText = timeText;
        this.dataCount = dataCount;
    }

    @Override
    public int getLayoutId() {
        return R.layout.marketinfo_header_item;
    }

    @Override
    public int getSpanSize(int spanCount, int position) {
        // Asks for every span, so in the table's 10-span grid the header takes a whole line.
        return spanCount;
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, RecyclerView.ViewHolder holder, int position, List payloads) {
        bindViewHolder(adapter, (UpdateTimeViewHolder) holder, position, payloads);
    }

    public void bindViewHolder(final FlexibleAdapter adapter, UpdateTimeViewHolder holder, int position, List payloads) {
        TextView timeView = (TextView) holder.itemView;

        if ( this.dataCount > 0 ) {
            // The time must be in the form "yyyy-MM-dd HH:mm:ss" and is read in the device's
            // default time zone.
            final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            try {
                Date date = format.parse(this.timeText);
                timeView.setText(String.format("更新时间: %s", DisplayUtils.formatRelativeTime(date)));

                Calendar nowCalendar = Calendar.getInstance();
                Calendar timeCalendar = Calendar.getInstance();
                timeCalendar.setTime(date);

                // Year, month and day of month must all match, so the same day number in another
                // month or year shows gray.
                if ( nowCalendar.get(Calendar.YEAR) == timeCalendar.get(Calendar.YEAR) &&
                        nowCalendar.get(Calendar.MONTH) == timeCalendar.get(Calendar.MONTH) &&
                        nowCalendar.get(Calendar.DAY_OF_MONTH) == timeCalendar.get(Calendar.DAY_OF_MONTH) ) {
                    timeView.setTextColor(Color.RED);
                }
                else {
                    timeView.setTextColor(Color.GRAY);
                }
            }
            catch (ParseException exception) {
                // A time that cannot be parsed is shown as the raw text in light gray.
                exception.printStackTrace();
                timeView.setText(this.timeText);
                timeView.setTextColor(Color.LTGRAY);
            }
        }
        else {
            timeView.setText("数据加载中...");
            timeView.setTextColor(Color.LTGRAY);
        }
    }

    public UpdateTimeViewHolder newViewHolder(View view, FlexibleAdapter adapter) {
        return new UpdateTimeViewHolder(view, adapter);
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
        return this.newViewHolder(view, adapter);
    }

    public static class UpdateTimeViewHolder extends FlexibleViewHolder {
        public UpdateTimeViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter);
            // Marks the holder full-span as well, in addition to the span size returned above.
            this.setFullSpan(true);
        }
    }
}
