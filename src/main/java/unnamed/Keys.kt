/*
 * Plain holders for key-type wiring: an output prefix variant with a name and id, the
 * protocol-level prefix enum, and registration records pairing a class or type URL with an
 * id-carrying factory. None of them does more than store its arguments, except that the variant
 * prints as its name.
 */
package unnamed

/** Key-type constants: plain holders of what the companion gives them. */
class PrefixParams(val prefixSize: Int)

class OutputPrefixVariant(val name: String, val id: Int) {
    /**
     * Only the name is printed, so printing a variant shows e.g. CRUNCHY, not its id.
     */
    override fun toString() = name

    companion object {
        @JvmField
        val TINK = OutputPrefixVariant("TINK", 1)
        @JvmField
        val CRUNCHY = OutputPrefixVariant("CRUNCHY", 2)
        @JvmField
        val NO_PREFIX = OutputPrefixVariant("NO_PREFIX", 3)
    }
}

enum class ProtoOutputPrefixType { UNKNOWN_PREFIX, TINK, LEGACY, RAW, CRUNCHY }

class AesGcmSivParams

class AesGcmSivKeyData

class AesGcmSivKeyManagerFactory(val id: Int)

class AesGcmSivKeyTemplateFactory(val id: Int)

class AesGcmSivKeyFactoryFactory(val id: Int)

class AesGcmSivKeyHandlerFactory(val id: Int)

class ConfigBuilderV28(val id: Int)

class SizedResponseFactory(val id: Int)

class KeyManagerRegistration(val paramsClass: Class<*>, val factory: AesGcmSivKeyManagerFactory)

class KeyTemplateEntry(val typeUrl: String, val factory: AesGcmSivKeyTemplateFactory)

class KeyFactoryRegistration(val keyClass: Class<*>, val factory: AesGcmSivKeyFactoryFactory)

class KeyTemplateRegistration(val typeUrl: String, val factory: AesGcmSivKeyHandlerFactory)
