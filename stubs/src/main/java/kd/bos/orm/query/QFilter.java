// Stand-in for the platform's query filter: conditions on property paths joined by "and".
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.List;

public class QFilter {

    private final List<Condition> conditions = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        conditions.add(new Condition(property, cp, value));
    }

    /**
     * Adds a condition to this filter and returns it.
     */
    public QFilter and(String property, String cp, Object value) {
        conditions.add(new Condition(property, cp, value));
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** The conditions, all of which a row must meet; read by the stand-in's store. */
    public List<Condition> getConditions() {
        return conditions;
    }

    @Override
    public String toString() {
        return conditions.toString();
    }

    public static class Condition {

        private final String property;
        private final String cp;
        private final Object value;

        Condition(String property, String cp, Object value) {
            this.property = property;
            this.cp = cp;
            this.value = value;
        }

        public String getProperty() {
            return property;
        }

        public String getCp() {
            return cp;
        }

        public Object getValue() {
            return value;
        }

        @Override
        public String toString() {
            return property + " " + cp + " " + value;
        }
    }
}
