/*
 * Holds a question and its answer, plus a mutable isAnswerOpen flag that starts false.
 */
package com.fenritia.cloudsleep.models

data class QuestionBean(
    val question: String,
    val answer: String,
    var isAnswerOpen: Boolean = false
)
