// Stand-in for the host platform's transaction handle: close commits, or undoes the writes when marked for rollback.
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {

    private final TX.Transaction transaction;

    private final boolean owner;

    TXHandle(TX.Transaction transaction, boolean owner) {
        this.transaction = transaction;
        this.owner = owner;
    }

    public void markRollback() {
        transaction.rollback = true;
    }

    @Override
    public void close() {
        if (owner) {
            TX.end(transaction);
        }
    }
}
