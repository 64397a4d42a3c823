package com.garmelin.ssm21;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.widget.EditText;

import app.db.DbFacade;

import java.io.File;

import standin.StandInServer;

/**
 * The stand-in server of stubs/server on this machine, the app's settings pointed at it, and the
 * steps a user takes to reach it: a saved server and a login from the launcher.
 */
public final class StandIn {
    public final StandInServer server;
    public final AppHost host;

    public StandIn() throws Exception {
        this(null);
    }

    /** screens: where the host saves a PNG of each screen, or null. */
    public StandIn(File screens) throws Exception {
        this(screens, new File("stubs/server/data.json"));
    }

    /** data: the data file the server answers from. */
    public StandIn(File screens, File data) throws Exception {
        host = new AppHost(screens);
        server = StandInServer.start(data);
        PreferenceManager.getDefaultSharedPreferences(AppHost.app()).edit()
                .putString("ddns_host", server.host())
                .putInt("ddns_port", server.ddnsPort())
                .putString("discovery_address", server.discoveryHost())
                .commit();
    }

    public long saveServer(String id, String password) {
        return DbFacade.insertServer("Stand-in", 0, server.host(), server.port(), "", id, password, false, false);
    }

    /** Launches the app, types the id and password on the login screen and logs in. */
    public Activity logIn(String id, String password) {
        host.launch();
        Activity login = host.follow(5, 3000);
        ((EditText) login.findViewById(R.id.server_login_id_editText)).setText(id);
        ((EditText) login.findViewById(R.id.server_login_password_editText)).setText(password);
        login.findViewById(R.id.server_login_button).performClick();
        return host.follow(5, 5000);
    }

    /** Finishes the app's activities (and so its streams), then stops the server. */
    public void stop() {
        host.finishAll();
        server.stop();
    }
}
