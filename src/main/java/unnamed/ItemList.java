package unnamed;

/**
 * Indexed store of SampleReader items with minimum and maximum bounds, range lookup and append.
 */
public interface ItemList
{
    public long getMinimum();

    public long getMaximum();

    public boolean hasData();

    public SampleReader[] getRange(long a_nIndexFrom, long a_nIndexTo);

    public SampleReader get(int a_nIndex);

    public void add(SampleReader a_object);

    public int getCount();
}
