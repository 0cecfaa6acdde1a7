/*
 * Lets callers ask an implementer to stop its current nested scroll.
 */
package unnamed;

public interface NestedScrollStopper {
    void stopNestedScroll();
}
