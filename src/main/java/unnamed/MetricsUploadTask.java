/*
 * On each tick, sends the health reports recorded since the last successful upload, grouped by
 * metric type. onTick first checks whether any report is newer than lastUploadTime. It then
 * queries each Metrics value's new reports in timestamp order and wraps their values and time span
 * in a MetricPayload. All payloads go under metricsToInsert in one JSON object handed to
 * ReportMetricsTask. lastUploadTime starts at construction and advances only when that task
 * returns true, so after a failed upload the same reports are sent again on the next tick.
 */
package unnamed;

import com.mivonia.velnonor.client.statistics.HealthReportEntity;
import com.mivonia.velnonor.client.statistics.Metrics;

import io.objectbox.Box;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends metrics data recorded since the last successful upload to the server
 */
public class MetricsUploadTask extends RandomDelayThread {

    private static final AsyncLogger logger = LoggerConfig.getLogger(MetricsUploadTask.class);
    private Box<HealthReportEntity> metricStore;
    /**
     * Exclusive lower bound for report timestamps in both queries. Because it starts at
     * construction time, reports stamped earlier are never sent.
     */
    private long lastUploadTime;

    public MetricsUploadTask(long intervalMs, Box<HealthReportEntity> entityStore) {
        super(SystemUtils.getTag(MetricsUploadTask.class), intervalMs);
        lastUploadTime = System.currentTimeMillis();
        metricStore = entityStore;
    }

    @Override
    public void onTick() {
        // Taken before the reports are read, so those recorded while the upload runs go with the
        // next one.
        long uploadStartTime = System.currentTimeMillis();
        JSONObject jsonObject = new JSONObject();
        JSONArray metricsToInsert = new JSONArray();

        // This query only decides whether an upload happens at all; its ordering has no effect on
        // the emptiness check.
        if (!metricStore
                .query()
                .greater(HealthReportEntityTable.timestampProperty, lastUploadTime)
                .order(HealthReportEntityTable.typeProperty)
                .build()
                .find()
                .isEmpty()) {

            // Reports whose type string matches no Metrics value make this branch run but go into
            // no payload.
            for (Metrics type : Metrics.values()) {
                // get new metrics newer than last sync time and of type
                List<HealthReportEntity> listToBeUploaded = metricStore
                        .query()
                        .greater(HealthReportEntityTable.timestampProperty,
                                lastUploadTime)
                        .equal(HealthReportEntityTable.typeProperty, type.toString())
                        .order(HealthReportEntityTable.timestampProperty)
                        .build()
                        .find();
                if (!listToBeUploaded.isEmpty()) {
                    // For reports with values 3, 5 and 8 at timestamps 100, 200 and 300, data is
                    // "[3, 5, 8]", start is 100 and end is 300. The ascending timestamp order is
                    // what makes the first and last elements the time span.
                    MetricPayload metricPayload = new MetricPayload(
                            Arrays.toString(toValues(listToBeUploaded).toArray()),
                            type.toString(),
                            // Get timestamp of first report in list
                            listToBeUploaded.get(0).timestamp,
                            // Get timestamp of last report in list
                            listToBeUploaded.get(listToBeUploaded.size() - 1).timestamp
                    );
                    metricsToInsert.put(metricPayload.toJson());
                }
            }

            try {
                jsonObject.put("metricsToInsert", metricsToInsert);
                logger.verbose(jsonObject);
                Boolean result = new ReportMetricsTask(jsonObject).executeWithRetry();
                // A null result counts as a failure and leaves lastUploadTime unchanged.
                if (result != null && result) {
                    // successfully send metrics
                    lastUploadTime = uploadStartTime;
                }
            } catch (JSONException ex) {
                logger.error(ex);
            }
        }
    }

    /**
     * Keeps the order of the input list, so the values line up with the timestamp order of the
     * query.
     */
    private List<Long> toValues(List<HealthReportEntity> listToBeUploaded) {
        List<Long> result = new ArrayList<>();
        for (HealthReportEntity metric : listToBeUploaded) {
            result.add(metric.value);
        }
        return result;
    }
}
