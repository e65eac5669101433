package unnamed;

import java.util.ConcurrentModificationException;
import java.util.Iterator;

abstract class AbstractHashIterator<V> extends HashIteratorBase implements Iterator<V> {
	protected final ObjectHashTable table;

	public AbstractHashIterator(ObjectHashTable table) {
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
		if (expectedSize != table.size())
			throw new ConcurrentModificationException();
	
		final Object[] reg = table.slots;
		int i = position;
	
		while (i-- > 0 && (reg[i] == null || reg[i] == ObjectHashTable.REMOVED));
	
		return i;
	}

	protected abstract V valueAt(int pos);
}
