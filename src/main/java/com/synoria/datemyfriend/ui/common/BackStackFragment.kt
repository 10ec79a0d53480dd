/*
 * Gives fragments back-press handling that first offers the press to visible nested
 * BackStackFragments, then pops the child back stack, and reports whether the press was consumed.
 */
package com.synoria.datemyfriend.ui.common

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

abstract class BackStackFragment : Fragment() {
    open fun onBackPressed(): Boolean {
        return if (handleBackPressed(childFragmentManager)) {
            true
        } else if (userVisibleHint && childFragmentManager.backStackEntryCount > 0) {
            childFragmentManager.popBackStack()
            true
        } else {
            false
        }
    }

    companion object {
        fun handleBackPressed(fm: FragmentManager): Boolean {
            // filter calls onBackPressed on every visible BackStackFragment child, not just the
            // first, and returns true if any handled it.
            fm.fragments?.let {
                val handledFragment = it
                    .filter { frag -> frag != null && frag.isVisible && frag is BackStackFragment && frag.onBackPressed() }
                return handledFragment.isNotEmpty()
            }
            return false
        }
    }
}
