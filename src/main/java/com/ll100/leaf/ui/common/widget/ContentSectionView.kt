/*
 * Shows one titled block of content. setSection sets the title and replaces whatever was in the
 * content area with the given layout.
 */
package com.ll100.leaf.ui.common.widget

import android.content.Context
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import com.ll100.bang_math.R

class ContentSectionView(context: Context) : LinearLayout(context) {

  val titleTextView: TextView
    get() = findViewById(R.id.title_text)

  val contentLayout: LinearLayout
    get() = findViewById(R.id.content_layout)

  init {
    LayoutInflater.from(context).inflate(R.layout.view_content_section, this)
  }

  fun setSection(title: String, content: LinearLayout) {
    titleTextView.text = title
    // Clearing first means repeated calls swap the section instead of stacking one layout on
    // another.
    contentLayout.removeAllViews()
    contentLayout.addView(content)
  }
}
