/*
 * Keeps the bookkeeping for an open-addressing hash table whose slot storage lives in a subclass:
 * live entry count, never-used slots, the grow threshold and a counter that drives automatic
 * shrinking after removals. Subclasses supply getCapacity and resize, and call postInsert after
 * each insert and removeAt after each removal. After every resize, setCapacity recomputes
 * threshold and free slots from the new capacity. Capacities come from Trove's PrimeFinder.
 * stopCompacting and startCompacting must alternate, because each checks the sign left by the
 * other.
 */
package unnamed;

import gnu.trove.impl.PrimeFinder;

public abstract class AbstractHashCollection implements Cloneable
{
	protected static final Object[] EMPTY_ARRAY = new Object[0];
    /**
     * Net removals since the last capacity change, minus inserts that reused a removed slot;
     * stopCompacting pushes it about one capacity below zero, which suspends shrinking.
     */
    protected transient int               compactingDepth;
    /**
     * freeSlots counts slots never used since the last capacity change; postInsert grows the table
     * when it reaches zero.
     */
    protected transient int               count, freeSlots;
    protected int                         threshold;
    protected final float                 loadFactor;


    //~ Constructors -----------------------------------------------------------------------------

    public AbstractHashCollection()
    {
        // -1 makes initCapacity start at capacity 0 instead of rounding to a prime.
        this(-1, 0.8f);
    }

    public AbstractHashCollection(int capacity, float loadFactor)
    {
        this.loadFactor = loadFactor;

        // Converts an entry count into a slot count: 100 entries at 0.8 gives 125 + 1 = 126, which
        // initCapacity then raises to a prime.
        capacity = (capacity != -1 ? (int)((float)capacity / loadFactor) + 1 : -1);

        initCapacity(capacity);
    }

    //~ Methods ----------------------------------------------------------------------------------

    @Override
	public Object clone()
    {
        // Object.clone copies fields shallowly, so arrays held by a subclass are shared unless it
        // copies them; with Cloneable implemented the catch branch is not reached.
        try { return super.clone(); } catch(CloneNotSupportedException ex) { return null; }
    }

    public boolean isEmpty()
    {
        return count == 0;
    }

    public int size()
    {
        return count;
    }

    public void ensureCapacity(int neededSlots)
    {
        if(neededSlots > (threshold - size()))
        {
            // The cast covers the sum before the + 2: 20 needed with 10 entries at 0.8 gives
            // (int)32.5 + 2 = 34, then a prime at least that large.
            resize(PrimeFinder.nextPrime((int)(neededSlots + ((size()) / loadFactor)) + 2));
            setCapacity(getCapacity());
        }
    }

    public void trimToSize()
    {
        // Sizes for the live entries alone: 10 entries at 0.8 gives (int)12.5 + 2 = 14, rounded up
        // to a prime.
        resize(PrimeFinder.nextPrime((int)((size()) / loadFactor) + 2));
        setCapacity(getCapacity());
    }

    /**
     * Updates only the counters and ignores index; the subclass clears the slot itself before
     * calling.
     */
    protected void removeAt(int index)
    {
        count--;
        compactingDepth++;
        compactIfNeeded();
    }
    
    private void compactIfNeeded() {
    	// Shrinks once removals outnumber live entries, e.g. 21 net removals with 20 entries, but
    	// never at 42 slots or fewer.
    	if(compactingDepth > count && getCapacity() > 42)
    		trimToSize();
    }
    
    public final void stopCompacting() {
    	if(compactingDepth < 0) throw new IllegalStateException("Unpaired stop/startCompactingOnRemove");
    	compactingDepth -= getCapacity();
    }
    
    public final void startCompacting(boolean runCompactingIfNeeded) {
    	if(compactingDepth > 0) throw new IllegalStateException("Unpaired stop/startCompactingOnRemove");
    	compactingDepth += getCapacity();
    	if(runCompactingIfNeeded) compactIfNeeded();
    }

    public void clear()
    {
        count = 0;
        freeSlots = getCapacity();
        compactingDepth = compactingDepth < 0 ? -getCapacity() : 0;
    }

    /**
     * Uses the passed value rather than getCapacity because subclass storage may not exist yet;
     * the chosen capacity is returned for the subclass to allocate.
     */
    protected int initCapacity(int capacity) {
    	if(capacity == -1) {
    		capacity = 0;
    	} else {
    		capacity = PrimeFinder.nextPrime(capacity);
    	}
    	setCapacity(capacity);
		return capacity;
	}

	private void setCapacity(int capacity) {
    	// At 37 slots and 0.8 this gives min(36, 29) = 29; at 0 slots min(-1, 0) is clamped to 0,
    	// so the first insert forces growth.
    	threshold = Math.max(0, Math.min(capacity - 1, (int) (capacity * loadFactor)));
    	// Treats every slot without a live entry as free, so resize must leave no removed markers.
    	freeSlots = capacity - count;
    	// A stopped compacting stays stopped against the new capacity, for startCompacting to lift.
    	compactingDepth = compactingDepth < 0 ? -capacity : 0;
	}

	protected final void postInsert(boolean usingFreeSlot)
    {
    	     // Filling a never-used slot uses up a free slot; otherwise a removed slot was reused,
    	     // which cancels one pending removal.
    	     if(usingFreeSlot) freeSlots--;
    	else                   compactingDepth--;
    	
    	// Grows either on passing the threshold or when removed markers have consumed every free
    	// slot while still under it.
    	if(++count > threshold || freeSlots == 0)
        {
            resize(PrimeFinder.nextPrime(nextCapacity()));
            setCapacity(getCapacity());
        }
    }
    
    protected int nextCapacity() {
        // Growth policy for postInsert: doubling, e.g. 37 to 74, before prime rounding.
        return getCapacity() << 1;
    }

    protected abstract void resize(int newCapacity);
    protected abstract int getCapacity();
}
