// Stand-in for kotterknife (not served by any registry): the members this app calls.
package kotterknife

import android.app.Activity
import android.app.Dialog
import android.view.View
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

fun <V : View> View.bindView(id: Int): ReadOnlyProperty<View, V> =
    required<View, V>(id, ::noRoot) { findViewById<View>(it) }

fun <V : View> Activity.bindView(id: Int): ReadOnlyProperty<Activity, V> =
    required<Activity, V>(id, ::noRoot) { findViewById<View>(it) }

fun <V : View> Dialog.bindView(id: Int): ReadOnlyProperty<Dialog, V> =
    required<Dialog, V>(id, ::noRoot) { findViewById<View>(it) }

fun <V : View> DialogFragment.bindView(id: Int): ReadOnlyProperty<DialogFragment, V> =
    required<DialogFragment, V>(id, ::dialogFragmentRoot) { findInDialogFragment(it) }

fun <V : View> Fragment.bindView(id: Int): ReadOnlyProperty<Fragment, V> =
    required<Fragment, V>(id, ::fragmentRoot) { view?.findViewById<View>(it) }

fun <V : View> RecyclerView.ViewHolder.bindView(id: Int): ReadOnlyProperty<RecyclerView.ViewHolder, V> =
    required<RecyclerView.ViewHolder, V>(id, ::noRoot) { itemView.findViewById<View>(it) }

fun <V : View> View.bindOptionalView(id: Int): ReadOnlyProperty<View, V?> =
    optional<View, V>(id, ::noRoot) { findViewById<View>(it) }

fun <V : View> Activity.bindOptionalView(id: Int): ReadOnlyProperty<Activity, V?> =
    optional<Activity, V>(id, ::noRoot) { findViewById<View>(it) }

fun <V : View> Dialog.bindOptionalView(id: Int): ReadOnlyProperty<Dialog, V?> =
    optional<Dialog, V>(id, ::noRoot) { findViewById<View>(it) }

fun <V : View> DialogFragment.bindOptionalView(id: Int): ReadOnlyProperty<DialogFragment, V?> =
    optional<DialogFragment, V>(id, ::dialogFragmentRoot) { findInDialogFragment(it) }

fun <V : View> Fragment.bindOptionalView(id: Int): ReadOnlyProperty<Fragment, V?> =
    optional<Fragment, V>(id, ::fragmentRoot) { view?.findViewById<View>(it) }

fun <V : View> RecyclerView.ViewHolder.bindOptionalView(id: Int): ReadOnlyProperty<RecyclerView.ViewHolder, V?> =
    optional<RecyclerView.ViewHolder, V>(id, ::noRoot) { itemView.findViewById<View>(it) }

private fun DialogFragment.findInDialogFragment(id: Int): View? =
    dialog?.findViewById<View>(id) ?: view?.findViewById<View>(id)

// Activities, dialogs, views and holders keep one view tree for their whole life.
@Suppress("UNUSED_PARAMETER")
private fun noRoot(owner: Any): Any? = null

// A fragment gets a new view tree each time its view is created again, so the cached view is
// tied to the tree it was found in.
private fun fragmentRoot(owner: Fragment): Any? = owner.view

private fun dialogFragmentRoot(owner: DialogFragment): Any? = owner.dialog ?: owner.view

@Suppress("UNCHECKED_CAST")
private fun <R, V : View> required(
    id: Int,
    rootOf: (R) -> Any?,
    finder: R.(Int) -> View?
): ReadOnlyProperty<R, V> = LazyViewLookup(rootOf) { owner: R, property ->
    (owner.finder(id) as V?) ?: throw IllegalStateException("View ID $id for '${property.name}' not found.")
}

@Suppress("UNCHECKED_CAST")
private fun <R, V : View> optional(
    id: Int,
    rootOf: (R) -> Any?,
    finder: R.(Int) -> View?
): ReadOnlyProperty<R, V?> = LazyViewLookup(rootOf) { owner: R, _ -> owner.finder(id) as V? }

/**
 * Looks the view up on first read and keeps it; a missing optional view is looked up again on
 * the next read. Once the view tree is gone (a fragment after onDestroyView), the kept view is
 * still returned.
 */
private class LazyViewLookup<R, V : View?>(
    private val rootOf: (R) -> Any?,
    private val lookup: (R, KProperty<*>) -> V
) : ReadOnlyProperty<R, V> {
    private var cached: View? = null
    private var cachedRoot: Any? = null

    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: R, property: KProperty<*>): V {
        val root = rootOf(thisRef)
        val hit = cached
        // Once a fragment's view is gone (onDestroy after onDestroyView) the last view found stays.
        if (hit != null && (root === cachedRoot || root == null)) {
            return hit as V
        }
        val found = lookup(thisRef, property)
        cached = found
        cachedRoot = root
        return found
    }
}
