/*
 * Stand-in for the sign-in service's SDK objects (user records, sign-in results, credentials,
 * email action links and second factors). The real service is not rebuilt: these plain classes
 * hold what they are given and compute only what CredentialUtils reads.
 */
package unnamed

import android.net.Uri

class UserMetadata(val creationTimestamp: Long, val lastSignInTimestamp: Long)

class UserProfile(
    val uid: String,
    val displayName: String?,
    val email: String?,
    val isEmailVerified: Boolean,
    val phoneNumber: String?,
    private val photoUrl: String?
) {
    fun photoUri(): Uri? = photoUrl?.let(Uri::parse)
}

class AuthUserRecord(
    val info: UserProfile,
    val metadata: UserMetadata?,
    val providerData: List<UserInfoEntry?>?,
    private val anonymous: Boolean = false,
    private val tenantId: String? = null
) {
    fun isAnonymousUser() = anonymous

    fun tenantId() = tenantId
}

class UserInfoEntry(
    private val providerId: String,
    private val uid: String?,
    private val displayName: String?,
    private val email: String?,
    private val isEmailVerified: Boolean,
    private val phoneNumber: String?,
    private val photoUrl: String?
) {
    fun providerId() = providerId
    fun uid() = uid
    fun displayName() = displayName
    fun email() = email
    fun isEmailVerified() = isEmailVerified
    fun phoneNumber() = phoneNumber
    fun photoUri(): Uri? = photoUrl?.let(Uri::parse)
}

class AdditionalUserInfo(val providerId: String?, val profile: Map<String, Any?>, val isNewUser: Boolean)

class AuthResultData(val user: AuthUserRecord?, val additionalInfo: AdditionalUserInfo?, val credential: AuthCredentialBase?)

abstract class AuthCredentialBase(
    private val providerId: String,
    private val signInMethod: String,
    val accessToken: String? = null
) {
    fun providerId() = providerId

    fun signInMethod() = signInMethod
}

class TwitterTokenCredential(accessToken: String, val secret: String) :
    AuthCredentialBase("twitter.com", "twitter.com", accessToken)

class PlayGamesCodeCredential(val serverAuthCode: String) :
    AuthCredentialBase("playgames.google.com", "playgames.google.com")

class GoogleTokenCredential(val idToken: String?, accessToken: String?) :
    AuthCredentialBase("google.com", "google.com", accessToken)

class FacebookTokenCredential(accessToken: String) : AuthCredentialBase("facebook.com", "facebook.com", accessToken)

class OAuthTokenCredential(
    providerId: String,
    val idToken: String?,
    accessToken: String?,
    val secret: String?,
    val pendingToken: String?,
    val nonce: String?,
    val rawNonce: String?
) : AuthCredentialBase(providerId, "oauth", accessToken)

class PhoneCredentials private constructor(val verificationId: String, val smsCode: String) :
    AuthCredentialBase("phone", "phone") {
    companion object {
        @JvmStatic
        fun create(verificationId: String, smsCode: String) = PhoneCredentials(verificationId, smsCode)
    }
}

/** A password credential, or an email-link one when link is given. */
class EmailCredential(
    val email: String,
    val password: String?,
    val link: String?,
    val idToken: String?,
    val isForLinking: Boolean
) : AuthCredentialBase("password", if (link != null) "emailLink" else "password")

class GithubTokenCredential(accessToken: String) : AuthCredentialBase("github.com", "github.com", accessToken)

/** An email action link; its operation is the link's mode parameter. */
class EmailActionLink(link: String) {
    val operation: String = Uri.parse(link).getQueryParameter("mode")
        ?: throw IllegalArgumentException("Not an email action link: $link")

    companion object {
        @JvmField
        val OPERATION_CODES = mapOf("resetPassword" to 0, "verifyEmail" to 1, "recoverEmail" to 2, "signIn" to 4)
    }
}

open class SecondFactorInfo(val uid: String, val displayName: String?, val enrollmentTimestamp: Long, private val factorId: String) {
    fun uid() = uid
    fun displayName() = displayName
    fun enrollmentTimestamp() = enrollmentTimestamp
    fun factorId() = factorId
}

class PhoneSecondFactorInfo(uid: String, displayName: String?, enrollmentTimestamp: Long, val phoneNumber: String) :
    SecondFactorInfo(uid, displayName, enrollmentTimestamp, "phone")
