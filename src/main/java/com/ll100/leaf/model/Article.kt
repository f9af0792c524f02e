/*
 * Holds an article's slug, title, HTML body, optional summary and revision number.
 */
package com.ll100.leaf.model

class Article: BaseModel() {
  lateinit var slug: String
  lateinit var title: String
  lateinit var contentHtml: String
  var summary: String? = null
  var revision: Int = 0
}
