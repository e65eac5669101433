package unnamed

import android.os.Handler
import com.hp.jetadvantage.link.api.Result
import com.hp.jetadvantage.link.api.job.CopyJobData
import com.hp.jetadvantage.link.api.job.JobInfo
import com.hp.jetadvantage.link.api.job.PrintJobData
import com.hp.jetadvantage.link.api.job.ScanJobData
import info.velnonor.module.hp.handler.PrinterHandler

/**
 * The Observer class that gets the completion and error messages
 * and provides them to the UI.
 *
 */
class HpJobObserver(
    
    handler: Handler,
    private val printerTaskCallback: PrinterTaskCallback
    
) : JobletHelper.JobletReceiver(handler) {
    
    companion object {
        
        private val LOG: AsyncLogger = LoggerConfig.getLogger(HpJobObserver::class.java)
        
    }
    
    /**
     * Called with the information about a running job.
     *
     * @param rid request identifier.
     * @param jobInfo the information object with information about a particular job.
     */
    override fun onProgress(rid: String, jobInfo: JobInfo) {
        LOG.debug("onProgress: Received jobInfo $jobInfo")
        
        // jobInfo.getJobData() may return null or a subclass of JobData, depending on job type and
        // what data is available.
        
        when (val jobData = jobInfo.jobData) {
            is PrintJobData -> LOG.debug("Printing progress: ${jobData.sheetsPrinted}")
            is ScanJobData -> LOG.debug("Scanning progress: ${jobData.imagesScanned}")
            is CopyJobData ->
                LOG.debug("Copy progress: ${jobData.imagesScanned} scanned, ${jobData.sheetsPrinted} printed.")
            // Null job data is expected and ignored. Only a non-null JobData of an unhandled
            // subclass is logged as an error.
            null -> {}
            else -> LOG.error("Unknown JobData.")
        }
    }
    
    /**
     * Called when a job has completed.
     * Depending on the job type, the callback is being called accordingly.
     *
     * @param rid request identifier.
     * @param jobInfo the information object with information about a particular job.
     */
    override fun onComplete(rid: String, jobInfo: JobInfo) {
        // Only completion reaches the callback. Other job types fall through silently. Progress,
        // failure and cancel are only logged, so the UI never hears of a failed or cancelled job.
        when (jobInfo.jobType) {
            JobInfo.JobType.PRINT -> {
                LOG.debug("Print completed! Job name is ${jobInfo.jobName}")
                printerTaskCallback.onTaskCompleted(PrinterHandler.TaskType.PRINT)
            }
            
            JobInfo.JobType.SCAN -> {
                LOG.debug("Scan completed!")
                printerTaskCallback.onTaskCompleted(PrinterHandler.TaskType.SCAN)
            }
            
            JobInfo.JobType.COPY -> {
                LOG.debug("Copy completed! Job name is ${jobInfo.jobName}")
                printerTaskCallback.onTaskCompleted(PrinterHandler.TaskType.COPY)
            }
        
            else -> {}
        }
    }
    
    /**
     * Called when a job has failed.
     *
     * @param rid request identifier.
     * @param result the result containing the reason for failure.
     */
    override fun onFail(rid: String, result: Result) {
        // The rid is not mapped back to a TaskType here, so a failed job triggers no callback and
        // an earlier onTaskLaunched gets no matching completion.
        LOG.error("Received onFail for rid $rid, $result")
    }
    
    /**
     * Called when a job has been cancelled.
     *
     * @param rid request identifier.
     */
    override fun onCancel(rid: String) {
        // Cancellation is only logged, so the UI is not told the launched task ended.
        LOG.debug("Received onCancel for rid $rid")
    }
    
}
