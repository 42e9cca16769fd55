/*
 * Starts the app's services and the plugin start task under Robolectric, with the test playing the
 * plugin host. Before each test it sets the application context, the VPN options and an event
 * listener. The start task is launched on VpnController.scope and runs when the main looper is
 * idled. Results are read from the started-service queue, the run state, ServiceEvents, the
 * recorded events and the notification manager.
 */
package unnamed

import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.service.quicksettings.Tile
import com.appshub.bettbox.services.BettboxService
import com.appshub.bettbox.services.BettboxTileService
import com.appshub.bettbox.services.BettboxVpnService
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

/** Starts the app's services in the Robolectric host, and plays the plugin host for the VPN start. */
@RunWith(RobolectricTestRunner::class)
class ServicesTest {
    private val app = RuntimeEnvironment.getApplication()
    private val notifications get() = app.getSystemService(NotificationManager::class.java)!!
    /**
     * Events sent through PluginEvents.handler show up here only after the main looper has run.
     */
    private val events = ArrayList<Pair<String, Any?>>()

    @Before
    fun playPluginHost() {
        AppContext.context = app
        VpnController.options = VpnOptions(true)
        PluginEvents.listener = { name, argument -> events.add(name to argument) }
        // These are shared singletons that keep their values between tests, so each one is reset.
        // A null prepare result makes VpnService.prepare report that consent is already given.
        ServiceState.updateState(RunState.STOP)
        ServiceState.networkChanged = false
        ServiceEvents.last = null
        ShadowVpnService.setPrepareResult(null)
    }

    /**
     * Runs everything queued on the paused main looper, including coroutines dispatched to
     * Dispatchers.Main.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun startPlugin() {
        // The start task takes no captured object, and because it is launched on the main scope it
        // runs only during idle().
        VpnController.scope.launch { SuspendTaskLambda()(this) }
        idle()
    }

    /**
     * nextStartedService removes the start it returns, so each start is seen once, and the call
     * gives null when none remain.
     */
    private fun startedService() = shadowOf(app).nextStartedService?.component?.className

    @Test
    fun servicesStartInForeground() {
        val service = Robolectric.buildService(BettboxService::class.java).create().get()
        val vpnService = Robolectric.buildService(BettboxVpnService::class.java).create().get()
        idle()
        assertNotNull(shadowOf(service).lastForegroundNotification)
        assertNotNull(shadowOf(vpnService).lastForegroundNotification)
    }

    @Test
    fun tileFollowsRunStateWhileListening() {
        val tileService = Robolectric.buildService(BettboxTileService::class.java).create().get()
        tileService.onStartListening()
        idle()
        // The tile shows inactive at once, because the state flow hands its current STOP value to
        // a new collector.
        assertEquals(Tile.STATE_INACTIVE, tileService.qsTile.state)
        ServiceState.updateState(RunState.START)
        idle()
        assertEquals(Tile.STATE_ACTIVE, tileService.qsTile.state)
        tileService.onStopListening()
        ServiceState.updateState(RunState.STOP)
        idle()
        // The tile stays active because onStopListening cancelled the collection before STOP
        // arrived.
        assertEquals(Tile.STATE_ACTIVE, tileService.qsTile.state)
    }

    @Test
    fun pluginStartsServiceOfTheMode() {
        VpnController.options = VpnOptions(false)
        startPlugin()
        assertEquals(BettboxService::class.java.name, startedService())
        // Reset to STOP so the next start is not treated as already running.
        ServiceState.updateState(RunState.STOP)
        VpnController.options = VpnOptions(true)
        // The start is expected to report this as a networkChanged event with a null argument, set
        // lastNetworkChanged, and leave ServiceEvents.last at 3.
        ServiceState.networkChanged = true
        startPlugin()
        assertEquals(BettboxVpnService::class.java.name, startedService())
        assertEquals(RunState.START, ServiceState.currentState)
        assertEquals(3, ServiceEvents.last)
        assertEquals(listOf("networkChanged" to null), events)
        assertTrue(ServiceState.lastNetworkChanged)
        // Already running: nothing more starts, the notification is posted again.
        notifications.cancelAll()
        startPlugin()
        assertNull(startedService())
        assertEquals(1, shadowOf(notifications).allNotifications.size)
    }

    @Test
    fun pluginStopsWithoutConsentOrOptions() {
        // A non-null prepare result means consent is still missing, so the start must stop and log
        // that it needs permission.
        ShadowVpnService.setPrepareResult(Intent())
        startPlugin()
        assertEquals(listOf("log" to "VpnPlugin: VPN permission required"), events)
        VpnController.options = null
        startPlugin()
        // flush posts the kept log lines to the main handler, and idle delivers them to the
        // listener.
        PluginLog.flush()
        idle()
        assertEquals("log" to "VpnPlugin: Start failed, no options", events.last())
        // Neither failed start may leave a started service or a START state.
        assertNull(startedService())
        assertEquals(RunState.STOP, ServiceState.currentState)
    }
}
