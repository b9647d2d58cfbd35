/*
 * Defines query and pipeline targets that share one base, together with the specs they hold.
 * TargetBase creates a single-thread scheduler on first use; closeResources shuts it down and
 * forgets it, so the next getScheduler builds a fresh one. Events pass from a source's next()
 * straight to a sink, and results go to whichever listener was set last. Pipeline specs are lists
 * of named stages whose first stage names the source; query specs combine a slash-split path with
 * an optional group, filters, ordering, limit and bounds.
 */
package unnamed

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService

/** The eight abstract members of CredentialUtils, written once for both targets. */
abstract class TargetBase : CredentialUtils() {
    /**
     * Null until the first getScheduler call, and again after closeResources.
     */
    private var scheduler: ScheduledExecutorService? = null
    private var listener: StateListener? = null

    override fun getScheduler(): ScheduledExecutorService =
        scheduler ?: Executors.newSingleThreadScheduledExecutor().also { scheduler = it }

    /**
     * Each call builds a new dispatcher whose dispatch just forwards to dispatchEvent.
     */
    override fun getDispatcher(): EventDispatcher = EventDispatcher(::dispatchEvent)

    override fun dispatchEvent(source: EventSource, sink: EventSink) = sink.accept(source.next())

    override fun createSubscription(request: SubscriptionRequest): BaseHandle = BaseHandle(request)

    /**
     * The request is keyed by getCacheKey, so the default subscription uses the same key as the
     * target's cache entry.
     */
    override fun createDefaultSubscription(): BaseHandle = createSubscription(SubscriptionRequest(getCacheKey()))

    override fun closeResources() {
        scheduler?.shutdown()
        scheduler = null
    }

    override fun setListener(listener: StateListener) {
        this.listener = listener
    }

    /**
     * Results that arrive before any setListener call are dropped, because listener is still null.
     */
    override fun onResult(result: Any?) {
        listener?.onStateChanged(result)
    }
}

class PipelineTarget(val spec: PipelineSpec) : TargetBase()

class QueryTarget(val spec: QuerySpec) : TargetBase()

/** A pipeline stage: its name and arguments, e.g. documents(/rooms/a). */
class PipelineStage(val name: String, vararg val args: String) {
    /**
     * Example: PipelineStage("documents", "/rooms/a") gives documents(/rooms/a); a stage with no
     * args gives name().
     */
    fun canonicalString() = name + args.joinToString(",", "(", ")")
}

class PipelineSpec(private vararg val stages: PipelineStage) {
    fun stages(): List<PipelineStage> = stages.asList()
}

enum class SourceType { COLLECTION, COLLECTION_GROUP, DATABASE, DOCUMENTS }

object QuerySpecs {
    /** The pipeline's source is its first stage, named after the source type. */
    @JvmStatic
    fun sourceType(spec: PipelineSpec): SourceType? =
        spec.stages().firstOrNull()?.let { stage -> SourceType.entries.find { it.name.equals(stage.name, true) } }

    /**
     * Indexing stages()[0] is safe here, because a DOCUMENTS source type means at least one stage
     * exists.
     */
    @JvmStatic
    fun documentPaths(spec: PipelineSpec): List<String>? =
        if (sourceType(spec) == SourceType.DOCUMENTS) spec.stages()[0].args.asList() else null
}

class DocumentPath(val segments: List<String>) {
    fun canonicalString() = segments.joinToString("/")

    companion object {
        @JvmStatic
        fun fromString(path: String) = DocumentPath(path.split('/').filter { it.isNotEmpty() })
    }
}

class FieldPath(private val name: String) {
    fun canonicalString() = name
}

class FilterSpec(private val field: String, private val op: String, private val value: Any?) {
    /**
     * The parts are joined with no separator, e.g. field a, op ==, value 1 gives a==1, and a null
     * value prints as null.
     */
    fun canonicalId() = "$field$op$value"
}

/** direction 1 is ascending, any other value descending. */
class OrderBySpec(val field: FieldPath, val direction: Int)

class Bound(private val position: List<Any?>, val inclusive: Boolean) {
    fun canonicalString() = position.joinToString(",")
}

/**
 * Example: path rooms/a/messages has three segments, so isDocumentQuery is false; rooms/a with no
 * group and no filters gives true.
 */
class QuerySpec(
    val path: DocumentPath,
    val collectionGroup: String? = null,
    val filters: List<FilterSpec> = emptyList(),
    val orderBys: List<OrderBySpec> = emptyList(),
    val limit: Long = -1,
    val startAt: Bound? = null,
    val endAt: Bound? = null,
) {
    var canonicalId: String? = null

    /** A document path has an even number of segments; a group or a filter makes it a collection query. */
    fun isDocumentQuery() =
        path.segments.isNotEmpty() && path.segments.size % 2 == 0 && collectionGroup == null && filters.isEmpty()
}

fun interface EventSource {
    fun next(): Any?
}

fun interface EventSink {
    fun accept(event: Any?)
}

fun interface EventDispatcher {
    fun dispatch(source: EventSource, sink: EventSink)
}

fun interface StateListener {
    fun onStateChanged(state: Any?)
}

class SubscriptionRequest(val key: String)

class BaseHandle(val request: SubscriptionRequest)
