/*
 * Serializable accessor that returns an entity's to-many relation as a List.
 */
package unnamed;

import java.io.Serializable;
import java.util.List;

public interface ToManyGetter<SOURCE> extends Serializable {

    <TARGET> List<TARGET> getToMany(SOURCE entity);

}
