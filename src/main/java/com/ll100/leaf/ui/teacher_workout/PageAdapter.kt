/*
 * Feeds a RecyclerView with one page per EntryContainer and leaves the building of each page's
 * view to subclasses through createPage. Every position is its own view type, so
 * onCreateViewHolder can look the page up by viewType. onBindViewHolder then has that page accept
 * the item view as its visitor.
 */
package com.ll100.leaf.ui.teacher_workout

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.ll100.leaf.model.ValueBox
import com.ll100.leaf.ui.common.testable.EntryContainer
import com.ll100.leaf.ui.common.testable.PageVisitor

abstract class PageAdapter(private var pages: List<EntryContainer>) : RecyclerView.Adapter<PageAdapter.PageHolder>() {
    override fun onBindViewHolder(holder: PageHolder, position: Int) {
        var page = pages[position]
        var visitor = holder.itemView as PageVisitor
        // The item view must be a PageVisitor, or this cast throws.
        page.accept2(visitor)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PageHolder {
        var page = pages[viewType]
        var view = ValueBox<View>()
        createPage(page, parent, view)
        // createPage must put a view into the box, or this !! throws a NullPointerException.
        return PageHolder(view.value!!)
    }

    override fun getItemCount(): Int {
        return pages.size
    }

    abstract fun createPage(page: EntryContainer, parent: ViewGroup, view: ValueBox<View>)

    override fun getItemViewType(position: Int): Int {
        // Because the view type equals the position, view holders are never shared between
        // positions, and pages[viewType] in onCreateViewHolder finds the right page.
        return position
    }

    class PageHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    }

}
