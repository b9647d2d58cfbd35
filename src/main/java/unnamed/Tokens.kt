package unnamed

import android.os.Bundle
import android.util.Log
import org.json.JSONException
import org.json.JSONObject
import java.io.UnsupportedEncodingException
import java.util.Base64

object Base64Url {
    /** URL-safe alphabet; the padding may be left out. */
    @JvmStatic
    fun decode(s: String): ByteArray = Base64.getUrlDecoder().decode(s)
}

/** The exp and iat claims of a token payload, in seconds; null when absent. */
class IdTokenClaims(val expirationTime: Long?, val issuedAt: Long?) {
    companion object {
        @JvmStatic
        @Throws(UnsupportedEncodingException::class)
        fun parse(json: String): IdTokenClaims {
            try {
                val claims = JSONObject(json)
                return IdTokenClaims(
                    if (claims.has("exp")) claims.getLong("exp") else null,
                    if (claims.has("iat")) claims.getLong("iat") else null
                )
            } catch (e: JSONException) {
                throw UnsupportedEncodingException(e.message)
            }
        }
    }
}

object ErrorLog {
    @JvmStatic
    fun log(message: String, e: Throwable) {
        Log.e("CredentialUtils", message, e)
    }
}

object TokenLog {
    @JvmStatic
    fun report(message: String) {
        Log.w("CredentialUtils", message)
    }
}

open class BaseCredential(val data: Bundle)

/** A parsed credential: its value (request JSON, password, response JSON or type) and kind tag. */
class TypedCredential(val value: String, data: Bundle, val tag: Int = -1) : BaseCredential(data)

class CustomTypeCredential(val type: String, data: Bundle) : BaseCredential(data)

class CredentialParsingException : Exception()

class MissingCredentialException(message: String) : Exception(message)
