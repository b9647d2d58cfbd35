/*
 * Checks the cache keys and single-document references of query and pipeline targets, then the
 * members they share, run on one query target: scheduler, dispatcher, subscriptions, listener and
 * cleanup. The expected strings act as the key format's spec, so any format change must update
 * them.
 */
package unnamed

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class TargetsTest {
    /**
     * Wraps the stages in one PipelineSpec in the order given, and the key test reads them back in
     * that order.
     */
    private fun pipeline(vararg stages: PipelineStage) = PipelineTarget(PipelineSpec(*stages))

    @Test
    fun queryKeyHoldsEveryPartAndIsStored() {
        val spec = QuerySpec(
            DocumentPath.fromString("rooms"), "msgs",
            listOf(FilterSpec("a", "==", 1), FilterSpec("b", ">", 2)),
            listOf(OrderBySpec(FieldPath("a"), 1), OrderBySpec(FieldPath("b"), 2)),
            10, Bound(listOf(1), true), Bound(listOf(9), true)
        )
        val target = QueryTarget(spec)
        val key = target.getCacheKey()
        // Segments join with |: path, cg: collection group, f: each field, operator and value run
        // together, ob: each field with 1 as asc and 2 as desc, l: limit, then lb: and ub:, where
        // an inclusive bound gives b: at the start and a: at the end.
        assertEquals("rooms|cg:msgs|f:a==1b>2|ob:aascbdesc|l:10|lb:b:1|ub:a:9", key)
        // The second call gives the same instance, so the key is built once and kept.
        assertSame(key, target.getCacheKey())
    }

    @Test
    fun queryKeyWithoutLimitAndWithExclusiveBounds() {
        val spec = QuerySpec(DocumentPath.fromString("/rooms/a"), startAt = Bound(listOf("x"), false), endAt = Bound(listOf("y"), false))
        // The leading slash is dropped. An absent collection group or limit leaves out its
        // segment, while f: and ob: stay even when empty. Exclusive bounds flip the prefixes to a:
        // at the start and b: at the end.
        assertEquals("rooms/a|f:|ob:|lb:a:x|ub:b:y", QueryTarget(spec).getCacheKey())
    }

    @Test
    fun pipelineKeyJoinsStages() {
        // Each stage prints as name(argument), and stages join with |.
        assertEquals("collection(/rooms)|limit(3)", pipeline(PipelineStage("collection", "/rooms"), PipelineStage("limit", "3")).getCacheKey())
    }

    @Test
    fun documentReferenceIsTheOneDocument() {
        // Only a documents stage with exactly one path yields a reference; two paths, none, or
        // another stage name give null.
        assertEquals("rooms/a", pipeline(PipelineStage("documents", "/rooms/a")).getDocumentReference()!!.canonicalString())
        assertNull(pipeline(PipelineStage("documents", "/rooms/a", "/rooms/b")).getDocumentReference())
        assertNull(pipeline(PipelineStage("documents")).getDocumentReference())
        assertNull(pipeline(PipelineStage("collection", "/rooms/a")).getDocumentReference())
        val path = DocumentPath.fromString("rooms/a")
        // A query on a two-segment path returns that very path object, and a one-segment
        // collection path gives null.
        assertSame(path, QueryTarget(QuerySpec(path)).getDocumentReference())
        assertNull(QueryTarget(QuerySpec(DocumentPath.fromString("rooms"))).getDocumentReference())
    }

    @Test
    fun otherSubclassesMatchNoBranch() {
        val other = object : TargetBase() {}
        // Both methods choose by concrete subclass with no fallback branch, so any subclass other
        // than the two throws.
        assertThrows(NoWhenBranchMatchedException::class.java) { other.getCacheKey() }
        assertThrows(NoWhenBranchMatchedException::class.java) { other.getDocumentReference() }
    }

    @Test
    fun abstractMembersWorkOnATarget() {
        val target = QueryTarget(QuerySpec(DocumentPath.fromString("rooms")))
        val scheduler = target.getScheduler()
        // One scheduler is made per target and reused while it is open.
        assertSame(scheduler, target.getScheduler())
        assertEquals(7, scheduler.submit<Int> { 7 }.get())

        val seen = ArrayList<Any?>()
        // The list check below needs the consumer to have received the event before onResult runs.
        target.getDispatcher().dispatch({ "event" }, { seen.add(it) })
        val request = SubscriptionRequest("k")
        assertSame(request, target.createSubscription(request).request)
        assertEquals("rooms|f:|ob:", target.createDefaultSubscription().request.key)
        target.setListener { seen.add("first $it") }
        // A new listener replaces the earlier one, so only the second sees the result.
        target.setListener { seen.add("last $it") }
        target.onResult(1)
        assertEquals(listOf("event", "last 1"), seen)

        // Closing shuts down the current scheduler, and the next getScheduler call gives one that
        // is still running.
        target.closeResources()
        assertTrue(scheduler.isShutdown)
        assertFalse(target.getScheduler().isShutdown)
    }
}
