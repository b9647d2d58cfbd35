/*
 * Plain JUnit tests of key helpers: converting between protocol prefix types and output prefix
 * variants, accepting only 16- and 32-byte AES keys, stripping the android-keystore scheme, and
 * copying the default key ids.
 */
package unnamed

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test
import java.security.GeneralSecurityException
import java.security.InvalidAlgorithmParameterException

class KeysTest {
    @Test
    fun prefixTypesConvertBothWays() {
        // LEGACY and CRUNCHY both map to CRUNCHY, so converting that variant back gives CRUNCHY,
        // not LEGACY.
        for ((proto, variant) in listOf(
            ProtoOutputPrefixType.TINK to OutputPrefixVariant.TINK,
            ProtoOutputPrefixType.CRUNCHY to OutputPrefixVariant.CRUNCHY,
            ProtoOutputPrefixType.LEGACY to OutputPrefixVariant.CRUNCHY,
            ProtoOutputPrefixType.RAW to OutputPrefixVariant.NO_PREFIX,
        )) {
            assertSame(variant, CredentialUtils.toOutputPrefixVariant(proto))
        }
        assertSame(ProtoOutputPrefixType.CRUNCHY, CredentialUtils.toProtoOutputPrefixType(CredentialUtils.toOutputPrefixVariant(ProtoOutputPrefixType.LEGACY)))
        assertSame(ProtoOutputPrefixType.TINK, CredentialUtils.toProtoOutputPrefixType(OutputPrefixVariant.TINK))
        assertSame(ProtoOutputPrefixType.RAW, CredentialUtils.toProtoOutputPrefixType(OutputPrefixVariant.NO_PREFIX))
        // UNKNOWN_PREFIX and NONE_STATUS have no counterpart, so both throw
        // GeneralSecurityException.
        assertThrows(GeneralSecurityException::class.java) { CredentialUtils.toOutputPrefixVariant(ProtoOutputPrefixType.UNKNOWN_PREFIX) }
        assertThrows(GeneralSecurityException::class.java) { CredentialUtils.toProtoOutputPrefixType(CredentialUtils.NONE_STATUS) }
    }

    @Test
    fun onlyAes128And256KeysPass() {
        // Sizes are in bytes, while the message reports bits, so 24 bytes appears as 192.
        CredentialUtils.validateAesKeySize(16)
        CredentialUtils.validateAesKeySize(32)
        val error = assertThrows(InvalidAlgorithmParameterException::class.java) { CredentialUtils.validateAesKeySize(24) }
        assertEquals("invalid key size 192; only 128-bit and 256-bit AES keys are supported", error.message)
    }

    @Test
    fun keystoreSchemeIsStripped() {
        assertEquals("k", CredentialUtils.stripKeystoreScheme("android-keystore://k"))
        // Any other scheme is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { CredentialUtils.stripKeystoreScheme("file://k") }
    }

    @Test
    fun copyOfKeyIdsCanChangeAlone() {
        // Writing to the copy leaves DEFAULT_KEY_IDS unchanged, which shows copyIntArray returns a
        // separate array.
        val copy = CredentialUtils.copyIntArray()
        copy[0] = 9
        assertArrayEquals(intArrayOf(1, 2, 3, 4, 5, 6, 7), CredentialUtils.DEFAULT_KEY_IDS)
    }
}
