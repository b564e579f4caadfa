/*
 * Builds one data line: category, time, tags and fields, joined by spaces in that order in
 * toString.
 */
package valvadex.lang.pack;

import valvadex.lang.value.MapValue;

public class TagCountPack {

	public String category;
	public long time;
	public MapValue tags = new MapValue();
	public MapValue fields = new MapValue();

	public void put(String name, Object value) {
		fields.put(name, value);
	}

	public String toString() {
		return category + " " + time + " " + tags + " " + fields;
	}
}
