/*
 * Supplies the SubjectInfo that callers should read subject data from.
 */
package unnamed;

public interface SubjectProvider {
    SubjectInfo getSubject();
}
