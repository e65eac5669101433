package unnamed;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * adds avg calculation to {@link BoundedDeque}
 */
public class AverageDeque<E> extends BoundedDeque<E>
{
    public AverageDeque(int capacityElements)
    {
        super(capacityElements);
    }

    public int getAverageInt()
    {
        return getAverage().intValue();
    }

    /**
     * @return average value of numbers as {@link BigDecimal} rounded up
     */
    public BigDecimal getAverage()
    {
        return computeAverage(RoundingMode.CEILING);
    }

    /**
     * @return average value of numbers, or zero while the deque is empty
     */
    public BigDecimal computeAverage(RoundingMode roundingMode)
    {
        BigDecimal sum = BigDecimal.ZERO;

        if (isEmpty()) return sum;

        for (E item : this)
        {
            sum = sum.add(new BigDecimal(item.toString()));
        }

        return sum.divide(new BigDecimal(size()), roundingMode);
    }

}
