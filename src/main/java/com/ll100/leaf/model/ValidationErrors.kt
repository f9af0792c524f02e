/*
 * Collects validation messages two ways: per field name in errors, and as a flat list of full
 * messages in the order they were added. The names map supplies an optional per-field prefix used
 * by fullMessage. clear empties both stores but keeps names.
 */
package com.ll100.leaf.model

class ValidationErrors : BaseModel() {
    var errors = HashMap<String, ArrayList<String>>()
    var errorMessages = mutableListOf<String>()
    var names = HashMap<String, String>()

    fun add(name: String, message: String, fullMessage: String) {
        // getOrPut creates a field's list on its first message, and repeated messages are all
        // kept.
        errors.getOrPut(name, { ArrayList() })?.apply {
            add(message)
        }

        errorMessages.add(fullMessage)
    }

    fun clear() {
        errors.clear()
        errorMessages.clear()
    }

    fun firstErrorMessage(): String {
        // Throws NoSuchElementException when no message has been added since the last clear.
        return errorMessages.first()
    }

    fun fullMessage(excludes: List<String>): List<String> {
        // Only the first non-excluded entry in HashMap iteration order is used, so which field's messages come
        // back is not fixed.
        val messages = errors.firstNotNullOfOrNull { entry ->
            if (excludes.contains(entry.key)) {
                return@firstNotNullOfOrNull null
            }

            // Each message gets the field's names entry as a prefix, or no prefix when that entry
            // is absent.
            entry.value.map { "${names[entry.key] ?: ""}$it" }
        }

        return messages ?: arrayListOf()
    }

    fun hasError(name: String): Boolean {
        val errorList = errors[name]
        return errorList != null && errorList.isNotEmpty()
    }

    fun isNotEmpty(): Boolean {
        return errorMessages.isNotEmpty()
    }
}
