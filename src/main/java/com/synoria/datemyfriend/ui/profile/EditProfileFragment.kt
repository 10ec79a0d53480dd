/*
 * Edit-profile screen whose section is fixed to "root" at construction.
 */
package com.synoria.datemyfriend.ui.profile

class EditProfileFragment : EditProfileBaseFragment() {

    init {
        section = "root"
    }
}
