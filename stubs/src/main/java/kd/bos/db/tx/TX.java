// Stand-in for the platform's transactions: a JDBC transaction bound to the thread.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Deque;

import kd.bos.orm.impl.DataStore;

public class TX {

    private static final ThreadLocal<Deque<TXHandle.State>> STACK = ThreadLocal.withInitial(ArrayDeque::new);

    /**
     * Joins the thread's transaction, or begins one.
     */
    public static TXHandle required() {
        TXHandle.State current = STACK.get().peek();
        return current != null ? new TXHandle(current, false) : begin();
    }

    /**
     * Begins a transaction of its own, whatever the thread has already.
     */
    public static TXHandle requiresNew() {
        return begin();
    }

    private static TXHandle begin() {
        try {
            Connection conn = DataStore.newConnection();
            conn.setAutoCommit(false);
            TXHandle.State state = new TXHandle.State(conn);
            STACK.get().push(state);
            return new TXHandle(state, true);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The connection of the thread's innermost transaction, or null; used by the stand-in's store. */
    public static Connection current() {
        TXHandle.State current = STACK.get().peek();
        return current == null ? null : current.conn;
    }

    static void end(TXHandle.State state) {
        STACK.get().remove(state);
    }
}
