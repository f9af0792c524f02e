// Stand-in for the iFlytek speech SDK (a vendor download, not served by any registry): the members this app calls.
package com.iflytek.cloud

/** A failure reported by a speech engine: a numeric code and its description. */
class SpeechError(val errorCode: Int, val errorDescription: String) : Exception("$errorDescription ($errorCode)") {

    internal companion object {
        /** Reported for every request, since this build has no speech engine. */
        const val ENGINE_UNAVAILABLE = -1

        fun engineUnavailable(): SpeechError =
            SpeechError(ENGINE_UNAVAILABLE, "The iFlytek speech engine is not available in this build")
    }
}
