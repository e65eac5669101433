/*
 * Maps an entity to its long id through one method.
 */
package unnamed;

public interface IdExtractor<T> {
    long extractId(T entity);
}
