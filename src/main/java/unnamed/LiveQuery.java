package unnamed;

import io.objectbox.Box;
import io.objectbox.query.Query;
import io.objectbox.reactive.DataObserver;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Holds a query, its entity store and the observers of its results.
 *
 * @param <T> Entity type.
 */
public class LiveQuery<T> {
    private final Set<DataObserver<List<T>>> observers = new CopyOnWriteArraySet<>();
    private final Query<T> query;
    private final Box<T> resultConverter;

    public LiveQuery(Query<T> query, Box<T> resultConverter) {
        this.query = query;
        this.resultConverter = resultConverter;
    }
}
