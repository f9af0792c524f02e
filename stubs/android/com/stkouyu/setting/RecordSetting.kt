// Stand-in for the stkouyu speech-scoring SDK (a vendor download, not served by any registry): the members this app calls.
package com.stkouyu.setting

/** What one scoring evaluates: the reference text, the score scale and the audio to score. */
class RecordSetting(val refText: String, val scale: Int) {
    var coreType: String? = null
    var agegroup: Int = 3
    var isAutoRetry: Boolean = false
    var isNeedWordScoreInParagraph: Boolean = false
    var keypoints: String? = null
    var negative_keypoints: String? = null
    var recordFilePath: String? = null
    var recordName: String? = null
}
