/*
 * Central Gson setup. getGson builds a configured instance, and the toJson2, toJsonWithType and
 * fromJson2 wrappers each call it, so every conversion uses a freshly built Gson with the same
 * settings. The configuration maps camelCase fields to snake_case keys and adds custom adapters
 * for dates, decimals, fractions and each enum. It also registers four RuntimeTypeAdapterFactory
 * instances that pick a concrete subclass from a label field in the JSON. These factories are
 * properties of the object, so they are initialized with it, before any getGson call reads them.
 */
package com.ll100.leaf.utils

import com.google.gson.FieldNamingPolicy
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.ll100.leaf.model.AnswerState
import com.ll100.leaf.model.AudioNode
import com.ll100.leaf.model.BlankNode
import com.ll100.leaf.model.BlockType
import com.ll100.leaf.model.CompositeNode
import com.ll100.leaf.model.Courseware
import com.ll100.leaf.model.DisplayMode
import com.ll100.leaf.model.Formula
import com.ll100.leaf.model.ImageNode
import com.ll100.leaf.model.InlineElement
import com.ll100.leaf.model.Item
import com.ll100.leaf.model.LeafNode
import com.ll100.leaf.model.LevelFourItem
import com.ll100.leaf.model.MediaContent
import com.ll100.leaf.model.MediaContent3
import com.ll100.leaf.model.MediaContent4
import com.ll100.leaf.model.MediaElement
import com.ll100.leaf.model.MediaKind
import com.ll100.leaf.model.ModelStub
import com.ll100.leaf.model.PlainRecord
import com.ll100.leaf.model.PrimaryHeading
import com.ll100.leaf.model.ProcessingState
import com.ll100.leaf.model.QuestionType
import com.ll100.leaf.model.QuizKind
import com.ll100.leaf.model.RankMode
import com.ll100.leaf.model.ReviewStatus
import com.ll100.leaf.model.ScoreRule
import com.ll100.leaf.model.SecondaryHeading
import com.ll100.leaf.model.StubModel
import com.ll100.leaf.model.StudentProfile
import com.ll100.leaf.model.TertiaryHeading
import com.ll100.leaf.model.TestPaper
import com.ll100.leaf.model.User3
import java.lang.reflect.Type
import java.math.BigDecimal
import java.util.Date
import org.apache.commons.math3.fraction.BigFraction
import com.google.gson.typeadapters.RuntimeTypeAdapterFactory

object GsonHelper {

    fun getGson(): Gson {
        // LOWER_CASE_WITH_UNDERSCORES maps a field such as createdAt to the key created_at in both
        // directions. Each enum gets its own GsonEnumTypeAdapter: some are given a constant of
        // that enum, and some a map from a JSON string to a constant, such as "text" to
        // QuestionType.textarea. Pretty printing makes all output indented and multi-line.
        return GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .registerTypeAdapter(Date::class.java, ISO8601JsonAdapter())
                .registerTypeAdapter(BigDecimal::class.java, BigDecimalJsonAdapter())
                .registerTypeAdapter(BigFraction::class.java, BigFractionJsonAdapter())
                .registerTypeAdapter(ScoreRule::class.java, GsonEnumTypeAdapter(ScoreRule.score))
                .registerTypeAdapter(QuestionType::class.java, GsonEnumTypeAdapter(null, hashMapOf("text" to QuestionType.textarea)))
                .registerTypeAdapter(AnswerState::class.java, GsonEnumTypeAdapter(AnswerState.processed))
                .registerTypeAdapter(QuizKind::class.java, GsonEnumTypeAdapter())
                .registerTypeAdapter(BlockType::class.java, GsonEnumTypeAdapter(null, hashMapOf("content" to BlockType.suite)))
                .registerTypeAdapter(RankMode::class.java, GsonEnumTypeAdapter(RankMode.percent))
                .registerTypeAdapter(ProcessingState::class.java, GsonEnumTypeAdapter())
                .registerTypeAdapter(DisplayMode::class.java, GsonEnumTypeAdapter(DisplayMode.normal))
                .registerTypeAdapter(MediaKind::class.java, GsonEnumTypeAdapter())
                .registerTypeAdapter(ReviewStatus::class.java, GsonEnumTypeAdapter())
                .registerTypeAdapterFactory(personTypeFactory)
                .registerTypeAdapterFactory(nodeTypeFactory)
                .registerTypeAdapterFactory(elementTypeFactory)
                .registerTypeAdapterFactory(questionTypeFactory)
                .setPrettyPrinting()
                .create()
    }

    /**
     * Serializes with o's runtime class, so Gson does not see o's generic type arguments;
     * toJsonWithType takes them explicitly.
     */
    fun <T> toJson2(o: T): String {
        return getGson().toJson(o)
    }

    /**
     * The explicit type lets Gson see generic arguments, for example a ParameterizedTypeImpl
     * describing List<Item>.
     */
    fun <T> toJsonWithType(o: T, type: Type): String {
        return getGson().toJson(o, type)
    }

    /**
     * The result is an unchecked T, so a wrong T shows up as a ClassCastException where the caller
     * uses the value; malformed text throws JsonSyntaxException.
     */
    fun <T> fromJson2(json: String, type: Type): T {
        return getGson().fromJson(json, type)
    }

    /**
     * When a User3 is read, its "type" field picks the subclass: "Student" gives StudentProfile
     * and "Teacher" gives ModelStub; writing adds the matching label, and an unregistered label
     * fails with JsonParseException.
     */
    private val personTypeFactory = RuntimeTypeAdapterFactory
            .of(User3::class.java, "type")
            .registerSubtype(StudentProfile::class.java, "Student")
            .registerSubtype(ModelStub::class.java, "Teacher")

    /**
     * InlineElement and PlainRecord both use the "node" field but are separate base types, so a
     * label resolves only in its own factory: "span" read as InlineElement gives AudioNode, while
     * the same JSON read as PlainRecord has no match.
     */
    private val nodeTypeFactory: RuntimeTypeAdapterFactory<InlineElement>
    = RuntimeTypeAdapterFactory
            .of(InlineElement::class.java, "node")
            .registerSubtype(AudioNode::class.java, "span")
            .registerSubtype(Formula::class.java, "image")
            .registerSubtype(LeafNode::class.java, "input")
            .registerSubtype(CompositeNode::class.java, "input-group")

    /**
     * For example, {"node": "h2", ...} read as a PlainRecord becomes a SecondaryHeading; each
     * label maps to exactly one subclass.
     */
    private val elementTypeFactory: RuntimeTypeAdapterFactory<PlainRecord> = RuntimeTypeAdapterFactory
            .of(PlainRecord::class.java, "node")
            .registerSubtype(Item::class.java, "div")
            .registerSubtype(StubModel::class.java, "p")
            .registerSubtype(PrimaryHeading::class.java, "h1")
            .registerSubtype(SecondaryHeading::class.java, "h2")
            .registerSubtype(TertiaryHeading::class.java, "h3")
            .registerSubtype(LevelFourItem::class.java, "h4")
            .registerSubtype(ImageNode::class.java, "details")
            .registerSubtype(BlankNode::class.java, "hr")

    /**
     * Picks the Courseware subclass from "type": "ListenText" gives MediaContent, and "SpeechText"
     * gives MediaContent3.
     */
    private val questionTypeFactory = RuntimeTypeAdapterFactory
            .of(Courseware::class.java, "type")
            .registerSubtype(TestPaper::class.java, "TestPaper")
            .registerSubtype(MediaContent::class.java, "ListenText")
            .registerSubtype(MediaContent4::class.java, "Reference")
            .registerSubtype(MediaElement::class.java, "RepeatText")
            .registerSubtype(MediaContent3::class.java, "SpeechText")

}
