/*
 * Exposes channel callbacks to JavaScript through a WebView interface and turns each callback into
 * a message on the activity's messageHandler: onReady posts 112, onError posts 115, onMessage
 * posts 113 with the text in obj, and onClose posts 114. Posting to the handler moves the work off
 * the WebView's JavaScript thread. Each callback does nothing when messageHandler is null.
 */
package com.midador.languagematcher;

import android.os.Message;
import android.util.Log;
import android.webkit.JavascriptInterface;

class GaeJavascriptBridge implements ChannelListener {
    final BTRtcActivity activity;

    GaeJavascriptBridge(BTRtcActivity activity) {
        this.activity = activity;
    }

    @Override
    @JavascriptInterface
    public void onReady() {
        if (activity.messageHandler != null) {
            activity.messageHandler.sendEmptyMessage(112);
        }
    }

    @Override
    @JavascriptInterface
    public void onError(int errorCode, String description) {
        if (activity.messageHandler != null) {
            activity.messageHandler.sendEmptyMessage(115);
        }
        // The error is logged even when there is no handler to notify.
        Log.w("GAEHandler", "onError : " + errorCode + ", " + description);
    }

    @Override
    @JavascriptInterface
    public void onMessage(String message) {
        if (activity.messageHandler != null) {
            Message msg = new Message();
            msg.what = 113;
            msg.obj = message;
            activity.messageHandler.sendMessage(msg);
        }
    }

    @Override
    @JavascriptInterface
    public void onClose() {
        if (activity.messageHandler != null) {
            activity.messageHandler.sendEmptyMessage(114);
        }
    }
}
