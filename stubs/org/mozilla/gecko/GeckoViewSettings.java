// Stand-in for GeckoView's settings (no registry serves GeckoView): named boolean settings.
package org.mozilla.gecko;

import java.util.HashMap;
import java.util.Map;

public class GeckoViewSettings {
    public static final String USE_MULTIPROCESS = "useMultiprocess";

    private final Map<String, Boolean> mBooleans = new HashMap<>();

    public void setBoolean(String key, boolean value) {
        mBooleans.put(key, value);
    }
}
