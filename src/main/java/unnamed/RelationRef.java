/*
 * Pairs an int index with a raw RelationInfo, both public and mutable.
 */
package unnamed;

public class RelationRef {
    public int index;
    public RelationInfo info;
}
