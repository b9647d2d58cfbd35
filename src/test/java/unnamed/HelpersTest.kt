/*
 * Plain JUnit tests of assorted helpers: normalizing regex repeat nodes into trees, reading whole
 * streams, index and overflow checks with their exact messages, freezing a list builder, and
 * searching a hash-sorted set.
 */
package unnamed

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.ByteArrayInputStream
import java.util.ConcurrentModificationException

class HelpersTest {
    /**
     * node builds an operator with children, repeat builds an op 16 node with min and max bounds,
     * and show prints op(children...) so whole trees compare as strings.
     */
    private fun node(op: Int, vararg subs: RegexNode) = RegexNode(op).apply { this.subs = arrayOf(*subs) }

    private fun repeat(min: Int, max: Int, child: RegexNode) = node(16, child).apply { this.min = min; this.max = max }

    private fun show(n: RegexNode): String = if (n.subs.isEmpty()) "${n.op}" else n.subs.joinToString(",", "${n.op}(", ")", transform = ::show)

    @Test
    fun repeatsBecomeTrees() {
        val x = RegexNode(3)
        val bounded = CredentialUtils.normalizeExpression(repeat(2, 4, x))!!
        // Example: bounds 2..4 give two plain copies of x, then a 16 node holding an 18 node of x
        // and another 16 of x, so the optional copies nest.
        assertEquals("18(3,3,16(18(3,16(3))))", show(bounded))
        // The original child is reused inside the new tree, not copied.
        assertSame(x, bounded.subs[2].subs[0].subs[0])
        // With min 3 and max -1, the result holds two plain copies and a third copy wrapped in a
        // 15 node.
        assertEquals("18(3,3,15(3))", show(CredentialUtils.normalizeExpression(repeat(3, -1, x))!!))
        // 0..0 collapses to a lone 2 node, 0..-1 gives 14 around x, 0..1 gives 16 around x, and
        // 1..1 returns x itself.
        assertEquals("2", show(CredentialUtils.normalizeExpression(repeat(0, 0, x))!!))
        assertEquals("14(3)", show(CredentialUtils.normalizeExpression(repeat(0, -1, x))!!))
        assertEquals("16(3)", show(CredentialUtils.normalizeExpression(repeat(0, 1, x))!!))
        assertSame(x, CredentialUtils.normalizeExpression(repeat(1, 1, x)))
    }

    @Test
    fun unchangedTreesKeepTheirNodesAndChangedOnesAreCopied() {
        val star = node(14, RegexNode(3))
        val alternation = node(17, star, RegexNode(4))
        // A tree that needs no change comes back as the same instance.
        assertSame(alternation, CredentialUtils.normalizeExpression(alternation))
        // Wrapping with op 14 a node that is already op 14 returns it unchanged.
        assertSame(star, CredentialUtils.wrapExpression(14, 0, star, null))

        val empty = repeat(0, 0, RegexNode(3))
        val concat = node(18, RegexNode(5), empty, star)
        // Only the middle child changes, yet the parent comes back as a new node, while the
        // input's own children are left as they were.
        val result = CredentialUtils.normalizeExpression(concat)!!
        assertNotSame(concat, result)
        assertEquals("18(5,2,14(3))", show(result))
        assertSame(empty, concat.subs[1])
    }

    @Test
    fun readAllBytesReturnsExactlyTheStream() {
        // The sizes cover an empty stream and lengths below, at and above 128.
        for (size in listOf(0, 100, 128, 300)) {
            val data = ByteArray(size) { it.toByte() }
            assertArrayEquals(data, CredentialUtils.readAllBytes(ByteArrayInputStream(data)))
        }
    }

    /**
     * Catches any RuntimeException subtype and compares only its message.
     */
    private fun assertMessage(message: String, block: () -> Unit) = assertEquals(message, assertThrows(RuntimeException::class.java, block).message)

    @Test
    fun indexChecksPassGoodInputAndNameBadInput() {
        CredentialUtils.checkElementIndex(0, 1)
        CredentialUtils.checkFromToIndex(0, 1, 1)
        CredentialUtils.checkFromToRange(0, 1, 1)
        CredentialUtils.checkNoOverflow(true, "add", 1, 2)
        assertMessage("index (-1) must not be negative") { CredentialUtils.checkElementIndex(-1, 1) }
        assertMessage("index (1) must be less than size (1)") { CredentialUtils.checkElementIndex(1, 1) }
        assertMessage("negative size: -1") { CredentialUtils.checkElementIndex(1, -1) }
        assertMessage("start index (-1) must not be negative") { CredentialUtils.checkFromToIndex(-1, 0, 1) }
        assertMessage("end index (2) must not be greater than size (1)") { CredentialUtils.checkFromToIndex(0, 2, 1) }
        assertMessage("end index (0) must not be less than start index (1)") { CredentialUtils.checkFromToIndex(1, 0, 1) }
        // checkFromToRange words its messages differently from checkFromToIndex for the same kind
        // of bad range.
        assertMessage("fromIndex: 0, toIndex: 2, size: 1") { CredentialUtils.checkFromToRange(0, 2, 1) }
        assertMessage("fromIndex: 2 > toIndex: 1") { CredentialUtils.checkFromToRange(2, 1, 3) }
        assertMessage("overflow: add(1, 2)") { CredentialUtils.checkNoOverflow(false, "add", 1, 2) }
    }

    @Test
    fun markSharedFreezesOnce() {
        val builder = ListBuilderImpl(listOf(1))
        // The first call returns the same builder and makes it read-only, so a second call throws;
        // an empty builder is replaced by the shared EMPTY instance.
        assertSame(builder, CredentialUtils.markShared(builder))
        assertTrue(builder.isReadOnly)
        assertThrows(UnsupportedOperationException::class.java) { CredentialUtils.markShared(builder) }
        assertSame(ListBuilderImpl.EMPTY, CredentialUtils.markShared(ListBuilderImpl(emptyList())))
    }

    @Test
    fun indexOfValueSearchesTheRunOfEqualHashes() {
        val set = HashedArraySet(4, intArrayOf(3, 5, 5, 7), arrayOf("a", "b", "c", "d"))
        // Example: for hash 5, the run covers indices 1 and 2, so c gives 2 and b gives 1; z with
        // hash 5 is absent and gives 3.inv(), the slot after the run; y with hash 4 gives 1.inv(),
        // its insertion point.
        assertEquals(listOf(2, 1, 3.inv(), 1.inv()), listOf("c" to 5, "b" to 5, "z" to 5, "y" to 4).map { CredentialUtils.indexOfValue(set, it.first, it.second) })
        assertEquals(0, CredentialUtils.indexOfValue(HashedArraySet(3, intArrayOf(5, 5, 5), arrayOf("a", "b", "c")), "a", 5))
        // An empty set gives -1, which is 0.inv().
        assertEquals(-1, CredentialUtils.indexOfValue(HashedArraySet(0, IntArray(0), arrayOf()), "a", 3))
        assertThrows(ConcurrentModificationException::class.java) {
            // A count larger than the arrays makes indexOfValue throw
            // ConcurrentModificationException.
            CredentialUtils.indexOfValue(HashedArraySet(5, intArrayOf(3, 5, 5, 7), arrayOf("a", "b", "c", "d")), "x", 9)
        }
        assertEquals(listOf("a"), CredentialUtils.singletonListOf("a"))
    }
}
