/*
 * Robolectric tests of Android-facing helpers: parsing font family XML resources into provider or
 * file families, reading a preference with a default, and finding an activity's parent name. Each
 * font test parses a compiled XML resource using the application's resources and checks the fields
 * of the result.
 */
package unnamed

import android.app.Activity
import android.content.Context
import android.content.Intent
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AndroidJobsTest {
    private val resources get() = RuntimeEnvironment.getApplication().resources

    private fun parse(id: Int) = CredentialUtils.parseFontFamily(resources.getXml(id), resources)

    /**
     * ByteArray equality is by identity, so each certificate is turned into a List<Byte> to
     * compare contents.
     */
    private fun certs(request: FontRequestSpec) = request.certificates.map { set -> set.map { it.toList() } }

    @Test
    fun providerFamilyWithQueryAndSecondaryQuery() {
        val family = parse(R.xml.provider_family) as ProviderFontFamily
        assertEquals(listOf("name=Ann", "name=Ann Sans"), family.requests.map { it.query })
        assertEquals(listOf(listOf(listOf<Byte>(1, 2, 3), listOf<Byte>(4, 5))), certs(family.requests[1]))
        assertEquals(listOf(1, 500), listOf(family.fetchStrategy, family.timeoutMs))
        // A resource id of 0 yields an empty array rather than an exception.
        assertTrue(CredentialUtils.readStringArrayResource(resources, 0).isEmpty())
    }

    @Test
    fun fallbackChildrenReplaceTheQuery() {
        val family = parse(R.xml.fallback_family) as ProviderFontFamily
        // When fallback children are present, the requests come from them, each with its own
        // language and variant, which are null where absent.
        assertEquals(
            listOf(listOf("name=Bo", "el", "compact"), listOf("name=Cy", null, null)),
            family.requests.map { listOf(it.query, it.language, it.variant) }
        )
        assertEquals(listOf(listOf(listOf<Byte>(1, 2, 3), listOf<Byte>(4, 5)), listOf(listOf<Byte>(6))), certs(family.requests[0]))
        // Example: fetch strategy 0, timeout 900 and system family serif are read from the family
        // element.
        assertEquals(listOf(0, 900, "serif"), listOf(family.fetchStrategy, family.timeoutMs, family.systemFontFamily))
    }

    @Test
    fun fileFamilyReadsEachFont() {
        val fonts = (parse(R.xml.file_family) as FontFilesFamily).entries
        assertEquals(
            listOf(
                listOf(700, true, 2, "'wght' 700", R.xml.empty_family),
                listOf(300, false, 0, null, R.xml.file_family)
            ),
            fonts.map { listOf(it.weight, it.isItalic, it.ttcIndex, it.variationSettings, it.resourceId) }
        )
        // Only the suffix is checked, because the full path depends on the environment.
        assertTrue(fonts[0].filename!!.endsWith("empty_family.xml"))
    }

    @Test
    fun emptyFamilyGivesNullAndProviderNeedsAQuery() {
        // An empty family parses to null, while a provider family without a query is refused with
        // IllegalArgumentException.
        assertNull(parse(R.xml.empty_family))
        assertThrows(IllegalArgumentException::class.java) { parse(R.xml.no_query_family) }
    }

    @Test
    fun storedValueOrDefault() {
        val preferences = RuntimeEnvironment.getApplication().getSharedPreferences("p", Context.MODE_PRIVATE)
        preferences.edit().putString("set", "stored").commit()
        val store = PreferenceStore(preferences)
        // The stored string wins, and an absent key falls back to the given default.
        assertEquals("stored", CredentialUtils.getOrDefault(store, PreferenceKey("set"), "default"))
        assertEquals("default", CredentialUtils.getOrDefault(store, PreferenceKey("unset"), "default"))
    }

    private fun parentOf(name: String): String? {
        val intent = Intent().setClassName("unnamed.app", "unnamed.app.$name")
        return CredentialUtils.getParentActivityName(Robolectric.buildActivity(Activity::class.java, intent).get())
    }

    @Test
    fun parentActivityFromAttributeOrMetaData() {
        // Child and Relative both give unnamed.app.Main, Absolute gives a name in another package,
        // and Main gives null.
        assertEquals(listOf("unnamed.app.Main", "unnamed.app.Main", "other.app.Main", null), listOf("Child", "Relative", "Absolute", "Main").map(::parentOf))
        // The Unregistered name makes the lookup throw IllegalArgumentException instead of
        // returning null.
        assertThrows(IllegalArgumentException::class.java) { parentOf("Unregistered") }
    }
}
