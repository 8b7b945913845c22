// Stand-in for GeckoView's settings (no registry serves GeckoView): the stand-in renders nothing,
// so a setting changes nothing.
package org.mozilla.gecko;

public class GeckoViewSettings {
    public static final String USE_MULTIPROCESS = "useMultiprocess";

    public void setBoolean(String key, boolean value) {
    }
}
