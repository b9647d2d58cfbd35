package unnamed

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.resume

class FailedState(val cause: Throwable, val handled: Boolean)

object CoroutineHelpers {
    @JvmField
    val COMPLETING_WAITING_CHILDREN = Any()

    /** States are kept unboxed here, so the final state is the result. */
    @JvmStatic
    fun unboxState(state: Any?) = state
}

/**
 * A coroutine scope that completes once its block and all its child coroutines have finished,
 * then resumes completion with the final state (when it was not already returned directly).
 */
class ScopedCoroutine(
    private val completion: Continuation<Any?>? = null,
    private val parent: ScopedCoroutine? = null
) : Continuation<Any?> {
    override val context: CoroutineContext get() = completion?.context ?: EmptyCoroutineContext
    private var children = 0
    private var completing = false
    private var finalState: Any? = null

    init {
        parent?.childStarted()
    }

    @Synchronized
    private fun childStarted() {
        children++
    }

    /** Completes with state, or answers COMPLETING_WAITING_CHILDREN while children are unfinished. */
    @Synchronized
    fun makeCompletingOnce(state: Any?): Any? {
        check(!completing) { "Coroutine is already completing" }
        completing = true
        finalState = state
        if (children > 0) return CoroutineHelpers.COMPLETING_WAITING_CHILDREN
        parent?.childCompleted()
        return state
    }

    @Synchronized
    private fun childCompleted() {
        if (--children == 0 && completing) {
            parent?.childCompleted()
            resumeCompletion()
        }
    }

    /** The block resumes here after it suspended. */
    override fun resumeWith(result: Result<Any?>) {
        val state = makeCompletingOnce(result.fold({ it }, { FailedState(it, false) }))
        if (state !== CoroutineHelpers.COMPLETING_WAITING_CHILDREN) resumeCompletion()
    }

    private fun resumeCompletion() {
        val state = finalState
        completion?.resumeWith(if (state is FailedState) Result.failure(state.cause) else Result.success(state))
    }
}

object JobKey {
    @JvmField
    val KEY = object : CoroutineContext.Key<ProducerChannelScope> {}
}

/** A producer's scope: its own context element, running its close handlers when closed. */
class ProducerChannelScope : AbstractCoroutineContextElement(JobKey.KEY) {
    private val handlers = ArrayList<Runnable>()
    private var closed = false

    fun invokeOnClose(handler: Runnable) {
        synchronized(this) {
            if (!closed) {
                handlers.add(handler)
                return
            }
        }
        handler.run()
    }

    fun close() {
        val toRun = synchronized(this) { closed = true; handlers.toList().also { handlers.clear() } }
        toRun.forEach { it.run() }
    }
}

/** Suspends its caller until resumed; a resume before getResult makes getResult return at once. */
class CancellableTask(val mode: Int, private val delegate: Continuation<Any?>) {
    private var result: Any? = COROUTINE_SUSPENDED
    private var suspended = false

    /** There is no parent job outside kotlinx to attach a cancellation handler to. */
    fun initCancellability() {}

    @Synchronized
    fun getResult(): Any? {
        suspended = result === COROUTINE_SUSPENDED
        return result
    }

    fun resume(value: Any?) {
        synchronized(this) {
            if (!suspended) {
                result = value
                return
            }
        }
        delegate.resume(value)
    }
}

class ResumeAction(private val task: CancellableTask, val id: Int) : Runnable {
    override fun run() = task.resume(Unit)
}
