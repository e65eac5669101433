/*
 * Deletes health reports stamped more than one week before the current time. Each execute call
 * opens the HealthReportEntity box from the shared ObjectBox store, filters it on the timestamp
 * property defined in HealthReportEntityTable, and removes every match in one call.
 */
package unnamed;

import android.text.format.DateUtils;

import com.mivonia.velnonor.client.statistics.HealthReportEntity;

import io.objectbox.Box;

import java.util.List;

/**
 * Deletes HealthReportEntities older than 7 days from the database
 */
public class ClearOldHealthReportsTask extends PeriodicTask {

    private static final AsyncLogger logger = LoggerConfig.getLogger(ClearOldHealthReportsTask.class);

    public ClearOldHealthReportsTask(int intervalMs) {
        super(intervalMs);
    }

    @Override
    public void execute() {
        logger.verbose("DatabaseClearTask has started");

        Box<HealthReportEntity> metricsStore = ObjectBoxManager.getStore().boxFor(HealthReportEntity.class);
        // The cutoff moves with the clock. A run at time T removes reports stamped before T minus
        // 604,800,000 ms. A report stamped exactly at the cutoff stays, because the query uses a
        // strict less-than.
        long cutoff = System.currentTimeMillis() - DateUtils.WEEK_IN_MILLIS;

        // find all entries older than 7 days
        List<HealthReportEntity> oldMetrics = metricsStore
                .query()
                .order(HealthReportEntityTable.timestampProperty)
                .less(HealthReportEntityTable.timestampProperty,
                        cutoff)
                .build()
                .find();

        // When nothing matched, both the debug log and the remove call are skipped.
        if (!oldMetrics.isEmpty()) {
            logger.debug("Clearing old reporting data from database…");
            metricsStore.remove(oldMetrics);
        }
    }
}
