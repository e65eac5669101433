package com.mivonia.velnonor.client.backend;

import android.content.Context;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.ref.WeakReference;

import org.json.JSONException;

import unnamed.AsyncLogger;
import unnamed.Command;
import unnamed.CommandFactory;
import unnamed.LoggerConfig;
import unnamed.SystemUtils;

/**
 * Runs one command received from the server. The command is built from the message body when the
 * thread is created, so a body that is not a known command throws JSONException there.
 */
public class ServerCommandThread extends Thread {

    private static final AsyncLogger log = LoggerConfig.getLogger(ServerCommandThread.class);

    private final Command command;

    public ServerCommandThread(WeakReference<Context> contextRef, LocalBroadcastManager broadcastManager, String body) throws JSONException {
        super(SystemUtils.getTag(ServerCommandThread.class));
        command = CommandFactory.create(contextRef.get(), body);
    }

    @Override
    public void run() {
        log.info("Executing server command " + command.getClass().getSimpleName() + "…");
        command.execute();
    }
}
