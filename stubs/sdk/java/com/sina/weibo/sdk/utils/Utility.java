// Stand-in for the Weibo SDK 4.x (com.sina.weibo.sdk), which no package registry serves in the
// form the app calls. Only the member the app calls.
package com.sina.weibo.sdk.utils;

import java.util.UUID;

public class Utility {

    public static String generateGUID() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
