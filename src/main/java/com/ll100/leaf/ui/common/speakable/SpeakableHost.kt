package com.ll100.leaf.ui.common.speakable

import android.net.Uri
import com.ll100.leaf.model.RankMode
import com.ll100.leaf.model.RecordingAssessment
import com.ll100.leaf.model.SpeakableRecord
import com.ll100.leaf.vendor.speech.RecordSession
import io.reactivex.Observable

interface SpeakableHost {
    val evaluator: RecordSession?
    val scoreConfig: RankMode
    val isSubscribed: Boolean
    /**
     * Returns false only on the last item; currentIndex starts at -1, so before any item is chosen
     * it is true whenever there is at least one item.
     */
    fun hasNext(): Boolean?
    fun finishSpeaking()
    fun isRecordable(): Boolean
    val currentIndex: Int
    fun observeRecording(): Observable<Boolean>
    fun itemCount(): Int

    /** Combine the recorded audio of all speakable items into entries */
    fun loadSpeakableEntries(): Observable<List<RecordingAssessment>>

    /** Create a player for the given entries and their audio */
    fun startRecording(_entries: List<RecordingAssessment>, _uri: Uri): SpeakablePlayer

    fun refreshPage()

    /** Record and grade the item at the given position */
    fun gradeItem(position: Int): RecordingSession

    /**
     * Sends the given entries on; the emitted string is the result.
     */
    fun submitEntries(entries: List<RecordingAssessment>): Observable<String>

    fun setItemPlayed(currentIndex: Int, played: Boolean)

    val settings: SpeakableRecord?

    fun showRecordPanel()
    fun showResultsPanel()
    fun showRetryPanel()

    /**
     * Returns the controller for the entry at the given index.
     */
    fun getEntryView(currentIndex: Int): SpeakableController
}
