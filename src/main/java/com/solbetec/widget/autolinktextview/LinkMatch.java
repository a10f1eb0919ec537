package com.solbetec.widget.autolinktextview;

/**
 * One match of a link rule: the matched range [start, end) of the text, the matched text and the
 * type the rule was registered under.
 */
public class LinkMatch {

    private int start;
    private int end;
    private String text;
    private int type;

    public LinkMatch(int start, int end, String text, int type) {
        this.start = start;
        this.end = end;
        this.text = text;
        this.type = type;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    public String getText() {
        return text;
    }

    public int getType() {
        return type;
    }
}
