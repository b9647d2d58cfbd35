/*
 * Gathers unrelated helpers behind one abstract base. The base's two concrete methods pick a
 * branch by checking whether the instance is a PipelineTarget or a QueryTarget. The companion
 * object turns auth records into plain maps and value objects. toUserSession stores credentials in
 * AuthPluginState.credentials under a hash, and createAuthCredentialFromMap later looks them up by
 * that same number. The remaining helpers cover several jobs: index and range checks; collecting
 * stream bytes in chunks with readAllBytes and concatChunks; regex tree simplification with
 * normalizeExpression and wrapExpression; and font XML parsing, where parseFontFamily relies on
 * readStringArrayResource and skipElement.
 */
package unnamed

import android.app.Activity
import android.content.pm.PackageManager
import android.content.res.Resources
import android.content.res.XmlResourceParser
import android.graphics.fonts.FontStyle
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.util.Base64
import android.util.TypedValue
import android.util.Xml
import com.google.common.base.Splitter
import com.google.common.base.Strings
import org.json.JSONObject
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import java.io.IOException
import java.io.InputStream
import java.io.Serializable
import java.io.UnsupportedEncodingException
import java.nio.charset.StandardCharsets
import java.security.GeneralSecurityException
import java.security.InvalidAlgorithmParameterException
import java.util.ArrayDeque
import java.util.Arrays
import java.util.Collections
import java.util.ConcurrentModificationException
import java.util.Locale
import java.util.concurrent.ScheduledExecutorService
import kotlin.coroutines.coroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.intercepted
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlin.jvm.internal.TypeIntrinsics

/**
 * getCacheKey and getDocumentReference switch on the runtime subclass. Any subclass other than
 * PipelineTarget or QueryTarget makes both of them throw NoWhenBranchMatchedException. Everything
 * else is abstract and left to subclasses.
 */
abstract class CredentialUtils {

    /**
     * Builds a string key for the target. Equal specs yield equal keys, so the key can index
     * caches and maps of listeners.
     */
    fun getCacheKey(): String {
        return when (this) {
            is PipelineTarget -> {
                // Pipeline keys join the stages with "|" and are rebuilt on every call; only the
                // query branch stores its result.
                spec.stages().joinToString("|") { it.canonicalString() }
            }
            is QueryTarget -> {
                val collectionGroup = spec.collectionGroup
                val limit = spec.limit
                val endAt = spec.endAt
                val startAt = spec.startAt
                // The canonical id is computed once and then kept on the spec.
                val memoized = spec.canonicalId
                // Once canonicalId is set, later calls return it unchanged without rereading any
                // other field.
                if (memoized != null) {
                    return memoized
                }
                val builder = StringBuilder()
                // Key layout is path, optional "|cg:" group, then "|f:" filters and "|ob:"
                // orderings. "|f:" and "|ob:" are written even when their lists are empty. For
                // example, a query with one ascending order on name and limit 10 gives
                // "<path>|f:|ob:nameasc|l:10".
                builder.append(spec.path.canonicalString())
                if (collectionGroup != null) {
                    builder.append("|cg:")
                    builder.append(collectionGroup)
                }
                builder.append("|f:")
                // Filter ids are appended back to back with no separator, so filter order changes
                // the key.
                for (filter in spec.filters) {
                    builder.append(filter.canonicalId())
                }
                builder.append("|ob:")
                for (orderBy in spec.orderBys) {
                    builder.append(orderBy.field.canonicalString())
                    // A direction equal to 1 is written as "asc"; any other value is written as
                    // "desc".
                    builder.append(if (orderBy.direction == 1) "asc" else "desc")
                }
                // A limit of -1 means no limit, and then the "|l:" section is left out.
                if (limit != -1L) {
                    builder.append("|l:")
                    builder.append(limit)
                }
                if (startAt != null) {
                    builder.append("|lb:")
                    // For the lower bound, an inclusive bound is tagged "b:" and an exclusive one
                    // "a:".
                    builder.append(if (startAt.inclusive) "b:" else "a:")
                    builder.append(startAt.canonicalString())
                }
                if (endAt != null) {
                    builder.append("|ub:")
                    // The upper bound uses the opposite tagging from the lower one: an exclusive
                    // bound gets "b:" and an inclusive one "a:".
                    builder.append(if (!endAt.inclusive) "b:" else "a:")
                    builder.append(endAt.canonicalString())
                }
                val id = builder.toString()
                // The id is stored before it is returned, so the next call takes the early return
                // above.
                spec.canonicalId = id
                id
            }
            else -> {
                throw NoWhenBranchMatchedException()
            }
        }
    }

    abstract fun getScheduler(): ScheduledExecutorService

    abstract fun getDispatcher(): EventDispatcher

    abstract fun dispatchEvent(source: EventSource, sink: EventSink)

    abstract fun createSubscription(request: SubscriptionRequest): BaseHandle

    abstract fun createDefaultSubscription(): BaseHandle

    abstract fun closeResources()

    abstract fun setListener(listener: StateListener)

    abstract fun onResult(result: Any?)

    /**
     * Returns the single document path a target points at, or null when the target is not a query
     * for exactly one document.
     */
    fun getDocumentReference(): DocumentPath? {
        return when (this) {
            is PipelineTarget -> {
                // Pipelines count only when their source type is DOCUMENTS and they list exactly
                // one path. A list of zero or two or more paths gives null.
                if (QuerySpecs.sourceType(spec) !== SourceType.DOCUMENTS) {
                    return null
                }
                val value = QuerySpecs.documentPaths(spec)
                if (value != null && value.size == 1) {
                    DocumentPath.fromString(value[0])
                } else {
                    null
                }
            }
            is QueryTarget -> {
                // For a query target, the spec's own path is the document path, but only when the
                // spec reports itself as a document query.
                if (!spec.isDocumentQuery()) {
                    return null
                }
                spec.path
            }
            else -> {
                throw NoWhenBranchMatchedException()
            }
        }
    }

    companion object {
        @JvmField
        val NO_PREFIX_PARAMS = PrefixParams(0)
        @JvmField
        val TINK_PREFIX_PARAMS = PrefixParams(8)
        @JvmField
        val SIZED_RESPONSE_PARAMS = SizedResponseFactory(21)
        @JvmField
        val NONE_STATUS = OutputPrefixVariant("NONE", 6)
        @JvmField
        val PENDING_STATUS = OutputPrefixVariant("PENDING", 6)
        /**
         * This shared mutable array is exposed as a field; copyIntArray hands out clones, so
         * callers can change their copy without touching it.
         */
        @JvmField
        val DEFAULT_KEY_IDS = intArrayOf(1, 2, 3, 4, 5, 6, 7)
        @JvmField
        val AES_GCM_SIV_KEY_MANAGER = KeyManagerRegistration(
            AesGcmSivParams::class.java,
            AesGcmSivKeyManagerFactory(9)
        )
        /**
         * The template and handler entries below both name the same AES-GCM-SIV type URL, and the
         * key manager and key factory entries register the matching parameter and key-data
         * classes.
         */
        @JvmField
        val AES_GCM_SIV_KEY_TEMPLATE = KeyTemplateEntry(
            "type.googleapis.com/google.crypto.tink.AesGcmSivKey",
            AesGcmSivKeyTemplateFactory(9)
        )
        @JvmField
        val AES_GCM_SIV_KEY_FACTORY = KeyFactoryRegistration(
            AesGcmSivKeyData::class.java,
            AesGcmSivKeyFactoryFactory(9)
        )
        @JvmField
        val DEFAULT_FAILURE_STATE = ConfigBuilderV28(28)
        @JvmField
        val DEFAULT_SUCCESS_STATE = ConfigBuilderV28(29)
        @JvmField
        val AES_GCM_SIV_KEY_HANDLER = KeyTemplateRegistration(
            "type.googleapis.com/google.crypto.tink.AesGcmSivKey",
            AesGcmSivKeyHandlerFactory(10)
        )

        /**
         * Flattens an auth user record into UserDetails: a fixed-field user object plus a list of
         * per-provider maps. A null record gives null instead of an exception.
         */
        @JvmStatic
        fun toUserInfo(
            ul: AuthUserRecord?
        ): UserDetails? {
            if (ul == null) {
                return null
            }

            val metadata = ul.metadata
            val displayName = ul.info.displayName
            val email = ul.info.email
            val isEmailVerified = ul.info.isEmailVerified
            val isAnonymous = ul.isAnonymousUser()
            // When metadata is absent, both timestamps are null rather than zero.
            val creationTimestamp = if (metadata != null) metadata.creationTimestamp else null
            val lastSignInTimestamp = if (metadata != null) metadata.lastSignInTimestamp else null
            val phoneNumber = ul.info.phoneNumber
            val uri = ul.info.photoUri()
            // An empty photo URI string is turned into null, so callers see either a real URL or
            // null.
            val photoUrl = uri?.toString()?.takeIf { it.isNotEmpty() }
            val userId = ul.info.uid
            val tenantId = ul.tenantId()

            // Two null slots stay unset; tenant id and timestamps come from the record itself.
            val userInfo = UserInfo(
                userId,
                email,
                displayName,
                photoUrl,
                phoneNumber,
                isAnonymous,
                isEmailVerified,
                null,
                tenantId,
                null,
                creationTimestamp,
                lastSignInTimestamp
            )

            val list = ArrayList<Any>()
            val providerDataList = ul.providerData
            // The provider list is copied before it is iterated, so the loop walks a snapshot of
            // the record's list. Null entries are skipped.
            if (providerDataList != null && providerDataList.isNotEmpty()) {
                ArrayList(providerDataList).forEach { profile ->
                    if (profile != null) {
                        val pId = profile.providerId()
                        // The "firebase" provider entry is left out, so only external sign-in
                        // providers appear in the list.
                        if (pId != "firebase") {
                            // Each provider becomes a map with fixed keys. A null uid is stored as
                            // "", an empty photo URL as null, and isAnonymous is always false.
                            val userProvider = mapOf(
                                "displayName" to profile.displayName(),
                                "email" to profile.email(),
                                "isEmailVerified" to profile.isEmailVerified(),
                                "phoneNumber" to profile.phoneNumber(),
                                "photoUrl" to profile.photoUri()?.toString()?.takeIf { it.isNotEmpty() },
                                "uid" to (profile.uid() ?: ""),
                                "providerId" to profile.providerId(),
                                "isAnonymous" to false
                            )
                            list.add(userProvider)
                        }
                    }
                }
            }

            // The provider list can be empty but is never null.
            return UserDetails(userInfo, list)
        }

        @JvmStatic
        fun readStringArrayResource(resources: Resources, i: Int): List<List<ByteArray>> {
            // Resource id 0 means no resource was given, and the result is an empty list with no
            // resource lookup.
            if (i == 0) {
                return emptyList()
            }

            // The typed array must be recycled; the finally block below does that on every path,
            // including the empty early return.
            val obtainTypedArray = resources.obtainTypedArray(i)
            val arrayList = ArrayList<List<ByteArray>>()

            try {
                // An array with no items gives an empty list.
                if (obtainTypedArray.length() == 0) {
                    return emptyList()
                }

                val type = obtainTypedArray.getType(0)
                // Only the first item's type is checked. When it is a reference, every item is read
                // as a reference to its own string array, giving several sets. Otherwise the whole
                // resource is read as one string array, giving one set.
                if (type == TypedValue.TYPE_REFERENCE) {
                    for (j in 0 until obtainTypedArray.length()) {
                        val resourceId = obtainTypedArray.getResourceId(j, 0)
                        // Items whose resource id reads as 0 are skipped, so the outer list can be
                        // shorter than the typed array.
                        if (resourceId != 0) {
                            val stringArray = resources.getStringArray(resourceId)
                            val arrayListTemp = ArrayList<ByteArray>()

                            for (encodedCert in stringArray) {
                                // Base64.decode throws IllegalArgumentException on bad input;
                                // nothing here catches it, so one bad string fails the whole read
                                // after the recycle.
                                arrayListTemp.add(Base64.decode(encodedCert, Base64.DEFAULT))
                            }
                            arrayList.add(arrayListTemp)
                        }
                    }
                } else {
                    val stringArray2 = resources.getStringArray(i)
                    val arrayListTemp2 = ArrayList<ByteArray>()

                    for (encodedCert2 in stringArray2) {
                        arrayListTemp2.add(Base64.decode(encodedCert2, Base64.DEFAULT))
                    }
                    arrayList.add(arrayListTemp2)
                }
                return arrayList
            } finally {
                obtainTypedArray.recycle()
            }
        }

        @JvmStatic
        fun normalizeExpression(ll: RegexNode?): RegexNode? {
            if (ll == null) return null

            // Ops 13 to 15 have one child. The child is simplified first, and wrapExpression
            // reuses the original node when the child came back unchanged.
            when (ll.op) {
                13, 14, 15 -> {
                    val res = normalizeExpression(ll.subs[0])
                    return wrapExpression(ll.op, ll.flags, res!!, ll)
                }

                16 -> {
                    // A repeat with min 0 and max 0 matches nothing, so it becomes a fresh node of
                    // op 2 and its child is not visited.
                    if (ll.min == 0 && ll.max == 0) {
                        return RegexNode(2)
                    }

                    // The simplified child is shared, not copied, wherever it is repeated below,
                    // so one instance can appear many times in the result.
                    val current = normalizeExpression(ll.subs[0])!!

                    // max -1 means unbounded. {0,} becomes an op-14 wrapper and {1,} an op-15
                    // wrapper. For a larger min, for example {3,}, the result is an op-18 node
                    // with children [x, x, op15(x)], meaning min-1 plain copies and then an op-15
                    // wrapper.
                    if (ll.max == -1) {
                        if (ll.min == 0) return wrapExpression(14, ll.flags, current, null)
                        if (ll.min == 1) return wrapExpression(15, ll.flags, current, null)

                        val and = RegexNode(18)
                        val list = ArrayList<RegexNode>()

                        for (i in 0 until ll.min - 1) {
                            list.add(current)
                        }

                        list.add(
                            wrapExpression(
                                15,
                                ll.flags,
                                current,
                                null
                            )
                        )
                        and.subs = list.toTypedArray()
                        return and
                    }

                    // {1,1} is the child itself, with no wrapper.
                    if (ll.min == 1 && ll.max == 1) {
                        return current
                    }

                    // The required part: min plain copies of the child. It is null when min is 0,
                    // so an all-optional repeat needs no op-18 node.
                    val list2: ArrayList<RegexNode>? = if (ll.min > 0) {
                        val arrayList = ArrayList<RegexNode>()

                        for (j in 0 until ll.min) {
                            arrayList.add(current)
                        }

                        arrayList
                    } else {
                        null
                    }

                    // The optional tail nests op-16 wrappers. For {2,4} the tail is op16(op18[x,
                    // op16(x)]), and the final result is op18[x, x, that tail].
                    if (ll.max > ll.min) {
                        var expr =
                            wrapExpression(
                                16,
                                ll.flags,
                                current,
                                null
                            )

                        // Each pass adds one more optional copy in front of the previous tail, so
                        // the tail covers max-min optional occurrences.
                        for (i in ll.min + 1 until ll.max) {
                            val and = RegexNode(18)
                            and.subs = arrayOf(current, expr)
                            expr = wrapExpression(
                                16,
                                ll.flags,
                                and,
                                null
                            )
                        }

                        // With no required copies, the nested optional tail is the whole result.
                        if (list2 == null) return expr
                        list2.add(expr)
                    }

                    if (list2 != null) {
                        val and = RegexNode(18)
                        and.subs = list2.toTypedArray()
                        return and
                    }

                    // Reached only when no required run and no optional tail were built; the
                    // result is a fresh op-1 node.
                    return RegexNode(1)
                }

                // Ops 12, 17 and 18 have several children. Each child is simplified, and the node
                // is copied only if at least one child changes, so an unchanged subtree keeps its
                // identity.
                12, 17, 18 -> {
                    var res: RegexNode = ll
                    for (i in 0 until ll.subs.size) {
                        val op = ll.subs[i]
                        val n = normalizeExpression(op)

                        // Copy the node only once, when the first child changes.
                        if (res === ll && n !== op) {
                            res = RegexNode()
                            res.op = ll.op
                            res.flags = ll.flags
                            res.subs = ll.subs
                            res.min = ll.min
                            res.max = ll.max
                            res.cap = ll.cap
                            res.name = ll.name
                            res.namedGroups = ll.namedGroups
                            res.runes = null
                            // The child array is copied, so writing the simplified children below
                            // never changes the original node's array.
                            res.subs = ll.subs.copyOfRange(0, ll.subs.size)
                        }
                        // After the copy, every later child is written too, including unchanged
                        // ones; earlier children keep their original value, which was equal
                        // anyway.
                        if (res !== ll) res.subs[i] = n!!
                    }
                    return res
                }

                else -> return ll
            }
        }

        @JvmStatic
        fun wrapExpression(
            i: Int,
            f: Int,
            ex: RegexNode,
            reuse: RegexNode?
        ): RegexNode {
            // An op-2 child is returned as is. The same happens when the child already has op i
            // and the same 0x20 flag bit, so that an op-14 inside an op-14 collapses to one.
            if (ex.op == 2 || (ex.op == i && (f and 0x20) == (ex.flags and 0x20))) {
                return ex
            }
            // When the caller passes its original node, and that node already has this op, the
            // same 0x20 bit and the very same child, it is reused. This is how normalizeExpression
            // returns unchanged nodes.
            if (reuse != null && reuse.op == i && (reuse.flags and 0x20) == (f and 0x20) && ex === reuse.subs[0]) {
                return reuse
            }

            val expression = RegexNode(i)
            expression.flags = f
            expression.subs = arrayOf(ex)
            return expression
        }

        @JvmStatic
        @Throws(IOException::class, XmlPullParserException::class)
        fun skipElement(parser: XmlPullParser) {
            var depth = 1

            // Depth starts at 1 for the tag already read. Each nested start adds one and each end
            // removes one, so the loop stops right after the matching end tag.
            while (depth > 0) {
                val type = parser.next()
                if (type == XmlPullParser.START_TAG) {
                    depth++
                } else if (type == XmlPullParser.END_TAG) {
                    depth--
                }
            }
        }

        @JvmStatic
        fun runCoroutineBlock(coroutine: ScopedCoroutine, receiver: ScopedCoroutine, block: (Any?, Any?) -> Any?): Any? {
            var result: Any?
            try {
                // Arity check and call share one try, so a failure in either becomes the
                // coroutine's failed result instead of escaping.
                TypeIntrinsics.beforeCheckcastToFunctionOfArity(block, 2)
                result = block.invoke(receiver, coroutine)
            } catch (e: Throwable) {
                // The false flag goes into FailedState next to the exception.
                result = FailedState(e, false)
            }
            var outcome: Any? = COROUTINE_SUSPENDED
            // If the block suspended, the suspension marker is returned as is, and the coroutine
            // completes later through its continuation.
            if (result !== outcome) {
                val state = coroutine.makeCompletingOnce(result)
                // When completion must wait for child jobs, the suspension marker is returned, so
                // the caller suspends until they finish.
                if (state !== CoroutineHelpers.COMPLETING_WAITING_CHILDREN) {
                    if (state is FailedState) {
                        // A failed final state is rethrown to the caller rather than returned.
                        throw state.cause
                    }
                    outcome = CoroutineHelpers.unboxState(state)
                }
            }
            return outcome
        }

        @JvmStatic
        @Throws(IOException::class)
        fun readAllBytes(input: InputStream): ByteArray {
            val buffers = ArrayDeque<ByteArray>(20)

            // highestOneBit(0) is 0, so the first chunk is 128 bytes. With fourfold then twofold
            // growth, chunks run 128, 512, 2048, 8192, 16384 and so on.
            var bufSize = Math.min(8192, Math.max(128, Integer.highestOneBit(0) * 2))
            var totalRead = 0

            // Each chunk is queued before it is filled, so on end of stream the last chunk may be
            // partly filled or empty. concatChunks copies only totalRead bytes.
            while (totalRead < 2147483639) {
                val numBytes = Math.min(bufSize, 2147483639 - totalRead)
                val buf = ByteArray(numBytes)
                buffers.add(buf)

                var off = 0
                while (off < numBytes) {
                    val read = input.read(buf, off, numBytes - off)
                    // End of stream can come mid-chunk; passing totalRead rather than the chunk
                    // sizes trims the unused tail.
                    if (read == -1) return concatChunks(buffers, totalRead)

                    off += read
                    totalRead += read
                }

                // Buffers grow fourfold while small, then double.
                val newSize = bufSize.toLong() *
                        (if (bufSize < 4096) 4 else 2)
                // The product is a Long, so doubling near the int limit saturates at
                // Integer.MAX_VALUE instead of wrapping negative. The chunk length is still
                // limited to the remaining room by the min above.
                bufSize = if (newSize > Integer.MAX_VALUE)
                    Integer.MAX_VALUE
                else if (newSize < Integer.MIN_VALUE)
                    Integer.MIN_VALUE
                else
                    newSize.toInt()
            }

            // After exactly the cap has been read, one extra byte means the data cannot fit, so
            // OutOfMemoryError is thrown. Otherwise the full cap is joined.
            if (input.read() != -1) throw OutOfMemoryError("input is too large to fit in a byte array")
            return concatChunks(buffers, 2147483639)
        }

        @JvmStatic
        fun getTokenExpirationDuration(token: String): Long {
            Checks.checkNotEmpty(token)
            // Only the second segment is used; any later segments are ignored.
            val elements = Splitter.on('.').splitToList(token)
            if (elements.size >= 2) {
                val payload = elements[1]
                val claims: IdTokenClaims
                try {
                    claims = IdTokenClaims.parse(String(Base64Url.decode(payload), StandardCharsets.UTF_8))
                } catch (e: UnsupportedEncodingException) {
                    ErrorLog.log("Unable to decode token", e)
                    return 0L
                }
                // For example, iat 1000 and exp 4600 give 3600. Both claims are cast to Long, so a
                // missing claim fails here rather than returning 0.
                return (claims.expirationTime as Long) - (claims.issuedAt as Long)
            }
            // A token with fewer than two segments is reported and treated as having no lifetime.
            TokenLog.report("Invalid idToken $token")
            return 0L
        }

        @JvmStatic
        @Throws(GeneralSecurityException::class)
        fun toOutputPrefixVariant(outputPrefixType: ProtoOutputPrefixType): OutputPrefixVariant {
            when {
                outputPrefixType == ProtoOutputPrefixType.TINK -> {
                    return OutputPrefixVariant.TINK
                }

                outputPrefixType == ProtoOutputPrefixType.CRUNCHY -> {
                    return OutputPrefixVariant.CRUNCHY
                }

                // LEGACY shares the CRUNCHY variant, so converting it back with
                // toProtoOutputPrefixType gives CRUNCHY, not LEGACY.
                outputPrefixType == ProtoOutputPrefixType.LEGACY -> {
                    return OutputPrefixVariant.CRUNCHY
                }

                outputPrefixType == ProtoOutputPrefixType.RAW -> {
                    return OutputPrefixVariant.NO_PREFIX
                }

                else -> throw GeneralSecurityException("Unable to parse OutputPrefixType: $outputPrefixType")
            }
        }

        @JvmStatic
        fun buildGoogleIdBundle(
            serverClientId: String,
            filterByHostedDomain: String?,
            nonce: String?
        ): Bundle {
            // Every Google ID request built here has auto-select set to true. The nonce and
            // hosted-domain filter may be null and are stored as null values.
            val bundle = Bundle()
            bundle.putString(
                "com.google.android.libraries.identity.googleid.siwg.BUNDLE_KEY_SERVER_CLIENT_ID",
                serverClientId
            )
            bundle.putString(
                "com.google.android.libraries.identity.googleid.siwg.BUNDLE_KEY_NONCE",
                nonce
            )
            bundle.putString(
                "com.google.android.libraries.identity.googleid.siwg.BUNDLE_KEY_HOSTED_DOMAIN_FILTER",
                filterByHostedDomain
            )
            bundle.putBoolean(
                "com.google.android.libraries.identity.googleid.siwg.BUNDLE_KEY_AUTO_SELECT_ENABLED",
                true
            )
            bundle.putString(
                "com.google.android.libraries.identity.googleid.BUNDLE_KEY_GOOGLE_ID_TOKEN_SUBTYPE",
                "com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_SIWG_CREDENTIAL"
            )
            return bundle
        }

        @JvmStatic
        fun stripKeystoreScheme(keyUri: String): String {
            if (!keyUri.lowercase(Locale.US).startsWith("android-keystore://")) {
                throw IllegalArgumentException("key URI must start with android-keystore://")
            }
            return keyUri.substring(19)
        }

        @JvmStatic
        @Throws(GeneralSecurityException::class)
        fun toProtoOutputPrefixType(outputPrefixVariant: OutputPrefixVariant): ProtoOutputPrefixType {
            when {
                outputPrefixVariant == OutputPrefixVariant.TINK -> {
                    return ProtoOutputPrefixType.TINK
                }

                // CRUNCHY and NO_PREFIX are matched by identity, TINK by equals.
                outputPrefixVariant === OutputPrefixVariant.CRUNCHY -> {
                    return ProtoOutputPrefixType.CRUNCHY
                }

                outputPrefixVariant === OutputPrefixVariant.NO_PREFIX -> {
                    return ProtoOutputPrefixType.RAW
                }

                else -> throw GeneralSecurityException("Unable to serialize variant: $outputPrefixVariant")
            }
        }

        @JvmStatic
        fun validateAesKeySize(nBytes: Int) {
            if (nBytes == 16 || nBytes == 32) return
            throw InvalidAlgorithmParameterException(
                String.format(
                    "invalid key size %d; only 128-bit and 256-bit AES keys are supported",
                    nBytes shl 3
                )
            )
        }

        @JvmStatic
        fun checkElementIndex(index: Int, size: Int) {
            if (index < 0 || index >= size) {
                throw IndexOutOfBoundsException(
                    if (index < 0) {
                        Strings.lenientFormat("%s (%s) must not be negative", "index", index)
                    } else if (size < 0) {
                        throw IllegalArgumentException("negative size: $size")
                    } else {
                        Strings.lenientFormat("%s (%s) must be less than size (%s)", "index", index, size)
                    }
                )
            }
        }

        @JvmStatic
        fun copyIntArray(): IntArray {
            return DEFAULT_KEY_IDS.clone()
        }

        @JvmStatic
        fun checkFromToIndex(start: Int, end: Int, size: Int) {
            if (start < 0 || end < start || end > size) {
                throw IndexOutOfBoundsException(
                    if (start < 0 || start > size) {
                        badPositionIndex(start, size, "start index")
                    } else if (end < 0 || end > size) {
                        badPositionIndex(end, size, "end index")
                    } else {
                        Strings.lenientFormat("end index (%s) must not be less than start index (%s)", end, start)
                    }
                )
            }
        }

        @JvmStatic
        fun badPositionIndex(
            index: Int,
            size: Int,
            desc: String
        ): String {
            return if (index < 0) {
                Strings.lenientFormat("%s (%s) must not be negative", desc, index)
            } else if (size >= 0) {
                Strings.lenientFormat("%s (%s) must not be greater than size (%s)", desc, index, size)
            } else {
                throw IllegalArgumentException("negative size: $size")
            }
        }

        @JvmStatic
        suspend fun awaitClose(scope: ProducerChannelScope, block: () -> Unit) {
            // The context's job must be the scope itself, so this works only when called directly
            // from the producer's own coroutine.
            if (coroutineContext.get(JobKey.KEY) !== scope) {
                throw IllegalStateException("awaitClose() can only be invoked from the producer context")
            }
            try {
                // Suspends until the scope is closed.
                suspendCoroutineUninterceptedOrReturn<Any?> { continuation ->
                    val task = CancellableTask(1, continuation.intercepted())
                    // Cancellability is set up before the close handler is registered, so
                    // cancelling the caller can interrupt the wait.
                    task.initCancellability()
                    // The close handler resumes the task, which ends the suspension.
                    scope.invokeOnClose(ResumeAction(task, 10))
                    task.getResult()
                }
            } finally {
                block.invoke()
            }
        }

        @JvmStatic
        fun markShared(bytes: ListBuilderImpl): ListBuilderImpl {
            bytes.checkIsMutable()
            bytes.isReadOnly = true
            return if (bytes.length > 0) bytes else ListBuilderImpl.EMPTY
        }

        @JvmStatic
        fun checkNoOverflow(condition: Boolean, op: String, a: Long, b: Long) {
            if (!condition) {
                throw ArithmeticException("overflow: $op($a, $b)")
            }
        }

        @JvmStatic
        fun checkFromToRange(startIndex: Int, endIndex: Int, size: Int) {
            if (startIndex < 0 || endIndex > size) {
                throw IndexOutOfBoundsException("fromIndex: $startIndex, toIndex: $endIndex, size: $size")
            }

            if (startIndex > endIndex) {
                throw IllegalArgumentException("fromIndex: $startIndex > toIndex: $endIndex")
            }
        }

        @JvmStatic
        fun concatChunks(deque: ArrayDeque<ByteArray>, populatedSize: Int): ByteArray {
            if (deque.isEmpty()) return ByteArray(0)

            val firstBuffer = deque.removeFirst()
            // If the first chunk holds exactly the data, it is returned without copying.
            if (firstBuffer.size == populatedSize) return firstBuffer

            var remaining = populatedSize - firstBuffer.size
            // copyOf both truncates and pads. With 100 bytes in a 128-byte first chunk, remaining
            // is -28, the copy is 100 bytes and the loop is skipped. With 300 bytes, remaining is
            // 172, taken from the second chunk.
            val result = Arrays.copyOf(firstBuffer, populatedSize)
            var offset = 0
            while (remaining > 0) {
                val buffer = deque.removeFirst()
                val copySize = Math.min(remaining, buffer.size)
                // Later chunks are written after the first chunk's bytes, and offset tracks how
                // far into that tail the copy has got.
                System.arraycopy(buffer, 0, result, offset + firstBuffer.size, copySize)
                remaining -= copySize
                offset += copySize
            }
            return result
        }

        @JvmStatic
        fun invokeWithFailure(function1: (Result<Any?>) -> Unit, throwable: Throwable) {
            function1.invoke(Result.failure(throwable))
        }

        @JvmStatic
        fun invokeWithValue(function1: (Result<Any?>) -> Unit, obj: Any?) {
            function1.invoke(Result.success(obj))
        }

        /**
         * Turns a credential type and its bundle into a typed credential. Parsing failures of the
         * known types, and any unknown type, fall back to CustomTypeCredential.
         */
        @JvmStatic
        fun createCredentialFromBundle(type: String, bundle: Bundle): BaseCredential {
            try {
                when (type) {
                    "androidx.credentials.TYPE_DIGITAL_CREDENTIAL" -> {
                        try {
                            // The request JSON may be stored as bytes or as a String; bytes are
                            // decoded as UTF-8. A missing key or another type fails the parse.
                            val requestJson = bundle.get("androidx.credentials.BUNDLE_KEY_REQUEST_JSON")!!
                            if (requestJson is ByteArray) {
                                return TypedCredential(String(requestJson, StandardCharsets.UTF_8), bundle, 0)
                            }
                            return TypedCredential(requestJson as String, bundle, 0)
                        } catch (e: Exception) {
                            throw CredentialParsingException()
                        }
                    }
                    "androidx.credentials.TYPE_RESTORE_CREDENTIAL" -> {
                        // A missing restore response throws MissingCredentialException. It is not
                        // caught below, so it reaches the caller instead of the fallback.
                        val responseJson =
                            bundle.getString("androidx.credentials.BUNDLE_KEY_GET_RESTORE_CREDENTIAL_RESPONSE")
                                ?: throw MissingCredentialException("The device does not contain a restore credential.")
                        val credential = TypedCredential("androidx.credentials.TYPE_RESTORE_CREDENTIAL", bundle)
                        // The response must be non-empty and must parse as a JSON object.
                        // Otherwise IllegalArgumentException propagates, since only
                        // CredentialParsingException is caught.
                        if (responseJson.length != 0) {
                            try {
                                JSONObject(responseJson)
                                return credential
                            } catch (e: Exception) {
                            }
                        }
                        throw IllegalArgumentException("authenticationResponseJson must not be empty, and must be a valid JSON")
                    }
                    "android.credentials.TYPE_PASSWORD_CREDENTIAL" -> {
                        try {
                            val id = bundle.getString("androidx.credentials.BUNDLE_KEY_ID")
                            val password = bundle.getString("androidx.credentials.BUNDLE_KEY_PASSWORD")
                            // The id must be present for a password credential, but only the
                            // password is passed on, with tag 1.
                            id!!
                            return TypedCredential(password!!, bundle, 1)
                        } catch (e: Exception) {
                            throw CredentialParsingException()
                        }
                    }
                    "androidx.credentials.TYPE_PUBLIC_KEY_CREDENTIAL" -> {
                        try {
                            // Public-key credentials carry the authentication response JSON, with
                            // tag 2; a missing value falls back to the generic credential.
                            val responseJson =
                                bundle.getString("androidx.credentials.BUNDLE_KEY_AUTHENTICATION_RESPONSE_JSON")
                            return TypedCredential(responseJson!!, bundle, 2)
                        } catch (e: Exception) {
                            throw CredentialParsingException()
                        }
                    }
                    else -> throw CredentialParsingException()
                }
            } catch (e: CredentialParsingException) {
            }
            // Types that cannot be parsed are kept as generic credentials.
            return CustomTypeCredential(type, bundle)
        }

        @JvmStatic
        fun createAuthCredentialFromMap(map: Map<String, Any?>): AuthCredentialBase? {
            var credential: AuthCredentialBase? = null
            // A "token" entry takes priority over every other key.
            if (map["token"] != null) {
                val intValue = (map["token"] as Number).toInt()
                // The token is the hash that toUserSession used as the key when storing the
                // credential, so only credentials returned earlier by this process can be found.
                credential = AuthPluginState.credentials.get(intValue)

                if (credential == null) {
                    throw PluginError(
                        "INVALID_CREDENTIAL",
                        "The supplied auth credential is malformed, has expired or is not currently supported.",
                        null
                    )
                }

                return credential
            } else {
                // signInMethod is required; a missing value makes the cast to String fail.
                val signInMethod = map["signInMethod"] as String
                val secret = map["secret"] as String?
                val idToken = map["idToken"] as String?
                val accessToken = map["accessToken"] as String?
                val rawNonce = map["rawNonce"] as String?
                when (signInMethod) {
                    "twitter.com" -> credential = TwitterTokenCredential(
                        map["accessToken"] as String,
                        map["secret"] as String
                    )
                    "playgames.google.com" -> credential =
                        PlayGamesCodeCredential(map["serverAuthCode"] as String)
                    "google.com" -> credential = GoogleTokenCredential(
                        map["idToken"] as String?,
                        map["accessToken"] as String?
                    )
                    "facebook.com" -> credential = FacebookTokenCredential(map["accessToken"] as String)
                    "oauth" -> {
                        val providerId = map["providerId"] as String
                        Checks.checkNotEmpty(providerId)
                        // For "oauth", providerId must be non-empty. An empty idToken is accepted
                        // only when accessToken is non-empty.
                        val oauthIdToken = idToken!!
                        Checks.checkNotEmptyWithMessage(providerId, "Must specify a non-empty providerId")
                        if (TextUtils.isEmpty(oauthIdToken) && TextUtils.isEmpty(accessToken)) {
                            throw IllegalArgumentException("Must specify an idToken or an accessToken.")
                        }
                        credential = OAuthTokenCredential(
                            providerId,
                            oauthIdToken,
                            accessToken,
                            null,
                            null,
                            null,
                            rawNonce
                        )
                    }
                    "phone" -> credential =
                        PhoneCredentials.create(map["verificationId"] as String, map["smsCode"] as String)
                    "password" -> {
                        // For "password", the password comes from "secret", and both it and the
                        // email must be non-empty.
                        val email = map["email"] as String
                        val password = secret!!
                        Checks.checkNotEmpty(email)
                        Checks.checkNotEmpty(password)
                        credential = EmailCredential(email, password, null, null, false)
                    }
                    "github.com" -> credential =
                        GithubTokenCredential(map["accessToken"] as String)
                    "emailLink" -> credential =
                        createEmailLinkCredential(map["email"] as String, map["emailLink"] as String)
                }
            }
            // Null only when signInMethod matched none of the branches.
            return credential
        }

        @JvmStatic
        fun createEmailLinkCredential(email: String, emailLink: String): EmailCredential {
            var isValid = false
            if (!TextUtils.isEmpty(emailLink)) {
                Checks.checkNotEmpty(emailLink)

                var link: EmailActionLink? = null
                try {
                    // A link that fails to parse leaves link null, which leads to rejection
                    // instead of an exception here.
                    link = EmailActionLink(emailLink)
                } catch (unused: IllegalArgumentException) {
                }

                if (link != null) {
                    val codes = EmailActionLink.OPERATION_CODES

                    // Operations missing from OPERATION_CODES get code 3, so they are rejected.
                    val intValue = if (codes.containsKey(link.operation)) {
                        codes.get(link.operation)!!
                    } else {
                        3
                    }

                    if (intValue == 4) {
                        isValid = true
                    }
                }
            }

            return if (isValid) {
                EmailCredential(email, null, emailLink, null, false)
            } else {
                throw IllegalArgumentException("Given link is not a valid email link. Please use FirebaseAuth#isSignInWithEmailLink(String) to determine this before calling this function")
            }
        }

        @JvmStatic
        fun getOrDefault(store: PreferenceStore, key: PreferenceKey, defaultValue: Serializable?): Any? {
            return store.read(key) ?: defaultValue
        }

        @JvmStatic
        fun getParentActivityName(activity: Activity): String? {
            try {
                val componentName = activity.componentName
                val metaData =
                    activity.packageManager.getActivityInfo(
                        componentName,
                        PackageManager.GET_META_DATA or PackageManager.MATCH_DISABLED_COMPONENTS or
                            PackageManager.MATCH_DIRECT_BOOT_UNAWARE or PackageManager.MATCH_DIRECT_BOOT_AWARE or
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                PackageManager.MATCH_DIRECT_BOOT_AUTO
                            } else {
                                0
                            }
                    )

                if (metaData.parentActivityName != null) return metaData.parentActivityName

                val bundle = metaData.metaData
                if (bundle != null) {
                    val parentName = bundle.getString("android.support.PARENT_ACTIVITY")
                    if (parentName != null) {
                        // A meta-data name starting with '.' is relative to the app package, so
                        // ".Main" in package "pkg" becomes "pkg.Main".
                        return if (parentName[0] == '.')
                            activity.packageName + parentName
                        else parentName
                    }
                }

                return null
            } catch (e: PackageManager.NameNotFoundException) {
                // An unknown component is rethrown as IllegalArgumentException, wrapping the
                // original exception.
                throw IllegalArgumentException(e)
            }
        }

        @JvmStatic
        fun indexOfValue(e: HashedArraySet, value: Any?, hash: Int): Int {
            val N = e.count
            if (N == 0) {
                return -1
            }

            val index: Int
            try {
                // An out-of-bounds failure during the search means count and arrays disagreed, so
                // it is reported as ConcurrentModificationException.
                index = ArrayBinarySearch.binarySearch(N, hash, e.hashes)
            } catch (ex: IndexOutOfBoundsException) {
                throw ConcurrentModificationException()
            }

            // A negative search result means the hash is absent, and it is already the encoded
            // insertion point.
            if (index < 0) {
                return index
            }

            if (value == e.items[index]) {
                return index
            }

            var end: Int
            var i = index + 1
            // Equal hashes form a run, and the search may land anywhere in it, so the run is
            // scanned forward and then backward for an equal item.
            while (i < N && e.hashes[i] == hash) {
                if (value == e.items[i]) {
                    return i
                }
                i++
            }

            end = index - 1
            while (end >= 0 && e.hashes[end] == hash) {
                if (value == e.items[end]) {
                    return end
                }
                end--
            }

            // Not found with a matching hash: i is just past the run, so the result points after
            // it. For hashes [3,5,5,7] and hash 5 this is ~3, which is -4.
            return i.inv()
        }

        @JvmStatic
        fun singletonListOf(o: Any?): List<Any?> {
            return Collections.singletonList(o)
        }

        @JvmStatic
        fun collectProviderInfos(details: UserDetails): List<Any?> {
            return listOf(details.userInfo.toList(), details.providerData)
        }

        @JvmStatic
        fun convertUserInfoList(list: ArrayList<*>): ArrayList<FactorInfoEntry> {
            val convertedList = ArrayList<FactorInfoEntry>()

            for (obj in list) {
                val additionalUserInfo = obj as SecondFactorInfo
                // Phone factors get the factor id "phone" and their number; all others keep their
                // own factor id and have no phone number.
                if (additionalUserInfo is PhoneSecondFactorInfo) {
                    convertedList.add(
                        FactorInfoEntry(
                            additionalUserInfo.displayName,
                            additionalUserInfo.enrollmentTimestamp,
                            "phone",
                            additionalUserInfo.uid,
                            additionalUserInfo.phoneNumber
                        )
                    )
                } else {
                    convertedList.add(
                        FactorInfoEntry(
                            additionalUserInfo.displayName(),
                            additionalUserInfo.enrollmentTimestamp(),
                            additionalUserInfo.factorId(),
                            additionalUserInfo.uid(),
                            null
                        )
                    )
                }
            }

            return convertedList
        }

        @JvmStatic
        @Throws(IOException::class, XmlPullParserException::class)
        fun parseFontFamily(
            parser: XmlResourceParser,
            resources: Resources
        ): FontFamilyEntry? {
            var type: Int
            // Skips everything before the first start tag; a document without one throws "No start
            // tag found".
            do {
                type = parser.next()
                if (type == XmlPullParser.START_TAG) {
                    break
                }
            } while (type != XmlPullParser.END_DOCUMENT)

            if (type != XmlPullParser.START_TAG) {
                throw XmlPullParserException("No start tag found")
            } else {
                // Having a start tag
                parser.require(XmlPullParser.START_TAG, null, "font-family")
                // require has already rejected any other root tag, so processing continues with
                // the font-family attributes.
                if (parser.name == "font-family") {
                    val array =
                        resources.obtainAttributes(Xml.asAttributeSet(parser), R.styleable.FontFamily)
                    val authority =
                        array.getString(R.styleable.FontFamily_fontProviderAuthority)
                    val packageName =
                        array.getString(R.styleable.FontFamily_fontProviderPackage)
                    val query =
                        array.getString(R.styleable.FontFamily_fontProviderQuery)
                    val secondaryQuery =
                        array.getString(R.styleable.FontFamily_fontProviderFallbackQuery)
                    val certsId =
                        array.getResourceId(R.styleable.FontFamily_fontProviderCerts, 0)
                    // A strategy defaults to 1 and a timeout to 500 when the attributes are
                    // absent.
                    val strategy =
                        array.getInteger(R.styleable.FontFamily_fontProviderFetchStrategy, 1)
                    val timeoutMs =
                        array.getInteger(R.styleable.FontFamily_fontProviderFetchTimeout, 500)
                    val systemFontFamily =
                        array.getString(R.styleable.FontFamily_fontProviderSystemFontFamily)
                    array.recycle()
                    // Both authority and package are needed for a provider family; if either is
                    // missing, the font children are read instead.
                    if ((authority != null) && packageName != null) {
                        // Each request built below receives the same certificate lists.
                        val certs =
                            readStringArrayResource(resources, certsId)
                        val mutableFonts = mutableListOf<FontRequestSpec>()
                        // Reads children until the family's end tag. Non-tag events are ignored,
                        // and unknown child tags are skipped whole.
                        while (parser.next() != XmlPullParser.END_TAG) {
                            if (parser.eventType != XmlPullParser.START_TAG) {
                                continue
                            }
                            if (parser.name == "fallback") {
                                val a2 =
                                    resources.obtainAttributes(
                                        Xml.asAttributeSet(parser),
                                        R.styleable.FontFamilyFallback,
                                    )
                                try {
                                    val fallbackQuery =
                                        a2.getString(R.styleable.FontFamilyFallback_fontProviderQuery)
                                    val fallbackLanguage =
                                        a2.getString(R.styleable.FontFamilyFallback_language)
                                    val fallbackVariant =
                                        a2.getString(R.styleable.FontFamilyFallback_variant)
                                    // Each fallback needs its own query; a missing one aborts the
                                    // whole parse, with the attribute array recycled by the
                                    // finally.
                                    if (fallbackQuery == null) {
                                        throw XmlPullParserException("query attribute must be set in fallback element")
                                    }
                                    // Anything nested inside a fallback element is skipped.
                                    while (parser.next() != XmlPullParser.END_TAG) {
                                        skipElement(parser)
                                    }
                                    val font = FontRequestSpec(
                                        authority, packageName, fallbackQuery,
                                        certs, fallbackLanguage, fallbackVariant
                                    )
                                    mutableFonts.add(font)
                                } finally {
                                    a2.recycle()
                                }
                            } else {
                                skipElement(parser)
                            }
                        }

                        val family: ProviderFontFamily
                        // When fallback children exist, they replace the family's own query and
                        // secondary query.
                        if (mutableFonts.isNotEmpty()) {
                            family = ProviderFontFamily(
                                mutableFonts,
                                strategy,
                                timeoutMs,
                                systemFontFamily
                            )
                        } else {
                            // Without fallbacks, the family's query attribute is required.
                            if (query == null) {
                                // fallback element not found and there is no query element,
                                // can't read the fonts.
                                throw IllegalArgumentException(
                                    "The provider font XML requires query attribute " +
                                            "or fallback children."
                                )
                            }
                            mutableFonts.add(
                                FontRequestSpec(
                                    authority, packageName, query, certs, null, null
                                )
                            )
                            // The secondary query, when present, is added as a second request
                            // after the main one.
                            if (secondaryQuery != null) {
                                mutableFonts.add(
                                    FontRequestSpec(
                                        authority, packageName, secondaryQuery, certs, null, null
                                    )
                                )
                            }

                            family = ProviderFontFamily(
                                mutableFonts,
                                strategy,
                                timeoutMs,
                                systemFontFamily
                            )
                        }
                        return family
                    }
                    // File-based path: each font child becomes one FontFileEntry in document
                    // order.
                    val mutableFonts = mutableListOf<FontFileEntry>()
                    while (parser.next() != XmlPullParser.END_TAG) {
                        if (parser.eventType != XmlPullParser.START_TAG) {
                            continue
                        }
                        if (parser.name == "font") {
                            val a3 =
                                resources.obtainAttributes(Xml.asAttributeSet(parser), R.styleable.FontFamilyFont)
                            // Each attribute is read from its primary index when set, otherwise
                            // from its alternate index. Weight defaults to 400.
                            val weightIndex: Int =
                                if (a3.hasValue(R.styleable.FontFamilyFont_fontWeight)) {
                                    R.styleable.FontFamilyFont_fontWeight
                                } else {
                                    R.styleable.FontFamilyFont_android_fontWeight
                                }
                            val weight =
                                a3.getInt(weightIndex, FontStyle.FONT_WEIGHT_NORMAL)
                            val italicIndex: Int =
                                if (a3.hasValue(R.styleable.FontFamilyFont_fontStyle)) {
                                    R.styleable.FontFamilyFont_fontStyle
                                } else {
                                    R.styleable.FontFamilyFont_android_fontStyle
                                }
                            // Only the value 1 counts as italic; a missing value reads as 0.
                            val isItalic =
                                1 == a3.getInt(italicIndex, 0 /* = NORMAL */)
                            val ttcIndex: Int =
                                if (a3.hasValue(R.styleable.FontFamilyFont_ttcIndex)) {
                                    R.styleable.FontFamilyFont_ttcIndex
                                } else {
                                    R.styleable.FontFamilyFont_android_ttcIndex
                                }
                            val varSettingsIndex: Int =
                                if (a3.hasValue(R.styleable.FontFamilyFont_fontVariationSettings)) {
                                    R.styleable.FontFamilyFont_fontVariationSettings
                                } else {
                                    R.styleable.FontFamilyFont_android_fontVariationSettings
                                }
                            val ttcIndex2 = a3.getInt(ttcIndex, 0)
                            val variationSettings = a3.getString(varSettingsIndex)
                            val resourceIndex: Int =
                                if (a3.hasValue(R.styleable.FontFamilyFont_font)) {
                                    R.styleable.FontFamilyFont_font
                                } else {
                                    R.styleable.FontFamilyFont_android_font
                                }
                            // The resource id and the filename string come from the same attribute
                            // index.
                            val resourceId: Int = a3.getResourceId(resourceIndex, 0)
                            val filename = a3.getString(resourceIndex)
                            a3.recycle()
                            // Nested content under a font tag is skipped.
                            while (parser.next() != XmlPullParser.END_TAG) {
                                skipElement(parser)
                            }
                            val font = FontFileEntry(
                                weight, ttcIndex2, resourceId,
                                filename, variationSettings, isItalic
                            )
                            mutableFonts.add(font)
                        } else {
                            skipElement(parser)
                        }
                    }
                    // A family with no font children gives null rather than an empty family.
                    if (mutableFonts.isNotEmpty()) {
                        return FontFilesFamily(mutableFonts.toTypedArray())
                    }
                    return null
                } else {
                    skipElement(parser)
                    return null
                }
            }
        }

        @JvmStatic
        fun toUserSession(x: AuthResultData): UserCredentialResult {
            val convertedSamlAuth = x.additionalInfo
            var additionalInfo: AdditionalInfoEntry? = null

            if (convertedSamlAuth != null) {
                val isNewUser = convertedSamlAuth.isNewUser
                val profile = convertedSamlAuth.profile
                val providerId = convertedSamlAuth.providerId
                // Usernames are read only for GitHub ("login") and Twitter ("screen_name"); other
                // providers get null.
                val username = when {
                    "github.com" == providerId -> profile.get("login") as String?
                    "twitter.com" == providerId -> profile.get("screen_name") as String?
                    else -> null
                }
                additionalInfo = AdditionalInfoEntry(isNewUser, providerId, username, null, profile)
            }

            var credentialInfo: CredentialInfo? = null
            val authToken = x.credential
            if (authToken != null) {
                val hash = authToken.hashCode()
                // The credential is stored under its hashCode, which is the token that
                // createAuthCredentialFromMap looks up. A later credential with the same hash
                // replaces the earlier one.
                AuthPluginState.credentials.put(hash, authToken)
                credentialInfo =
                    CredentialInfo(
                        authToken.providerId(),
                        authToken.signInMethod(),
                        hash,
                        authToken.accessToken
                    )
            }

            // A null user inside the result gives a null user info here.
            return UserCredentialResult(toUserInfo(x.user), additionalInfo, credentialInfo)
        }
    }
}
