/*
 * Holds the page's orientation string and an input-focus flag, shared between the page's
 * JavaScript and the Java side. getOrientation and setHtmlInputActive are exposed to the page
 * through @JavascriptInterface. Java code changes the orientation with setOrientation and
 * registers a listener, which setHtmlInputActive notifies on every call, on the WebView's bridge
 * thread.
 */
package com.cyverix.Html5app;

import android.util.Log;
import android.webkit.JavascriptInterface;

public class EnvInfo {
    private String mOrientation;
    private boolean mHtmlInputActive;
    private HtmlInputActiveListener mActiveListener;

    public EnvInfo(String orientation) {
        mOrientation = orientation;
    }

    @JavascriptInterface
    public String getOrientation() {
        Log.d("EnvInfo", "getOrientation" + mOrientation);
        return mOrientation;
    }

    public void setOrientation(String orientation) {
        Log.d("EnvInfo", "setOrientation" + orientation);
        mOrientation = orientation;
    }

    /*
     *   Called from the page when an input gains or loses focus (keyboard).
     */
    @JavascriptInterface
    public void setHtmlInputActive(String active) {
        Log.d("EnvInfo", "setHtmlInputActive" + active);
        // Only the exact string "true" sets the flag; "TRUE", "1" or any other text clears it, and
        // a null argument throws.
        if (active.equals("true")) {
            Log.d("EnvInfo", "setHtmlInputActive active=true");
            mHtmlInputActive=true;
        }else{
            Log.d("EnvInfo", "setHtmlInputActive active=false");
            mHtmlInputActive=false;
        }
        Log.d("EnvInfo", "setHtmlInputActive===mHtmlInputActive"+mHtmlInputActive);

        // The listener fires on every call, even when the value did not change; with no listener
        // set, only the flag is updated.
        if (null != mActiveListener) {
            mActiveListener.onActiveChanged(mHtmlInputActive);
        }
    }

    
    public boolean getHtmlInputActive() {
        Log.d("EnvInfo", "getHtmlInputActive" + mHtmlInputActive);
		return mHtmlInputActive;

    }

    public void setHtmlInputActiveListener(HtmlInputActiveListener l) {
        mActiveListener = l;
    }

    public static interface HtmlInputActiveListener {

        void onActiveChanged(boolean active); // active or hide;
    }
}
