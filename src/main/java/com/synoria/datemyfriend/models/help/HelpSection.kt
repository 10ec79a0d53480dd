/*
 * Lists the help pages, each constant holding its page URL; fromString turns a URL, or a constant
 * name, back into its constant.
 */
package com.synoria.datemyfriend.models.help

enum class HelpSection(val value: String) {
    ABOUT_US("http://www.help.example/about.html"),
    FAQS("http://www.help.example/faqs.html"),
    TERMS_AND_CONDITIONS("http://www.help.example/conditions.html"),
    PRIVACY_POLICY("http://www.help.example/privacy.html");

    companion object {
        fun fromString(value: String): HelpSection {
            // Any other input goes to valueOf, so "FAQS" also works, and an unknown string throws
            // IllegalArgumentException.
            return when (value) {
                "http://www.help.example/about.html" -> ABOUT_US
                "http://www.help.example/faqs.html" -> FAQS
                "http://www.help.example/conditions.html" -> TERMS_AND_CONDITIONS
                "http://www.help.example/privacy.html" -> PRIVACY_POLICY
                else -> valueOf(value)
            }
        }
    }
}
