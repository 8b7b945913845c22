/*
 * Shows a single GeckoView, laid out from the aboutme layout, loading an about page built from
 * MyConstants' base URL. onCreate makes the view mostly see-through and turns off multiprocess
 * mode before any content loads. It then hooks a MyGeckoEvent to the view's event dispatcher and
 * loads the page.
 */
package com.veltero.v56.helloworld;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.CallSuper;

import org.mozilla.gecko.GeckoView;
import org.mozilla.gecko.GeckoViewSettings;

/**
 * This is a simple Activity that hosts a GeckoView.
 */
public class AboutMe extends Activity {
    private final static String LOGTAG = "AboutMe";

    private GeckoView   mGeckoView;

    private MyGeckoEvent mGeckoEvent;
    /**
     * This initial address is always replaced in onCreate before it is loaded.
     */
    private String      sDefaultUrl = "http://10.0.2.2:82/index.html";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aboutme);

        mGeckoView = findViewById(R.id.gecko_view);

        mGeckoView.setAlpha(0.2f);
        mGeckoView.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // getBackground returns the ColorDrawable set just above, so alpha 80 (of 255) applies to
        // that drawable.
        mGeckoView.getBackground().setAlpha(80);
        mGeckoView.setBackgroundColor(Color.TRANSPARENT);
        mGeckoView.setSurfaceBackgroundColor(Color.TRANSPARENT);
        mGeckoView.getSettings().setBoolean(GeckoViewSettings.USE_MULTIPROCESS, false);

        // Created before loadUri, so it is tied to the dispatcher before the page starts loading.
        mGeckoEvent = new MyGeckoEvent(mGeckoView, mGeckoView.getEventDispatcher());

        sDefaultUrl = MyConstants.getBaseUrl(this) + "aboutme.html?xx=467678";
        mGeckoView.loadUri(sDefaultUrl);

    }

    @Override
    @CallSuper
    protected void onDestroy() {
        super.onDestroy();

    }
}
