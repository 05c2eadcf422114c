// Stand-in for the platform's data entity type: the properties a data object has.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicObjectType {

    private final List<IDataEntityProperty> properties;

    public DynamicObjectType(List<IDataEntityProperty> properties) {
        this.properties = properties;
    }

    public List<IDataEntityProperty> getProperties() {
        return properties;
    }
}
