/*
 * Contract for objects that can turn themselves into a byte array.
 */
package unnamed;

public interface BinaryEncodable {
    byte[] toBytes();
}
