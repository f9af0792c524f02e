package com.ll100.leaf.model

/**
 * The classes of the current teacher, looked up by id.
 */
class ClazzStore {
    private val clazzesById = LinkedHashMap<Long, UserProfile>()

    fun clear() {
        clazzesById.clear()
    }

    /**
     * A class with an id already stored replaces the earlier one.
     */
    fun addAll(clazzes: List<UserProfile>) {
        clazzes.forEach { clazzesById[it.id] = it }
    }

    fun clazzIndex(): ClazzIndex {
        return ClazzIndex(clazzesById)
    }

    /**
     * A view on the store: it sees classes added or cleared after it was taken.
     */
    class ClazzIndex(private val clazzesById: Map<Long, UserProfile>) {
        fun lookup(clazzId: Long): UserProfile? {
            return clazzesById[clazzId]
        }
    }
}
