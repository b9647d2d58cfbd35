/*
 * Plain data holders for a parsed font family. A family is either a list of provider requests with
 * fetch strategy, timeout and system fallback name, or an array of font file entries, and both
 * extend FontFamilyEntry so a parser can return either one.
 */
package unnamed

open class FontFamilyEntry

class FontRequestSpec(
    val authority: String,
    val packageName: String,
    val query: String,
    val certificates: List<List<ByteArray>>,
    val language: String?,
    val variant: String?
)

class ProviderFontFamily(
    val requests: List<FontRequestSpec>,
    val fetchStrategy: Int,
    val timeoutMs: Int,
    val systemFontFamily: String?
) : FontFamilyEntry()

class FontFileEntry(
    val weight: Int,
    val ttcIndex: Int,
    val resourceId: Int,
    val filename: String?,
    val variationSettings: String?,
    val isItalic: Boolean
)

class FontFilesFamily(val entries: Array<FontFileEntry>) : FontFamilyEntry()
