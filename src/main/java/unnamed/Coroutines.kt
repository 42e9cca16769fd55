package unnamed

import kotlinx.coroutines.*
import kotlinx.coroutines.flow.*
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn

suspend fun Flow<*>.collectWith(collector: FlowCollector<Any?>) = collect(collector)

object DiscardingCollector {
    val shared = FlowCollector<Any?> { }
}

class FlowEndedException : IllegalStateException("Flow ended unexpectedly")

object Checks {
    fun failUnexpected(message: String, value: Any?): Nothing = throw IllegalStateException(message + value)
}

object Failures {
    fun noBranchMatched(): Nothing = throw NoWhenBranchMatchedException()

    fun unsupportedCloseable(): Nothing = throw IllegalArgumentException("Executor is neither AutoCloseable nor ExecutorService")
}

object FlowWrappers {
    fun wrap(flow: Flow<*>): Flow<Any?> = flow.distinctUntilChanged()
}

/** The [flows] one after another, or merged when [concurrent], collected in [context]. */
class CombinedFlow(flows: List<Flow<Any?>>, concurrent: Boolean, context: CoroutineContext) :
    Flow<Any?> by (if (concurrent) flows.merge() else flow { flows.forEach { emitAll(it) } }).flowOn(context)

object FlowCollectors {
    suspend fun gather(flow: Flow<Any?>): List<Any?> = flow.toList()
}
