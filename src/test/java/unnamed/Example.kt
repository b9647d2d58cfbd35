/*
 * Prints a query target's cache key, a small stream read back as text, the prefix variant for
 * LEGACY, a keystore URI without its scheme, and the message of a failing index check.
 */
package unnamed

import java.io.ByteArrayInputStream

/** The README's example: a caller of several companion jobs. */
fun main() {
    val query = QueryTarget(QuerySpec(DocumentPath.fromString("rooms/a/messages"), limit = 10))
    println(query.getCacheKey())
    println(CredentialUtils.readAllBytes(ByteArrayInputStream("hello".toByteArray())).decodeToString())
    println(CredentialUtils.toOutputPrefixVariant(ProtoOutputPrefixType.LEGACY))
    println(CredentialUtils.stripKeystoreScheme("android-keystore://master_key"))
    try {
        // The end index 5 exceeds the size 4, so this throws and its message is printed.
        CredentialUtils.checkFromToIndex(2, 5, 4)
    } catch (e: IndexOutOfBoundsException) {
        println(e.message)
    }
}
