// Stand-in for the platform's combo (drop-down) field: stored values and the text of each item.
package kd.bos.entity.property;

import java.util.Map;

public class ComboProp extends FieldProp {

    private final Map<String, String> items;

    public ComboProp(String name, String displayName, Map<String, String> items) {
        super(name, "combo", null, displayName);
        this.items = items;
    }

    /**
     * The text of the item stored as the given value, or null when there is none.
     */
    public String getItemByName(String value) {
        return items.get(value);
    }
}
