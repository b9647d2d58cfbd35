/*
 * Plain JUnit tests of the coroutine helpers. Running a block in a ScopedCoroutine either returns
 * its value at once, or returns COROUTINE_SUSPENDED and later resumes the completion. awaitClose
 * waits on a ProducerChannelScope, and the callback helpers wrap a value or an error in a Result.
 * Every resume of the completion is recorded in results, so an empty list means nothing was
 * resumed.
 */
package unnamed

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.IOException
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.resume
import kotlin.coroutines.startCoroutine
import kotlin.coroutines.suspendCoroutine

class CoroutinesTest {
    private val results = ArrayList<Result<Any?>>()
    private val completion = Continuation<Any?>(EmptyCoroutineContext) { results.add(it) }

    @Suppress("UNCHECKED_CAST")
    private fun run(coroutine: ScopedCoroutine, block: suspend ScopedCoroutine.() -> Any?) =
        CredentialUtils.runCoroutineBlock(coroutine, coroutine, block as (Any?, Any?) -> Any?)

    @Test
    fun blockValueIsReturnedAndItsFailureRethrown() {
        assertEquals("done", run(ScopedCoroutine(completion)) { "done" })
        assertThrows(IOException::class.java) { run(ScopedCoroutine(completion)) { throw IOException() } }
        // Values that are returned or thrown directly never reach the completion.
        assertTrue(results.isEmpty())
    }

    @Test
    fun unfinishedChildSuspendsUntilItCompletes() {
        val coroutine = ScopedCoroutine(completion)
        // Creating the child raises the parent's child count, so the parent cannot finish yet.
        val child = ScopedCoroutine(null, coroutine)
        assertSame(COROUTINE_SUSPENDED, run(coroutine) { "parent" })
        assertTrue(results.isEmpty())
        // The child has no children, so it returns its own state and tells the parent; the
        // parent's count drops to zero while it is completing, so it resumes the completion with
        // parent.
        assertEquals("child", child.makeCompletingOnce("child"))
        assertEquals(listOf(Result.success<Any?>("parent")), results)
    }

    @Test
    fun suspendedBlockCompletesThroughItsContinuation() {
        lateinit var resumeBlock: Continuation<String>
        // The block stores its continuation and suspends, so run returns COROUTINE_SUSPENDED.
        assertSame(COROUTINE_SUSPENDED, run(ScopedCoroutine(completion)) { suspendCoroutine<String> { resumeBlock = it } })
        // Resuming goes through ScopedCoroutine.resumeWith; with no children left, it resumes the
        // completion with the value at once.
        resumeBlock.resume("later")
        assertEquals(listOf(Result.success<Any?>("later")), results)
    }

    @Test
    fun awaitCloseWaitsForTheScopeToClose() {
        val scope = ProducerChannelScope()
        var closed = false
        // The scope itself is the coroutine's whole context.
        suspend { CredentialUtils.awaitClose(scope) { closed = true } }.startCoroutine(Continuation(scope) { results.add(it) })
        assertFalse(closed)
        // After close, the block has run and the coroutine has finished with Unit.
        scope.close()
        assertTrue(closed)
        assertEquals(listOf(Result.success<Any?>(Unit)), results)

        // The completion's context is empty, so no ProducerChannelScope is found and awaitClose
        // fails with IllegalStateException.
        suspend { CredentialUtils.awaitClose(scope) {} }.startCoroutine(completion)
        assertTrue(results[1].exceptionOrNull() is IllegalStateException)
    }

    @Test
    fun callbacksGetAWrappedValueOrFailure() {
        val got = ArrayList<Result<Any?>>()
        CredentialUtils.invokeWithValue({ got.add(it) }, 5)
        val error = IOException()
        CredentialUtils.invokeWithFailure({ got.add(it) }, error)
        assertEquals(5, got[0].getOrNull())
        assertSame(error, got[1].exceptionOrNull())
    }
}
