/*
 * Base for the main screen, which shows a GeckoView page and talks to it. onCreate makes the view
 * and registers this activity for the page's "GeckoView:RequestJava" events before loading
 * index.html from the base URL. It then wraps the same dispatcher in mSendToJs so answers reach
 * that page. A subclass supplies handleMessage.
 */
package com.veltero.v56.helloworld;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import org.mozilla.gecko.GeckoView;
import org.mozilla.gecko.util.BundleEventListener;

/**
 * The main screen's page: a GeckoView whose "GeckoView:RequestJava" events reach handleMessage,
 * and mSendToJs to answer it.
 */
public abstract class MainActivityHelper extends Activity implements BundleEventListener {
    protected GeckoView mGeckoView;
    protected MyGeckoEvent mSendToJs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mGeckoView = new GeckoView(this);
        setContentView(mGeckoView);

        mGeckoView.getEventDispatcher().registerUiThreadListener(this, "GeckoView:RequestJava");
        // Uses the view's own dispatcher, so events sent through mSendToJs reach listeners on the
        // same view.
        mSendToJs = new MyGeckoEvent(mGeckoView, mGeckoView.getEventDispatcher());
        mGeckoView.loadUri(MyConstants.getBaseUrl(this) + "index.html");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // This is the only menu item, which is why onOptionsItemSelected does not check which item
        // was chosen.
        menu.add(R.string.about);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any selected item opens AboutMe.
        startActivity(new Intent(this, AboutMe.class));
        return true;
    }
}
