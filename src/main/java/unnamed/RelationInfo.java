/*
 * Mutable, serializable description of a relation between a source and a target entity type: its
 * ids, the linking property, and getters for to-one or to-many access.
 */
package unnamed;

import io.objectbox.EntityInfo;
import io.objectbox.Property;

import java.io.Serializable;

public class RelationInfo<SOURCE, TARGET> implements Serializable {
    public int relationId;
    public int targetIndex;
    public EntityInfo<SOURCE> sourceInfo;
    public EntityInfo<TARGET> targetInfo;
    public Property property;
    public ToOneGetter<TARGET> toOneGetter;
    public ToManyGetter<TARGET> toManyGetter;

    @Override
    public String toString() {
        // Dereferences both entity infos, so both must be set before this is called.
        return "RelationInfo from " + sourceInfo.getEntityName() + " to " + targetInfo.getEntityName();
    }
}
