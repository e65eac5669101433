package com.mivonia.velnonor.client.services.tracking.face;

import io.objectbox.annotation.Entity;

@Entity
public class FaceTrackerEntity {
    public Long id;

    public int avgFaceNum;
    public long timestamp;

    /**
     * Each new average is stamped with the current wall-clock time in milliseconds.
     */
    public void setAvgFaceNum(int avgFaceNum) {
        this.avgFaceNum = avgFaceNum;
        this.timestamp = System.currentTimeMillis();
    }
}
