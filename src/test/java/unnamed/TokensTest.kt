/*
 * Tests CredentialUtils under Robolectric so that real Bundle objects back the cases: token
 * lifetimes read from a token's payload, the Google ID bundle, and turning a credential type plus
 * bundle into a typed or custom credential. The typed cases fix the tag and value for each type,
 * and the fallback cases fix which incomplete bundles become custom credentials and which throw.
 */
package unnamed

import android.os.Bundle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class TokensTest {
    /**
     * Builds a three-part token whose middle part is the payload in unpadded URL-safe Base64,
     * between placeholder outer parts.
     */
    private fun token(payload: String) =
        "h." + Base64.getUrlEncoder().withoutPadding().encodeToString(payload.toByteArray()) + ".s"

    @Test
    fun tokenLifetimeIsExpiryLessIssue() {
        // Lifetime is exp minus iat: 4600 - 1000 = 3600. A token with no payload part or a
        // non-JSON payload gives 0, and an empty string throws.
        assertEquals(3600L, CredentialUtils.getTokenExpirationDuration(token("""{"iat":1000,"exp":4600}""")))
        assertEquals(0L, CredentialUtils.getTokenExpirationDuration("one-segment"))
        assertEquals(0L, CredentialUtils.getTokenExpirationDuration(token("not json")))
        assertThrows(IllegalArgumentException::class.java) { CredentialUtils.getTokenExpirationDuration("") }
    }

    @Test
    fun googleIdBundleHoldsFiveKeys() {
        // The null argument does not lower the count, which stays at five keys.
        val bundle = CredentialUtils.buildGoogleIdBundle("client", null, "n")
        assertEquals(5, bundle.size())
        assertEquals("client", bundle.getString("com.google.android.libraries.identity.googleid.siwg.BUNDLE_KEY_SERVER_CLIENT_ID"))
        assertEquals("n", bundle.getString("com.google.android.libraries.identity.googleid.siwg.BUNDLE_KEY_NONCE"))
        // Auto-select comes out true, though no argument here sets it.
        assertTrue(bundle.getBoolean("com.google.android.libraries.identity.googleid.siwg.BUNDLE_KEY_AUTO_SELECT_ENABLED"))
    }

    private fun bundle(vararg entries: Pair<String, Any>) = Bundle().apply {
        // Byte arrays are stored as byte arrays, and every other value is cast to String, so any
        // other type fails with a ClassCastException.
        for ((key, value) in entries) if (value is ByteArray) putByteArray(key, value) else putString(key, value as String)
    }

    /**
     * The cast makes a test fail if a type that should parse falls back instead.
     */
    private fun typed(type: String, bundle: Bundle) = CredentialUtils.createCredentialFromBundle(type, bundle) as TypedCredential

    @Test
    fun eachKnownTypeGivesItsTypedCredential() {
        val digital = typed("androidx.credentials.TYPE_DIGITAL_CREDENTIAL", bundle("androidx.credentials.BUNDLE_KEY_REQUEST_JSON" to "{}".toByteArray()))
        val password = typed("android.credentials.TYPE_PASSWORD_CREDENTIAL", bundle("androidx.credentials.BUNDLE_KEY_ID" to "ann", "androidx.credentials.BUNDLE_KEY_PASSWORD" to "pw"))
        val publicKey = typed("androidx.credentials.TYPE_PUBLIC_KEY_CREDENTIAL", bundle("androidx.credentials.BUNDLE_KEY_AUTHENTICATION_RESPONSE_JSON" to "{\"k\":1}"))
        val restore = typed("androidx.credentials.TYPE_RESTORE_CREDENTIAL", bundle("androidx.credentials.BUNDLE_KEY_GET_RESTORE_CREDENTIAL_RESPONSE" to "{}"))
        // Tags are 0 for digital, 1 for password, 2 for public key and -1 for restore. Digital
        // carries its request JSON decoded from bytes, password its password, public key its
        // response JSON, and restore the type name itself as value.
        assertEquals(
            listOf("{}" to 0, "pw" to 1, "{\"k\":1}" to 2, "androidx.credentials.TYPE_RESTORE_CREDENTIAL" to -1),
            listOf(digital, password, publicKey, restore).map { it.value to it.tag }
        )
    }

    @Test
    fun unparsedTypesFallBackAndRestoreNeedsAResponse() {
        // A password credential without an id and a digital one without request JSON fall back to
        // a custom credential that keeps the type, and so does an unknown type.
        for (type in listOf("android.credentials.TYPE_PASSWORD_CREDENTIAL", "androidx.credentials.TYPE_DIGITAL_CREDENTIAL", "other")) {
            val credential = CredentialUtils.createCredentialFromBundle(type, bundle("androidx.credentials.BUNDLE_KEY_PASSWORD" to "pw"))
            assertEquals(type, (credential as CustomTypeCredential).type)
        }
        // Restore never falls back: a missing response throws MissingCredentialException, and a
        // non-JSON one throws IllegalArgumentException.
        assertThrows(MissingCredentialException::class.java) {
            CredentialUtils.createCredentialFromBundle("androidx.credentials.TYPE_RESTORE_CREDENTIAL", Bundle())
        }
        assertThrows(IllegalArgumentException::class.java) {
            CredentialUtils.createCredentialFromBundle("androidx.credentials.TYPE_RESTORE_CREDENTIAL", bundle("androidx.credentials.BUNDLE_KEY_GET_RESTORE_CREDENTIAL_RESPONSE" to "no"))
        }
    }
}
