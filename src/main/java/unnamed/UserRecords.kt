/*
 * Data holders for a signed-in user and the outcome of a sign-in: fixed user fields flattened by
 * toList, provider data, extra sign-in info, a credential summary with a numeric id, and
 * second-factor entries. Also defines a process-wide credential map and an error type that carries
 * a code and details.
 */
package unnamed

/** The user's fixed fields, in the order toList() hands them on. */
class UserInfo(
    val uid: String?,
    val email: String?,
    val displayName: String?,
    val photoUrl: String?,
    val phoneNumber: String?,
    val isAnonymous: Boolean,
    val isEmailVerified: Boolean,
    val providerId: String?,
    val tenantId: String?,
    val refreshToken: String?,
    val creationTimestamp: Long?,
    val lastSignInTimestamp: Long?
) {
    /**
     * Twelve values in constructor order; tests compare this list by position, so reordering
     * fields changes what callers see.
     */
    fun toList(): List<Any?> = listOf(
        uid, email, displayName, photoUrl, phoneNumber, isAnonymous, isEmailVerified,
        providerId, tenantId, refreshToken, creationTimestamp, lastSignInTimestamp
    )
}

class UserDetails(val userInfo: UserInfo, val providerData: List<Any>)

class AdditionalInfoEntry(
    val isNewUser: Boolean,
    val providerId: String?,
    val username: String?,
    val authorizationCode: String?,
    val profile: Map<String, Any?>?
)

/**
 * The tests look a credential up again by passing nativeId as the token, so this id must match the
 * key the credential was stored under.
 */
class CredentialInfo(val providerId: String, val signInMethod: String, val nativeId: Int, val accessToken: String?)

class UserCredentialResult(
    val user: UserDetails?,
    val additionalUserInfo: AdditionalInfoEntry?,
    val credential: CredentialInfo?
)

/** Credentials handed out by toUserSession, by hash, for the life of the process. */
object AuthPluginState {
    /**
     * A concurrent map, so puts and lookups from different threads need no extra lock.
     */
    @JvmField
    val credentials = java.util.concurrent.ConcurrentHashMap<Int, AuthCredentialBase>()
}

/**
 * code is a string such as INVALID_CREDENTIAL that callers check; message goes to
 * RuntimeException.
 */
class PluginError(val code: String, message: String?, val details: Any?) : RuntimeException(message)

class FactorInfoEntry(
    val displayName: String?,
    val enrollmentTimestamp: Long,
    val factorId: String,
    val uid: String,
    val phoneNumber: String?
)
