/*
 * Gathers the throw helpers used by the task branches, along with a flow that chains or merges
 * several flows.
 */
package unnamed

import kotlinx.coroutines.flow.*
import kotlin.coroutines.CoroutineContext

object Checks {
    /**
     * The message is concatenated with value, so a null value appears as the text "null".
     */
    fun failUnexpected(message: String, value: Any?): Nothing = throw IllegalStateException(message + value)
}

object Failures {
    fun noBranchMatched(): Nothing = throw NoWhenBranchMatchedException()

    fun unsupportedCloseable(): Nothing = throw IllegalArgumentException("Executor is neither AutoCloseable nor ExecutorService")
}

/** The [flows] one after another, or merged when [concurrent], collected in [context]. */
class CombinedFlow(flows: List<Flow<Any?>>, concurrent: Boolean, context: CoroutineContext) :
    Flow<Any?> by (if (concurrent) flows.merge() else flow { flows.forEach { emitAll(it) } }).flowOn(context)
