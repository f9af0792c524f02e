// Stand-in for the iFlytek speech SDK (a vendor download, not served by any registry): the members this app calls.
package com.iflytek.cloud

/** Parameter names of the speech engines. */
object SpeechConstant {
    const val APPID = "appid"
    const val PARAMS = "params"
    const val ENGINE_TYPE = "engine_type"
    const val VOICE_NAME = "voice_name"
    const val SPEED = "speed"
    const val PITCH = "pitch"
    const val VOLUME = "volume"
    const val STREAM_TYPE = "stream_type"
    const val KEY_REQUEST_FOCUS = "request_audio_focus"
    const val AUDIO_SOURCE = "audio_source"
    const val TEXT_ENCODING = "text_encoding"
    const val RESULT_TYPE = "result_type"
    const val LANGUAGE = "language"
    const val ASR_PTT = "asr_ptt"
    const val SAMPLE_RATE = "sample_rate"
    const val SPEECH_TIMEOUT = "speech_timeout"
    const val VAD_BOS = "vad_bos"
    const val VAD_EOS = "vad_eos"
}
