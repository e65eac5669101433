package com.mivonia.velnonor.client.statistics;

/**
 * Types of HealthReportEntity rows (stored as the constant's name); MetricsUploadTask uploads each
 * type as one group. They are the metrics the device info names: maxMemory, storage, cpu,
 * network.
 */
public enum Metrics {
    MAX_MEMORY, STORAGE, CPU, NETWORK
}
