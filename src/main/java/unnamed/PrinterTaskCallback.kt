package unnamed

import info.velnonor.module.hp.handler.PrinterHandler

/**
 * The callback for telling the User Interface that
 * a requested task was launched or has finished.
 *
 */
interface PrinterTaskCallback {
    
    /**
     * This callback is called by [PrintHandler.startPrinting],
     * [CopyHandler.startCopy] and [ScanHandler.startScan]
     * after the requested operation has been sent.
     *
     * @param task the requested task, which can be one of the [PrinterHandler.TaskType] list.
     */
    fun onTaskLaunched(task: PrinterHandler.TaskType)
    
    
    /**
     * This callback is called by [HpJobObserver] when a job
     * of the given type has completed.
     *
     * @param task the requested task, which can be one of the [PrinterHandler.TaskType] list.
     */
    fun onTaskCompleted(task: PrinterHandler.TaskType)
    
}
