// Stand-in for the platform's save service: inserts or updates by id; new objects get ids.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.DataStore;

public class SaveServiceHelper {

    public static DynamicObject[] save(DynamicObject[] objects) {
        return DataStore.save(objects);
    }
}
