package unnamed;

import io.objectbox.query.Query;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Holds a query, its entity store and the observers of its results.
 *
 * @param <T> Entity type.
 */
public class LiveQuery<T> {
    private final Set<Observer<List<T>>> observers = new CopyOnWriteArraySet<>();
    private final Query<T> query;
    private final EntityStore<T> resultConverter;

    public LiveQuery(Query<T> query, EntityStore<T> resultConverter) {
        this.query = query;
        this.resultConverter = resultConverter;
    }
}
