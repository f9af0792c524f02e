// Stand-in for BaseRecyclerViewAdapterHelper 2.x (not served by any registry): the members this app calls.
package com.chad.library.adapter.base

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.entity.AbstractExpandableItem
import com.chad.library.adapter.base.listener.OnItemDragListener
import com.chad.library.adapter.base.loadmore.LoadMoreView
import java.lang.reflect.Modifier
import java.lang.reflect.ParameterizedType
import java.util.Collections

/**
 * A RecyclerView adapter over a list of [T] whose rows are inflated from [layoutResId] and filled
 * by [convert]. The list given to the constructor or to [setNewData] is used as it is, not
 * copied, when it can be changed. An empty view replaces the rows while the list is empty, and
 * a load-more footer follows the rows once a listener and a [LoadMoreView] are set.
 */
abstract class BaseQuickAdapter<T, K : BaseViewHolder>(
    private val layoutResId: Int,
    data: List<T>?
) : RecyclerView.Adapter<K>() {

    private var items: MutableList<T> = adopt(data)

    protected lateinit var mContext: Context

    private var onItemClickListener: OnItemClickListener? = null
    private var onItemLongClickListener: OnItemLongClickListener? = null

    private var emptyLayout: FrameLayout? = null

    private var loadMoreView: LoadMoreView? = null
    private var loadMoreListener: RequestLoadMoreListener? = null
    private var loadMoreEnabled = false
    private var nextLoadEnabled = false
    private var loading = false

    private var onItemDragListener: OnItemDragListener? = null
    internal var isItemDraggable = false
        private set

    private val holderClass: Class<*>? by lazy { resolveHolderClass() }

    // ---- data ----

    val data: MutableList<T>
        @JvmName("dataList") get() = items

    fun getData(): MutableList<T> = items

    fun getItem(position: Int): T? = if (position >= 0 && position < items.size) items[position] else null

    fun setNewData(data: List<T>?) {
        items = adopt(data)
        if (loadMoreListener != null) {
            nextLoadEnabled = true
            loading = false
            loadMoreView?.loadMoreStatus = LoadMoreView.STATUS_DEFAULT
        }
        notifyDataSetChanged()
    }

    fun addData(newData: Collection<T>) {
        val start = items.size
        items.addAll(newData)
        if (start == 0) {
            notifyDataSetChanged()
        } else {
            notifyItemRangeInserted(start, newData.size)
        }
    }

    /** Fills one row's views with [item]. */
    protected abstract fun convert(helper: K, item: T)

    // ---- clicks ----

    fun setOnItemClickListener(listener: OnItemClickListener) {
        onItemClickListener = listener
    }

    fun setOnItemLongClickListener(listener: OnItemLongClickListener) {
        onItemLongClickListener = listener
    }

    // ---- empty view ----

    var emptyView: View?
        @JvmName("emptyViewGet") get() = emptyLayout?.getChildAt(0)
        @JvmName("emptyViewSet") set(value) {
            if (value != null) {
                setEmptyView(value)
            } else if (emptyLayout != null) {
                emptyLayout = null
                notifyDataSetChanged()
            }
        }

    /** Shows [emptyView] in place of the rows while the list is empty. */
    fun setEmptyView(emptyView: View) {
        val layout = emptyLayout ?: FrameLayout(emptyView.context).also { created ->
            val params = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            emptyView.layoutParams?.let {
                params.width = it.width
                params.height = it.height
            }
            created.layoutParams = params
            emptyLayout = created
        }
        layout.removeAllViews()
        (emptyView.parent as? ViewGroup)?.removeView(emptyView)
        layout.addView(emptyView)
        if (items.isEmpty()) {
            notifyDataSetChanged()
        }
    }

    // ---- load more ----

    fun setLoadMoreView(loadingView: LoadMoreView) {
        changingFooter { loadMoreView = loadingView }
    }

    fun setOnLoadMoreListener(listener: RequestLoadMoreListener, recyclerView: RecyclerView?) {
        changingFooter {
            loadMoreListener = listener
            loadMoreEnabled = true
            nextLoadEnabled = true
            loading = false
        }
    }

    fun setEnableLoadMore(enable: Boolean) {
        changingFooter { loadMoreEnabled = enable }
    }

    /** The page asked for has arrived and more may follow. */
    fun loadMoreComplete() {
        if (loadMoreCount() == 0) return
        loading = false
        nextLoadEnabled = true
        loadMoreView?.loadMoreStatus = LoadMoreView.STATUS_DEFAULT
        notifyItemChanged(items.size)
    }

    /** Nothing more to load; with [gone] the footer disappears instead of saying so. */
    fun loadMoreEnd(gone: Boolean = false) {
        if (loadMoreCount() == 0) return
        val view = loadMoreView ?: return
        loading = false
        nextLoadEnabled = false
        view.isLoadEndGone = gone
        if (gone) {
            notifyItemRemoved(items.size)
        } else {
            view.loadMoreStatus = LoadMoreView.STATUS_END
            notifyItemChanged(items.size)
        }
    }

    /** The page asked for could not be loaded; tapping the footer asks again. */
    fun loadMoreFail() {
        if (loadMoreCount() == 0) return
        loading = false
        loadMoreView?.loadMoreStatus = LoadMoreView.STATUS_FAIL
        notifyItemChanged(items.size)
    }

    private fun loadMoreCount(): Int {
        val view = loadMoreView ?: return 0
        if (loadMoreListener == null || !loadMoreEnabled) return 0
        if (!nextLoadEnabled && view.isLoadEndGone) return 0
        if (items.isEmpty()) return 0
        return 1
    }

    private inline fun changingFooter(change: () -> Unit) {
        val before = loadMoreCount()
        change()
        val after = loadMoreCount()
        if (before == 1 && after == 0) {
            notifyItemRemoved(items.size)
        } else if (before == 0 && after == 1) {
            notifyItemInserted(items.size)
        }
    }

    // ---- expandable items ----

    /** Shows the sub items of the expandable item at [position]; returns how many were added. */
    fun expand(position: Int): Int {
        val item = getItem(position) as? AbstractExpandableItem<*> ?: return 0
        if (item.isExpanded) return 0
        item.isExpanded = true
        val added = showSubItems(position)
        notifyItemChanged(position)
        if (added > 0) {
            notifyItemRangeInserted(position + 1, added)
        }
        return added
    }

    /** Hides the sub items (and theirs) of the item at [position]; returns how many were removed. */
    fun collapse(position: Int): Int {
        val item = getItem(position) as? AbstractExpandableItem<*> ?: return 0
        if (!item.isExpanded) return 0
        val removed = hideSubItems(position)
        item.isExpanded = false
        notifyItemChanged(position)
        if (removed > 0) {
            notifyItemRangeRemoved(position + 1, removed)
        }
        return removed
    }

    @Suppress("UNCHECKED_CAST")
    private fun showSubItems(position: Int): Int {
        val parent = items[position] as AbstractExpandableItem<*>
        var at = position + 1
        for (sub in parent.subItemList) {
            items.add(at, sub as T)
            at++
            if (sub is AbstractExpandableItem<*> && sub.isExpanded) {
                at += showSubItems(at - 1)
            }
        }
        return at - position - 1
    }

    private fun hideSubItems(position: Int): Int {
        val parent = items[position] as AbstractExpandableItem<*>
        var removed = 0
        for (sub in parent.subItemList) {
            val at = position + 1
            if (at >= items.size || items[at] !== sub) continue
            if (sub is AbstractExpandableItem<*> && sub.isExpanded) {
                removed += hideSubItems(at)
                sub.isExpanded = false
            }
            items.removeAt(at)
            removed++
        }
        return removed
    }

    // ---- dragging ----

    /** Lets rows be reordered by a long press, through [itemTouchHelper]'s callback. */
    fun enableDragItem(itemTouchHelper: ItemTouchHelper) {
        isItemDraggable = true
    }

    fun setOnItemDragListener(onItemDragListener: OnItemDragListener) {
        this.onItemDragListener = onItemDragListener
    }

    fun getViewHolderPosition(viewHolder: RecyclerView.ViewHolder): Int = viewHolder.adapterPosition

    internal fun isDataRow(viewHolder: RecyclerView.ViewHolder): Boolean =
        viewHolder.itemViewType != LOADING_VIEW && viewHolder.itemViewType != EMPTY_VIEW

    internal fun onItemDragStart(viewHolder: RecyclerView.ViewHolder) {
        onItemDragListener?.onItemDragStart(viewHolder, getViewHolderPosition(viewHolder))
    }

    internal fun onItemDragMoving(source: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder) {
        val from = getViewHolderPosition(source)
        val to = getViewHolderPosition(target)
        if (from in items.indices && to in items.indices && from != to) {
            if (from < to) {
                for (i in from until to) Collections.swap(items, i, i + 1)
            } else {
                for (i in from downTo to + 1) Collections.swap(items, i, i - 1)
            }
            notifyItemMoved(from, to)
        }
        onItemDragListener?.onItemDragMoving(source, from, target, to)
    }

    internal fun onItemDragEnd(viewHolder: RecyclerView.ViewHolder) {
        onItemDragListener?.onItemDragEnd(viewHolder, getViewHolderPosition(viewHolder))
    }

    // ---- RecyclerView.Adapter ----

    override fun getItemCount(): Int = if (isShowingEmptyView()) 1 else items.size + loadMoreCount()

    override fun getItemViewType(position: Int): Int = when {
        isShowingEmptyView() -> EMPTY_VIEW
        position >= items.size -> LOADING_VIEW
        else -> itemTypeAt(position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): K {
        mContext = parent.context
        return when (viewType) {
            LOADING_VIEW -> createHolder(inflate(loadMoreView!!.getLayoutId(), parent)).also { bindFooterClick(it) }
            EMPTY_VIEW -> createHolder(emptyLayout!!)
            else -> createHolder(inflate(layoutIdFor(viewType), parent)).also { bindItemClicks(it) }
        }
    }

    override fun onBindViewHolder(holder: K, position: Int) {
        when (holder.itemViewType) {
            LOADING_VIEW -> bindFooter(holder)
            EMPTY_VIEW -> Unit
            else -> bindItem(holder, position, holder.itemViewType)
        }
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        mContext = recyclerView.context
        val manager = recyclerView.layoutManager
        if (manager is GridLayoutManager) {
            val previous = manager.spanSizeLookup
            manager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int {
                    val type = getItemViewType(position)
                    return if (type == LOADING_VIEW || type == EMPTY_VIEW) manager.spanCount else previous.getSpanSize(position)
                }
            }
        }
    }

    // Hooks for the multi-type and section adapters.
    internal open fun itemTypeAt(position: Int): Int = 0

    internal open fun layoutIdFor(viewType: Int): Int = layoutResId

    internal open fun bindItem(holder: K, position: Int, viewType: Int) {
        convert(holder, items[position])
    }

    private fun isShowingEmptyView(): Boolean = emptyLayout != null && items.isEmpty()

    private fun inflate(layoutId: Int, parent: ViewGroup): View =
        LayoutInflater.from(parent.context).inflate(layoutId, parent, false)

    private fun bindItemClicks(holder: K) {
        if (onItemClickListener != null) {
            holder.itemView.setOnClickListener { view ->
                val position = holder.adapterPosition
                if (position != RecyclerView.NO_POSITION) {
                    onItemClickListener?.onItemClick(this, view, position)
                }
            }
        }
        if (onItemLongClickListener != null) {
            holder.itemView.setOnLongClickListener { view ->
                val position = holder.adapterPosition
                position != RecyclerView.NO_POSITION &&
                    onItemLongClickListener?.onItemLongClick(this, view, position) == true
            }
        }
    }

    private fun bindFooterClick(holder: K) {
        holder.itemView.setOnClickListener {
            val view = loadMoreView ?: return@setOnClickListener
            if (view.loadMoreStatus == LoadMoreView.STATUS_FAIL) {
                view.loadMoreStatus = LoadMoreView.STATUS_DEFAULT
                val position = holder.adapterPosition
                if (position != RecyclerView.NO_POSITION) {
                    notifyItemChanged(position)
                }
            }
        }
    }

    private fun bindFooter(holder: K) {
        val view = loadMoreView ?: return
        val startLoading = nextLoadEnabled && !loading && view.loadMoreStatus == LoadMoreView.STATUS_DEFAULT
        if (startLoading) {
            loading = true
            view.loadMoreStatus = LoadMoreView.STATUS_LOADING
        }
        view.convert(holder)
        if (startLoading) {
            // Asked after the bind so that the listener may change the list right away.
            holder.itemView.post { loadMoreListener?.onLoadMoreRequested() }
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun createHolder(view: View): K {
        val type = holderClass
        if (type == null || type == BaseViewHolder::class.java) {
            return BaseViewHolder(view) as K
        }
        try {
            val constructor = type.getDeclaredConstructor(View::class.java)
            constructor.isAccessible = true
            return constructor.newInstance(view) as K
        } catch (e: NoSuchMethodException) {
            val outer = type.enclosingClass
            if (outer != null && !Modifier.isStatic(type.modifiers) && outer.isInstance(this)) {
                val constructor = type.getDeclaredConstructor(outer, View::class.java)
                constructor.isAccessible = true
                return constructor.newInstance(this, view) as K
            }
            throw IllegalStateException("${type.name} needs a constructor taking a View", e)
        }
    }

    /** The holder class named as K by the concrete adapter, if it names one. */
    private fun resolveHolderClass(): Class<*>? {
        var type: Class<*>? = javaClass
        while (type != null && type != BaseQuickAdapter::class.java) {
            val generic = type.genericSuperclass
            if (generic is ParameterizedType) {
                for (argument in generic.actualTypeArguments) {
                    val raw = when (argument) {
                        is Class<*> -> argument
                        is ParameterizedType -> argument.rawType as? Class<*>
                        else -> null
                    }
                    if (raw != null && BaseViewHolder::class.java.isAssignableFrom(raw)) {
                        return raw
                    }
                }
            }
            type = type.superclass
        }
        return null
    }

    @Suppress("UNCHECKED_CAST")
    private fun adopt(data: List<T>?): MutableList<T> =
        (data as? MutableList<T>) ?: data?.toMutableList() ?: ArrayList()

    fun interface OnItemClickListener {
        fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int)
    }

    fun interface OnItemLongClickListener {
        fun onItemLongClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int): Boolean
    }

    interface RequestLoadMoreListener {
        fun onLoadMoreRequested()
    }

    internal companion object {
        const val LOADING_VIEW = 0x10000222
        const val EMPTY_VIEW = 0x10000555
    }
}
