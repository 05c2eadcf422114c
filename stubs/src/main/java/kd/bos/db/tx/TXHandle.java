// Stand-in for the platform's transaction handle: closing the handle that began the transaction commits it,
// or rolls it back when any handle of it was marked.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

public class TXHandle implements AutoCloseable {

    static class State {
        final Connection conn;
        boolean rollback;

        State(Connection conn) {
            this.conn = conn;
        }
    }

    private final State state;
    private final boolean owner;

    TXHandle(State state, boolean owner) {
        this.state = state;
        this.owner = owner;
    }

    public void markRollback() {
        state.rollback = true;
    }

    @Override
    public void close() {
        if (!owner) {
            return;
        }
        try {
            if (state.rollback) {
                state.conn.rollback();
            } else {
                state.conn.commit();
            }
            state.conn.close();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        } finally {
            TX.end(state);
        }
    }
}
