/*
 * Keeps occlusion rules in three layers (api, manual and config) and answers which full-screen
 * kind and view kind apply to a screen. Each layer holds per-screen rules and per-type defaults.
 * All three layers sit in one State behind an AtomicReference. Every mutator copies the layer it
 * changes, edits the copy and swaps in a new State, so getDecision reads one consistent snapshot
 * without locking. Lookups try api, then manual, then config, and the first layer that yields a
 * kind wins.
 */
package occlusion2

import java.util.EnumMap
import java.util.HashMap
import java.util.concurrent.atomic.AtomicReference

internal class ScreenRuleStore : OcclusionStore {
    /**
     * One layer of rules: per-screen maps keyed by screen and then effect type, plus one default
     * per effect type that carries the screens it skips.
     */
    private data class SourceStore(
        val screenFull: MutableMap<ScreenName, EnumMap<EffectType, FullKind>> = HashMap(),
        val defaultFull: EnumMap<EffectType, DefaultFullRule> = EnumMap(EffectType::class.java),
        val screenView: MutableMap<ScreenName, EnumMap<EffectType, ViewKind>> = HashMap(),
        val defaultView: EnumMap<EffectType, DefaultViewRule> = EnumMap(EffectType::class.java),
    ) {
        /**
         * Copies the outer maps and every inner EnumMap, so edits to the copy never reach a State
         * that is already published.
         */
        fun deepCopy(): SourceStore =
            SourceStore(
                screenFull = screenFull.mapValuesTo(HashMap()) { (_, rules) -> EnumMap(rules) },
                defaultFull = EnumMap(defaultFull),
                screenView = screenView.mapValuesTo(HashMap()) { (_, rules) -> EnumMap(rules) },
                defaultView = EnumMap(defaultView),
            )
    }

    private data class DefaultFullRule(val kind: FullKind, val excluded: Set<ScreenName>)

    private data class DefaultViewRule(val kind: ViewKind, val excluded: Set<ScreenName>)

    private data class State(
        val api: SourceStore = SourceStore(),
        val manual: SourceStore = SourceStore(),
        val config: SourceStore = SourceStore(),
    )

    private val stateRef = AtomicReference(State())

    /**
     * Writes into the manual layer, overwriting any earlier rule for the same screen and type, or
     * the default for the same type.
     */
    override fun addRule(rule: Rule) {
        updateState { state ->
            val next = state.manual.deepCopy()
            applyRule(next, rule)
            state.copy(manual = next)
        }
    }

    /**
     * Touches the manual layer only. With a name, it drops that screen's rule for the type. With
     * null, it drops the manual default and leaves per-screen rules in place.
     */
    override fun setType(
        type: EffectType,
        name: ScreenName?,
    ) {
        updateState { state ->
            val next = state.manual.deepCopy()
            removeScreenType(next, type, name)
            state.copy(manual = next)
        }
    }

    /**
     * Removes the type from the api layer completely, both its default and every per-screen entry.
     */
    override fun setDefaultType(type: EffectType) {
        updateState { state ->
            val next = state.api.deepCopy()
            removeType(next, type)
            state.copy(api = next)
        }
    }

    /**
     * Resets the api layer only; manual and config rules remain.
     */
    override fun clear() {
        updateState {
            it.copy(api = SourceStore())
        }
    }

    /**
     * The full kind and the view kind are resolved separately from the same snapshot, so they may
     * come from different layers.
     */
    override fun getDecision(screen: ScreenName): OcclusionDecision {
        val state = stateRef.get()
        val type = findFullKind(state, screen)
        val viewLevel = findViewKind(state, screen)
        return OcclusionDecision(type, viewLevel)
    }

    override fun addScreens(rules: List<Rule>) {
        updateState { state ->
            val next = state.config.deepCopy()
            // Rules apply in list order, so a later rule for the same screen and type wins.
            rules.forEach { applyRule(next, it) }
            state.copy(config = next)
        }
    }

    override fun removeScreens(rules: List<Rule>) {
        updateState { state ->
            val next = state.config.deepCopy()
            // Removal matches on effect type and screen, or on the default when there is no
            // screen, not on the rule's exact kind or its excluded set.
            rules.forEach { removeRule(next, it) }
            state.copy(config = next)
        }
    }

    /**
     * Rebuilds the api layer from scratch; an empty list leaves api empty, so lookups fall through
     * to manual and config.
     */
    override fun setRules(newRules: List<Rule>) {
        updateState { state ->
            val next = SourceStore()
            newRules.forEach { applyRule(next, it) }
            state.copy(api = next)
        }
    }

    private fun applyRule(
        store: SourceStore,
        rule: Rule,
    ) {
        when (rule) {
            is ScreenRule -> addScreenRule(store, rule)
            is DefaultRule -> addExcludingRule(store, rule)
        }
    }

    private fun removeRule(
        store: SourceStore,
        rule: Rule,
    ) {
        // A DefaultRule has no screen, so null sends removeScreenType to the default maps.
        val screen = if (rule is ScreenRule) rule.screen else null
        val kind = when (rule) {
            is ScreenRule -> rule.kind
            is DefaultRule -> rule.kind
            else -> return
        }
        when (kind) {
            is FullKind -> removeScreenType(store, kind.type, screen)
            is ViewKind -> removeScreenType(store, kind.type, screen)
        }
    }

    private fun addExcludingRule(
        store: SourceStore,
        rule: DefaultRule,
    ) {
        when (val kind = rule.kind) {
            is FullKind -> store.defaultFull[kind.type] = DefaultFullRule(kind, rule.excluded)
            is ViewKind -> store.defaultView[kind.type] = DefaultViewRule(kind, rule.excluded)
        }
    }

    private fun addScreenRule(
        store: SourceStore,
        rule: ScreenRule,
    ) {
        when (val kind = rule.kind) {
            is FullKind -> {
                store.screenFull
                    .getOrPut(rule.screen) { EnumMap(EffectType::class.java) }[kind.type] = kind
            }
            is ViewKind -> {
                store.screenView
                    .getOrPut(rule.screen) { EnumMap(EffectType::class.java) }[kind.type] = kind
            }
        }
    }

    private fun removeType(
        store: SourceStore,
        type: EffectType,
    ) {
        if (isFullType(type)) {
            store.defaultFull.remove(type)
            val iterator = store.screenFull.entries.iterator()
            while (iterator.hasNext()) {
                val entry = iterator.next()
                entry.value.remove(type)
                // Emptied inner maps are dropped, so the screen reads as having no rules and falls
                // back to defaults.
                if (entry.value.isEmpty()) iterator.remove()
            }
        }
        if (isViewType(type)) {
            store.defaultView.remove(type)
            val iterator = store.screenView.entries.iterator()
            while (iterator.hasNext()) {
                val entry = iterator.next()
                entry.value.remove(type)
                if (entry.value.isEmpty()) iterator.remove()
            }
        }
    }

    private fun removeScreenType(
        store: SourceStore,
        type: EffectType,
        name: ScreenName?,
    ) {
        if (name != null) {
            if (isFullType(type)) {
                store.screenFull[name]?.remove(type)
                if (store.screenFull[name]?.isEmpty() == true) store.screenFull.remove(name)
            }
            if (isViewType(type)) {
                store.screenView[name]?.remove(type)
                if (store.screenView[name]?.isEmpty() == true) store.screenView.remove(name)
            }
        } else {
            if (isFullType(type)) {
                store.defaultFull.remove(type)
            }
            if (isViewType(type)) {
                store.defaultView.remove(type)
            }
        }
    }

    /**
     * Layer order decides first: a layer that yields any full kind wins, even if a later layer
     * holds a higher-priority type.
     */
    private fun findFullKind(
        state: State,
        screen: ScreenName,
    ): FullKind? =
        listOf(state.api, state.manual, state.config)
            .firstNotNullOfOrNull { store ->
                findFullKindIn(store, screen)
            }

    // Screen-specific rules replace the defaults; otherwise defaults not excluding the screen apply.
    private fun findFullKindIn(
        store: SourceStore,
        screen: ScreenName,
    ): FullKind? {
        val types = EnumMap<EffectType, FullKind>(EffectType::class.java)
        val full = store.screenFull[screen]
        // For example, defaults BLUR and OVERLAY with the screen not excluded give OVERLAY. If the
        // screen has its own BLUR rule, the defaults are ignored and BLUR is returned.
        if (full.isNullOrEmpty()) {
            store.defaultFull.forEach { (type, rule) ->
                if (screen !in rule.excluded) {
                    types[type] = rule.kind
                }
            }
        } else {
            types.putAll(full)
        }
        // Returns the first type present in the order OVERLAY, BLUR, AI_TEXT; a stored type
        // outside this list is never returned.
        return priorityTypes
            .asSequence()
            .mapNotNull {
                types[it]
            }.firstOrNull()
    }

    private fun findViewKind(
        state: State,
        screen: ScreenName,
    ): ViewKind? =
        listOf(state.api, state.manual, state.config)
            .firstNotNullOfOrNull { store ->
                findViewKindIn(store, screen)
            }

    private fun findViewKindIn(
        store: SourceStore,
        screen: ScreenName,
    ): ViewKind? {
        val types = EnumMap<EffectType, ViewKind>(EffectType::class.java)
        val rules = store.screenView[screen]
        if (rules.isNullOrEmpty()) {
            store.defaultView.forEach { (type, rule) ->
                if (screen !in rule.excluded) {
                    types[type] = rule.kind
                }
            }
        } else {
            types.putAll(rules)
        }
        // Only OCCLUDE_ALL_TEXT_FIELDS can come back; with no match in any layer the view level is
        // null.
        return occludeTypes
            .asSequence()
            .mapNotNull {
                types[it]
            }.firstOrNull()
    }

    /**
     * Under contention the transform can run more than once, so it must return a new State without
     * mutating the current one, which is why callers deep-copy first.
     */
    private inline fun updateState(transform: (State) -> State) {
        while (true) {
            val current = stateRef.get()
            val next = transform(current)
            if (stateRef.compareAndSet(current, next)) return
        }
    }

    companion object {
        private val priorityTypes =
            listOf(
                EffectType.OVERLAY,
                EffectType.BLUR,
                EffectType.AI_TEXT,
            )
        private val occludeTypes = listOf(EffectType.OCCLUDE_ALL_TEXT_FIELDS)

        /**
         * A type in neither list matches no map family, so every removal ignores it.
         */
        private fun isFullType(type: EffectType): Boolean = type in priorityTypes

        private fun isViewType(type: EffectType): Boolean = type in occludeTypes
    }
}
