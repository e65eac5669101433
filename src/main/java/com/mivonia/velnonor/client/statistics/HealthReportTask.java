package com.mivonia.velnonor.client.statistics;

import android.content.Context;
import android.net.TrafficStats;

import com.mivonia.utils.tools.enums.FileSizeUnit;

import io.objectbox.Box;

import unnamed.CpuInfo;
import unnamed.FileUtils;
import unnamed.MemoryUtils;
import unnamed.PeriodicTask;
import unnamed.StorageStats;

/**
 * Records one HealthReportEntity per Metrics type whose value is available, for MetricsUploadTask
 * to upload: total memory, bytes used on the storage volumes, CPU busy share since the previous
 * run, and bytes received and sent since the device started.
 */
public class HealthReportTask extends PeriodicTask {

    private final Context context;
    private final Box<HealthReportEntity> metricStore;

    public HealthReportTask(Context context, int intervalMs, Box<HealthReportEntity> entityStore) {
        super(intervalMs);
        this.context = context;
        metricStore = entityStore;
    }

    @Override
    public void execute() {
        long storage = 0;
        for (String path : FileUtils.getStorageVolumes().values()) {
            storage += new StorageStats(path).getUsed(FileSizeUnit.B);
        }
        long received = TrafficStats.getTotalRxBytes();
        long sent = TrafficStats.getTotalTxBytes();
        put(Metrics.MAX_MEMORY, MemoryUtils.getTotalMemory(context));
        put(Metrics.STORAGE, storage);
        put(Metrics.CPU, CpuInfo.getCpuUsage());
        put(Metrics.NETWORK, received == TrafficStats.UNSUPPORTED || sent == TrafficStats.UNSUPPORTED ? null : received + sent);
    }

    private void put(Metrics type, Long value) {
        if (value != null) {
            HealthReportEntity row = new HealthReportEntity();
            row.type = type.toString();
            row.value = value;
            row.timestamp = System.currentTimeMillis();
            metricStore.put(row);
        }
    }
}
