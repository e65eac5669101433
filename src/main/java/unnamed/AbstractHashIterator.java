/*
 * Walks the backing array of a Trove TObjectHash from the current position down toward index 0,
 * skipping FREE and REMOVED markers. next calls advance from HashIteratorBase, which moves
 * position, and then asks the subclass to turn that slot index into a value.
 */
package unnamed;

import gnu.trove.impl.hash.TObjectHash;

import java.util.ConcurrentModificationException;
import java.util.Iterator;

abstract class AbstractHashIterator<V> extends HashIteratorBase implements Iterator<V> {
	protected final TObjectHash table;

	public AbstractHashIterator(TObjectHash table) {
		super(table);
		this.table = table;
	}
	
	@Override
	public V next() {
		advance();
		return valueAt(position);
	}
	
	// walks backwards to the previous slot that holds a live entry
	@Override
	protected final int nextIndex() {
		// A size change since expectedSize was recorded means the table was modified outside this
		// iterator.
		if (expectedSize != table.size())
			throw new ConcurrentModificationException();
	
		final Object[] reg = table._set;
		int i = position;
	
		while (i-- > 0 && (reg[i] == TObjectHash.FREE || reg[i] == TObjectHash.REMOVED));
	
		// -1 when no live slot remains below the starting position.
		return i;
	}

	protected abstract V valueAt(int pos);
}
