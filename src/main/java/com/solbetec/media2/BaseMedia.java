/*
 * Serializable base of ImageItem, holding a type byte, text labels and a float ratio, with the
 * labels starting null.
 */
package com.solbetec.media2;

import java.io.Serializable;

public class BaseMedia implements Serializable{
    public byte type;
    public String title;
    public String subtitle;
    public float ratio;

    public BaseMedia() {
        this.title = null;
        this.subtitle = null;
    }
}
