// Stand-in for the iFlytek speech SDK (a vendor download, not served by any registry): the members this app calls.
package com.iflytek.cloud

/** A piece of recognised text, as the JSON the recogniser returns. */
class RecognizerResult(val resultString: String)
