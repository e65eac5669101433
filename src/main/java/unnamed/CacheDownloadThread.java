/*
 * Runs one cache download on its own thread. run() fetches the task's URL into the task's part
 * file and marks the URI finished in the manager's URI map. It then moves the part file over the
 * cache file and saves the database entry, if one was given. When that entry has ETags, they are
 * cleared first if there is no cached file or if the downloaded bytes differ by MD5 from the
 * cached file. pause() and resumeDownload() toggle a volatile flag, and a paused thread waits on a
 * private lock before it starts downloading.
 */
package unnamed;

import android.net.TrafficStats;
import android.net.Uri;
import android.support.annotation.Nullable;

import com.mivonia.cache.CacheException;
import com.mivonia.utils.tools.enums.Hash;

import java.io.File;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.Arrays;

@SuppressWarnings("all")
public class CacheDownloadThread extends Thread implements Runnable {

	private static final AsyncLogger logger = LoggerConfig.getLogger(CacheDownloadThread.class);

	private final DownloadElement task;
	private final @Nullable DatabaseElement cacheItem;
	private final CacheDatabase store;

	private final Object lock = new Object();
	private volatile boolean paused = false;

	public CacheDownloadThread(DownloadElement task, @Nullable DatabaseElement cacheItem, CacheDatabase store) {
		// The thread name carries the URL, so each download thread can be told apart by name.
		super(String.format("CacheThread:%s", task.getUrlString()));
		this.task = task;
		this.cacheItem = cacheItem;
		this.store = store;
	}

	public DownloadElement getTask() {
		return task;
	}

	public @Nullable DatabaseElement getCacheItem() {
		return cacheItem;
	}

	@Override
	public void run() {
		// Tags this thread's socket traffic for TrafficStats accounting.
		TrafficStats.setThreadStatsTag(0xBD2E);
		// The loop only repeats while the thread is paused, because one download attempt always
		// ends with the return below.
		while(!isInterrupted()) {
			if(!paused) {
				try {
					final File f = task.getPartFile();
					final boolean overwrite = false;
					HttpUtils.download(task.getDownloadUrl(), f, overwrite, task.getContentLength(), task.getHttpClient());

					// Marks the URI finished, which hasUnfinishedUris in the manager reads.
					CacheManager.peekInstance().setUriState(Uri.parse(task.getUrlString()), true);

					if(cacheItem == null) {
						task.commitPartFile();
					} else {
						// Entries without ETags skip the comparison; for the rest, the stored
						// ETags for this key are cleared when the content changed or there was no
						// cached file to compare with.
						if(cacheItem.getETags().size() > 0) {
							if(task.exists()) {
								final byte[] cachedHash = Hash.MD5.digest(task.getCacheFile());
								final byte[] partHash = Hash.MD5.digest(task.getPartFile());
								// If either digest returns null, the ETags are kept.
								if(cachedHash != null && partHash != null && !Arrays.equals(cachedHash, partHash))
									store.clearETags(cacheItem.getKey());
							} else {
								store.clearETags(cacheItem.getKey());
							}
						}
						task.commitPartFile();
					}

					// The entry is saved only after the part file has been committed.
					if(cacheItem != null)
						store.saveEntry(cacheItem);

				} catch(InterruptedException | IllegalStateException | SocketTimeoutException ignored) { }
				catch(CacheException e) {
					logger.error(e);
				} catch(IOException e) {
					// On an I/O failure the partial file is deleted; a failure to delete it is
					// ignored.
					logger.warn(e);
					try {
						task.deletePartFile();
					} catch(CacheException ignored) { }
				}
				// Whatever the outcome, a download thread makes one attempt only.
				return;

			} else {
				try {
					// Waits until resumeDownload clears paused and notifies. paused is checked under
					// the lock, so a resume between the check and the wait is not lost.
					synchronized(lock) {
						while(paused)
							lock.wait();
					}
				} catch(InterruptedException e) {
					// An interrupt cancels a paused download: the flag is set again to end the loop.
					interrupt();
				}
			}
		}
		TrafficStats.clearThreadStatsTag();
	}

	public void pause() {
		// The flag is read only at the top of run()'s loop, before the download starts.
		paused = true;
	}

	public void resumeDownload() {
		paused = false;
		// wake the thread waiting in run()
		synchronized(lock) {
			lock.notifyAll();
		}
	}

	public boolean isPaused() {
		return paused;
	}
}
