/*
 * Re-exposes ObjectBox's internal cursor factory contract: build a typed Cursor for a transaction,
 * native cursor handle and store.
 */
package unnamed;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;

public interface CursorFactory<T> extends io.objectbox.internal.CursorFactory<T> {

    Cursor<T> createCursor(Transaction tx, long cursorHandle, BoxStore boxStoreForEntities);

}
