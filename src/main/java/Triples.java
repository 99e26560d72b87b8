/**
 * Multiplies a count by three through repeated addition; non-positive counts return zero.
 */
public final class Triples
{
	int value;

	public static int timesThree( int iterations )
	{
		int result = 0;
		for ( int i = 0; i < iterations; ++i )
		{
			result += 3;
		}
		return result;
	}
}
