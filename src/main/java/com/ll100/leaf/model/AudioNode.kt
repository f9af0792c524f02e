package com.ll100.leaf.model

/**
 * A run of text (a "span" node) with its style classes and an optional ruby annotation shown above
 * it.
 */
class AudioNode : InlineElement() {
    @set:JvmName("assignContent")
    var content: String = ""
    var style: MutableList<String> = mutableListOf()
    var ruby: String? = null

    fun setContent(content: String) {
        this.content = content
    }

    override fun accept(visitor: NodeVisitor) {
        visitor.visitAudioNode(this)
    }

    /**
     * Empty text gives null, so the scanner looks at the next node; otherwise tells whether the first
     * character is a punctuation mark, e.g. "，" or ".".
     */
    override fun startWithPunctuation(): Boolean? {
        val first = content.firstOrNull() ?: return null
        return when (Character.getType(first).toByte()) {
            Character.CONNECTOR_PUNCTUATION,
            Character.DASH_PUNCTUATION,
            Character.START_PUNCTUATION,
            Character.END_PUNCTUATION,
            Character.INITIAL_QUOTE_PUNCTUATION,
            Character.FINAL_QUOTE_PUNCTUATION,
            Character.OTHER_PUNCTUATION -> true
            else -> false
        }
    }
}
