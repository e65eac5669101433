/*
 * Runs camera-based face and barcode tracking as an Android service. Each start command checks the
 * camera permission, parses the resolution and settings from intent extras, drops any earlier
 * camera source and calls startTracking. startTracking builds one Mobile Vision detector per
 * requested mode over ObjectBox boxes, opens a CameraSource and schedules two periodic tasks on a
 * single-thread executor. The source reaches a preview subscriber through an EventBus CameraConfig
 * event, and the service starts the camera itself only when the preview is off. A missing or
 * invalid setting logs and stops the service through reportBadConfiguration, and onDestroy
 * releases the camera, hides the preview, shuts the executor down and closes the boxes' thread
 * resources.
 */
package com.mivonia.velnonor.client.services.tracking;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.MultiDetector;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.google.android.gms.vision.face.FaceDetector;
import com.mivonia.velnonor.client.services.tracking.barcode.BarcodeTrackerEntity;
import com.mivonia.velnonor.client.services.tracking.face.FaceTrackerEntity;

import io.objectbox.Box;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import unnamed.AsyncLogger;
import unnamed.BarcodeTrackerFactory;
import unnamed.CameraConfig;
import org.greenrobot.eventbus.EventBus;
import unnamed.FaceTrackerFactory;
import unnamed.LoggerConfig;
import unnamed.ObjectBoxManager;
import unnamed.StatsUploadTask;
import unnamed.SystemUtils;
import unnamed.TrackingConfig;
import unnamed.TrackingUploader;

public class TrackerService extends Service {
    private static final AsyncLogger logger = LoggerConfig.getLogger(TrackerService.class);
    /**
     * Created on the first start and kept across later start commands; its single thread runs both
     * periodic tasks, so they never run at the same time.
     */
    private ScheduledExecutorService executor;
    private CameraSource cameraSource;
    /**
     * Set only for requested modes: a box from an earlier start stays assigned, and a mode never
     * requested leaves null, which is passed as null to the periodic tasks.
     */
    private Box<FaceTrackerEntity> faceTrackers;
    private Box<BarcodeTrackerEntity> barcodeTrackers;
    /**
     * Handles of the two periodic tasks, kept so that a repeated start command can cancel them
     * before it schedules new ones.
     */
    private ScheduledFuture<?> processFuture;
    private ScheduledFuture<?> reportFuture;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Used only as a started service, so binding yields no binder.
        return null;
    }

    @Override
    public void onCreate() {
        logger.debug("onCreate-Begin");
        super.onCreate();
        // From Android O a started service must call startForeground soon after it starts, and the
        // notification id passed must not be zero.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(4, SystemUtils.buildServiceNotification(this, TrackerService.class));
        }
        logger.debug("onCreate-End");
    }

    @Override
    public void onDestroy() {
        logger.debug("onDestroy-Begin");
        // The camera and the detectors are let go first, as a new start command does. Then any
        // preview subscriber is told to hide before the tasks and stores go away; the event
        // carries no camera source.
        if (cameraSource != null) {
            cameraSource.release();
        }
        EventBus.getDefault().post(new CameraConfig.CameraConfigBuilder().setShowPreview(false).build());
        SystemUtils.shutdownExecutor(executor);

        // A box is null when its mode was never requested, so each one is checked.
        if (faceTrackers != null) {
            faceTrackers.closeThreadResources();
        }
        if (barcodeTrackers != null) {
            barcodeTrackers.closeThreadResources();
        }
        logger.debug("onDestroy-End");
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent is null when the system restarts this sticky service after killing it, so
        // such a restart, like a missing camera permission, stops the service.
        if (intent != null && ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {

            // Expects WIDTHxHEIGHT: "1280x720" gives 1280 and 720, while "1280" alone throws
            // ArrayIndexOutOfBoundsException and "axb" throws NumberFormatException, and either
            // one stops the service.
            final String[] resolutionSplitted = intent.getStringExtra("cameraResolution").split("x");
            int resolutionX = 0, resolutionY = 0;
            try {
                resolutionX = Integer.valueOf(resolutionSplitted[0]);
                resolutionY = Integer.valueOf(resolutionSplitted[1]);
            } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
                logger.error("Cannot parse resolution!");
                stopSelf();
                return START_STICKY;
            }

            // Defaults for absent extras are 15 fps, a moving-average length of 10, 300 between
            // data sends, 30000 between reports, and preview and face highlighting off; both
            // delays are scheduled in milliseconds.
            final TrackingConfig trackingConfig = new TrackingConfig.TrackingConfigBuilder()
                    .setTrackingModes(intent.getStringArrayListExtra("trackerMode"))
                    .setOutputConfigs(intent.getParcelableArrayListExtra("events"))
                    .setCameraFps(intent.getIntExtra("cameraFps", 15))
                    .setMovingAvgLength(intent.getIntExtra("mavglength", 10))
                    .setSendDataToContentDelay(intent.getIntExtra("sendToContentDelay", 300))
                    .setReportDelay(intent.getIntExtra("reportDelay", 30000))
                    .setReportUrl(intent.getStringExtra("reportUrl"))
                    .setResX(resolutionX)
                    .setResY(resolutionY)
                    .setHighlightFaces(intent.getBooleanExtra("showFaces", false))
                    .setShowPreview(intent.getBooleanExtra("showPreview", false))
                    .build();

            // A repeated start command replaces the camera, so the old source is released before a
            // new one is built.
            if (cameraSource != null) {
                cameraSource.release();
                cameraSource = null;
            }

            EventBus eventBus = EventBus.getDefault();
            // The event is posted only when a preview is registered, and its false flag makes a
            // shown preview hide and release its view before the new source is announced.
            if (eventBus.hasSubscriberForEvent(CameraConfig.class)) {
                eventBus.post(new CameraConfig.CameraConfigBuilder().setShowPreview(false).setCameraSource(cameraSource).build());
            }

            startTracking(trackingConfig);

        } else {
            logger.error("Camera permission is missing!");
            stopSelf();
        }
        return START_STICKY;
    }

    /**
     * The permission lint warning is suppressed because onStartCommand checks the camera
     * permission before it calls this method.
     */
    @SuppressLint("MissingPermission")
    private void startTracking(TrackingConfig trackingConfig) {
        Detector detector = null;
        List<String> tModes = trackingConfig.getTrackingModes();
        // A null or empty mode list leaves nothing to detect and ends in reportBadConfiguration.
        if (tModes != null && !tModes.isEmpty()) {
            MultiDetector.Builder detectorBuilder = new MultiDetector.Builder();
            for (String modeName : tModes) {
                // Mode names other than face and barcode are skipped. The MultiProcessor makes one
                // tracker per detected face through the factory, and ALL_CLASSIFICATIONS adds the
                // smiling and eyes-open probabilities.
                if (modeName.equals("face")) {
                    faceTrackers = ObjectBoxManager.getStore().boxFor(FaceTrackerEntity.class);
                    FaceDetector faceDetector = new FaceDetector.Builder(this)
                            .setClassificationType(FaceDetector.ALL_CLASSIFICATIONS)
                            .build();
                    faceDetector.setProcessor(new MultiProcessor.Builder<>(new FaceTrackerFactory(this, trackingConfig, faceTrackers)).build());
                    detectorBuilder.add(faceDetector);
                } else if (modeName.equals("barcode")) {
                    barcodeTrackers = ObjectBoxManager.getStore().boxFor(BarcodeTrackerEntity.class);
                    BarcodeDetector barcodeDetector = new BarcodeDetector.Builder(this)
                            .setBarcodeFormats(Barcode.ALL_FORMATS)
                            .build();
                    barcodeDetector.setProcessor(new MultiProcessor.Builder<>(new BarcodeTrackerFactory(this, barcodeTrackers)).build());
                    detectorBuilder.add(barcodeDetector);
                }
            }

            // The MultiDetector passes each camera frame to every detector added above.
            detector = detectorBuilder.build();
            if (detector != null) {
                // A detector is not operational while Play services is still downloading its
                // native code; tracking is set up anyway and detects nothing until that download
                // finishes.
                if (!detector.isOperational()) {
                    logger.warn("Detector is not ready yet! Downloading native libraries…");
                }

                if (trackingConfig.getCameraFps() == null || trackingConfig.getResX() == null || trackingConfig.getResY() == null) {
                    reportBadConfiguration();
                } else {
                    //Setup CameraSource
                    int facing = SystemUtils.getCameraFacing(this);
                    // The fps and the preview size are only requests: CameraSource picks the
                    // closest values the camera supports, so 1280x720 may come back as another
                    // size.
                    cameraSource = new CameraSource.Builder(this, detector)
                            .setFacing(facing)
                            .setRequestedFps(trackingConfig.getCameraFps())
                            .setRequestedPreviewSize(trackingConfig.getResX(), trackingConfig.getResY())
                            .build();
                    //Start the camera directly when no preview is shown
                    try {
                        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) ==
                                com.google.android.gms.common.ConnectionResult.SUCCESS) {
                            // When showPreview is false the service starts the camera with no
                            // view. When it is true the camera stays stopped so that CameraPreview
                            // can start it on its surface after the event below. A null flag
                            // counts as a bad configuration.
                            if (cameraSource != null && trackingConfig.getShowPreview() != null && !trackingConfig.getShowPreview()) {
                                cameraSource.start();
                            } else if (trackingConfig.getShowPreview() == null) {
                                reportBadConfiguration();
                                logger.error("ASD1");
                            }
                        } else {
                            logger.error("Google PlayServices Api is not available!");
                            stopSelf();
                        }
                    } catch (IOException e) {
                        logger.error(e);
                    } catch (RuntimeException e) {
                        logger.error(e);
                        if (cameraSource != null) {
                            cameraSource.release();
                            cameraSource = null;
                        }
                    }

                    // Carries the real source and the preview flag, so a subscribed preview can
                    // show it and start it.
                    if (cameraSource != null) {
                        EventBus eventBus = EventBus.getDefault();
                        if (eventBus.hasSubscriberForEvent(CameraConfig.class)) {
                            eventBus.post(new CameraConfig.CameraConfigBuilder().setShowPreview(trackingConfig.getShowPreview()).setCameraSource(cameraSource).build());
                        }
                    }

                    if (executor == null) {
                        executor = Executors.newSingleThreadScheduledExecutor();
                    }

                    // cancel(false) lets a running iteration finish instead of interrupting it;
                    // the tasks are then scheduled again with the new settings.
                    if (processFuture != null) {
                        processFuture.cancel(false);
                    }
                    if (reportFuture != null) {
                        reportFuture.cancel(false);
                    }
                    // Each task first runs after one full period: with the defaults the uploader
                    // runs at 300 ms, then 600 ms and so on, and the stats task runs every 30 s.
                    if (trackingConfig.getSendDataToContentDelay() == null || trackingConfig.getReportDelay() == null) {
                        reportBadConfiguration();
                    } else {
                        processFuture = executor.scheduleAtFixedRate(
                                new TrackingUploader(trackingConfig, faceTrackers, barcodeTrackers),
                                trackingConfig.getSendDataToContentDelay(), trackingConfig.getSendDataToContentDelay(), TimeUnit.MILLISECONDS);

                        reportFuture = executor.scheduleAtFixedRate(
                                new StatsUploadTask(trackingConfig.getReportUrl(), faceTrackers),
                                trackingConfig.getReportDelay(), trackingConfig.getReportDelay(), TimeUnit.MILLISECONDS);
                    }
                }
                logger.verbose("Tracking started!");
            }
        } else {
            reportBadConfiguration();
        }
    }

    /**
     * stopSelf only asks for shutdown, so callers run on to their end, and onDestroy does the
     * cleanup later.
     */
    private void reportBadConfiguration() {
        logger.error("Sensor configuration is not appropriate!");
        stopSelf();
    }
}
