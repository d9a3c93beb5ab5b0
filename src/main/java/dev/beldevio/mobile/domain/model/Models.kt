package dev.beldevio.mobile.domain.model

/** Id of the fixed scratch project. */
const val SCRATCH_PROJECT_ID = "__scratch__"
