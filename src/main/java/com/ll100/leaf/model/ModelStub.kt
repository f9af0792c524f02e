package com.ll100.leaf.model

/**
 * Adds nothing to User3; usable where a concrete User3 instance is needed.
 */
class ModelStub : User3()
