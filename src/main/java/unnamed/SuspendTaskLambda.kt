/*
 * Runs one of nineteen numbered suspend bodies or a fallback, chosen by an integer code fixed at
 * construction, against a single captured object that each branch casts to the type it needs. A
 * mismatched captured object for a code therefore fails with a ClassCastException when the task is
 * invoked, not when it is built. The two secondary constructors fix the code at 16, which closes
 * camera session resources, and at 18, the VPN start path, which uses only shared singletons.
 * Several branches coordinate through locks on shared state: ServiceState.lock for the run state,
 * the surface manager's lock and the IdleShutdown lock.
 */
package unnamed

import android.content.Intent
import android.net.VpnService
import android.util.Log
import com.appshub.bettbox.services.BettboxService
import com.appshub.bettbox.services.BettboxTileService
import com.appshub.bettbox.services.BettboxVpnService
import java.util.concurrent.ExecutorService
import java.util.concurrent.ForkJoinPool
import java.util.concurrent.TimeUnit
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Suspend task whose body is picked by [switchIndex]; [captured] is the object the task works on.
 */
class SuspendTaskLambda(
    private val captured: Any?,
    private val switchIndex: Int
) : suspend (CoroutineScope) -> Any? {

    /**
     * Code 16 closes the given session resources and then waits for the surface manager to stop.
     */
    constructor(resources: CameraSessionResources) : this(resources, 16)

    /**
     * Code 18 never reads captured, so null is passed.
     */
    constructor() : this(null, 18)

    /**
     * Codes 1, 14, 15 and 17 return what their call yields, and code 8 returns an OpenResult or
     * null; the other branches return Unit when they finish.
     */
    override suspend fun invoke(scope: CoroutineScope): Any? {
        when (switchIndex) {
            0 -> {
                val closer = captured as SessionCloser
                // The listener is notified only after withContext returns, so onClosed runs once
                // the block on the session's dispatcher has finished.
                withContext(closer.session.dispatcher, SuspendBlock(2, null, 0))
                closer.closeListener.onClosed()
                return Unit
            }
            1 -> {
                return coroutineScope(SuspendBlock(2, null, 0))
            }
            2 -> {
                val service = captured as BettboxService
                service.initialize()
                return Unit
            }
            3 -> {
                // The tile state collection never finishes; cancelling the job ends it.
                ServiceState.tileState.flow.collect(StateCollector(0, captured as BettboxTileService))
            }
            4 -> {
                val vpnService = captured as BettboxVpnService
                vpnService.initialize()
                return Unit
            }
            5 -> {
                val watcher = captured as StateWatcher
                // Returns only when the updates flow completes, and each value goes to a
                // StateCollector bound to the watcher.
                watcher.updates.collect(StateCollector(2, watcher))
                return Unit
            }
            6 -> {
                val registry = captured as CameraBackendRegistry
                Log.d("CXCP", "CameraBackends#shutdown")
                // Sized to the number of backends, because exactly one deferred is added per
                // backend.
                val jobs = ArrayList<Deferred<Any?>>(registry.backends.size)
                for (entry in registry.backends.entries) {
                    val backend = entry.value
                    Log.d("CXCP", "Camera2Backend#shutdownAsync")
                    // Each backend's background scope is cancelled before its shutdown is started
                    // on the owner's scope.
                    backend.threads.backgroundScope.cancel()
                    jobs.add(backend.owner.scope.async(block = SuspendAction(backend, null, 2)))
                }
                // Waits for every backend's shutdown, and rethrows if any of them fails.
                jobs.awaitAll()
                return Unit
            }
            7 -> {
                val done = (captured as ShutdownTracker).done
                // Completes only after the tracker's deferred completes, plus a further two
                // seconds.
                done.await()
                delay(2000L)
                return Unit
            }
            8 -> {
                val controller = captured as CameraController
                // The camera state is read on the controller's dispatcher.
                val state = withContext(controller.dispatcher, SuspendBlock(2, controller, 2))
                // An active state hands the controller out; a failed or stopped state releases the
                // controller and carries only its error or cause, and an initial state also
                // releases it.
                return when (state) {
                    is ActiveCameraState -> OpenResult(controller, null, 2)
                    is FailedCameraState -> {
                        controller.release()
                        OpenResult(null, state.error, 1)
                    }
                    is StoppedCameraState -> {
                        controller.release()
                        OpenResult(null, state.cause, 1)
                    }
                    is InitialCameraState -> {
                        controller.release()
                        Checks.failUnexpected("Unexpected CameraState: ", state)
                        null
                    }
                    else -> {
                        Failures.noBranchMatched()
                        null
                    }
                }
            }
            9 -> {
                val hook = captured as CancellationHook
                try {
                    // awaitCancellation ends only by throwing CancellationException, so the
                    // finally block is what releases the hook when the job is cancelled.
                    awaitCancellation()
                } finally {
                    hook.release()
                }
                return Unit
            }
            10 -> {
                val source = captured as EventSource
                source.collect()
                return Unit
            }
            11 -> {
                val pair = captured as ShutdownPair
                val primary = pair.primary
                // Either half may be null; each non-null half is shut down, primary first.
                if (primary != null) {
                    primary.shutdown()
                }
                val secondary = pair.secondary
                if (secondary != null) {
                    secondary.shutdown()
                }
                return Unit
            }
            12 -> {
                DeferredStarter.start(captured as DeferredStarter)
                return Unit
            }
            13 -> {
                val host = captured as ScopeHost
                val action = SuspendAction(host, null, 14)
                // coroutineScope returns only after every coroutine started inside it has
                // finished.
                coroutineScope(action)
                return Unit
            }
            14 -> {
                val loader = captured as ValueLoader
                return loader.load()
            }
            15 -> {
                val result = captured as AwaitableResult
                return result.awaitValue()
            }
            16 -> {
                val resources = captured as CameraSessionResources
                if (CameraLogging.isDebugEnabled("CXCP")) {
                    Log.d("CXCP", "Closing " + resources)
                }
                val threads = resources.threads
                // The executor is closed only when tryMarkClosed returns true; otherwise the
                // branch goes straight on to stopping the surface manager.
                if (threads.closeGuard.tryMarkClosed()) {
                    val executor: Any = threads.executor()
                    // AutoCloseable is checked before ExecutorService, so an executor that is both
                    // is closed through close().
                    if (executor is AutoCloseable) {
                        executor.close()
                    } else if (executor is ExecutorService) {
                        // The common pool is never shut down.
                        if (executor !== ForkJoinPool.commonPool()) {
                            var terminated = executor.isTerminated
                            if (!terminated) {
                                executor.shutdown()
                                var interrupted = false
                                // On the first interrupt force the shutdown, keep waiting,
                                // and restore the interrupt flag once terminated.
                                while (!terminated) {
                                    try {
                                        // Waits up to one day per attempt, and a false result
                                        // loops again, so the loop ends only once the executor has
                                        // terminated.
                                        terminated = executor.awaitTermination(1L, TimeUnit.DAYS)
                                    } catch (e: InterruptedException) {
                                        if (!interrupted) {
                                            executor.shutdownNow()
                                            interrupted = true
                                        }
                                    }
                                }
                                if (interrupted) {
                                    Thread.currentThread().interrupt()
                                }
                            }
                        }
                    } else {
                        Failures.unsupportedCloseable()
                        return null
                    }
                }
                // The stop is set up under the manager's lock, so a concurrent close finds the
                // pending signal and shares it instead of resetting the manager a second time.
                val surfaceManager = resources.surfaceManager.value
                val stopSignal = synchronized(surfaceManager.lock) {
                    val pending = surfaceManager.stopSignal
                    if (pending != null) {
                        if (CameraLogging.isWarnEnabled()) {
                            Log.w("CXCP", "UseCaseSurfaceManager is already stopping!")
                        }
                        pending
                    } else {
                        val setupJob = surfaceManager.setupJob
                        // Any setup still in progress is cancelled before the tracker and the
                        // active session are cleared.
                        setupJob?.cancel(null)
                        surfaceManager.surfaceTracker.reset()
                        surfaceManager.activeSession = null
                        val created = CompletableDeferred<Unit>()
                        surfaceManager.stopSignal = created
                        // The new signal is stored before onStopRequested is called, so a later
                        // close awaits this signal rather than starting another stop.
                        surfaceManager.onStopRequested()
                        created
                    }
                }
                // Suspends outside the lock until the stop signal is completed elsewhere.
                stopSignal.await()
                return Unit
            }
            17 -> {
                val sources = captured as List<*>
                // Each source flow drops consecutive equal values before the flows are combined.
                val wrapped = sources.map { (it as FlowSource).source().distinctUntilChanged() }
                val combined = CombinedFlow(ArrayList(wrapped), false, EmptyCoroutineContext)
                // toList collects the combined flow to completion and returns every emitted value.
                return combined.toList()
            }
            18 -> {
                try {
                    val options = VpnController.options
                    // Permission is checked only when options exist and are enabled.
                    // VpnService.prepare returns an intent when VPN consent is still needed, and
                    // an exception from it is treated as no intent.
                    if (options != null && options.enable) {
                        val intent: Intent? = try {
                            VpnService.prepare(AppContext.get())
                        } catch (e: Exception) {
                            null
                        }
                        if (intent != null) {
                            PluginLog.warn("VpnPlugin", "VPN permission required")
                            ServiceState.updateState(RunState.STOP)
                            PluginLog.flush()
                            return Unit
                        }
                    }
                    // The options are read a second time here, and this read is the one the start
                    // uses.
                    val startOptions = VpnController.options
                    var networkChanged = false
                    var started = false
                    val lock = ServiceState.lock
                    // The state check and the switch to START happen under ServiceState.lock, so
                    // two concurrent starts cannot both set started; the actual start runs after
                    // unlocking.
                    lock.lock()
                    try {
                        val state = ServiceState.currentState
                        if (state == RunState.START) {
                            Log.d("VpnPlugin", "Service already running, refreshing notification")
                            // When the service is already running, only a refresh is launched and
                            // started stays false, so the start below is skipped.
                            VpnController.scope.launch { SuspendBlock(2, null, 8)(this) }
                        } else if (startOptions == null) {
                            PluginLog.error("VpnPlugin", "Start failed, no options")
                            ServiceState.updateState(RunState.STOP)
                        } else {
                            // The network-changed flag is consumed: it is copied into
                            // lastNetworkChanged and then cleared.
                            networkChanged = ServiceState.networkChanged
                            ServiceState.networkChanged = false
                            ServiceState.lastNetworkChanged = networkChanged
                            ServiceState.updateState(RunState.START)
                            started = true
                        }
                    } finally {
                        lock.unlock()
                    }
                    // For example, a STOP state with options present sets started, so execution
                    // continues; a START state or missing options returns here.
                    if (!started || startOptions == null) {
                        return Unit
                    }
                    VpnController.start(startOptions, true, true)
                    ServiceEvents.emit(3)
                    if (networkChanged) {
                        // The networkChanged event is posted only when the flag was set at the
                        // moment of starting.
                        PluginEvents.handler.post(EventRunnable(2, "networkChanged", null))
                    }
                } catch (e: Exception) {
                    // Any exception on this path, including one from VpnController.start, moves
                    // the state back to STOP.
                    PluginLog.error("VpnPlugin", "Start failed: " + e.message)
                    ServiceState.updateState(RunState.STOP)
                }
                return Unit
            }
            else -> {
                // After a one second delay, closes only if the shutdown is not already closed and
                // nothing is active; an activeCount of 1, for example, returns without closing.
                delay(1000L)
                val shutdown = captured as IdleShutdown
                synchronized(shutdown.lock) {
                    if (shutdown.closed || shutdown.activeCount != 0) {
                        return Unit
                    }
                    shutdown.pendingJob = null
                    shutdown.closed = true
                }
                // Because closed is set under the lock first, a second run that gets past the
                // delay returns early; the callback itself is invoked outside the lock.
                shutdown.callback.onClose()
                return Unit
            }
        }
    }
}
