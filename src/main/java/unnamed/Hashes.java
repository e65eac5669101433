/*
 * Static helpers that turn objects, ints and longs into int hash codes, with 0 used for null.
 */
package unnamed;

public final class Hashes
{
	public static int hashObject(final Object obj)
	{
		return obj == null ? 0 : obj.hashCode();
	}
	
	public static int hashInt(int obj)
	{
		return obj;
	}
	
	public static int hashLong(long obj)
	{
		// The arithmetic shift copies the sign bit, so -1L hashes to -1 ^ -1 = 0.
		return (int) (obj ^ (obj >> 32));
	}
}
