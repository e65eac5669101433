/*
 * Serializable factory for fresh lists; the nested implementation returns a new
 * CopyOnWriteArrayList per call, whose iterators read snapshots while others write.
 */
package unnamed;

import java.io.Serializable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public interface ListFactory extends Serializable {

    <T> List<T> createList();

    class CopyOnWriteListFactory implements ListFactory {
        @Override
        public <T> List<T> createList() {
            return new CopyOnWriteArrayList<>();
        }
    }
}
