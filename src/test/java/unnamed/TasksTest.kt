/*
 * Checks the general SuspendTaskLambda selectors one at a time, each with the holder or callback
 * it takes as its captured object. Most tests use run, which blocks until the task ends and
 * returns its result. The tests that need cancellation, a lazy job or a named caller context
 * launch the task inside runBlocking instead.
 */
package unnamed

import kotlinx.coroutines.*
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.onEach
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.Executors

@RunWith(RobolectricTestRunner::class)
class TasksTest {
    private fun run(captured: Any?, index: Int) = runBlocking { SuspendTaskLambda(captured, index)(this) }

    @Test
    fun runsScopedBlock() = assertEquals(Unit, run(null, 1))

    @Test
    fun watcherKeepsLastUpdate() {
        val watcher = StateWatcher(flowOf(1, 2, 3))
        // All three values are collected, and only the last remains in current.
        run(watcher, 5)
        assertEquals(3, watcher.current)
    }

    @Test
    fun releasesHookOnCancel() = runBlocking {
        var released = false
        val task = launch { SuspendTaskLambda(CancellationHook { released = true }, 9)(this) }
        // yield lets the launched task start and suspend, so the hook must not have run yet.
        yield()
        assertFalse(released)
        // cancelAndJoin waits for the task to handle its cancellation, which must call release.
        task.cancelAndJoin()
        assertTrue(released)
    }

    @Test
    fun collectsEventSourceToItsEnd() {
        val seen = ArrayList<Any?>()
        // onEach records each value as it is collected, so seen shows the flow was read to its
        // end.
        run(flowOf(1, 2).onEach { seen.add(it) }, 10)
        assertEquals(listOf(1, 2), seen)
    }

    @Test
    fun shutsDownEachPresentExecutor() {
        val primary = Executors.newSingleThreadExecutor()
        val secondary = Executors.newSingleThreadExecutor()
        run(ShutdownPair(primary, secondary), 11)
        assertTrue(primary.isShutdown && secondary.isShutdown)
        val alone = Executors.newSingleThreadExecutor()
        // A null primary is skipped, and the secondary is still shut down.
        run(ShutdownPair(null, alone), 11)
        assertTrue(alone.isShutdown)
    }

    @Test
    fun startsLazyJob() = runBlocking {
        val job = launch(start = CoroutineStart.LAZY) { }
        SuspendTaskLambda(DeferredStarter(job), 12)(this)
        // Checked before the test thread suspends, so the started job is still active.
        assertTrue(job.isActive)
    }

    @Test
    fun runsHostInCallersContext() = runBlocking(CoroutineName("caller")) {
        var name: String? = null
        // The name is read after delay(1) has suspended the host, and it must still be the
        // caller's.
        SuspendTaskLambda(ScopeHost { delay(1); name = it.coroutineContext[CoroutineName]?.name }, 13)(this)
        assertEquals("caller", name)
    }

    @Test
    fun returnsLoadedAndAwaitedValues() {
        assertEquals(42, run(ValueLoader { 42 }, 14))
        // The deferred is already complete, so awaiting it returns 7 at once.
        assertEquals(7, run(AwaitableResult(CompletableDeferred(7)), 15))
    }

    /**
     * Sources are read in order, and each run of equal neighbours shrinks to one, so 1,1,2
     * followed by 1,3,3 gives 1,2,1,3.
     */
    @Test
    fun gathersSourcesOneAfterAnotherWithoutRepeats() =
        assertEquals(listOf(1, 2, 1, 3), run(listOf(FlowSource { flowOf(1, 1, 2) }, FlowSource { flowOf(1, 3, 3) }), 17))
}
