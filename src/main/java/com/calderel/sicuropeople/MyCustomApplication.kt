/*
 * Sets up process-wide state when the app starts and provides a way to launch ClientService.
 * onCreate configures Realm, initialises settings, clears the first-start flag and prepares the
 * service intent. startClientService reuses that intent, and the companion keeps a session flag in
 * memory only.
 */
package com.calderel.sicuropeople

import android.app.Application
import android.content.Intent
import android.os.Build
import app.util.AppConstants
import app.util.PrefsStore
import com.calderel.sicuropeople.services.ClientService
import io.realm.Realm
import io.realm.RealmConfiguration
import settings.SettingsHelper

class MyCustomApplication : Application(){
    private var serviceIntent: Intent? = null
    var clientService: ClientService? = null
    var serviceBound = false
    private var chatOpen = false
    fun setChatOpen(open: Boolean) {
        chatOpen = open
    }
    fun startClientService() {
        if (serviceIntent == null) {
            serviceIntent = Intent(this, ClientService::class.java)
        }
        // From SDK 34 (UPSIDE_DOWN_CAKE) upward the service is launched with
        // startForegroundService. Older versions use a plain startService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            this.startForegroundService(serviceIntent)
        } else {
            this.startService(serviceIntent)
        }
    }
    companion object {
        /**
         * Lives only in the process, so it reads false again after every restart until
         * activateSession is called.
         */
        private var sessionActive = false
        fun deactivateSession(){
            sessionActive = false
        }
        fun activateSession(){
            sessionActive = true
        }
        fun isSessionActive(): Boolean {
            return sessionActive
        }
    }

    override fun onCreate() {
        super.onCreate()
        try {
            Realm.init(this)
            // Realm may write on the UI thread, and a schema mismatch deletes the stored data
            // instead of migrating it. Any setup exception is ignored.
            Realm.setDefaultConfiguration(
                RealmConfiguration.Builder()
                    .allowWritesOnUiThread(true)
                    .deleteRealmIfMigrationNeeded()
                    .build()
            )
        } catch (_: Exception) {
        }
        SettingsHelper.init(applicationContext, 0)
        // Written on every launch, not only the first.
        PrefsStore.putBoolean(applicationContext,AppConstants.firstStartKey,false)
        serviceIntent = Intent(this, ClientService::class.java)
    }

}
