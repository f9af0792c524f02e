package com.ll100.leaf.model

/**
 * Adds nothing to Model; usable where a concrete Model instance is needed.
 */
class ModelStub : Model()
