/*
 * Registers the device with Google Cloud Messaging off the UI thread, then on the UI thread either
 * continues the auth flow or closes the auth screen. The registration id goes from the background
 * step to the UI step through the activity's gcmId field; the task result carries only an error
 * text.
 */
package com.midador.languagematcher;

import android.os.AsyncTask;
import android.widget.Toast;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.midador.core.AppUtils;

import java.io.IOException;

class AuthTokenTask extends AsyncTask {
    final BTAuthActivity activity;

    AuthTokenTask(BTAuthActivity authActivity) {
        activity = authActivity;
    }

    /**
     * Returns an empty string on success. On IOException, gcmId keeps its earlier value and the
     * message is returned so it can be shown.
     */
    protected String registerInBackground(Void[] params) {
        String errorMsg = "";

        try {
            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(activity.getApplicationContext());
            activity.gcmId = gcm.register(AppUtils.getFixedValue());
        } catch (IOException e) {
            errorMsg = "Error :" + e.getMessage();
        }
        return errorMsg;
    }

    protected void showResult(String error) {
        if (!AppUtils.isNullOrEmpty(error)) {
            Toast.makeText(activity.getApplicationContext(), error, Toast.LENGTH_LONG).show();
        }

        // An empty id means registration failed, so the screen closes. Otherwise the id is saved
        // to the store before request 101 is sent.
        if (AppUtils.isNullOrEmpty(activity.gcmId)) {
            activity.hideProgress();
            activity.finish();
        } else {
            activity.store.setGcmId(activity.gcmId);
            activity.requestService(101);
        }
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return registerInBackground((Void[]) params);
    }

    @Override
    protected void onPostExecute(Object o) {
        showResult((String) o);
    }
}
