// Stand-in for the HP JetAdvantage Link SDK (com.hp.jetadvantage.link.api.job), which is not
// served: JobInfo, only the members the app calls (HpJobObserver, JobletHelper), written from those
// calls. The device's joblet broadcast carries it in the extra "jobInfo".
package com.hp.jetadvantage.link.api.job;

import android.os.Parcel;
import android.os.Parcelable;

public class JobInfo implements Parcelable {

    public enum JobType {
        PRINT,
        SCAN,
        COPY
    }

    public static final Creator<JobInfo> CREATOR = new Creator<JobInfo>() {

        @Override
        public JobInfo createFromParcel(Parcel source) {
            return new JobInfo(JobType.valueOf(source.readString()), source.readString(),
                    (JobData) source.readSerializable());
        }

        @Override
        public JobInfo[] newArray(int size) {
            return new JobInfo[size];
        }
    };

    private final JobType jobType;
    private final String jobName;
    private final JobData jobData;

    public JobInfo(JobType jobType, String jobName, JobData jobData) {
        this.jobType = jobType;
        this.jobName = jobName;
        this.jobData = jobData;
    }

    public JobType getJobType() {
        return jobType;
    }

    public String getJobName() {
        return jobName;
    }

    /**
     * @return the job's data, or null when the device gave none
     */
    public JobData getJobData() {
        return jobData;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(jobType.name());
        dest.writeString(jobName);
        dest.writeSerializable(jobData);
    }

    @Override
    public String toString() {
        return "JobInfo{jobType=" + jobType + ", jobName=" + jobName + ", jobData=" + jobData + "}";
    }
}
