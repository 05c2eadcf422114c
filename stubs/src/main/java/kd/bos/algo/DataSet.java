// Stand-in for the platform's query result set (kd.bos.algo.DataSet): rows read one by one.
package kd.bos.algo;

public interface DataSet {

    boolean hasNext();

    Row next();

    void close();
}
