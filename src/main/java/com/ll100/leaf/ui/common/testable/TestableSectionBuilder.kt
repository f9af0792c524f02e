/*
 * Turns the flat list of paper entries into chapters and sections, then into display containers,
 * grouped lists and audio playlists. parseEntries must run first: it rebuilds the chapter list
 * from the entry repository and returns this so calls can be chained. filterByQuestionIds can then
 * narrow the chapters, and buildItems or groupQuestionsByHeading read them. buildItems mutates the
 * chapters through markSpeakableSections before it builds anything, and it appends every suite and
 * question container it creates to the two public loaders.
 */
package com.ll100.leaf.ui.common.testable

import com.ll100.leaf.model.ContentType
import com.ll100.leaf.model.MediaItemSet
import com.ll100.leaf.model.MediaKind
import com.ll100.leaf.model.PaperItem
import com.ll100.leaf.model.ItemIdQuery

import java.util.HashMap
import java.util.LinkedHashMap

class TestableSectionBuilder(private val context: TestableSession) {
    /**
     * One draft per chapter; questions holds the chapter-level heading and text, and answers holds
     * its sections. It is replaced wholesale by parseEntries and rebuilt in place by
     * filterByQuestionIds.
     */
    private var chapters = mutableListOf<TestableDraft>()

    /**
     * Both loaders are filled only by buildItems, which adds each SuiteItem and QuestionItem it
     * produces.
     */
    val suiteItems = SuiteLoader()
    val questionItems = SuiteIdLoader()

    /**
     * Cloze sections collapse into one container. The section must contain a suite entry, and that
     * suite must exist in the repository, or this throws even when the suite object ends up
     * unused.
     */
    fun buildClozeSection(section: TestableState, mediaSet: MediaItemSet?, sectionText: String?): List<EntryContainer> {
        val suiteEntry = section.entries.first { it.isSuite }
        val suite = context.suiteRepo.index.findLast(suiteEntry.suiteId!!)!!

        val firstQuestion = section.entries.find { it.isQuestion }
        // With no question the whole section is shown as the suite alone, carrying the playlist.
        if (firstQuestion == null) {
            return listOf(SuiteItem(suiteEntry, suite).apply {
                this.testPaperRef = mediaSet
            })
        }

        val question = context.questionRepo.index.findLast(firstQuestion.questionId!!)!!
        // Questions are reset and then refilled from every question entry in order, the first one
        // included, so the single item covers the whole cloze.
        return listOf(QuestionItem.FACTORY.create(firstQuestion, question).also {
                it.questions = ItemIdQuery()
                it.entries = section.entries
                it.testPaperRef = mediaSet
                it.setLabel(sectionText)
                section.entries.forEach { entry ->
                    if (entry.isQuestion) {
                        val question = context.questionRepo.index.findLast(entry.questionId!!)!!
                        it.questions.add(question)
                    }
                }
            })
    }

    // 所有的章节
    fun buildItems(): List<EntryContainer> {
        // Merging speakable sections changes section indices, so playlists are keyed only after
        // merging, and the keys then match the ones derived in the loop below.
        markSpeakableSections()
        val playlists = buildPlaylists()

        val containers = mutableListOf<EntryContainer>()
        chapters.forEachIndexed { chapterIndex, chapter ->
            val chapterStart = containers.size
            // 处理题型章节相关题目
            var chapterText: String? = null
            // A heading among the chapter's entries becomes a page container whose text labels the
            // chapter's sections; otherwise the entries are shown as a plain list with no label.
            val questionHeading = chapter.questions.find { it.isHeading }
            if (questionHeading != null) {
                val headingEntry = EntryPage(questionHeading)
                headingEntry.entries = chapter.questions
                chapterText = headingEntry.text
                containers.add(headingEntry)
            } else {
                val firstEntry = chapter.questions.firstOrNull()
                if (firstEntry != null) {
                    val singleEntry = SingleEntryList(firstEntry)
                    singleEntry.entries = chapter.questions
                    containers.add(singleEntry)
                }
            }

            // 处理小节相关题目
            chapter.answers.forEachIndexed{ sectionIndex, section ->
                val sectionKey = section.suiteKey ?: "${chapterIndex}-${sectionIndex}"
                // The key is derived exactly as in buildPlaylists over the same chapters, so the
                // lookup always finds a set.
                val playlist = playlists[sectionKey]!!
                val playlistRef = if (!playlist.isEmpty()) playlist else null

                var sectionText: String? = null
                val sectionBody = section.questionEntries.find { it.isHeading }
                if (sectionBody != null) {
                    val headingEntry = TextEntry(sectionBody)
                    headingEntry.entries = section.questionEntries
                    sectionText = headingEntry.text
                    containers.add(headingEntry)
                } else {
                    val firstEntry = section.questionEntries.firstOrNull()
                    if (firstEntry != null) {
                        val singleEntry = SingleEntryList(firstEntry)
                        singleEntry.entries = section.questionEntries
                        containers.add(singleEntry)
                    }
                }

                // A section heading wins as the label; without one the chapter heading text is
                // used, and the label is null when neither exists.
                containers.addAll(this.buildSection(section, playlistRef, sectionText ?: chapterText))
            }

            // Only containers created for this chapter are scanned, so each item is registered
            // once per call.
            containers.subList(chapterStart, containers.size).forEach {
                if (it is SuiteItem) {
                    suiteItems.add(it)
                }

                if (it is QuestionItem) {
                    questionItems.add(it)
                }
            }
        }

        return containers
    }

    // 所有情况都是首个元素是一级标题，其他内容
    fun groupQuestionsByHeading(): LinkedHashMap<TextEntry, List<QuestionItem>> {
        // Insertion order keeps the headings in paper order for the caller.
        val results = LinkedHashMap<TextEntry, List<QuestionItem>>()
        chapters.forEachIndexed { chapterIndex, chapter ->
            var lastTextItem: TextEntry
            if (chapter.questions.isNotEmpty()) {
                lastTextItem = TextEntry(chapter.questions.first())
                results[lastTextItem] = mutableListOf()
            } else {
                // A chapter with no leading entries still gets a key: a blank heading whose id is
                // minus the chapter index, so chapter 0 gets id 0 and chapter 2 gets -2.
                val dummyHeading = PaperItem()
                dummyHeading.id = -chapterIndex.toLong()

                lastTextItem = TextEntry(dummyHeading, "")
                results[lastTextItem] = mutableListOf()
            }

            // Each section with leading entries opens a new key; a section without them adds its
            // questions to the previous key, which is the chapter's or the previous section's.
            chapter.answers.forEach { section ->
                section.questionEntries.firstOrNull()?.let { firstPaperItem ->
                    lastTextItem = TextEntry(firstPaperItem)
                    results[lastTextItem] = mutableListOf()
                }

                section.entries.forEach { paperItem ->
                    if (paperItem.isQuestion) {
                        val question = context.questionRepo.index.findLast(paperItem.questionId!!)!!
                        (results[lastTextItem]!! as MutableList<QuestionItem>).add(QuestionItem.FACTORY.create(paperItem, question))
                    }
                }
            }
        }

        return results
    }

    /**
     * Sections sharing a suiteKey share one set, which gathers media from all of them; unkeyed
     * sections get a key such as "1-3" for chapter 1, section 3.
     */
    fun buildPlaylists(): MutableMap<String, MediaItemSet> {
        val playlists = HashMap<String, MediaItemSet>()

        chapters.forEachIndexed { chapterIndex, chapter ->
            chapter.answers.forEachIndexed { sectionIndex, section ->
                val sectionKey = section.suiteKey ?: "${chapterIndex}-${sectionIndex}"
                if (playlists[sectionKey] == null) {
                    playlists[sectionKey] = MediaItemSet(sectionKey)
                }

                fillPlaylist(playlists[sectionKey]!!, section.entries)
            }
        }

        return playlists
    }

    /**
     * Speakable and cloze sections each become one combined item; other sections are walked entry
     * by entry, and neighbouring entries of the same kind are merged.
     */
    fun buildSection(section: TestableState, mediaSet: MediaItemSet?, sectionText: String?): List<EntryContainer> {
        if(section.mode == InputMode.speakable) {
            return buildSpeakableSection(section, sectionText)
        }

        if(section.mode == InputMode.cloze) {
            return buildClozeSection(section, mediaSet, sectionText)
        }

        val sectionItems = mutableListOf<EntryContainer>()

        section.entries.forEach { entry ->
            val last = sectionItems.lastOrNull()

            if (entry.isSuite) {
                val suite = context.suiteRepo.index.findLast(entry.suiteId!!)!!

                sectionItems.add(SuiteItem(entry, suite).also {
                    it.testPaperRef = mediaSet
                    it.setLabel(sectionText)
                })
                return@forEach
            }

            if (entry.isQuestion) {
                val question = context.questionRepo.index.findLast(entry.questionId!!)!!

                val mergeable = QuestionItem(entry, question)
                // Two adjacent questions that both have a column and agree on whether their first
                // question is speakable are joined; e.g. q1 and q2 with columns become one item,
                // and the second takes the first item's playlist and label.
                if (mergeable.column != null && last is QuestionItem && last.column != null) {
                    if (mergeable.questionList.first().isSpeakable == last.questionList.first().isSpeakable) {
                        last.questions.addAll(mergeable.questionList)
                        last.entries.addAll(mergeable.entries)
                        return@forEach
                    }
                }

                sectionItems.add(mergeable.also {
                    it.testPaperRef = mediaSet
                    it.setLabel(sectionText)
                })
                return@forEach
            }

            // Headings and text run together into the preceding text list, or start a new one when
            // the previous container is of another kind.
            val mergeable = SingleEntryList(entry)
            val lastEntryList = last as? SingleEntryList
            if (lastEntryList != null) {
                lastEntryList.entries.addAll(mergeable.entries)
            }
            else {
                sectionItems.add(mergeable.also {
                    it.setLabel(sectionText)
                })
            }
        }

        return sectionItems
    }

    /**
     * The section must contain a question entry, or the !! throws. The playlist passed into
     * buildSection is not used here.
     */
    fun buildSpeakableSection(section: TestableState, sectionText: String?): List<QuestionItem> {
        val questionEntry = section.entries.find { it.isQuestion }!!
        val question = context.questionRepo.index.findLast(questionEntry.questionId!!)!!
        val questionItem = QuestionItem.FACTORY.create(questionEntry, question)

        // Every other question in the section is added, both before and after the chosen one, so
        // one item covers them all.
        val beforeItems = section.entries.filter { it.isQuestion && it.id != questionEntry.id }
        beforeItems.forEach {
            val otherQuestion = context.questionRepo.index.findLast(it.questionId!!)!!
            questionItem.questions.add(otherQuestion)
        }

        // The playlist holds at most the first question's suite, and it is attached only if that
        // suite was found.
        val playlist = MediaItemSet(section.suiteKey ?: "entry-" + questionItem.id)
        if (question.suiteId != null) {
            context.suiteRepo.index.findLast(question.suiteId!!)?.let{ suite ->
                playlist.add(suite)
            }
        }
        if (!playlist.isEmpty()) {
            questionItem.testPaperRef = playlist
        }

        questionItem.entries = section.entries
        questionItem.setLabel(sectionText)

        return listOf(questionItem)
    }

    /**
     * Within each chapter, a speakable question whose suite was seen in an earlier section pulls
     * every section between them into that suite's section.
     */
    fun markSpeakableSections() {
        chapters.forEach { chapter ->
            val suiteMaxIndex = mutableMapOf<Long, Int>()
            chapter.answers.forEachIndexed { index, section ->
                // 划线处理，一篇中第一题是可听的，将其他的题合并加到该题
                val questionEntry = section.entries.find {
                    it.isQuestion && context.questionRepo.index.findLast(it.questionId!!)!!.isSpeakable
                }
                if (questionEntry != null) {
                    val question = context.questionRepo.index.findLast(questionEntry.questionId!!)!!
                    // Holds the latest section index that contained each suite, so the merge
                    // target is the most recent section showing the question's suite.
                    val suiteIndex = suiteMaxIndex[question.suiteId ?: -1]
                    if (suiteIndex != null && index > suiteIndex) {
                        // E.g. section 0 holds suite 5 and section 2 has a speakable question of
                        // suite 5: the leading and body entries of sections 1 and 2 are appended
                        // to section 0's body and then emptied.
                        for (i in (suiteIndex + 1)..index) {
                            chapter.answers[suiteIndex].entries.addAll(chapter.answers[i].questionEntries)
                            chapter.answers[i].questionEntries = mutableListOf()

                            chapter.answers[suiteIndex].entries.addAll(chapter.answers[i].entries)
                            chapter.answers[i].entries = mutableListOf()
                        }
                        chapter.answers[suiteIndex].mode = InputMode.speakable
                    }
                    else {
                        chapter.answers[index].mode = InputMode.speakable
                    }
                }

                // After a merge this section is empty, so only sections that were not merged away
                // record their suite.
                val suiteEntry = section.entries.find { it.isSuite }
                if (suiteEntry != null) {
                    suiteMaxIndex[suiteEntry.suiteId!!] = index
                }
            }

            // Sections emptied by merging are dropped here; the loop above needs the indices to
            // stay stable until it ends.
            chapter.answers = chapter.answers.filter { !(it.questionEntries.isEmpty() && it.entries.isEmpty()) }.toMutableList()
        }
    }

    /**
     * Suites count only when their media is audio. Hidden suites come in through their questions,
     * and each is added at most once.
     */
    fun fillPlaylist(playlist: MediaItemSet, entries: List<PaperItem>) {
        entries.forEach { entity ->
            if (entity.isSuite) {
                val suite = context.suiteRepo.index.findLast(entity.suiteId!!)!!
                if (suite.mediaType == MediaKind.audio) {
                    playlist.add(suite) }
                return@forEach
            }

            if (entity.isQuestion) {
                val question = context.questionRepo.index.findLast(entity.questionId!!)!!
                if (question.suiteId != null) {
                    // Hidden suites are left out of sections by parseEntries, so this is how their
                    // media still reaches the playlist.
                    context.suiteRepo.index.findLast(question.suiteId!!)?.also { suite ->
                        if (suite.hide && !playlist.suites.contains(suite)) {
                            playlist.add(suite)
                        }
                    }
                }

                // A question joins the playlist if it has either its own start or end media.
                if (question.beginMediaUrl != null || question.finishMediaUrl != null) {
                    playlist.add(question)
                }
            }
        }
    }

    /**
     * Keeps only the chosen questions, any suite linked to a chosen question, and the headings and
     * text directly before them. Sections and chapters left with nothing are removed.
     */
    fun filterByQuestionIds(questionIds: List<Long>) {
        // Ids that are not found in the repository, and questions without a suite, add no suite
        // id.
        val selectedSuiteIds: MutableList<Long?> = questionIds.flatMap { questionId ->
            context.questionRepo.index.findLast(questionId)?.let {
                if (it.suiteId != null) listOf(it.suiteId) else mutableListOf<Long?>()
            } ?: mutableListOf<Long?>()
        }.toMutableList()

        val newChapters = chapters.flatMap { chapter ->
            val newChapter = TestableDraft()
            newChapter.questions = chapter.questions

            val newAnswers = chapter.answers.flatMap { section ->
                val newSection = TestableState(context)
                newSection.questionEntries = section.questionEntries
                var lastCheckedQuestion = false

                // 倒序遍历，保留选中的题目及其前面的标题和文本
                val reversedEntries = section.entries.reversed()
                // Walking backwards, a heading or text is kept only while a kept item follows it.
                // E.g. [A, q1, B, q2] with only q2 chosen gives [B, q2], because q1 clears the
                // flag before A is reached.
                reversedEntries.forEachIndexed { index, entry ->
                    if (entry.isQuestion) {
                        if (questionIds.contains(entry.questionId ?: -1)) {
                            lastCheckedQuestion = true
                            newSection.entries.add(0, entry)
                        }
                    }

                    if (entry.isSuite) {
                        if (selectedSuiteIds.contains(entry.suiteId ?: -1)) {
                            lastCheckedQuestion = true
                            newSection.entries.add(0, entry)
                        }
                    }

                    if (entry.isHeading || entry.isText) {
                        if (lastCheckedQuestion) {
                            newSection.entries.add(0, entry)
                        }
                    }

                    // The entry before this one in the section, which the reversed walk visits next.
                    val lastEntry = reversedEntries.getOrNull(index + 1)
                    // The flag clears once the entry visited next is any question or suite, so
                    // text is kept only up to the nearest question or suite before a kept item.
                    if (lastEntry != null && (lastEntry.isQuestion || lastEntry.isSuite)) {
                        lastCheckedQuestion = false
                    }
                }

                // The section keeps its original leading entries whether or not they are kept, but
                // a section with no kept body entries is dropped.
                if (newSection.entries.isNotEmpty()) {
                    mutableListOf(newSection)
                } else {
                    mutableListOf()
                }
            }

            newChapter.answers.clear()
            newChapter.answers.addAll(newAnswers)

            // A chapter is dropped when none of its sections survive, even if it had its own
            // heading.
            if (newChapter.answers.isNotEmpty()) {
                mutableListOf(newChapter)
            } else {
                mutableListOf()
            }
        }

        chapters.clear()
        chapters.addAll(newChapters)
    }

    /**
     * Always starts from one empty chapter, so entries before the first primary heading belong to
     * that chapter.
     */
    fun parseEntries(): TestableSectionBuilder {
        chapters = mutableListOf(TestableDraft())

        context.entryRepo.items.forEach { entry ->
            var chapter = chapters.last()
            var section = chapter.answers.lastOrNull()
            if (entry.isPrimaryHeading) {
                // A new chapter starts only when the current one already holds something, so a
                // leading primary heading reuses the initial empty chapter.
                if (chapter.questions.isNotEmpty() || chapter.answers.isNotEmpty()) {
                    chapter = TestableDraft()
                    chapters.add(chapter)
                }
                chapter.questions.add(entry)
            } else if (entry.isText) {
                // Text before any section belongs to the chapter. Text before a section's first
                // body entry belongs to that section's leading entries, and later text goes into
                // the body.
                if (section == null) {
                    chapter.questions.add(entry)
                } else {
                    if (section.entries.isEmpty()) {
                        section.questionEntries.add(entry)
                    } else {
                        section.entries.add(entry)
                    }
                }
            } else if (entry.isSecondaryHeading) {
                // A secondary heading always opens a new section and becomes its first leading
                // entry.
                section = TestableState(context)
                chapter.answers.add(section)
                section.questionEntries.add(entry)
            } else if (entry.isSuite) {
                // Suites missing from the repository are skipped. Hidden suites are left out of
                // every section.
                val suite = context.suiteRepo.index.findLast(entry.suiteId!!) ?: return@forEach
                if (!suite.hide) {
                    // Each section holds at most one visible suite, so a second suite starts a new
                    // section.
                    if (section != null) {
                        val hasSuite = section.entries.find { it.isSuite }
                        if (hasSuite != null) {
                            section = TestableState(context)
                            chapter.answers.add(section)
                        }
                    } else {
                        section = TestableState(context)
                        chapter.answers.add(section)
                    }
                    section.entries.add(entry)
                    // A cloze suite switches the whole section to cloze mode, which buildSection
                    // later handles as a single item.
                    if (suite.type == ContentType.cloze) {
                        section.mode = InputMode.cloze
                    }
                }
            } else {
                // Questions and any other entries go into the current section, which is created if
                // the chapter has none yet.
                if (section == null) {
                    section = TestableState(context)
                    chapter.answers.add(section)
                }
                section.entries.add(entry)
            }
        }

        return this
    }
}
