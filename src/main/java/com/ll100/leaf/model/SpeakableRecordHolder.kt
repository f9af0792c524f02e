/*
 * Wraps one SpeakableRecord, which may be null, as a model object.
 */
package com.ll100.leaf.model

class SpeakableRecordHolder(val speakableRecord: SpeakableRecord?) : BaseModel()
