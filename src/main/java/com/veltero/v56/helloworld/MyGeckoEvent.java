package com.veltero.v56.helloworld;

import com.veltero.v56.helloworld.utils.BTSTATE;
import com.veltero.v56.helloworld.utils.SEND_JS_DATA_TYPE;

import org.mozilla.gecko.EventDispatcher;
import org.mozilla.gecko.GeckoView;
import org.mozilla.gecko.util.GeckoBundle;

/**
 * Java's side of the page: each call is dispatched to the page as an event named after it.
 */
public class MyGeckoEvent {
    private final EventDispatcher mDispatcher;

    public MyGeckoEvent(GeckoView view, EventDispatcher dispatcher) {
        mDispatcher = dispatcher;
    }

    // html is appended to the page's log
    public void log(String html) {
        send("Java:Log", "html", html);
    }

    public void UpdateHtmlUI(BTSTATE state) {
        send("Java:UpdateHtmlUI", "state", state.name());
    }

    public void DataToJs(SEND_JS_DATA_TYPE type, String value) {
        send("Java:DataToJs", "type", type.name(), "value", value);
    }

    // keysAndValues: key, value, key, value, ...
    private void send(String event, String... keysAndValues) {
        GeckoBundle bundle = new GeckoBundle();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            bundle.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        mDispatcher.dispatch(event, bundle);
    }
}
