/*
 * Small helpers and holders: argument checks that reject null or empty strings, a ranged binary
 * search over an int array, a mutable regex node, a list wrapper that can be frozen read-only, a
 * shared-preferences reader and a hash-sorted set layout.
 */
package unnamed

import java.util.Arrays

object Checks {
    @JvmStatic
    fun checkNotEmpty(s: String?): String = checkNotEmptyWithMessage(s, "Given String is empty or null")

    @JvmStatic
    fun checkNotEmptyWithMessage(s: String?, message: String): String {
        // isNullOrEmpty carries a Kotlin contract, so after this line s is smart-cast to a
        // non-null String and can be returned as is.
        if (s.isNullOrEmpty()) throw IllegalArgumentException(message)
        return s
    }
}

object ArrayBinarySearch {
    /** The index of value in the first size items, or the negative insertion point when absent. */
    @JvmStatic
    fun binarySearch(size: Int, value: Int, array: IntArray): Int = Arrays.binarySearch(array, 0, size, value)
}

class RegexNode(var op: Int = 0) {
    var flags = 0
    var subs: Array<RegexNode> = emptyArray()
    var min = 0
    var max = 0
    var cap = 0
    var name: String? = null
    var namedGroups: Map<String, Int>? = null
    var runes: IntArray? = null
}

class ListBuilderImpl(private val items: List<Any?>) {
    var isReadOnly = false
    val length get() = items.size

    fun checkIsMutable() {
        // EMPTY is created read-only, so calling this on it always throws.
        if (isReadOnly) throw UnsupportedOperationException()
    }

    companion object {
        @JvmField
        val EMPTY = ListBuilderImpl(emptyList()).apply { isReadOnly = true }
    }
}

class PreferenceKey(val name: String)

class PreferenceStore(private val preferences: android.content.SharedPreferences) {
    /**
     * Reads through the map of all stored values, so an absent key gives null whatever type the
     * key would have held.
     */
    fun read(key: PreferenceKey): Any? = preferences.all[key.name]
}

/** Items sorted by hash: hashes[i] is the hash of items[i]. */
class HashedArraySet(val count: Int, val hashes: IntArray, val items: Array<Any?>)
