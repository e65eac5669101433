/*
 * Runs a background manager thread that turns queued download requests into CacheDownloadThreads
 * and keeps at most maxThreads of them unpaused. enqueue() marks a URI unfinished and adds the
 * request to a static bounded deque from a helper thread. run() polls that deque and uses the
 * CacheDatabase to skip requests that are already cached, known 404s or already being downloaded;
 * otherwise it creates a thread, sorts all threads by priority and starts, resumes or pauses them.
 * A static CacheListener is told about batches and thread counts, and URLs containing the
 * datasource API path are left out of most of these counts. CleanupThread pauses the manager,
 * stops the downloads, deletes cached files and then resumes the manager.
 */
package unnamed;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.Nullable;

import com.mivonia.cache.CacheException;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CacheManager extends Thread {

	private static final AsyncLogger logger = LoggerConfig.getLogger(CacheManager.class);

	/**
	 * For example, 8 cores give 7 threads, while 1 or 2 cores give 2, so the value is never below
	 * 2.
	 */
	private static final int maxThreads = defaultThreadCount();

	private final CacheDatabase store;
	private final CopyOnWriteArrayList<CacheDownloadThread> threads;
	private final CopyOnWriteArraySet<Thread> helperThreads;
	/**
	 * Maps a URI to true once it is downloaded and to false while it is pending; the constructor
	 * wraps it in a synchronized map.
	 */
	private Map<Uri, Boolean> uriStates;

	private volatile boolean paused;
	private volatile boolean running;

	private static volatile CacheManager instance;
	private static final Object lock = new Object();

	/**
	 * Holds at most 3000 elements and is static, so it outlives one manager instance; the shutdown
	 * code in run() clears it.
	 */
	private final static BlockingDeque<DownloadElement> downloadQueue = new LinkedBlockingDeque<>(3000);
	private static CleanupThread cleanupThread;

	private static File rootDir = new File(FileUtils.getDirectoryPath(), "wwwroot");

	private static CacheListener listener;

	private static int defaultThreadCount() {
		int availableCpuCores = CpuInfo.getCoreCount();
		if(availableCpuCores <= 2)
			return 2;
		else
			return availableCpuCores - 1;
	}

	/**
	 * Uses double-checked locking on the volatile instance, and also replaces an instance whose
	 * running flag is false, for example after terminate().
	 */
	public static CacheManager getInstance(Context context) throws CacheException {
		if(instance == null) {
			synchronized(lock) {
				if(instance == null)
					instance = new CacheManager(context);
			}
		} else if(!instance.running) {
			synchronized(lock) {
				// Checks again under the lock, so two callers cannot both build a replacement.
				if(instance != null && !instance.running)
					instance = new CacheManager(context);
			}
		}
		return instance;
	}

	@Nullable
	public static CacheManager peekInstance() {
		// Returns null until getInstance has created a manager; it never creates one.
		return instance;
	}

	public static void setListener(CacheListener listener) {
		CacheManager.listener = listener;
	}

	public static void createRootDirectory() throws CacheException {
		if(rootDir != null && !rootDir.isDirectory()) {
			if(!rootDir.mkdirs())
				throw new CacheException("Error while creating root directory!");
		}
	}

	public static String getRootPath() {
		return rootDir.getAbsolutePath();
	}

	public static File getRootDir() {
		return rootDir;
	}

	/**
	 * The constructor starts the manager thread as its last step, so a manager only exists through
	 * getInstance and is already running when returned.
	 */
	private CacheManager(Context context) throws CacheException {
		super("CacheManager");

		store = CacheDatabase.getInstance(context);
		threads = new CopyOnWriteArrayList<>();
		helperThreads = new CopyOnWriteArraySet<>();
		// Written by the caller's, the manager's and the download threads.
		uriStates = Collections.synchronizedMap(new HashMap<>());
		paused = running = false;

		createRootDirectory();

		setPriority(MIN_PRIORITY);

		logger.debug(String.format("Starting CacheManager with maximum %s threads at the same time…", CacheManager.maxThreads));

		// Set before the thread runs, so getInstance does not replace a manager that is starting.
		running = true;
		start();
	}

	public void enqueue(DownloadElement element) {
		// The duplicate check and the add run on a helper thread; the element is dropped if the
		// manager has stopped or if an element with the same URL string is still waiting in the
		// queue.
		Thread addThread = new Thread(() -> {
			for(DownloadElement existing : downloadQueue) {
				if(!running || element.getUrlString().equals(existing.getUrlString()))
					return;
			}
			try {
				downloadQueue.add(element);
			} catch(IllegalStateException ex) {
				// When the queue is full, add throws, and then the whole queue is cleared and the
				// new element is not added.
				downloadQueue.clear();
			}
		}, SystemUtils.getTag(CacheManager.class, "DownloadElementAddThread"));
		// Marked unfinished before the element can reach the queue, so a quick finish or drop is
		// not overwritten afterwards.
		setUriState(Uri.parse(element.getUrlString()), false);
		helperThreads.add(addThread);
		addThread.start();
	}

	@Override
	@SuppressWarnings("ConstantConditions")
	public void run() {
		// batchUrls collects the URLs of the open batch; firstRun being true means no batch is
		// open.
		ArrayList<String> batchUrls = new ArrayList<>();
		boolean firstRun = true;

		try {
			loop:
			while(running && !isInterrupted()) {
				try {
					if(!paused) {
						if(running && !isInterrupted()) {
							// The 100 ms timeout lets the loop re-check running and the interrupt
							// flag while the queue is empty; an interrupt during the poll ends the
							// loop through the outer catch.
							DownloadElement element = downloadQueue.poll(100, TimeUnit.MILLISECONDS);
							boolean added = false;

							if(running && !isInterrupted()) {
								try {
									if(element != null) {
										if(element.isCode404())
											uriStates.remove(Uri.parse(element.getUrlString()));
										// Loads the stored record for this cache path, including
										// any 404 expiry used below.
										element.restoreFrom(store.getEntry(element.getCachePath()));

										if(element.isGoogleDrive()) {
											if(element.exists() || isUrlActive(element.getUrlString())) {
												store.updateLastAccessTime(element.getCachePath(), element.getCreatedTime());
												// This continue, like the others below, skips the
												// scheduling block for this pass; it runs again on a
												// later poll.
												continue;
											}
										}

										// A 404 that is still within its stored validity is
										// skipped without fetching metadata.
										if(element.isCode404() && element.getStoredValidUntil() > System.currentTimeMillis()) {
											uriStates.remove(Uri.parse(element.getUrlString()));
											store.updateLastAccessTime(element.getCachePath(), element.getCreatedTime());
											continue;
										}

										element.fetchMetadata();

										// A new 404 stays valid for one calendar day; a check at
										// 10:00 stores 10:00 of the next day, with month ends
										// handled by Calendar.
										if(element.isCode404()) {
											uriStates.remove(Uri.parse(element.getUrlString()));
											final Calendar calendar = Calendar.getInstance();
											calendar.setTimeInMillis(System.currentTimeMillis());
											calendar.add(Calendar.DATE, 1);
											store.update404(element.getCachePath(), calendar.getTimeInMillis(), element.getCreatedTime());
											continue;
										}

										// cacheItem stays null for Google Drive elements and when
										// no database element can be built, so the download thread
										// commits without any ETag checks.
										DatabaseElement cacheItem = null;

										if(!element.isGoogleDrive()) {
											cacheItem = element.createDatabaseElement();
											if(cacheItem != null) {
												cacheItem.setLastAccessTime(element.getCreatedTime());
												// attachToExisting returns true when a thread
												// already has an equal entry for this key, so no new
												// thread is made.
												if(attachToExisting(cacheItem))
													continue;
											} else {
												if(element.exists()) {
													setUriState(Uri.parse(element.getUrlString()), true);
													store.updateLastAccessTime(element.getCachePath(), element.getCreatedTime());
													continue;
												} else {
													// If a thread already downloads this URL, its
													// priority is raised to the new request's if that is
													// higher, the access time is updated, and the outer
													// loop moves on to the next element.
													for(CacheDownloadThread t : threads) {
														if(t.getTask().getUrlString().equals(element.getUrlString())) {
															if(element.getPriority().ordinal() > t.getTask().getPriority().ordinal())
																t.getTask().setPriority(element.getPriority());
															if(t.getCacheItem() != null) {
																t.getCacheItem().setLastAccessTime(element.getCreatedTime());
																continue loop;
															} else {
																store.updateLastAccessTime(element.getCachePath(), element.getCreatedTime());
																continue loop;
															}
														}
													}
													store.updateLastAccessTime(element.getCachePath(), element.getCreatedTime());
												}
											}
										} else {
											if(element.exists()) {
												store.updateLastAccessTime(element.getCachePath(), element.getCreatedTime());
												continue;
											}
										}

										// The new thread is added unstarted; the scheduling block
										// below starts it when it ranks within maxThreads.
										final CacheDownloadThread downloadThread = new CacheDownloadThread(element, cacheItem, store);
										downloadThread.setPriority(MIN_PRIORITY);
										threads.add(downloadThread);

										if(listener != null && !element.getUrlString().contains("public-api/datasource"))
											listener.onThreadAdded(1);

										// Only a non-datasource URL opens a batch, although
										// datasource URLs are still collected in batchUrls.
										if(firstRun && !element.getUrlString().contains("public-api/datasource")) {
											batchUrls.clear();
											firstRun = false;
											if(listener != null)
												listener.onBatchStarted();
										}

										batchUrls.add(element.getUrlString());
										added = true;
									}
								} catch(CacheException e) {
									// The element is dropped, so its URI is no longer awaited.
									uriStates.remove(Uri.parse(element.getUrlString()));
								}

								// Reschedules only when a thread finished or one was added. For
								// example, with maxThreads 3 and five sorted threads, positions 0
								// to 2 are started or resumed and positions 3 and 4 are paused if
								// they are alive; an unstarted thread beyond the limit stays
								// unstarted.
								if(!threads.isEmpty()) {
									if(removeFinishedThreads() != 0 || added) {
										final ArrayList<CacheDownloadThread> downloadThreads = new ArrayList<>(threads);
										Collections.sort(downloadThreads, threadComparator);
										threads.clear();
										threads.addAll(downloadThreads);
										int processorUsed = 0;
										for(CacheDownloadThread downloadThread : threads) {
											if(processorUsed < maxThreads) {
												if(downloadThread.getState().equals(Thread.State.NEW))
													downloadThread.start();
												if(downloadThread.isPaused())
													downloadThread.resumeDownload();
											} else if(downloadThread.isAlive() && !downloadThread.isPaused()) {
												downloadThread.pause();
											}
											processorUsed++;
										}
									}
								} else if(!firstRun) {
									int datasourceCount = 0;

									for(String s : batchUrls) {
										if(s.contains("/public-api/datasource"))
											datasourceCount++;
									}

									if(listener != null) {
										if(batchUrls.size() != datasourceCount)
											listener.onBatchFailed();
										else
											listener.onBatchSucceeded();
									}

									// Closes the batch, so the next non-datasource element opens a
									// new one.
									firstRun = true;
								}
								continue;
							}
						}
						// Reached when running became false or the thread was interrupted after
						// the poll.
						break;
					} else {
						// Waits until resumeProcessing clears paused; terminate() sets running to
						// false before it interrupts, so the loop then exits at its check.
						synchronized(lock) {
							try {
								while(paused)
									lock.wait();
							} catch(InterruptedException ignored) {
							}
						}
					}
				} catch(IllegalStateException | IllegalThreadStateException ignored) { }
			}
		} catch(InterruptedException ignored) { }

		// kill all threads to shut down
		for(Thread t : helperThreads)
			t.interrupt();

		// The queue is static, so clearing it keeps stale requests from reaching the next manager.
		synchronized(downloadQueue) {
			downloadQueue.clear();
		}

		for(CacheDownloadThread t : threads)
			t.interrupt();

		for(CacheDownloadThread t : threads) {
			if(t.isInterrupted()) {
				try {
					t.join();
				} catch(InterruptedException ignored) { }
			}
		}

		// Reports every thread still in the list as removed, then empties the list.
		final int count = threads.size();
		threads.clear();
		if(listener != null)
			listener.onThreadsRemoved(count);
	}

	/**
	 * Matches any tracked thread with this URL, whether unstarted, running or finished but not yet
	 * removed.
	 */
	private boolean isUrlActive(String urlString) {
		for(CacheDownloadThread thread : threads) {
			if(thread.getTask().getUrlString().equals(urlString))
				return true;
		}
		return false;
	}

	@SuppressWarnings("all")
	private boolean attachToExisting(DatabaseElement element) {
		int threadIndex = -1;
		final int threadCount = threads.size();
		boolean skip = false;
		for(int i = 0; i < threadCount; i++) {
			final CacheDownloadThread t = threads.get(i);
			if(t.getCacheItem() != null && t.getCacheItem().getKey().equals(element.getKey())) {
				if(!t.getCacheItem().equals(element)) {
					threadIndex = i;
					skip = true;
					if(t.isAlive()) {
						t.interrupt();
						try {
							t.join();
						} catch(InterruptedException ignored) { }
					}
					try {
						t.getTask().deleteCacheFile();
						t.getTask().deletePartFile();
					} catch(CacheException ignored) { }
					break;
				} else {
					t.getCacheItem().setLastAccessTime(element.getLastAccessTime());
					skip = true;
				}
			}
		}
		if(threadIndex != -1) {
			try {
				CacheDownloadThread t = threads.get(threadIndex);
				if(listener != null && !t.getTask().getUrlString().contains("public-api/datasource"))
					listener.onThreadsRemoved(1);
				threads.remove(threadIndex);
			} catch(IndexOutOfBoundsException e) {
				logger.error(e);
			}
			return false;
		}
		return skip;
	}

	/**
	 * Removes terminated threads and returns how many were removed; the listener hears the count
	 * only if at least one of them was not a datasource URL, and the count still includes the
	 * datasource ones.
	 */
	private int removeFinishedThreads() {
		final List<CacheDownloadThread> finishedThreads = new ArrayList<>();
		boolean allDatasource = true;

		for(CacheDownloadThread thread : threads) {
			switch(thread.getState()) {
				case TERMINATED:
					if(!thread.getTask().getUrlString().contains("/public-api/datasource"))
						allDatasource = false;
					finishedThreads.add(thread);
					break;
			}
		}

		final int count = finishedThreads.size();

		threads.removeAll(finishedThreads);

		if(listener != null && !allDatasource)
			listener.onThreadsRemoved(count);

		return finishedThreads.size();
	}

	/**
	 * Higher priority ordinal sorts first. Equal priorities are ordered by state: runnable unpaused
	 * threads, then runnable paused ones, then threads that are not runnable (new or waiting).
	 */
	private final Comparator<CacheDownloadThread> threadComparator = (first, second) -> {
		if(first.getTask().getPriority().ordinal() > second.getTask().getPriority().ordinal())
			return -1;
		if(first.getTask().getPriority().ordinal() < second.getTask().getPriority().ordinal())
			return 1;
		if(first.getState().equals(Thread.State.RUNNABLE)) {
			if(!first.isPaused()) {
				if(second.getState().equals(Thread.State.RUNNABLE) && !second.isPaused())
					return 0;
				else
					return -1;
			} else {
				if(second.getState().equals(Thread.State.RUNNABLE) && !second.isPaused())
					return 1;
				if(second.getState().equals(Thread.State.RUNNABLE) && second.isPaused())
					return 0;
				else
					return -1;
			}
		} else {
			if(!second.getState().equals(Thread.State.RUNNABLE))
				return 0;
			else
				return 1;
		}
	};

	public void terminate() {
		// Clearing running lets getInstance build a replacement, and the interrupts wake the
		// manager from a poll or a wait.
		if(isRunning()) {
			logger.debug("Terminating CacheManager…");
			running = false;
			instance.stopCleanup();
			instance.interrupt();
			interrupt();
		}
	}

	public boolean isRunning() {
		return running;
	}

	/**
	 * Returns true while any URI is still false. Otherwise it empties the map and returns false,
	 * so {a: true, b: false} gives true and {a: true} clears the map.
	 */
	public boolean hasUnfinishedUris() {
		if(uriStates != null) {
			// Iterating a synchronizedMap requires holding its lock.
			synchronized(uriStates) {
				for(Map.Entry<Uri, Boolean> e : uriStates.entrySet()) {
					if(!e.getValue())
						return true;
				}

				if(!uriStates.isEmpty())
					clearUriStates();

				return false;
			}
		}

		return true;
	}

	public void setUriState(Uri uri, Boolean state) {
		if(uriStates != null)
			uriStates.put(uri, state);
	}

	public void clearUriStates() {
		if(uriStates != null)
			uriStates.clear();
	}

	public void pause() {
		paused = true;
	}

	/**
	 * Called from CleanupThread's run(), so a cleanup undoes the pause that clean() sets.
	 */
	private void resumeProcessing() {
		paused = false;
		synchronized(lock) {
			lock.notifyAll();
		}
	}

	public void startCleanup() {
		// Starts a new cleanup only when none is active, because cleanupThread is static and
		// shared.
		if(cleanupThread == null || !cleanupThread.active || cleanupThread.isInterrupted()) {
			cleanupThread = new CleanupThread();
			cleanupThread.start();
		}
	}

	/**
	 * With a positive size, only files smaller than that size are deleted.
	 */
	public void startTimedCleanup(long maxFileSize) {
		if(cleanupThread == null || !cleanupThread.active || cleanupThread.isInterrupted()) {
			cleanupThread = new CleanupThread(maxFileSize);
			cleanupThread.start();
		}
	}

	public void stopCleanup() {
		if(cleanupThread != null && cleanupThread.active)
			cleanupThread.cancel();
	}

	/**
	 * Blocks the caller for the given delay in milliseconds, then cancels the cleanup if it is
	 * still active.
	 */
	public void cleanupAfter(long delay) {
		startCleanup();
		try {
			Thread.sleep(delay);
		} catch(Exception ignored) { }
		stopCleanup();
	}

	public final class CleanupThread extends Thread implements Runnable {

		private volatile boolean active;
		/**
		 * Any value of 0 or less means clear the whole root directory and database.
		 */
		private long maxFileSize;

		CleanupThread() {
			this(-1);
		}

		CleanupThread(long maxFSize) {
			super(SystemUtils.getTag(CleanupThread.class));
			maxFileSize = maxFSize;
			active = false;
		}

		@Override
		public synchronized void start() {
			// active marks a started cleanup so the start methods do not launch a second one. It is
			// set before the thread runs, which checks it.
			active = true;
			super.start();
		}

		/**
		 * The manager is resumed however the cleanup ends, also when cancelled or ended early.
		 */
		@Override
		public void run() {
			try {
				clean();
			} finally {
				resumeProcessing();
				active = false;
			}
		}

		@SuppressWarnings("all")
		private void clean() {
			if(rootDir != null && rootDir.isDirectory()) {
				clearUriStates();
				pause();

				// Interrupts every live download, then gives each one up to 3 s to end; a cancel
				// during the wait makes clean() return early.
				for(CacheDownloadThread t : threads) {
					if(t.isAlive())
						t.interrupt();
				}
				for(CacheDownloadThread t : threads) {
					if(active && !isInterrupted() && isAlive()) {
						try {
							t.join(3000);
						} catch(InterruptedException ignored) { }
					} else {
						return;
					}
				}

				final int size = threads.size();
				boolean allDatasource = true;

				for(CacheDownloadThread t : threads) {
					if(!t.getTask().getUrlString().contains("/public-api/datasource"))
						allDatasource = false;
				}

				// The thread list is emptied even for threads that did not end within their 3 s.
				threads.clear();

				if(listener != null && !allDatasource)
					listener.onThreadsRemoved(size);

				if(active && !isInterrupted() && isAlive()) {
					try {
						if(maxFileSize > 0) {
							final Collection<File> filesToDelete = FileUtils.listFilesRecursive(rootDir, file -> file.length() < maxFileSize);
							// Maps each file back to its path below the root; for example,
							// wwwroot/img/a.png gives /img/a.png for store.removeFiles.
							final Pattern pattern = Pattern.compile(rootDir.getAbsolutePath() + "(.*)");
							final List<String> urlPaths = new ArrayList<>();
							for(File file : filesToDelete) {
								if(active && !isInterrupted() && isAlive()) {
									final Matcher m = pattern.matcher(file.getAbsolutePath());
									if(m.matches()) {
										urlPaths.add(m.group(1));
										FileUtils.deletePath(file, true, rootDir);
									}
								} else {
									// A cancel stops deleting midway, and the database records for
									// files already deleted are then not removed.
									return;
								}
							}
							store.removeFiles(urlPaths);
						} else {
							FileUtils.clearDirectory(rootDir);
							store.clearAll();
						}

						// Queued requests are dropped, because they may refer to files that were
						// just deleted.
						downloadQueue.clear();
					} catch(InterruptedException ignored) { }

					if(listener != null)
						listener.onCleanupFinished();
				} else {
					return;
				}
			}
		}

		void cancel() {
			// Clearing active lets a start method launch a new cleanup, and the finally block in
			// run() still resumes the manager.
			if(active) {
				interrupt();
				active = false;
			}
		}
	}
}
