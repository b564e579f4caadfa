/*
 * An ArrayList of objects, the list type that MapValue.internList returns.
 */
package valvadex.lang.value;

import java.util.ArrayList;

public class ListValue extends ArrayList<Object> {
}
