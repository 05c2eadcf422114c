// Stand-in for the platform's result row (kd.bos.algo.Row).
package kd.bos.algo;

public interface Row {

    Long getLong(String field);
}
