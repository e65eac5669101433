/*
 * Serializable accessor that returns an entity's ToOne relation holder.
 */
package unnamed;

import io.objectbox.relation.ToOne;

import java.io.Serializable;

public interface ToOneGetter<SOURCE> extends Serializable {

    <TARGET> ToOne<TARGET> getToOne(SOURCE entity);

}
