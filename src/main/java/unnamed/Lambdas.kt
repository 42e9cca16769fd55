package unnamed

import android.service.quicksettings.Tile
import com.appshub.bettbox.services.BettboxTileService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

/** Suspend block whose body is picked by [index]; [captured] is the object it works on. */
class SuspendBlock(arity: Int, private val captured: Any?, private val index: Int) : suspend (CoroutineScope) -> Any? {
    override suspend fun invoke(scope: CoroutineScope): Any? = when (index) {
        // Nothing: running it on a dispatcher lets the work queued there drain.
        0 -> Unit
        2 -> (captured as CameraController).state
        8 -> ServiceNotification.post(AppContext.get())
        else -> Failures.noBranchMatched()
    }
}

/** Suspend action whose body is picked by [index]; [captured] is the object it works on. */
class SuspendAction(private val captured: Any?, completion: Any?, private val index: Int) : suspend (CoroutineScope) -> Any? {
    override suspend fun invoke(scope: CoroutineScope): Any? = when (index) {
        2 -> (captured as CameraBackendEntry).cameras.forEach { it.release() }
        14 -> (captured as ScopeHost).runIn(scope)
        else -> Failures.noBranchMatched()
    }
}

/** Collector whose handling of each value is picked by [index]; [target] is what it updates. */
class StateCollector(private val index: Int, private val target: Any?) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        when (index) {
            0 -> {
                val tile = (target as BettboxTileService).qsTile
                tile.state = if (value == RunState.START) Tile.STATE_ACTIVE else Tile.STATE_INACTIVE
                tile.updateTile()
            }
            2 -> (target as StateWatcher).current = value
            else -> Failures.noBranchMatched()
        }
    }
}

class EventRunnable(index: Int, private val name: String, private val argument: Any?) : Runnable {
    override fun run() {
        PluginEvents.listener?.invoke(name, argument)
    }
}
