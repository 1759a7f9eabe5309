package com.norroto;

import android.app.Application;
import android.content.Context;

import com.norroto.database.NorrotoMigration;
import com.norroto.firebase.Analytics;
import com.norroto.managers.DownloadQueue;
import com.norroto.server.HttpServer;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.net.CookieHandler;
import java.net.CookieManager;

public class NorrotoApplication extends Application {

    private static Context context;
    private static CookieManager cookieManager;

    public static Context getContext() {
        return context;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Process-wide cookie store for java.net connections
        cookieManager = new CookieManager();
        // Installed before Analytics, HttpServer and DownloadQueue start, so java.net connections
        // opened there share this cookie store.
        CookieHandler.setDefault(cookieManager);

        // Static code reads the context through getContext(), so it is set before any subsystem
        // below is initialised.
        context = getApplicationContext();

        Analytics.init(this);
        // Initialize Realm. Should only be done once when the application starts.
        Realm.init(this);
        // Raising schemaVersion requires NorrotoMigration to handle the step from the previous
        // version.
        RealmConfiguration configuration = new RealmConfiguration.Builder()
                .name("norroto.realm")
                .migration(new NorrotoMigration())
                .schemaVersion(3)
                .build();
        // Use the config
        Realm.setDefaultConfiguration(configuration);

        HttpServer.init();

        DownloadQueue.start();
    }

    /**
     * Valid only after onCreate has run, because cookieManager is assigned there.
     */
    public static void clearCookies() {
        cookieManager.getCookieStore().removeAll();
    }
}
