/*
 * Binds each Subject2 into a card showing its name, description and a poster image loaded by
 * Glide. Taps on the card are passed to the onItemClicked callback that the caller supplies.
 */
package com.ll100.leaf.ui.student_taught

import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import com.bumptech.glide.Glide
import com.ll100.bang_math.R
import com.ll100.leaf.model.Subject2
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

class SubjectAdapter(
    subjects: List<Subject2>,
    val onItemClicked: (Subject2) -> Unit
) : BaseQuickAdapter<Subject2, BaseViewHolder>(R.layout.item_study_subject, subjects) {

    override fun convert(holder: BaseViewHolder, subject: Subject2) {
        val subjectItemNameTextView: TextView = holder.itemView.findViewById(R.id.subject_item_name)
        subjectItemNameTextView.text = subject.name

        val image: ImageView = holder.itemView.findViewById(R.id.subject_item_cover)
        // Glide is given the row view's own context, so the adapter needs no Context parameter.
        Glide.with(holder.itemView.context).load(subject.posterUrl).into(image)

        val descriptionTextView: TextView = holder.itemView.findViewById(R.id.subject_item_description)
        descriptionTextView.text = subject.description

        val cardView: CardView = holder.itemView.findViewById(R.id.card_view)
        // The listener sits on the card view, not the whole row, and is replaced on each bind, so
        // a reused card always reports its current subject.
        cardView.setOnClickListener {
            onItemClicked(subject)
        }
    }
}
