/*
 * Node visitor that turns rich-text nodes into spans appended to builder, which the caller reads
 * after visiting every node. Choice nodes become image spans sized from their width or height and
 * aspect ratio, shrunk to props.width when too wide. Their images come from inline base64 data or
 * through UrlImageLoader. Audio nodes become text spans styled by the union of node and props
 * style classes. Callers set styleContext.index before each accept so the width clamp can check
 * for leading punctuation.
 */
package com.ll100.leaf.ui.common.testable

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.text.style.UnderlineSpan
import android.util.Base64
import androidx.core.content.ContextCompat
import com.ll100.bang_math.R
import com.ll100.leaf.model.AudioNode
import com.ll100.leaf.model.Formula
import com.ll100.leaf.model.NodeVisitor
import com.ll100.leaf.ui.common.widget.DrawableOffsetSpan
import com.ll100.leaf.ui.common.widget.ImageSpan2
import com.ll100.leaf.utils.ScreenUtils
import com.ll100.leaf.utils.TypefaceCache
import java.io.ByteArrayInputStream
import java.util.regex.Pattern

open class RichTextRenderer(val props: TextStyle, val env: Context, private val textView: HighlightTextView, open val styleContext: PunctuationScanner) : NodeVisitor() {
    val builder = SpannableStringBuilder()

    override fun visitChoiceNode(node: Formula) {
        val styles = props.style + node.style
        // ratio has the form "w:h"; "4:3" gives ratiof 1.333. A value without ":" throws on
        // ratio[1].
        val ratio = node.ratio.split(":")
        val ratiof = ratio[0].toDouble() / ratio[1].toDouble()

        var verticalOffset = 0.0
        // Splits a length such as "-0.5ex" into the number "-0.5" and the unit "ex"; find() takes
        // the first match anywhere in the string.
        val unitPattern = Pattern.compile("([-\\d.]+)([\\w%]+)")
        node.verticalAlign?.let { verticalAlign ->
            val m = unitPattern.matcher(verticalAlign)
            // Only ex and em units move the image; any other unit, or a value that does not match,
            // gives an offset of 0.
            verticalOffset = if (m.find()) {
                val v = m.group(1).toDouble()
                when (m.group(2)) {
                    "ex" -> v * exHeight()
                    "em" -> v * ScreenUtils.emSize(env, props.textSize)
                    else -> 0.0
                }
            } else {
                0.0
            }
        }

        var width = 0.0
        var height = 0.0

        // Width is set first and height is derived from the ratio; "50%" takes half of the
        // content width.
        node.width?.let {
            val m = unitPattern.matcher(it)
            if (m.find()) {
                width = m.group(1).toDouble()
                // An unrecognised unit leaves the number as it is. For example, "120px" gives
                // width 120, and with ratio 4:3 the height becomes 90.
                when (m.group(2)) {
                    "em" -> width *= ScreenUtils.emSize(env, props.textSize)
                    "ex" -> width *= exHeight()
                    "%" -> width *= ScreenUtils.contentWidth(env) / 100.0
                }
                height = width / ratiof
            }
        }

        // When both are given, height wins. For example, width "10em" is overwritten by height
        // "2em" (40 at em 20), and width becomes 40 × 1.333 ≈ 53. There is no "%" case for height.
        node.height?.let {
            val m = unitPattern.matcher(it)
            if (m.find()) {
                height = m.group(1).toDouble()
                when (m.group(2)) {
                    "em" -> height *= ScreenUtils.emSize(env, props.textSize)
                    "ex" -> height *= exHeight()
                }
                width = height * ratiof
            }
        }

        val level = props.width

        // Example: props.width 600, width 800, ratio 2:1, no leading punctuation. The result is
        // width 600, height 300, and the offset scaled by 0.75. With leading punctuation the limit
        // is 1.5 em less.
        if (width > level) {
            // 说明图片太宽了
            val levelWithPunctuation = if (styleContext.startsWithPunctuation()) {
                // 标点效果
                props.width - ScreenUtils.emSize(env, props.textSize) * 1.5
            } else {
                level.toDouble()
            }

            verticalOffset *= (levelWithPunctuation / width)
            height = levelWithPunctuation / ratiof
            width = levelWithPunctuation
        }

        // Sizes are truncated, not rounded, before they are used as drawable bounds.
        val iWidth = width.toInt()
        val iHeight = height.toInt()

        if (node.src.startsWith("data")) {
            // 说明是图片数据
            val data = node.src.substring(node.src.indexOf(",") + 1).toByteArray()
            val imageBytes = Base64.decode(data, Base64.DEFAULT)
            val bitmap = BitmapFactory.decodeStream(ByteArrayInputStream(imageBytes))
            val drawable = BitmapDrawable(env.resources, bitmap).apply {
                setBounds(0, 0, iWidth, iHeight)
            }
            builder.append(buildImageSpan(node, drawable, verticalOffset))
        } else {
            val imageLoader = UrlImageLoader(textView, env, iWidth, iHeight)
            // Images tinted by style use the danger or muted color, otherwise props.textColor.
            val drawable = imageLoader.loadImage(node.src, colorForStyle(styles) ?: props.textColor, node.formula)
            drawable.setBounds(0, 0, iWidth, iHeight)
            builder.append(buildImageSpan(node, drawable, verticalOffset))
        }
    }

    /**
     * The placeholder text is covered by one span. d is used only when the node declares
     * verticalAlign; otherwise a plain ImageSpan2 is used and d is ignored.
     */
    fun buildImageSpan(node: Formula, drawableFromNet: Drawable, d: Double): SpannableString {
        val ss = SpannableString("* ") // 这里的“* ”是暂时替代的内容

        if (node.verticalAlign != null) {
            ss.setSpan(DrawableOffsetSpan(drawableFromNet, d.toFloat()), 0, ss.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        } else {
            ss.setSpan(
                ImageSpan2(drawableFromNet), 0, ss.length,
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE
            )
        }

        return ss
    }

    override fun visitAudioNode(node: AudioNode) {
        val text = node.content
        val ss = SpannableString(text)

        // Only membership is tested, so duplicate or reordered classes change nothing.
        val styles = node.style + props.style

        node.ruby?.let {
            // Top padding is set on the whole view. For example, textSize 16 gives 5 + 8 = 13.
            textView.setPadding(0, (5 + props.textSize / 2).toInt(), 0, 0)
            ss.setSpan(
                RubySpan(
                    env,
                    it,
                    textView
                ), 0, ss.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }

        // Each size class is an independent check, so several can apply at once, and
        // RelativeSizeSpan factors multiply. For example, small plus bigger gives 0.75 × 1.2 =
        // 0.9.
        if (styles.contains("small")) {
            ss.setSpan(RelativeSizeSpan(0.75f), 0, ss.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }

        if (styles.contains("big")) {
            ss.setSpan(RelativeSizeSpan(1.05f), 0, ss.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }

        if (styles.contains("bigger")) {
            ss.setSpan(RelativeSizeSpan(1.2f), 0, ss.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }

        if (styles.contains("biggest")) {
            ss.setSpan(RelativeSizeSpan(1.5f), 0, ss.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }

        // Text uses Color.RED here, while image tinting in colorForStyle uses
        // R.color.color_danger.
        if (styles.contains("tp-text-danger")) {
            ss.setSpan(ForegroundColorSpan(Color.RED), 0, ss.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }

        if (styles.contains("tp-text-muted")) {
            ss.setSpan(
                ForegroundColorSpan(ContextCompat.getColor(env, R.color.text_secondary_color)),
                0,
                ss.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }

        if (styles.contains("underline")) {
            ss.setSpan(UnderlineSpan(), 0, ss.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }

        if (styles.contains("strong")) {
            // From Lollipop on, this sets the typeface of the whole HighlightTextView, so all of
            // its text takes the medium font. Older versions get a bold span on this text only.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                textView.typeface = TypefaceCache.getTypeface("fonts/Noto-Sans-SC-Medium.otf", env)
            } else {
                ss.setSpan(StyleSpan(Typeface.BOLD), 0, ss.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }

        if (styles.contains("emphasis")) {
            ss.setSpan(StyleSpan(Typeface.ITALIC), 0, ss.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }

        if (styles.contains("tp-zh-em")) {
            ss.setSpan(DotMarkSpan(env), 0, ss.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }

        builder.append(ss)
    }

    /**
     * Danger is checked first, so a node with both classes gets the danger color. Null lets the
     * caller fall back to props.textColor.
     */
    fun colorForStyle(style: List<String>): Int? {
        return when {
            style.contains("tp-text-danger") -> ContextCompat.getColor(env, R.color.color_danger)
            style.contains("tp-text-muted") -> ContextCompat.getColor(env, R.color.text_secondary_color)
            else -> null
        }
    }

    /**
     * Returns the bounds height of a lowercase "x" at the scaled text size, which serves as the
     * unit for "ex" lengths.
     */
    fun exHeight(): Double {
        val paint = TextPaint().apply {
            textSize = ScreenUtils.scaledTextSize(env, props.textSize)
        }
        val r = Rect().apply {
            paint.getTextBounds("x", 0, 1, this)
        }
        return r.height().toDouble()
    }
}
