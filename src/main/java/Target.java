/**
 * Wraps a PairReader record as an opaque data object.
 */
public final class Target
{

    private Target( Object target )
    {
        this.data = target;
    }

    public Target( PairReader record )
    {
        this( (Object) record );
    }

    final Object data;
}
