/*
 * An insertion-ordered map with String keys, adding nothing else.
 */
package valvadex.util;

import java.util.LinkedHashMap;

public class StringKeyLinkedMap<V> extends LinkedHashMap<String, V> {
}
