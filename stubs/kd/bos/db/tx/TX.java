// Stand-in for the host platform's transactions: per thread, with an undo log of the store's writes and work run on commit.
package kd.bos.db.tx;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

public class TX {

    private static final ThreadLocal<Deque<Transaction>> CURRENT = ThreadLocal.withInitial(ArrayDeque::new);

    static final class Transaction {

        boolean rollback;

        final List<Runnable> undo = new ArrayList<>();

        final List<Runnable> onCommit = new ArrayList<>();
    }

    /** Joins the running transaction, or begins one. */
    public static TXHandle required() {
        Transaction current = CURRENT.get().peek();
        return current != null ? new TXHandle(current, false) : requiresNew();
    }

    /** Begins a transaction of its own. */
    public static TXHandle requiresNew() {
        Transaction transaction = new Transaction();
        CURRENT.get().push(transaction);
        return new TXHandle(transaction, true);
    }

    static void end(Transaction transaction) {
        CURRENT.get().remove(transaction);
        if (transaction.rollback) {
            for (int i = transaction.undo.size() - 1; i >= 0; i--) {
                transaction.undo.get(i).run();
            }
            return;
        }
        transaction.onCommit.forEach(Runnable::run);
    }

    /** Records how to undo a write made in the running transaction, if any. */
    public static void onRollback(Runnable undo) {
        Transaction current = CURRENT.get().peek();
        if (current != null) {
            current.undo.add(undo);
        }
    }

    /** Runs the work when the running transaction commits, or at once when there is none. */
    public static void onCommit(Runnable work) {
        Transaction current = CURRENT.get().peek();
        if (current == null) {
            work.run();
        } else {
            current.onCommit.add(work);
        }
    }
}
