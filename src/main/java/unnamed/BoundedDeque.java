package unnamed;

import java.util.concurrent.LinkedBlockingDeque;

/**
 * deque of fixed capacity that drops elements from the opposite end when full
 * LinkedBlockingQueue discards new added when max size is reached
 * add is synonym for {@link #offerLast(Object)}
 */
public class BoundedDeque<E> extends LinkedBlockingDeque<E>
{
    /**
     * Creates a deque with the given capacity.
     */
    public BoundedDeque(int capacityElements)
    {
        super(capacityElements);
    }

    @Override
    public boolean offer(E e)
    {
        return offerLast(e);
    }

    @Override
    public boolean offerFirst(E e)
    {
        while (!super.offerFirst(e))
        {
            pollLast();
        }
        return true;
    }

    @Override
    public boolean offerLast(E e)
    {
        while (!super.offerLast(e))
        {
            pollFirst();
        }
        return true;
    }
}
