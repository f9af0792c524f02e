package com.ll100.leaf.ui.common.testable

import android.content.Context
import android.os.Build
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.ll100.bang_math.R
import com.ll100.leaf.model.AudioNode
import com.ll100.leaf.model.InlineElement
import com.ll100.leaf.model.LeafNode
import com.ll100.leaf.model.QuestionInput2
import com.ll100.leaf.utils.InputUtils
import com.ll100.leaf.utils.ScreenUtils
import com.ll100.leaf.utils.TypefaceCache

open class BlankInputView(context: Context) : LinearLayout(context) {

    lateinit var input: QuestionInput2

    var onUserInput: ((String) -> Unit)? = null
    var onReturn: (() -> Unit)? = null

    var readOnly: Boolean = false

    lateinit var pageData: TestableAnswerStore

    init {
        setPadding(10, 10, 10, 10)
        setBackgroundColor(ContextCompat.getColor(getContext(), R.color.user_divider_gray))
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f)
        this.orientation = HORIZONTAL
    }

    /**
     * Ties one field's edits to its position so subclasses can tell fields apart in notifyInput.
     */
    class CharTextWatcher(private val position: Int, private val owner: BlankInputView) : TextWatcher {
        override fun afterTextChanged(editable: Editable?) {
            val text = editable.toString()
            owner.notifyInput(text, position)
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

        }
    }

    val editTexts = mutableListOf<EditText>()

    // Blank width as a fraction of the screen width, by size code.
    fun widthForSize(size: String?): Int {
        val screenWidth = ScreenUtils.getScreenWidth(context)
        // Unknown or null codes fall back to the "s" width; e.g. "M" on a 1080 px screen gives 432
        // px.
        return when (size?.toLowerCase()) {
            "xxs" -> (screenWidth * 0.09).toInt()
            "s" -> (screenWidth * 0.2).toInt()
            "m" -> (screenWidth * 0.4).toInt()
            "l" -> (screenWidth * 0.5).toInt()
            "g" -> (screenWidth * 0.7).toInt()
            "full" -> (screenWidth * 0.9).toInt()
            else -> (screenWidth * 0.2).toInt()
        }
    }

    open fun notifyInput(text: String, inputIndex: Int) {
        onUserInput?.invoke(text)
    }

    open fun bindEditText(editText: EditText, inputIndex: Int) {
        // Every field in this view reads the same answer, keyed by input.id, not by inputIndex.
        val answer = pageData.getAnswerByInputId(input.id)
        editText.setText(answer?.answerText)

        editText.width = widthForSize(input.size)
    }

    fun addContent(content: List<InlineElement>, type: Int) {
        var inputIndex = -1
        for (u in content) {
            if (u is AudioNode) {
                val tvText = TextView(context)
                tvText.text = u.content
                tvText.textSize = 17f
                addView(tvText)
            }
            if (u is LeafNode) {
                // Counts only LeafNode items, so for content [Audio, Leaf, Audio, Leaf] the fields
                // get indexes 0 and 1, matching their place in editTexts.
                inputIndex++
                val editText = EditText(context)
                editText.includeFontPadding = false
                bindEditText(editText, inputIndex)
                editText.background = ContextCompat.getDrawable(
                        context, R.drawable.edittext_question_char_input)
                editText.maxLines = 1
                val lp = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                lp.setMargins(10, 0, 10, 0)
                editText.layoutParams = lp
                editText.gravity = Gravity.CENTER
                // Overwritten by the keyboard branch below, so the no-suggestions flag never
                // survives.
                editText.inputType = InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                editText.imeOptions = type
                if (input.keyboard == "number_pad") {
                    editText.inputType = InputType.TYPE_NUMBER_FLAG_DECIMAL or InputType.TYPE_NUMBER_VARIATION_NORMAL or InputType.TYPE_CLASS_NUMBER
                } else if (input.keyboard == "ascii") {
                    editText.inputType = InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD or InputType.TYPE_CLASS_TEXT
                } else {
                    editText.inputType = InputType.TYPE_CLASS_TEXT
                }
                // Fires on every edit, including the setText in bindEditText, so the restored
                // answer is reported through onUserInput as well.
                editText.addTextChangedListener(CharTextWatcher(inputIndex, this))
                editText.setOnEditorActionListener { _, actionId, _ ->
                    if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
                        onReturn?.invoke()
                    }
                    // Returning false lets the system still run its own action, such as moving
                    // focus to the next field.
                    false
                }
                if (Build.VERSION.SDK_INT >= 21) {
                    editText.typeface = TypefaceCache.getTypeface(
                        "fonts/Noto-Sans-SC-Regular.otf", context)
                }

                editTexts.add(editText)
                // Set after the keyboard choice above so TYPE_NULL wins and no soft keyboard
                // opens; the earlier setText still shows the saved answer.
                if (readOnly) {
                    editText.inputType = InputType.TYPE_NULL
                }

                addView(editText)
            }
        }
    }

    open fun inputText(text: String) {
        // indexOfFirst returns -1 when no field has focus, and editTexts[-1] then throws, so a
        // field must hold focus before this is called.
        val inputIndex = editTexts.indexOfFirst {
            it.hasFocus()
        }

        editTexts[inputIndex].setText(text);
        notifyInput(text, inputIndex)

        // Reaching the last field counts as finishing the blank, so onReturn fires just as if the
        // keyboard's done key were pressed.
        if (inputIndex >= editTexts.size - 1) {
            onReturn?.invoke()
        }
    }

    fun showPage(input: QuestionInput2, content: List<InlineElement>, type: Int, readOnly: Boolean, paperPageData: TestableAnswerStore) {
        this.input = input
        this.pageData = paperPageData

        this.readOnly = readOnly

        addContent(content, type)

        // Throws NoSuchElementException when content has no LeafNode, since no EditText was added;
        // also, repeated calls append to editTexts, so the first field stays the one from the
        // earliest call.
        val firstEditText = editTexts.first()
        // Read-only pages still focus the first field but keep the keyboard hidden.
        if (!readOnly) {
            InputUtils.showKeyboard(firstEditText)
        } else {
            firstEditText.requestFocus()
        }
    }

}
