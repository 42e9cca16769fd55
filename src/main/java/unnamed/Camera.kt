/*
 * Declares the state and holder types that the camera tasks of SuspendTaskLambda read and change.
 * Apart from a few flags, a compare-and-set guard and a stop call, they carry no logic of their
 * own. CameraTest shows how they are used: a controller's state decides the open result, registry
 * entries are shut down, and surface managers and idle counters are read under their locks.
 */
package unnamed

import android.util.Log
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.LongAdder
import kotlin.coroutines.CoroutineContext

/**
 * Being sealed, a when over it can cover each case: initial, active, failed with its error, or
 * stopped with an optional cause.
 */
sealed class CameraState
object InitialCameraState : CameraState()
object ActiveCameraState : CameraState()
class FailedCameraState(val error: Throwable) : CameraState()
class StoppedCameraState(val cause: Throwable?) : CameraState()

/** An opened camera; it stays [held] until released. */
class CameraController(val dispatcher: CoroutineContext, var state: CameraState) {
    /**
     * Starts true, and only release() clears it, with nothing setting it back.
     */
    var held = true
        private set

    fun release() {
        held = false
    }
}

/** What opening a camera gives: the controller when opened (status 2), the error when failed (status 1). */
data class OpenResult(val controller: CameraController?, val error: Throwable?, val status: Int)

class CameraSession(val dispatcher: CoroutineContext)

fun interface CloseListener {
    fun onClosed()
}

class SessionCloser(val session: CameraSession, val closeListener: CloseListener)

class CameraThreads(val backgroundScope: CoroutineScope, private val executor: Executor) {
    val closeGuard = CloseGuard()

    fun executor(): Executor = executor
}

class CloseGuard {
    private val closed = AtomicBoolean(false)

    /**
     * compareAndSet lets exactly one caller turn false into true, even across threads, so the
     * first call returns true and every later one returns false.
     */
    fun tryMarkClosed(): Boolean = closed.compareAndSet(false, true)
}

class CameraBackendRegistry(val scope: CoroutineScope) {
    /**
     * Iterating a LinkedHashMap visits backends in the order they were put in.
     */
    val backends = LinkedHashMap<String, CameraBackendEntry>()
}

class CameraBackendEntry(val threads: CameraThreads, val owner: CameraBackendRegistry, val cameras: List<CameraController>)

class CameraSurfaceManager {
    val lock = Any()
    var stopSignal: CompletableDeferred<Unit>? = null
    var setupJob: Job? = null

    /** The surfaces in use. */
    val surfaceTracker = LongAdder()
    var activeSession: CameraSession? = null

    fun onStopRequested() {
        // A null signal makes this a no-op, and completing an already completed deferred has no
        // further effect.
        stopSignal?.complete(Unit)
    }
}

class CameraSessionResources(val threads: CameraThreads, val surfaceManager: Lazy<CameraSurfaceManager>)

object CameraLogging {
    /**
     * Log.isLoggable checks the level set for the tag, which is INFO by default, so DEBUG stays
     * off unless that level is lowered.
     */
    fun isDebugEnabled(tag: String): Boolean = Log.isLoggable(tag, Log.DEBUG)

    fun isWarnEnabled(): Boolean = Log.isLoggable("CXCP", Log.WARN)
}

class ShutdownTracker {
    val done = CompletableDeferred<Unit>()
}

fun interface CloseCallback {
    fun onClose()
}

/** A resource that closes once idle: [callback] runs when it closes. */
class IdleShutdown(val callback: CloseCallback) {
    val lock = Any()
    var closed = false
    /**
     * CameraTest expects the callback to run only when this is zero, and to run once at most.
     */
    var activeCount = 0
    var pendingJob: Job? = null
}
