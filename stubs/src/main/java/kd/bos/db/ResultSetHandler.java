// Stand-in for the platform's result handler of a raw SQL query: turns the JDBC result into the caller's value.
package kd.bos.db;

import java.sql.ResultSet;
import java.sql.SQLException;

public interface ResultSetHandler<T> {

    T handle(ResultSet rs) throws SQLException;
}
