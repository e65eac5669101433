/*
 * Runs an application update on its own thread, configured through UpdateBuilder. When a version
 * header name is set, run first sends a GET to the apk URL and reads the remote version from that
 * header. It compares this with the installed version, taken from the builder or else from
 * PackageManager, and with an optional limit, and reports the outcome to the available listener.
 * It then downloads to a temporary file and renames it to update.apk; the completion listener
 * fires only if the rename succeeds. cancel clears running and interrupts; run checks this before
 * the request and again before the download, and it restores the thread name on every exit.
 */
package unnamed;

import okhttp3.Request;
import okhttp3.Response;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.File;

/**
 * Thread that downloads an application update apk into the files directory,
 * optionally only when the remote version is newer than the installed one.
 */
public class ApplicationUpdater extends Thread implements Runnable
{
	private static final AsyncLogger LOG = LoggerConfig.getLogger(ApplicationUpdater.class);
	
	private final Context context;
	private final String apkUrl;
	/**
	 * When null, the version check is skipped and the apk is always downloaded.
	 */
	private String versionHeader;
	private String installedVersion;
	private boolean forceUpdate;
	private boolean showDialog;
	/**
	 * Volatile because cancel clears it from another thread while run reads it.
	 */
	private volatile boolean running;
	private UpdateAvailableListener availableListener;
	private UpdateCompletionListener completionListener;
	/**
	 * "0" blocks every update; any other value is the highest update version still allowed.
	 */
	private String disabledVersion;
			
	private ApplicationUpdater(@NonNull final Context context, 
							   @NonNull final String apkUrl,
							   @Nullable final String versionHeader,
							   @Nullable final String installedVersion,
							   final boolean forceUpdate,
							   final boolean showDialog,
							   @Nullable final UpdateAvailableListener availableListener,
	                           @NonNull final UpdateCompletionListener completionListener,
	                           @Nullable final String disabledVersion) {
		this.context = context;
		this.apkUrl = apkUrl;
		this.versionHeader = versionHeader;
		this.installedVersion = installedVersion;
		this.forceUpdate = forceUpdate;
		this.showDialog = showDialog;
		this.availableListener = availableListener;
		this.completionListener = completionListener;
		this.running = false;
		this.disabledVersion = disabledVersion;
		
		setPriority(Thread.MAX_PRIORITY);
	}
	
    @SuppressLint("SetWorldReadable")
    @Override
	public void run()
	{
    	// Because running only becomes true here, a cancel issued before the thread starts is
    	// ignored.
    	running = true;    	
    	
    	// save old thread name
    	final String oldName = Thread.currentThread().getName();
    	Thread.currentThread().setName("UpdateTask");
    	
    	// update.apk should contain latest version of application
    	final File target = new File(context.getFilesDir(), "update.apk");
    	// Stays null when no header check runs, and that null is what onUpdateCompleted receives.
    	String updateVersion = null;    	

    	if (versionHeader != null)
    	{    		
            Response response = null;
            
    		try
    		{
	    		LOG.debug("Update url: " + apkUrl);
	
	            final Request request = new Request.Builder()
	            	.url(apkUrl)
	            	.get()
	            	.build();
	            
	            // isAlive is false unless this thread was started, so calling run directly exits
	            // here.
	            if (!(running && isAlive()) || isInterrupted())
	            {
	            	Thread.currentThread().setName(oldName);
	            	return;
	            }
	            
	            // Requests the same URL as the download, only to read headers; the body is closed
	            // in finally without being read.
	            response = HttpUtils.shortTimeoutClient().newCall(request).execute();
	            // With the header missing, run logs a warning and stops without calling any
	            // listener.
	            updateVersion = response.header(versionHeader, null);
	            
				if (updateVersion == null)
				{
					LOG.warn("Error getting update version!");
					Thread.currentThread().setName(oldName);
					return;
				}
	    		
	    		final String thisVersion;
	    		
	    		if (installedVersion != null)    			
	    			thisVersion = installedVersion;
	    		else
	    		{
		    		final PackageInfo packageInfo = context.getApplicationContext().getPackageManager().
		    			getPackageInfo(context.getApplicationContext().getPackageName(), 0);	    		
		    		
		    		// versionName can be null, which the next check turns into an abort.
		    		thisVersion = packageInfo.versionName;
	    		}
	    		
	    		if (thisVersion == null)
				{
					LOG.warn("Error getting installed version!");
					Thread.currentThread().setName(oldName);
					return;
				}	
	    		
	    		// Version throws for strings with fewer than four dotted numbers, e.g. "1.2.3";
	    		// the outer catch then cancels the update without telling any listener.
	    		final Version thisVersionObj = new Version(thisVersion);
	    		final Version updateVersionObj = new Version(updateVersion);

	    		if (disabledVersion != null && !disabledVersion.isEmpty())
	    		{
	    			// Exceptions serve to route both blocking cases, and an unparsable limit, to
	    			// the same log-and-report-false path.
	    			try
	    			{
	    				if (disabledVersion.equals("0"))
	    					throw new Exception("Application update fully disabled");
	    				
	    				if (updateVersionObj.compareVersions(new Version(disabledVersion)) > 0)
	    					throw new Exception("Application disabled, version limit: " + disabledVersion);
	    			}
	    			catch (Exception e)
	    			{
	    				LOG.warn(e.getMessage());
	            		if (availableListener != null) availableListener.onUpdateAvailable(false);
	            		
						Thread.currentThread().setName(oldName);					
						return;
	    			}
	    		}
	    		
	    		// An update that is equal to or older than the installed version is reported as
	    		// unavailable.
	    		if (updateVersionObj.compareVersions(thisVersionObj) <= 0)
	    		{
	    			LOG.debug("No need to update application.");
	        		if (availableListener != null) availableListener.onUpdateAvailable(false);
	        		
					Thread.currentThread().setName(oldName);					
					return;
	    		}
	    		
        		if (availableListener != null) availableListener.onUpdateAvailable(true);
    		}
    		catch (Exception e)
    		{
    			// Any failure here, including network errors, cancels the whole update, download
    			// included.
    			LOG.warn("Error checking update version: " + e.getMessage() + ", updating cancelled.");
    			Thread.currentThread().setName(oldName);
    			return;
    		}
    		finally
    		{
    			if (response != null)
    				response.close();
    		}
    	}
    	    	
    	// Also the first cancellation check when no version header is set.
    	if (!(running && isAlive()) || isInterrupted())
    	{
    		Thread.currentThread().setName(oldName);
    		return;
    	}

    	// Downloading to a separate file keeps a partial download from ever appearing as
    	// update.apk.
    	final File targetTemp = new File(context.getFilesDir(), "update.apk.part");

        try
        {
            HttpUtils.download(apkUrl, targetTemp, false, -1L,
	        	HttpUtils.longTimeoutClient());
	        	
		    // When the rename fails or the download throws, no listener is called and the error is
		    // swallowed.
		    if (targetTemp.renameTo(target))
			    completionListener.onUpdateCompleted(updateVersion);
        }
        catch (InterruptedException ex) { }
        catch (Exception ex) { }

        Thread.currentThread().setName(oldName);
	}    
    
    /**
     * Only acts once run has started; interrupt lets the blocking download or request notice
     * cancellation.
     */
    public void cancel()
    {
    	if (running)
    	{
    		running = false;
    		interrupt();
    	}
    }
    
    /**
     * Defaults: no version header, no installed version, no version limit, forceUpdate false,
     * showDialog true.
     */
    public static class UpdateBuilder
    {
    	private final Context context;
    	private final String apkUrl;
    	private String versionHeader;
    	private String installedVersion;
    	private boolean forceUpdate;
    	private boolean showDialog;
		private UpdateAvailableListener listener;
		private UpdateCompletionListener completionListener;
		private String disabledVersion;
    			
    	public UpdateBuilder(@NonNull final Context context, 
    			@NonNull final String apkUrl, @NonNull final UpdateCompletionListener completionListener)
    	{
    		this.context = context;
    		this.apkUrl = apkUrl;
    		versionHeader = null;
    		installedVersion = null;
    		forceUpdate = false;
    		showDialog = true;
    		this.completionListener = completionListener;    		
    		disabledVersion = null;
    	}
    	
    	/**
    	 * Sets the name of the response header that holds the version.
    	 * @param header
    	 * @return this builder
    	 */
    	public UpdateBuilder setVersionHeader(@Nullable final String header)    	
    	{
    		// Passing a null listener also clears any listener set earlier by
    		// setVersionHeaderWithListener.
    		return setVersionHeaderWithListener(header, null);
    	}
    	
    	/**
    	 * Sets the name of the response header that holds the version.
    	 * @param header
    	 * @return this builder
    	 */
    	public UpdateBuilder setVersionHeaderWithListener(@Nullable final String header, 
    		@Nullable final UpdateAvailableListener listener)
    	{
    		versionHeader = header;
    		
    		this.listener = listener;    		
    		return this;
    	}
    	
    	/**
    	 * Sets the force update flag.
    	 * @param forceUpdate
    	 * @return this builder
    	 */
    	public UpdateBuilder setForceUpdate(boolean forceUpdate)
    	{
    		this.forceUpdate = forceUpdate;
    		return this;
    	}
    	
    	/**
    	 * Sets the show dialog flag.
    	 * @param showDialog
    	 * @return this builder
    	 */
    	public UpdateBuilder setShowDialog(boolean showDialog)
    	{
    		this.showDialog = showDialog;
    		
    		return this;
    	}
    	
    	/**
    	 * Sets the installed version.
    	 * @param installedVersion
    	 * @return this builder
    	 */
    	public UpdateBuilder setInstalledVersion(String installedVersion)
    	{
    		this.installedVersion = installedVersion;    		
    		return this;
    	}
    	
    	/**
    	 * Sets the disabled version limit.
    	 * @param disabledVersion
    	 * @return this builder
    	 */
    	public UpdateBuilder setDisabledVersion(String disabledVersion)
    	{
    		this.disabledVersion = disabledVersion;
    		return this;
    	}
    	
    	/**
    	 * Creates a new ApplicationUpdater.
    	 * @return the new updater
    	 */
    	public ApplicationUpdater build()
    	{
    		return new ApplicationUpdater(context, apkUrl, versionHeader, installedVersion,
    			forceUpdate, showDialog, listener, completionListener, disabledVersion);
    	}
    }
    
    public interface UpdateAvailableListener
    {
    	/**
    	 * Called with false when the update is blocked or not newer, and with true just before the
    	 * download starts.
    	 */
    	void onUpdateAvailable(boolean available);
    }
    
    public interface UpdateCompletionListener
    {
    	/**
    	 * The version is the header value, or null when no version check ran.
    	 */
    	void onUpdateCompleted(String version);
    }
}
