package unnamed

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.appshub.bettbox.services.BettboxService
import com.appshub.bettbox.services.BettboxVpnService
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.flow.MutableStateFlow
import java.util.concurrent.locks.ReentrantLock

enum class RunState { START, STOP }

class TileState {
    val flow = MutableStateFlow(RunState.STOP)
}

/** The app's run state, which the tile follows. */
object ServiceState {
    val lock = ReentrantLock()
    val tileState = TileState()
    val currentState: RunState get() = tileState.flow.value

    var networkChanged = false
    var lastNetworkChanged = false

    fun updateState(state: RunState) {
        tileState.flow.value = state
    }
}

/** The application Context, which the plugin host sets. */
object AppContext {
    lateinit var context: Context

    fun get(): Context = context
}

/** [enable] is VPN mode, which needs the user's VPN consent. */
class VpnOptions(val enable: Boolean)

object VpnController {
    var options: VpnOptions? = null
    val scope = MainScope()

    /** Starts the service of the mode; [notify] posts its notification. */
    fun start(options: VpnOptions, foreground: Boolean, notify: Boolean) {
        val context = AppContext.get()
        val intent = Intent(context, if (options.enable) BettboxVpnService::class.java else BettboxService::class.java)
        if (foreground) context.startForegroundService(intent) else context.startService(intent)
        if (notify) ServiceNotification.post(context)
    }
}

object ServiceEvents {
    var last: Int? = null

    fun emit(code: Int) {
        last = code
    }
}

object PluginEvents {
    val handler = Handler(Looper.getMainLooper())

    var listener: ((String, Any?) -> Unit)? = null
}

/** Logs, and keeps each line until [flush] hands it to the plugin as a "log" event. */
object PluginLog {
    private val lines = ArrayList<String>()

    fun warn(tag: String, message: String) {
        Log.w(tag, message)
        keep("$tag: $message")
    }

    fun error(tag: String, message: String) {
        Log.e(tag, message)
        keep("$tag: $message")
    }

    private fun keep(line: String) = synchronized(lines) { lines.add(line) }

    fun flush() = synchronized(lines) {
        lines.forEach { PluginEvents.handler.post(EventRunnable(0, "log", it)) }
        lines.clear()
    }
}

/** The services' notification, titled with the run state. */
object ServiceNotification {
    const val ID = 1
    private const val CHANNEL = "service"

    fun build(context: Context): Notification {
        manager(context).createNotificationChannel(NotificationChannel(CHANNEL, "Service", NotificationManager.IMPORTANCE_LOW))
        return Notification.Builder(context, CHANNEL)
            .setSmallIcon(android.R.drawable.ic_lock_lock)
            .setContentTitle(ServiceState.currentState.name)
            .build()
    }

    fun post(context: Context) = manager(context).notify(ID, build(context))

    private fun manager(context: Context) = context.getSystemService(NotificationManager::class.java)!!
}
