public final class Target
{

    private Target( Object target )
    {
        this.target = target;
    }

    public Target( PairReader record )
    {
        this( (Object) record );
    }

    final Object target;
}
