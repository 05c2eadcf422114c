// Stand-in for the platform's ORM: paged data sets over the store.
package kd.bos.orm;

import java.util.Iterator;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.DataStore;
import kd.bos.orm.query.QFilter;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    /**
     * @param from the offset of the first row
     * @param length at most this many rows
     */
    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
                                String orderBy, int from, int length) {
        List<DynamicObject> rows = DataStore.select(entityName, selectFields, filters, orderBy, from, length, false);
        Iterator<DynamicObject> it = rows.iterator();
        return new DataSet() {
            @Override
            public boolean hasNext() {
                return it.hasNext();
            }

            @Override
            public Row next() {
                DynamicObject row = it.next();
                // Every field reads as a Long id here; the platform's Row gives the stored value.
                return field -> DataStore.idOf(row.get(field));
            }

            @Override
            public void close() {
            }
        };
    }
}
