/*
 * A panel of status texts showing device name, server URL, local IP addresses, WebView version,
 * sync source and caching progress. Each constructor inflates device_info_view into this layout
 * and looks up its children. Outside code calls the update methods, while sync status and WebView
 * version arrive as sticky EventBus events as long as the view is attached, so a version posted by
 * ContentView before attachment is still shown. Server, IP, version, uptime and system time appear
 * only with LOGGING_ENABLED off, and the MAC line only with verbose logging.
 */
package com.mivonia.velnonor.client.modes.display.views.utils;

import android.content.Context;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.digitalpixel.client.R;
import com.mivonia.velnonor.client.VelnonorApplication;
import com.mivonia.velnonor.client.backend.Backend;
import com.mivonia.velnonor.client.sync.UdpTimeSyncService;

import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.ThreadMode;

import unnamed.BuildConstants;
import org.greenrobot.eventbus.EventBus;
import unnamed.HttpUtils;
import unnamed.LoggerConfig;
import org.greenrobot.eventbus.Subscribe;

public class DeviceInfoView extends LinearLayout {

    private BorderedTextView macView;
    private BorderedTextView nameView;
    private BorderedTextView serverView;
    private BorderedTextView ipView;
    private BorderedTextView webViewVersionView;
    private BorderedTextView cachingCountView;
    private ProgressBar cachingBar;
    /**
     * Last non-null MAC from a sync status event, kept so later events without one still show the
     * source.
     */
    private String syncSource;

    public DeviceInfoView(Context context) {
        super(context);
        LayoutInflater.from(getContext()).inflate(R.layout.device_info_view, this);
        initViews();
    }

    public DeviceInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(getContext()).inflate(R.layout.device_info_view, this);
        initViews();
    }

    public DeviceInfoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(getContext()).inflate(R.layout.device_info_view, this);
        initViews();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        EventBus.getDefault().unregister(this);
        super.onDetachedFromWindow();
    }

    private void initViews() {
        cachingCountView = findViewById(R.id.cachingCount);
        cachingBar = findViewById(R.id.cachingBar);

        webViewVersionView = findViewById(R.id.webViewVersion);
        ipView = findViewById(R.id.ip);
        serverView = findViewById(R.id.server);
        nameView = findViewById(R.id.name);

        // macView stays null unless verbose logging is on, and displaySyncStatus checks for that
        // before writing.
        if (LoggerConfig.verboseEnabled) {
            macView = findViewById(R.id.mac);
            macView.setVisibility(View.VISIBLE);
        }

        // The editor preview shows a half-filled sample bar.
        if (isInEditMode()) {
            cachingCountView.setText(getContext().getString(R.string.view_caching_bar_text, 0, 0));
            cachingBar.setMax(100);
            cachingBar.setProgress(50);
            cachingBar.setVisibility(View.VISIBLE);
        } else if (!BuildConstants.LOGGING_ENABLED) {
            findViewById(R.id.uptime).setVisibility(View.VISIBLE);
            findViewById(R.id.systemTime).setVisibility(View.VISIBLE);
        }
    }

    /**
     * An activationCode wins over deviceName, also makes the whole panel visible and stores
     * showDeviceInfo as true; with neither key the name line is emptied and hidden.
     */
    public void updateDeviceName() {
        if (nameView != null) {
            String code = VelnonorApplication.preferences.getString("activationCode", null);
            if (code != null) {
                nameView.setText(code);
                nameView.setVisibility(VISIBLE);
                setVisibility(VISIBLE);
                VelnonorApplication.preferences.edit().putBoolean("showDeviceInfo", true).apply();
            } else {
                String name = VelnonorApplication.preferences.getString("deviceName", null);
                if (name != null) {
                    nameView.setText(name);
                    nameView.setVisibility(VISIBLE);
                } else {
                    nameView.setText("");
                    nameView.setVisibility(GONE);
                }
            }
        }
    }

    public void updateServer() {
        if (!BuildConstants.LOGGING_ENABLED && serverView != null && Backend.getServerUrl() != null) {
            // Off the main thread the change is posted to the view's thread, since Android views
            // may only be changed there; on the main thread it applies at once.
            if (Looper.myLooper() != Looper.getMainLooper()) {
                serverView.post(() -> {
                    serverView.setText(Backend.getServerUrl());
                    serverView.setVisibility(VISIBLE);
                });
            } else {
                serverView.setText(Backend.getServerUrl());
                serverView.setVisibility(VISIBLE);
            }
        }
    }

    public void updateIp() {
        if (!BuildConstants.LOGGING_ENABLED && ipView != null) {
            // When no address comes back the shown text is left as it was.
            final List<String> ips = HttpUtils.getLocalIpAddresses();

            if (ips == null || ips.size() < 1) {
                return;
            }
            // Joins with commas and no spaces, e.g. entries A and B give "A,B".
            final StringBuilder sb = new StringBuilder();
            int index = 0;
            for (String ip : ips) {
                sb.append(ip);
                index++;
                if (index < ips.size()) {
                    sb.append(",");
                }
            }

            if (Looper.myLooper() != Looper.getMainLooper()) {
                ipView.post(() -> {
                    ipView.setText(sb.toString());
                    ipView.setVisibility(VISIBLE);
                });
            } else {
                ipView.setText(sb.toString());
                ipView.setVisibility(VISIBLE);
            }
        }
    }

    public void updateCachingProgress(int total, int cached) {
        cachingCountView.setVisibility(VISIBLE);
        cachingBar.setVisibility(VISIBLE);
        cachingCountView.setText(getContext().getString(R.string.view_caching_bar_text, cached, total));
        // The bar's maximum is total and its progress cached, e.g. total 40 and cached 10 fill a
        // quarter of it.
        cachingBar.setMax(total);
        cachingBar.setProgress(cached);
    }

    public void hideCaching() {
        cachingCountView.setVisibility(GONE);
        cachingBar.setVisibility(GONE);
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void displaySyncStatus(UdpTimeSyncService.StatusEvent event) {
        // Shows "<source> master" or "<source> slave" from the flag; with no flag only the source
        // and a trailing space remain, and with no source only the role.
        if (event.getMac() != null) {
            syncSource = event.getMac();
        }

        if (macView != null) {
            macView.setText(String.format(Locale.US, "%s%s",
                    syncSource == null ? "" : syncSource + " ",
                    event.getMasterFlag() == null ? "" : event.getMasterFlag() ? "master" : "slave"));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void setWebViewVersion(WebViewVersionEvent event) {
        if (event.getVersion() != null && !BuildConstants.LOGGING_ENABLED) {
            webViewVersionView.setText(getContext().getString(R.string.view_webview_version, event.getVersion()));
            webViewVersionView.setVisibility(VISIBLE);
        }
    }

    /**
     * Carries the Chrome version that ContentView reads from the user agent; posted sticky, so the
     * latest one reaches later subscribers.
     */
    public static final class WebViewVersionEvent {
        @Nullable
        String version;

        public void setVersion(@Nullable String version) {
            this.version = version;
        }

        @Nullable
        public String getVersion() {
            return version;
        }
    }
}
