// Stand-in for the Weibo SDK 4.x (com.sina.weibo.sdk), which no package registry serves in the
// form the app calls. A web page to share; only the members the app sets.
package com.sina.weibo.sdk.api;

public class WebpageObject extends BaseMediaObject {

    public String defaultText;
}
