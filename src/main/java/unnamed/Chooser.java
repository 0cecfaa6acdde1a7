/*
 * Declares a test on a value of type T and a getter that returns a T.
 */
package unnamed;

public interface Chooser<T> {
    boolean test(T a);

    T get();
}
