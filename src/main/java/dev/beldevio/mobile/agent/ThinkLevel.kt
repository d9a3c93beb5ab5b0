package dev.beldevio.mobile.agent

/** 思考档位，四档。 */
enum class ThinkLevel { LOW, MEDIUM, HIGH, MAX }
