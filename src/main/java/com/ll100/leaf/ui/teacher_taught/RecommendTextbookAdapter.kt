/*
 * Shows courseware categories as cards, each with a cover loaded through Glide and a name, and
 * reports a tapped card through onClickItemAction. On each bind it sizes the card.
 * calculateOptimalWidth tries every card count that fits the list width and picks the card width,
 * held between a minimum and a maximum, whose leftover space is closest to the wanted gap. All of
 * this works in dp, and the result is converted back to pixels.
 */
package com.ll100.leaf.ui.teacher_taught

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.ll100.bang_math.R
import com.ll100.leaf.model.CoursewareCategory
import com.ll100.leaf.utils.ScreenUtils
import kotlin.math.abs
import kotlin.math.floor
import org.jetbrains.anko.px2dip

class RecommendTextbookAdapter(
    private val context: Context,
    private val recommendTextBooks: List<CoursewareCategory>,
    val onClickItemAction: (CoursewareCategory) -> Unit
) : RecyclerView.Adapter<RecommendTextbookAdapter.RecommendViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecommendViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.study_recommend_recycle_item, parent, false)
        return RecommendViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecommendViewHolder, position: Int) {
        // 设置每个 item 的宽度
        val params = holder.itemView.layoutParams
        val minWidth = 95f
        val maxWidth = 120f
        // 屏幕宽度（dp）减去 20 作为列表宽度
        val listWidth = context.px2dip(ScreenUtils.getScreenWidth(context)).toFloat() - 20f
        val margin = 15f
        val gap = 0.15f

        // 计算当前最优的item宽度
        params.width = ScreenUtils.dip2px(
            context,
            calculateOptimalWidth(minWidth, maxWidth, listWidth, margin, gap)
        )
        val item = recommendTextBooks[position]

        val imageUrl = item.coverUrl
        Glide.with(context)
            .load(imageUrl)
            .into(holder.coverImageView)
        holder.nameTextView.text = item.name
        holder.itemView.setOnClickListener {
            onClickItemAction(item)
        }
    }

    /**
     * Example with listWidth 340, min 95, max 120, margin 15 and gap 0.15: card counts run from 2
     * (340/135) to 3 (340/110). For 2 cards, 340/2.15-15 is about 143, capped to 120, which leaves
     * (340-270)/120 ≈ 0.58. For 3 cards, about 92.9 is raised to 95, which leaves 10/95 ≈ 0.11.
     * These are 0.43 and 0.04 away from 0.15.
     */
    fun calculateOptimalWidth(
        minWidth: Float,
        maxWidth: Float,
        listWidth: Float,
        margin: Float,
        gap: Float
    ): Float {
        val minSpacing = listWidth / (minWidth + margin)
        val maxSpacing = listWidth / (maxWidth + margin)

        // 获取最小和最大的元素间隙数量
        val minSpacingInt = minSpacing.toInt()
        val maxSpacingInt = maxSpacing.toInt()

        val fillArray = mutableListOf<Pair<Float, Float>>()

        // This holds whenever minWidth is not above maxWidth; otherwise fillArray stays empty and
        // first() below throws.
        if (maxSpacingInt <= minSpacingInt) {
            for (i in maxSpacingInt..minSpacingInt) {
                // 计算每个元素宽度
                var elementWidth = listWidth / (i + gap) - margin
                if (elementWidth > maxWidth) {
                    elementWidth = maxWidth
                }
                if (elementWidth < minWidth) {
                    elementWidth = minWidth
                }
                elementWidth = floor(elementWidth)

                // 计算间隙宽度
                val gapWidth = (listWidth - i * (elementWidth + margin)) / elementWidth
                val diff = abs(gap - gapWidth)

                fillArray.add(Pair(elementWidth, diff))
            }
        }

        // Returns the width whose gap comes closest to the wanted gap. Here
        // that gives 95.
        var best = fillArray.first()
        for (item in fillArray) {
            // Strict less-than keeps the earliest entry on ties, which is the smaller count and
            // the wider card.
            if (item.second < best.second) {
                best = item
            }
        }
        return best.first
    }

    override fun getItemCount(): Int {
        return recommendTextBooks.size
    }

    inner class RecommendViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val nameTextView: TextView = itemView.findViewById(R.id.recommend_name_text)
        val coverImageView: ImageView = itemView.findViewById(R.id.recommend_textbook_image)
    }
}
