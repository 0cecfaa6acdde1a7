package unnamed;

/**
 * Name-keyed cache of reflected methods and classes shared by a VersionedParcel and its sub-parcels.
 */
public class ReflectionCache<K, V> extends ArrayMap<K, V> {
}
