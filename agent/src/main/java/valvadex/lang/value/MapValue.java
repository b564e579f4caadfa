/*
 * An insertion-ordered map whose internList gets a named list, creating it first if absent.
 */
package valvadex.lang.value;

import java.util.LinkedHashMap;

public class MapValue extends LinkedHashMap<String, Object> {

	public ListValue internList(String name) {
		ListValue list = (ListValue) get(name);
		if (list == null) {
			list = new ListValue();
			put(name, list);
		}
		return list;
	}
}
