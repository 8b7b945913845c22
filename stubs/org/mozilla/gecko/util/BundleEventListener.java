// Stand-in for GeckoView's BundleEventListener (no registry serves GeckoView).
package org.mozilla.gecko.util;

public interface BundleEventListener {
    void handleMessage(String event, GeckoBundle message, EventCallback callback);
}
