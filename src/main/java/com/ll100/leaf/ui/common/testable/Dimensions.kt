/*
 * Extends PunctuationScanner with a mutable width and height, both starting at 0.
 */
package com.ll100.leaf.ui.common.testable

class Dimensions : PunctuationScanner() {
    var width = 0
    var height = 0
}
