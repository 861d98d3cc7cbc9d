package com.fenritia.cloudsleep.feedback

/** One image attached to a feedback: its bytes, MIME type and file extension (e.g. "jpg"). */
class FeedbackImage(val bytes: ByteArray, val mimeType: String, val extension: String)

/** The server's answer to a feedback: its code (200 when accepted) and message. */
data class FeedbackResponse(val code: Int, val msg: String)
