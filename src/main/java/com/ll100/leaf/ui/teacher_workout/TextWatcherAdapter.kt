package com.ll100.leaf.ui.teacher_workout

import android.text.Editable
import android.text.TextWatcher

/**
 * TextWatcher whose callbacks do nothing by default, so a watcher overrides only the one it
 * needs (usually afterTextChanged).
 */
open class TextWatcherAdapter : TextWatcher {
    override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(editor: Editable) {}
}
