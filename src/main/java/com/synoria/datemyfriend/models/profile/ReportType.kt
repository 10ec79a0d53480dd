/*
 * Report categories; each value string equals its entry's name, e.g. SPAM_CHAT.
 */
package com.synoria.datemyfriend.models.profile

enum class ReportType(val value: String) {
    MESSAGES("MESSAGES"),
    PHOTOS("PHOTOS"),
    BEHAVIOR("BEHAVIOR"),
    SPAM_PROFILE("SPAM_PROFILE"),
    SPAM_CHAT("SPAM_CHAT"),
    OTHER("OTHER")
}
