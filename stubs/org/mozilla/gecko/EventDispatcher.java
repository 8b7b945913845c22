// Stand-in for GeckoView's EventDispatcher (no registry serves GeckoView): a bundle dispatched
// under an event name reaches each listener registered under that name. Java and the page
// both register and dispatch through it.
package org.mozilla.gecko;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.mozilla.gecko.util.BundleEventListener;
import org.mozilla.gecko.util.GeckoBundle;

public class EventDispatcher {
    private final Map<String, List<BundleEventListener>> mListeners = new HashMap<>();

    public void registerUiThreadListener(BundleEventListener listener, String... events) {
        for (String event : events) {
            mListeners.computeIfAbsent(event, e -> new ArrayList<>()).add(listener);
        }
    }

    public void dispatch(String event, GeckoBundle data) {
        for (BundleEventListener listener : mListeners.getOrDefault(event, new ArrayList<>())) {
            listener.handleMessage(event, data, null);
        }
    }
}
