package com.veltero.v56.helloworld;

import android.content.Context;

public class MyConstants {
    // Where the pages are loaded from: the setting base_url, the app's own assets.
    public static String getBaseUrl(Context context) {
        return context.getString(R.string.base_url);
    }
}
