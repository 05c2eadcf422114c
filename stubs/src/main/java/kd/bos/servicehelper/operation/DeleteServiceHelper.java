// Stand-in for the platform's delete service.
package kd.bos.servicehelper.operation;

import kd.bos.orm.impl.DataStore;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {

    public static int delete(String entityName, QFilter[] filters) {
        return DataStore.delete(entityName, filters);
    }
}
