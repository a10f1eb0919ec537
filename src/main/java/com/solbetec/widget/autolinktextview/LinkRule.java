package com.solbetec.widget.autolinktextview;

/**
 * A regular expression whose matches AutoLinkTextView turns into clickable spans of the given
 * colour.
 */
public class LinkRule {

    public String pattern;

    public int color;

    public LinkRule(String pattern, int color) {
        this.pattern = pattern;
        this.color = color;
    }
}
