// Stand-in for GeckoView, the Gecko renderer (no registry serves it): a plain View that keeps the
// last URI it was asked to load and the EventDispatcher that joins Java and the page.
package org.mozilla.gecko;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class GeckoView extends View {
    private final GeckoViewSettings mSettings = new GeckoViewSettings();
    private final EventDispatcher mEventDispatcher = new EventDispatcher();
    private String mUri;

    public GeckoView(Context context) {
        super(context);
    }

    public GeckoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadUri(String uri) {
        mUri = uri;
    }

    public String getUri() {
        return mUri;
    }

    public GeckoViewSettings getSettings() {
        return mSettings;
    }

    public EventDispatcher getEventDispatcher() {
        return mEventDispatcher;
    }

    public void setSurfaceBackgroundColor(int color) {
    }
}
