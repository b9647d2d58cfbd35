/*
 * Robolectric tests of the auth conversions. A user record becomes UserDetails, and a sign-in
 * result becomes a UserCredentialResult whose credential can be fetched back by its numeric id.
 * Maps keyed by signInMethod become credential objects, email-link credentials require a sign-in
 * link, and second-factor infos become FactorInfoEntry values.
 */
package unnamed

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AuthTest {
    @Test
    fun userRecordBecomesDetailsWithoutFirebaseProvider() {
        val record = AuthUserRecord(
            UserProfile("u1", "Ann", "a@x", true, "+1", ""), UserMetadata(5, 7),
            listOf(
                UserInfoEntry("firebase", "u1", "Ann", "a@x", true, "+1", null),
                UserInfoEntry("google.com", null, "Ann G", "g@x", true, null, "https://p/x.png"),
                null
            ),
            tenantId = "t1"
        )
        val details = CredentialUtils.toUserInfo(record)!!
        // The expected list follows UserInfo.toList order: the photo URL is null, isAnonymous is
        // false, providerId and refreshToken are null, the tenant is t1, and metadata 5 and 7
        // become Long timestamps.
        assertEquals(listOf("u1", "a@x", "Ann", null, "+1", false, true, null, "t1", null, 5L, 7L), details.userInfo.toList())
        // Only one map is expected: the entry with the firebase provider id and the null entry are
        // both left out, and the other entry's null uid becomes an empty string.
        val google = mapOf(
            "displayName" to "Ann G", "email" to "g@x", "isEmailVerified" to true, "phoneNumber" to null,
            "photoUrl" to "https://p/x.png", "uid" to "", "providerId" to "google.com", "isAnonymous" to false
        )
        assertEquals(listOf(google), details.providerData)
        // collectProviderInfos pairs the flattened user list with the provider data list, in that
        // order.
        assertEquals(listOf(details.userInfo.toList(), listOf(google)), CredentialUtils.collectProviderInfos(details))
        assertNull(CredentialUtils.toUserInfo(null))
    }

    @Test
    fun sessionCredentialIsFoundByItsToken() {
        val credential = GithubTokenCredential("gh")
        // There is no user, so session.user is null; the username is taken from the login key of
        // the profile map.
        val session = CredentialUtils.toUserSession(
            AuthResultData(null, AdditionalUserInfo("github.com", mapOf("login" to "ann"), true), credential)
        )
        assertNull(session.user)
        assertEquals("ann", session.additionalUserInfo!!.username)
        val info = session.credential!!
        // For this credential, provider id and sign-in method are the same string, and accessToken
        // is the token it was built with.
        assertEquals(listOf("github.com", "github.com", "gh"), listOf(info.providerId, info.signInMethod, info.accessToken))
        // The nativeId round-trips to the very same object, while any other id fails with code
        // INVALID_CREDENTIAL.
        assertSame(credential, CredentialUtils.createAuthCredentialFromMap(mapOf("token" to info.nativeId)))
        val error = assertThrows(PluginError::class.java) {
            CredentialUtils.createAuthCredentialFromMap(mapOf("token" to info.nativeId + 1))
        }
        assertEquals("INVALID_CREDENTIAL", error.code)
    }

    private fun fromMap(vararg entries: Pair<String, Any?>) = CredentialUtils.createAuthCredentialFromMap(mapOf(*entries))

    @Test
    fun eachSignInMethodGivesItsCredential() {
        // One map per sign-in method; the oauth map carries an explicit providerId, and the
        // emailLink map carries an email plus a link.
        val made = listOf(
            fromMap("signInMethod" to "twitter.com", "accessToken" to "a", "secret" to "s"),
            fromMap("signInMethod" to "playgames.google.com", "serverAuthCode" to "c"),
            fromMap("signInMethod" to "google.com", "idToken" to "i"),
            fromMap("signInMethod" to "facebook.com", "accessToken" to "a"),
            fromMap("signInMethod" to "oauth", "providerId" to "apple.com", "idToken" to "", "accessToken" to "a"),
            fromMap("signInMethod" to "phone", "verificationId" to "v", "smsCode" to "1"),
            fromMap("signInMethod" to "password", "email" to "a@x", "secret" to "pw"),
            fromMap("signInMethod" to "github.com", "accessToken" to "a"),
            fromMap("signInMethod" to "emailLink", "email" to "a@x", "emailLink" to "https://x/?mode=signIn"),
        )
        // The oauth credential reports the providerId it was given, and the emailLink one reports
        // password as its provider while keeping emailLink as its sign-in method.
        assertEquals(
            listOf("twitter.com", "playgames.google.com", "google.com", "facebook.com", "apple.com", "phone", "password", "github.com", "password"),
            made.map { it!!.providerId() }
        )
        assertEquals("oauth", made[4]!!.signInMethod())
        assertEquals("emailLink", made[8]!!.signInMethod())
        // An unknown method yields null rather than an exception.
        assertNull(fromMap("signInMethod" to "unknown"))
    }

    @Test
    fun badMapsAreRefused() {
        assertThrows(IllegalArgumentException::class.java) {
            // Without an accessToken, an empty idToken is refused, though the same map with an
            // accessToken passed above.
            fromMap("signInMethod" to "oauth", "providerId" to "apple.com", "idToken" to "")
        }
        assertThrows(IllegalArgumentException::class.java) {
            // An empty email is refused for password sign-in even when a secret is present.
            fromMap("signInMethod" to "password", "email" to "", "secret" to "pw")
        }
    }

    @Test
    fun onlySignInLinksGiveEmailCredentials() {
        // Only the link with mode=signIn passes; a different mode, a link with no query, or an
        // empty string throws IllegalArgumentException.
        val credential = CredentialUtils.createEmailLinkCredential("a@x", "https://x/?mode=signIn&oobCode=c")!!
        assertEquals("https://x/?mode=signIn&oobCode=c", credential.link)
        for (link in listOf("https://x/?mode=resetPassword", "https://x/", "")) {
            assertThrows(IllegalArgumentException::class.java) { CredentialUtils.createEmailLinkCredential("a@x", link) }
        }
    }

    @Test
    fun secondFactorsBecomeEntries() {
        val entries = CredentialUtils.convertUserInfoList(
            arrayListOf(PhoneSecondFactorInfo("p", "Phone", 3, "+1"), SecondFactorInfo("t", "App", 4, "totp"))
        )
        // The phone-specific info yields factor id phone along with its number, while the generic
        // info keeps its own factor id and has no number; timestamps 3 and 4 come out as Long.
        assertEquals(
            listOf(listOf("Phone", 3L, "phone", "p", "+1"), listOf("App", 4L, "totp", "t", null)),
            entries.map { listOf(it.displayName, it.enrollmentTimestamp, it.factorId, it.uid, it.phoneNumber) }
        )
    }
}
