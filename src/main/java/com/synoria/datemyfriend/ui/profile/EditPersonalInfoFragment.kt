/*
 * Reuses EditProfileBaseFragment and only sets its section to "personalInfo".
 */
package com.synoria.datemyfriend.ui.profile

class EditPersonalInfoFragment : EditProfileBaseFragment() {
    init {
        section = "personalInfo"
    }
}
