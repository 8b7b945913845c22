// Stand-in for GeckoView's EventCallback (no registry serves GeckoView): the project calls none of
// its members.
package org.mozilla.gecko.util;

public interface EventCallback {
}
