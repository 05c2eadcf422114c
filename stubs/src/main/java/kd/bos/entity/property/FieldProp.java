// Stand-in for the platform's field metadata: a field of an entity with its type, read from metadata/<entity>.json.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class FieldProp implements IDataEntityProperty {

    private final String name;
    private final String type;
    private final String refEntity;
    private final LocaleString displayName;

    /**
     * @param type text, long, int, decimal, datetime, boolean, ref or combo
     * @param refEntity the referenced entity of a ref field, or null
     */
    public FieldProp(String name, String type, String refEntity, String displayName) {
        this.name = name;
        this.type = type;
        this.refEntity = refEntity;
        this.displayName = displayName == null ? null : new LocaleString(displayName);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName;
    }

    public String getType() {
        return type;
    }

    public String getRefEntity() {
        return refEntity;
    }
}
