// Stand-in for GeckoView's GeckoBundle (no registry serves GeckoView): string values by key.
package org.mozilla.gecko.util;

import java.util.HashMap;
import java.util.Map;

public class GeckoBundle {
    private final Map<String, String> mStrings = new HashMap<>();

    public void putString(String key, String value) {
        mStrings.put(key, value);
    }

    public String getString(String key) {
        return mStrings.get(key);
    }
}
