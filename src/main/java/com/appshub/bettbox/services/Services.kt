/*
 * Declares the app's three Android services, each of which starts its work by launching a
 * SuspendTaskLambda task on VpnController.scope, the main-thread MainScope, with itself and a
 * selector number. The plain and VPN services share initialize, which puts the service in the
 * foreground under ServiceNotification. The tile's task runs only between onStartListening and
 * onStopListening.
 */
package com.appshub.bettbox.services

import android.app.Service
import android.content.Intent
import android.net.VpnService
import android.os.IBinder
import android.service.quicksettings.TileService
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import unnamed.ServiceNotification
import unnamed.SuspendTaskLambda
import unnamed.VpnController

class BettboxService : Service() {
    override fun onCreate() {
        super.onCreate()
        // The launched task waits for the main looper, so onCreate returns first and ServicesTest
        // idles the looper before checking the foreground notification.
        VpnController.scope.launch { SuspendTaskLambda(this@BettboxService, 2)(this) }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Both services use ServiceNotification.ID, so a later post under that ID replaces this
     * notification rather than adding another.
     */
    fun initialize() = startForeground(ServiceNotification.ID, ServiceNotification.build(this))
}

class BettboxVpnService : VpnService() {
    override fun onCreate() {
        super.onCreate()
        VpnController.scope.launch { SuspendTaskLambda(this@BettboxVpnService, 4)(this) }
    }

    fun initialize() = startForeground(ServiceNotification.ID, ServiceNotification.build(this))
}

/** The quick settings tile, which follows the run state while it is listened to. */
class BettboxTileService : TileService() {
    private var stateJob: Job? = null

    override fun onStartListening() {
        super.onStartListening()
        stateJob = VpnController.scope.launch { SuspendTaskLambda(this@BettboxTileService, 3)(this) }
    }

    override fun onStopListening() {
        // After cancelling, later run-state changes no longer reach the tile, and it keeps the
        // state it last showed.
        stateJob?.cancel()
        super.onStopListening()
    }
}
