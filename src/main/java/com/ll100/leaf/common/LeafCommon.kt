/*
 * Declares an empty class with no members in the common package.
 */
package com.ll100.leaf.common

class LeafCommon
