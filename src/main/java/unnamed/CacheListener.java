/*
 * Callbacks for batch progress, download thread counts and the end of a cleanup.
 */
package unnamed;

public interface CacheListener {
	void onBatchStarted();
	void onBatchSucceeded();
	void onBatchFailed();
	void onThreadAdded(int count);
	void onThreadsRemoved(int count);
	void onCleanupFinished();
}
