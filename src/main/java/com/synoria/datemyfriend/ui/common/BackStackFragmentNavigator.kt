/*
 * Declares an interface with no members.
 */
package com.synoria.datemyfriend.ui.common

interface BackStackFragmentNavigator {}
