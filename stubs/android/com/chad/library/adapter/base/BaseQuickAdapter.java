// Stand-in for BaseRecyclerViewAdapterHelper 2.x (not served by any registry): the members this app calls.
package com.chad.library.adapter.base;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.entity.AbstractExpandableItem;
import com.chad.library.adapter.base.listener.OnItemDragListener;
import com.chad.library.adapter.base.loadmore.LoadMoreView;

import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * A RecyclerView adapter over a list of T whose rows are inflated from the layout given to the
 * constructor and filled by {@link #convert}. The list given to the constructor or to
 * {@link #setNewData} is used as it is, not copied. An empty view replaces the rows while the
 * list is empty, and a load-more footer follows the rows once a listener and a
 * {@link LoadMoreView} are set.
 *
 * <p>Written in Java, as the library is, so that the app's Kotlin listeners may declare their
 * parameters nullable or not, and the adapter parameter raw or with type arguments.
 */
public abstract class BaseQuickAdapter<T, K extends BaseViewHolder> extends RecyclerView.Adapter<K> {

    static final int LOADING_VIEW = 0x10000222;
    static final int EMPTY_VIEW = 0x10000555;

    private final int layoutResId;
    private List<T> items;

    protected Context mContext;

    private OnItemClickListener onItemClickListener;
    private OnItemLongClickListener onItemLongClickListener;

    private FrameLayout emptyLayout;

    private LoadMoreView loadMoreView;
    private RequestLoadMoreListener loadMoreListener;
    private boolean loadMoreEnabled;
    private boolean nextLoadEnabled;
    private boolean loading;

    private OnItemDragListener onItemDragListener;
    private boolean itemDraggable;

    private Class<?> holderClass;
    private boolean holderClassResolved;

    public BaseQuickAdapter(int layoutResId, List<T> data) {
        this.layoutResId = layoutResId;
        this.items = adopt(data);
    }

    // ---- data ----

    public List<T> getData() {
        return items;
    }

    public T getItem(int position) {
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    public void setNewData(List<T> data) {
        items = adopt(data);
        if (loadMoreListener != null) {
            nextLoadEnabled = true;
            loading = false;
            if (loadMoreView != null) {
                loadMoreView.setLoadMoreStatus(LoadMoreView.STATUS_DEFAULT);
            }
        }
        notifyDataSetChanged();
    }

    public void addData(Collection<? extends T> newData) {
        int start = items.size();
        items.addAll(newData);
        if (start == 0) {
            notifyDataSetChanged();
        } else {
            notifyItemRangeInserted(start, newData.size());
        }
    }

    /** Fills one row's views with the item. */
    protected abstract void convert(K helper, T item);

    // ---- clicks ----

    public void setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        onItemLongClickListener = listener;
    }

    // ---- empty view ----

    public View getEmptyView() {
        return emptyLayout == null ? null : emptyLayout.getChildAt(0);
    }

    /** Shows the view in place of the rows while the list is empty; null takes it away. */
    public void setEmptyView(View emptyView) {
        if (emptyView == null) {
            if (emptyLayout != null) {
                emptyLayout = null;
                notifyDataSetChanged();
            }
            return;
        }
        FrameLayout layout = emptyLayout;
        if (layout == null) {
            layout = new FrameLayout(emptyView.getContext());
            RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            ViewGroup.LayoutParams given = emptyView.getLayoutParams();
            if (given != null) {
                params.width = given.width;
                params.height = given.height;
            }
            layout.setLayoutParams(params);
            emptyLayout = layout;
        }
        layout.removeAllViews();
        if (emptyView.getParent() instanceof ViewGroup) {
            ((ViewGroup) emptyView.getParent()).removeView(emptyView);
        }
        layout.addView(emptyView);
        if (items.isEmpty()) {
            notifyDataSetChanged();
        }
    }

    // ---- load more ----

    public void setLoadMoreView(LoadMoreView loadingView) {
        int before = loadMoreCount();
        loadMoreView = loadingView;
        footerChanged(before);
    }

    public void setOnLoadMoreListener(RequestLoadMoreListener listener, RecyclerView recyclerView) {
        int before = loadMoreCount();
        loadMoreListener = listener;
        loadMoreEnabled = true;
        nextLoadEnabled = true;
        loading = false;
        footerChanged(before);
    }

    public void setEnableLoadMore(boolean enable) {
        int before = loadMoreCount();
        loadMoreEnabled = enable;
        footerChanged(before);
    }

    /** The page asked for has arrived and more may follow. */
    public void loadMoreComplete() {
        if (loadMoreCount() == 0) return;
        loading = false;
        nextLoadEnabled = true;
        loadMoreView.setLoadMoreStatus(LoadMoreView.STATUS_DEFAULT);
        notifyItemChanged(items.size());
    }

    /** Nothing more to load; the footer says so. */
    public void loadMoreEnd() {
        loadMoreEnd(false);
    }

    /** Nothing more to load; when gone the footer disappears instead of saying so. */
    public void loadMoreEnd(boolean gone) {
        if (loadMoreCount() == 0) return;
        loading = false;
        nextLoadEnabled = false;
        loadMoreView.setLoadEndGone(gone);
        if (gone) {
            notifyItemRemoved(items.size());
        } else {
            loadMoreView.setLoadMoreStatus(LoadMoreView.STATUS_END);
            notifyItemChanged(items.size());
        }
    }

    /** The page asked for could not be loaded; tapping the footer asks again. */
    public void loadMoreFail() {
        if (loadMoreCount() == 0) return;
        loading = false;
        loadMoreView.setLoadMoreStatus(LoadMoreView.STATUS_FAIL);
        notifyItemChanged(items.size());
    }

    private int loadMoreCount() {
        if (loadMoreView == null || loadMoreListener == null || !loadMoreEnabled) return 0;
        if (!nextLoadEnabled && loadMoreView.isLoadEndGone()) return 0;
        if (items.isEmpty()) return 0;
        return 1;
    }

    private void footerChanged(int before) {
        int after = loadMoreCount();
        if (before == 1 && after == 0) {
            notifyItemRemoved(items.size());
        } else if (before == 0 && after == 1) {
            notifyItemInserted(items.size());
        }
    }

    // ---- expandable items ----

    /** Shows the sub items of the expandable item at the position; returns how many were added. */
    public int expand(int position) {
        Object item = getItem(position);
        if (!(item instanceof AbstractExpandableItem)) return 0;
        AbstractExpandableItem<?> expandable = (AbstractExpandableItem<?>) item;
        if (expandable.isExpanded()) return 0;
        expandable.setExpanded(true);
        int added = showSubItems(position);
        notifyItemChanged(position);
        if (added > 0) {
            notifyItemRangeInserted(position + 1, added);
        }
        return added;
    }

    /** Hides the sub items (and theirs) of the item at the position; returns how many were removed. */
    public int collapse(int position) {
        Object item = getItem(position);
        if (!(item instanceof AbstractExpandableItem)) return 0;
        AbstractExpandableItem<?> expandable = (AbstractExpandableItem<?>) item;
        if (!expandable.isExpanded()) return 0;
        int removed = hideSubItems(position);
        expandable.setExpanded(false);
        notifyItemChanged(position);
        if (removed > 0) {
            notifyItemRangeRemoved(position + 1, removed);
        }
        return removed;
    }

    @SuppressWarnings("unchecked")
    private int showSubItems(int position) {
        AbstractExpandableItem<?> parent = (AbstractExpandableItem<?>) items.get(position);
        int at = position + 1;
        for (Object sub : parent.getSubItems()) {
            items.add(at, (T) sub);
            at++;
            if (sub instanceof AbstractExpandableItem && ((AbstractExpandableItem<?>) sub).isExpanded()) {
                at += showSubItems(at - 1);
            }
        }
        return at - position - 1;
    }

    private int hideSubItems(int position) {
        AbstractExpandableItem<?> parent = (AbstractExpandableItem<?>) items.get(position);
        int removed = 0;
        for (Object sub : parent.getSubItems()) {
            int at = position + 1;
            if (at >= items.size() || items.get(at) != sub) continue;
            if (sub instanceof AbstractExpandableItem && ((AbstractExpandableItem<?>) sub).isExpanded()) {
                removed += hideSubItems(at);
                ((AbstractExpandableItem<?>) sub).setExpanded(false);
            }
            items.remove(at);
            removed++;
        }
        return removed;
    }

    // ---- dragging ----

    /** Lets rows be reordered by a long press, through the item touch helper's callback. */
    public void enableDragItem(@NonNull ItemTouchHelper itemTouchHelper) {
        itemDraggable = true;
    }

    public void setOnItemDragListener(OnItemDragListener onItemDragListener) {
        this.onItemDragListener = onItemDragListener;
    }

    public int getViewHolderPosition(RecyclerView.ViewHolder viewHolder) {
        return viewHolder.getAdapterPosition();
    }

    // Called by ItemDragAndSwipeCallback (another package).
    public boolean isItemDraggable() {
        return itemDraggable;
    }

    public boolean isDataRow(RecyclerView.ViewHolder viewHolder) {
        int type = viewHolder.getItemViewType();
        return type != LOADING_VIEW && type != EMPTY_VIEW;
    }

    public void onItemDragStart(RecyclerView.ViewHolder viewHolder) {
        if (onItemDragListener != null) {
            onItemDragListener.onItemDragStart(viewHolder, getViewHolderPosition(viewHolder));
        }
    }

    public void onItemDragMoving(RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        int from = getViewHolderPosition(source);
        int to = getViewHolderPosition(target);
        if (from >= 0 && from < items.size() && to >= 0 && to < items.size() && from != to) {
            if (from < to) {
                for (int i = from; i < to; i++) Collections.swap(items, i, i + 1);
            } else {
                for (int i = from; i > to; i--) Collections.swap(items, i, i - 1);
            }
            notifyItemMoved(from, to);
        }
        if (onItemDragListener != null) {
            onItemDragListener.onItemDragMoving(source, from, target, to);
        }
    }

    public void onItemDragEnd(RecyclerView.ViewHolder viewHolder) {
        if (onItemDragListener != null) {
            onItemDragListener.onItemDragEnd(viewHolder, getViewHolderPosition(viewHolder));
        }
    }

    // ---- RecyclerView.Adapter ----

    @Override
    public int getItemCount() {
        return isShowingEmptyView() ? 1 : items.size() + loadMoreCount();
    }

    @Override
    public int getItemViewType(int position) {
        if (isShowingEmptyView()) return EMPTY_VIEW;
        if (position >= items.size()) return LOADING_VIEW;
        return itemTypeAt(position);
    }

    @NonNull
    @Override
    public K onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        mContext = parent.getContext();
        if (viewType == LOADING_VIEW) {
            K holder = createHolder(inflate(loadMoreView.getLayoutId(), parent));
            bindFooterClick(holder);
            return holder;
        }
        if (viewType == EMPTY_VIEW) {
            return createHolder(emptyLayout);
        }
        K holder = createHolder(inflate(layoutIdFor(viewType), parent));
        bindItemClicks(holder);
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull K holder, int position) {
        int type = holder.getItemViewType();
        if (type == LOADING_VIEW) {
            bindFooter(holder);
        } else if (type != EMPTY_VIEW) {
            bindItem(holder, position, type);
        }
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        mContext = recyclerView.getContext();
        RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
        if (manager instanceof GridLayoutManager) {
            final GridLayoutManager grid = (GridLayoutManager) manager;
            final GridLayoutManager.SpanSizeLookup previous = grid.getSpanSizeLookup();
            grid.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    int type = getItemViewType(position);
                    return type == LOADING_VIEW || type == EMPTY_VIEW ? grid.getSpanCount() : previous.getSpanSize(position);
                }
            });
        }
    }

    // Hooks for the multi-type and section adapters (same package).
    int itemTypeAt(int position) {
        return 0;
    }

    int layoutIdFor(int viewType) {
        return layoutResId;
    }

    void bindItem(K holder, int position, int viewType) {
        convert(holder, items.get(position));
    }

    private boolean isShowingEmptyView() {
        return emptyLayout != null && items.isEmpty();
    }

    private View inflate(int layoutId, ViewGroup parent) {
        return LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
    }

    private void bindItemClicks(final K holder) {
        if (onItemClickListener != null) {
            holder.itemView.setOnClickListener(view -> {
                int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION && onItemClickListener != null) {
                    onItemClickListener.onItemClick(this, view, position);
                }
            });
        }
        if (onItemLongClickListener != null) {
            holder.itemView.setOnLongClickListener(view -> {
                int position = holder.getAdapterPosition();
                return position != RecyclerView.NO_POSITION && onItemLongClickListener != null
                        && onItemLongClickListener.onItemLongClick(this, view, position);
            });
        }
    }

    private void bindFooterClick(final K holder) {
        holder.itemView.setOnClickListener(view -> {
            if (loadMoreView == null) return;
            if (loadMoreView.getLoadMoreStatus() == LoadMoreView.STATUS_FAIL) {
                loadMoreView.setLoadMoreStatus(LoadMoreView.STATUS_DEFAULT);
                int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    notifyItemChanged(position);
                }
            }
        });
    }

    private void bindFooter(K holder) {
        LoadMoreView view = loadMoreView;
        if (view == null) return;
        boolean startLoading = nextLoadEnabled && !loading && view.getLoadMoreStatus() == LoadMoreView.STATUS_DEFAULT;
        if (startLoading) {
            loading = true;
            view.setLoadMoreStatus(LoadMoreView.STATUS_LOADING);
        }
        view.convert(holder);
        if (startLoading) {
            // Asked after the bind so that the listener may change the list right away.
            holder.itemView.post(() -> {
                if (loadMoreListener != null) {
                    loadMoreListener.onLoadMoreRequested();
                }
            });
        }
    }

    @SuppressWarnings("unchecked")
    private K createHolder(View view) {
        Class<?> type = resolveHolderClass();
        if (type == null || type == BaseViewHolder.class) {
            return (K) new BaseViewHolder(view);
        }
        try {
            try {
                Constructor<?> constructor = type.getDeclaredConstructor(View.class);
                constructor.setAccessible(true);
                return (K) constructor.newInstance(view);
            } catch (NoSuchMethodException e) {
                Class<?> outer = type.getEnclosingClass();
                if (outer != null && !Modifier.isStatic(type.getModifiers()) && outer.isInstance(this)) {
                    Constructor<?> constructor = type.getDeclaredConstructor(outer, View.class);
                    constructor.setAccessible(true);
                    return (K) constructor.newInstance(this, view);
                }
                throw new IllegalStateException(type.getName() + " needs a constructor taking a View", e);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + type.getName(), e);
        }
    }

    /** The holder class named as K by the concrete adapter, if it names one. */
    private Class<?> resolveHolderClass() {
        if (holderClassResolved) return holderClass;
        holderClassResolved = true;
        Class<?> type = getClass();
        while (type != null && type != BaseQuickAdapter.class) {
            Type generic = type.getGenericSuperclass();
            if (generic instanceof ParameterizedType) {
                for (Type argument : ((ParameterizedType) generic).getActualTypeArguments()) {
                    Class<?> raw = null;
                    if (argument instanceof Class) {
                        raw = (Class<?>) argument;
                    } else if (argument instanceof ParameterizedType
                            && ((ParameterizedType) argument).getRawType() instanceof Class) {
                        raw = (Class<?>) ((ParameterizedType) argument).getRawType();
                    }
                    if (raw != null && BaseViewHolder.class.isAssignableFrom(raw)) {
                        holderClass = raw;
                        return raw;
                    }
                }
            }
            type = type.getSuperclass();
        }
        return null;
    }

    private List<T> adopt(List<T> data) {
        if (data == null) return new ArrayList<>();
        // A list Kotlin made read-only (emptyList(), ...) is copied so that rows can be added.
        return kotlin.jvm.internal.TypeIntrinsics.isMutableList(data) ? data : new ArrayList<>(data);
    }

    public interface OnItemClickListener {
        void onItemClick(BaseQuickAdapter adapter, View view, int position);
    }

    public interface OnItemLongClickListener {
        boolean onItemLongClick(BaseQuickAdapter adapter, View view, int position);
    }

    public interface RequestLoadMoreListener {
        void onLoadMoreRequested();
    }
}
