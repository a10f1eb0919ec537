// Stand-in for the QQ Connect SDK (com.tencent.tauth), which no package registry serves.
// Only the members the app calls. The error a request answers with.
package com.tencent.tauth;

public class UiError {

    public int errorCode;

    public String errorMessage;

    public String errorDetail;

    public UiError(int errorCode, String errorMessage, String errorDetail) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.errorDetail = errorDetail;
    }
}
