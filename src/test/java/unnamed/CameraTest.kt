/*
 * Runs the camera tasks of SuspendTaskLambda, each picked by a selector number and given its
 * captured holder, and checks what they leave behind. The checks cover the close order, backend
 * shutdown, a timed wait, open results, and one-time resource and idle closing. runBlocking runs a
 * task to its end on the test thread. runTest runs it on virtual time, so delays are read from
 * testScheduler.currentTime instead of being waited out.
 */
package unnamed

import kotlinx.coroutines.*
import kotlinx.coroutines.test.runTest
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.Executors
import java.util.concurrent.ForkJoinPool

@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class CameraTest {
    /**
     * Returns the task's result so tests can compare it.
     */
    private fun run(captured: Any?, index: Int) = runBlocking { SuspendTaskLambda(captured, index)(this) }

    @Test
    fun closesSessionAfterItsQueuedWork() {
        val executor = Executors.newSingleThreadExecutor()
        var queuedRan = false
        var closedAfterQueue = false
        // The sleeping job keeps the single thread busy, so closedAfterQueue becomes true only if
        // the close waited behind it on the session's dispatcher.
        executor.execute { Thread.sleep(100); queuedRan = true }
        run(SessionCloser(CameraSession(executor.asCoroutineDispatcher()), CloseListener { closedAfterQueue = queuedRan }), 0)
        assertTrue(closedAfterQueue)
        executor.shutdown()
    }

    @Test
    fun shutsDownEveryBackend() = runBlocking {
        val registry = CameraBackendRegistry(this)
        // A separate Job, so the task can cancel the backend scope without cancelling
        // runBlocking's own.
        val background = CoroutineScope(Job())
        val cameras = List(2) { CameraController(Dispatchers.Default, ActiveCameraState) }
        // Runnable::run as the executor runs each task at once on the calling thread.
        registry.backends["0"] = CameraBackendEntry(CameraThreads(background, Runnable::run), registry, cameras)
        SuspendTaskLambda(registry, 6)(this)
        assertFalse(background.isActive)
        assertTrue(cameras.none { it.held })
    }

    @Test
    fun waitsTwoSecondsAfterShutdownIsDone() = runTest {
        val tracker = ShutdownTracker()
        val task = async { SuspendTaskLambda(tracker, 7)(this) }
        // On virtual time the 5000 ms pass at once, and the task must still be waiting because
        // done is not complete.
        delay(5000)
        assertFalse(task.isCompleted)
        tracker.done.complete(Unit)
        task.await()
        // 5000 ms before done, plus a two-second wait after it, gives 7000.
        assertEquals(7000, testScheduler.currentTime)
    }

    @Test
    fun opensActiveCameraAndReleasesOthers() {
        val active = CameraController(Dispatchers.Default, ActiveCameraState)
        // Active gives status 2 with the still-held controller, failed gives status 1 with its
        // error, and initial throws; the last two are both released.
        assertEquals(OpenResult(active, null, 2), run(active, 8))
        assertTrue(active.held)
        val error = RuntimeException("no camera")
        val failed = CameraController(Dispatchers.Default, FailedCameraState(error))
        assertEquals(OpenResult(null, error, 1), run(failed, 8))
        assertFalse(failed.held)
        val initial = CameraController(Dispatchers.Default, InitialCameraState)
        assertThrows(IllegalStateException::class.java) { run(initial, 8) }
        assertFalse(initial.held)
    }

    @Test
    fun closesSessionResourcesOnce() {
        val executor = Executors.newSingleThreadExecutor()
        // A setup job and two tracked surfaces give the close task something to cancel and count
        // down.
        val manager = CameraSurfaceManager().apply { setupJob = Job(); surfaceTracker.add(2) }
        val resources = CameraSessionResources(CameraThreads(CoroutineScope(Job()), executor), lazyOf(manager))
        runBlocking { SuspendTaskLambda(resources)(this) }
        assertTrue(executor.isTerminated)
        assertTrue(manager.setupJob!!.isCancelled)
        assertEquals(0L, manager.surfaceTracker.sum())
        val signal = manager.stopSignal
        runBlocking { SuspendTaskLambda(resources)(this) }
        // The same signal reference shows the second run did not close again.
        assertSame(signal, manager.stopSignal)
        // The common pool must still be running after a close task has used it.
        val common = CameraSessionResources(CameraThreads(CoroutineScope(Job()), ForkJoinPool.commonPool()), lazyOf(CameraSurfaceManager()))
        runBlocking { SuspendTaskLambda(common)(this) }
        assertFalse(ForkJoinPool.commonPool().isShutdown)
    }

    @Test
    fun closesOnceWhenIdleForOneSecond() = runTest {
        var closes = 0
        val shutdown = IdleShutdown { closes++ }
        // With one active user, the task must not close.
        shutdown.activeCount = 1
        SuspendTaskLambda(shutdown, 19)(this)
        assertEquals(0, closes)
        shutdown.activeCount = 0
        SuspendTaskLambda(shutdown, 19)(this)
        assertEquals(2000, testScheduler.currentTime)
        SuspendTaskLambda(shutdown, 19)(this)
        // Over three calls, one of them with an active user, exactly one close is expected.
        assertEquals(1, closes)
    }
}
