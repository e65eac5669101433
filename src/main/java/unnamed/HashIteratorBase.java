package unnamed;

import gnu.trove.impl.hash.TObjectHash;

import java.util.NoSuchElementException;

/**
 * Position and expected size of an iteration over a trove TObjectHash; subclasses name the next
 * live slot.
 */
abstract class HashIteratorBase {
	protected int expectedSize;
	protected int position;

	HashIteratorBase(TObjectHash table) {
		expectedSize = table.size();
		position = table.capacity();
	}

	protected final void advance() {
		if ((position = nextIndex()) < 0)
			throw new NoSuchElementException();
	}

	protected abstract int nextIndex();
}
