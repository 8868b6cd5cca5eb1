/* Stand-in for the host platform (kd.bos): transactions, one open at a time per thread. */
package kd.bos.db.tx;

public final class TX {

    private static final ThreadLocal<TXHandle> CURRENT = new ThreadLocal<>();

    private TX() {
    }

    /** A new transaction, apart from any outer one until it is closed. */
    public static TXHandle requiresNew() {
        TXHandle handle = new TXHandle(CURRENT.get());
        CURRENT.set(handle);
        return handle;
    }

    /** The transaction open on this thread, or null. */
    public static TXHandle current() {
        return CURRENT.get();
    }

    static void restore(TXHandle outer) {
        CURRENT.set(outer);
    }
}
