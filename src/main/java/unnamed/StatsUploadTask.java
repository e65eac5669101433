package unnamed;

import com.mivonia.velnonor.client.services.tracking.face.FaceTrackerEntity;

import io.objectbox.Box;

import java.util.List;

import org.json.JSONObject;

/**
 * StatsUploadTask sends data to given url in background.
 */
public class StatsUploadTask implements Runnable {
    private static final AsyncLogger logger = LoggerConfig.getLogger(StatsUploadTask.class);
    private Box<FaceTrackerEntity> entityBox;
    private String url;

    public StatsUploadTask(String url, Box<FaceTrackerEntity> entityBox) {
        this.url = url;
        this.entityBox = entityBox;
    }

    @Override
    public void run() {
        // Barcode-only tracking gives no face box; with no stored counts there is nothing to report.
        if (entityBox == null || entityBox.isEmpty()) {
            return;
        }
        List<FaceTrackerEntity> trackerEntities = entityBox.getAll();

        // With an empty url nothing is sent, and the stored entities stay.
        if (!url.isEmpty()) {
            PostDeviceDataTask dataSaveTask = new PostDeviceDataTask(url, buildStatsJson(trackerEntities));
            Boolean saveSuccess = dataSaveTask.executeWithRetry();

            // Entities are cleared only after a confirmed success. A null or false result keeps
            // them for the next run.
            if (saveSuccess != null && saveSuccess) {
                entityBox.removeAll();
            } else {
                logger.error("Cannot send statistics to given url!");
            }
        }
    }

    /**
     * Generate JSON from stored face counts.
     * @param trackerEntities Face counts stored in device DB.
     * @return Report data.
     */
    private JSONObject buildStatsJson(List<FaceTrackerEntity> trackerEntities) {
        // The first entity seeds the minimum, so the list must hold at least one entity.
        int maxAvg = 0;
        int minAvg = trackerEntities.get(0).avgFaceNum;
        int totalAvg = 0;

        for (FaceTrackerEntity trackerEntity : trackerEntities) {
            if (trackerEntity.avgFaceNum < minAvg) {
                minAvg = trackerEntity.avgFaceNum;
            }

            if (trackerEntity.avgFaceNum > maxAvg) {
                maxAvg = trackerEntity.avgFaceNum;
            }

            totalAvg += trackerEntity.avgFaceNum;
        }

        // Integer mean: values 1, 2, 2 give 5 / 3 = 1.
        totalAvg /= trackerEntities.size();
        TrackingReportData reportData = new TrackingReportData(totalAvg, minAvg, maxAvg);
        return reportData.toJson();
    }
}
