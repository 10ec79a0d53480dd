/*
 * Holds two plain flags, email and hasFbId, with no JSON key mapping.
 */
package com.synoria.datemyfriend.models.signup

data class CredentialsModel(val email: Boolean, val hasFbId: Boolean)
