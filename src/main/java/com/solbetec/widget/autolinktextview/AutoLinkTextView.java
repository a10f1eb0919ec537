/*
 * Shows text in which every match of registered regex rules becomes a colored, clickable link, and
 * reports a click with the rule's integer type and the matched text. Links are built only when
 * non-empty text is set, so rules, the listener and the pressed color must be configured before
 * setText to affect that text. setText also installs a movement method that tints the pressed link
 * while the finger stays on it and forwards the click on release. Matches from different rules are
 * found independently and can overlap.
 */
package com.solbetec.widget.autolinktextview;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.AppCompatTextView;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AutoLinkTextView extends AppCompatTextView {

    private OnAutoLinkClickListener autoLinkListener;
    /**
     * Keyed by the type passed back to the listener; adding a rule under an existing type replaces
     * it.
     */
    private Map<Integer, LinkRule> linkRules;
    private boolean underlined = false;
    /**
     * Copied into each span when linkify runs, so a later change only affects text set afterwards.
     */
    private int selectedColor = Color.LTGRAY;

    public AutoLinkTextView(Context context) {
        super(context);
        // Created after the super constructor, which may already have called setText; findLinks
        // checks for null for that reason.
        linkRules = new HashMap<>();
    }

    public AutoLinkTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        linkRules = new HashMap<>();
    }

    /**
     * Falls back to red when no rule is stored under the type.
     */
    private int colorForType(Integer type) {
        return linkRules.containsKey(type) ? linkRules.get(type).color : Color.RED;
    }

    /**
     * Copies the text into a SpannableString and puts one span over each match; exclusive bounds
     * keep characters inserted at a link's edges out of the link.
     */
    private SpannableString linkify(CharSequence text) {
        SpannableString string = new SpannableString(text);
        List<LinkMatch> links = findLinks(text);

        for (final LinkMatch link : links) {
            int color = colorForType(link.getType());
            // Each anonymous span captures its own LinkMatch, so a click reports that match's type
            // and text.
            ClickableSpan span = new ColorClickableSpan(color, selectedColor, underlined) {
                @Override
                public void onClick(View widget) {
                    // The listener is read at click time, so one set after setText still receives
                    // clicks.
                    if (autoLinkListener != null)
                        autoLinkListener.onAutoLinkClick(link.getType(), link.getText());
                }
            };
            string.setSpan(span, link.getStart(), link.getEnd(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return string;
    }

    /**
     * Collects every match of every rule, grouped by rule in HashMap order, then by position; for
     * example the pattern "#\\w+" on "hi #tag" gives start 3, end 7, text "#tag".
     */
    private List<LinkMatch> findLinks(CharSequence text) {

        List<LinkMatch> links = new LinkedList<>();

        // linkRules is still null when the super constructor sets the initial text
        if (linkRules != null && linkRules.size() > 0) {
            for (Map.Entry<Integer, LinkRule> rule : linkRules.entrySet()) {
                // Patterns are compiled on every call; an invalid pattern throws
                // PatternSyntaxException from setText.
                Pattern pattern = Pattern.compile(rule.getValue().pattern);
                Matcher matcher = pattern.matcher(text);
                while (matcher.find()) {
                    LinkMatch linkMatch = new LinkMatch(matcher.start(), matcher.end(), matcher.group(), rule.getKey());
                    links.add(linkMatch);
                }
            }
        }

        return links;
    }

    public void addLinkRule(Integer type, LinkRule linkRule) {
        linkRules.put(type, linkRule);
    }

    public void setAutoLinkOnClickListener(OnAutoLinkClickListener listener) {
        this.autoLinkListener = listener;
    }

    public void setSelectedStateColor(int color) {
        this.selectedColor = color;
    }

    @Override
    public void setText(CharSequence text, BufferType type) {

        // Null or empty text skips linkify and leaves the current movement method in place.
        if (TextUtils.isEmpty(text)) {
            super.setText(text, type);
            return;
        }

        SpannableString spannableString = linkify(text);
        // A fresh LinkMovement each time means no pressed span carries over from earlier text.
        setMovementMethod(new LinkMovement());
        super.setText(spannableString, type);

    }

    // Highlights the touched link while it is pressed and clicks it on release
    class LinkMovement extends LinkMovementMethod {

        private ColorClickableSpan pressedSpan;

        /**
         * Converts the touch point to layout coordinates by removing the padding and adding the
         * scroll offset, then maps it to a line and the nearest character offset there; for
         * example x=50, left padding 10 and scrollX 0 give x=40. Only the first span covering that
         * offset is returned.
         */
        private ColorClickableSpan findSpan(TextView widget, Spannable buffer, MotionEvent event) {

            ColorClickableSpan target = null;

            int x = (int) event.getX();
            int y = (int) event.getY();

            x -= widget.getTotalPaddingLeft();
            y -= widget.getTotalPaddingTop();

            x += widget.getScrollX();
            y += widget.getScrollY();

            Layout layout = widget.getLayout();
            int line = layout.getLineForVertical(y);
            int off = layout.getOffsetForHorizontal(line, x);

            ColorClickableSpan[] spans = buffer.getSpans(off, off, ColorClickableSpan.class);

            if (spans.length > 0)
                target = spans[0];

            return target;
        }

        /**
         * Down presses and highlights the touched link; a move that leaves it cancels the press;
         * any other action clears the highlight. Returns true, so every event is consumed.
         */
        @Override
        public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {

            int action = event.getAction();

            if (action == MotionEvent.ACTION_DOWN) {

                pressedSpan = findSpan(widget, buffer, event);
                if (pressedSpan != null) {
                    pressedSpan.setSelected(true);
                    Selection.setSelection(buffer, buffer.getSpanStart(pressedSpan), buffer.getSpanEnd(pressedSpan));
                }

            } else if (action == MotionEvent.ACTION_MOVE) {

                ColorClickableSpan targetSpan = findSpan(widget, buffer, event);
                // Moving within the same span keeps it pressed; once cancelled, moving back does
                // not press it again.
                if (pressedSpan != null && targetSpan != pressedSpan) {
                    pressedSpan.setSelected(false);
                    pressedSpan = null;
                    Selection.removeSelection(buffer);
                }
            } else {
                if (pressedSpan != null) {
                    pressedSpan.setSelected(false);
                    // The base method is called only while a span is still pressed, so releasing
                    // after sliding off a link clicks nothing.
                    super.onTouchEvent(widget, buffer, event);
                }
                pressedSpan = null;
                Selection.removeSelection(buffer);
            }
            return true;
        }
    }

    public interface OnAutoLinkClickListener {
        void onAutoLinkClick(int type, String text);
    }
}
