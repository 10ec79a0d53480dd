/*
 * Builds the signup steps from the `IS_USER_DATER` and `IS_FACEBOOK_AUTH` flags in
 * `GlobalSharedPreferences`. `getCount` and `createStep` read the flags separately, so they must
 * not change while the stepper is in use.
 */
package com.synoria.datemyfriend.ui.signup

import android.content.Context

import androidx.fragment.app.FragmentManager

import com.bixlabs.bkotlin.GlobalSharedPreferences
import com.synoria.datemyfriend.common.persistence.GlobalPersistenceKeys.*
import com.stepstone.stepper.Step
import com.stepstone.stepper.adapter.AbstractFragmentStepAdapter

/**
 * An [AbstractFragmentStepAdapter] that builds the signup steps.
 */
class SignupStepAdapter(fm: FragmentManager, context: Context) : AbstractFragmentStepAdapter(fm, context) {

    override fun getCount(): Int {

        val sharedPreferences = GlobalSharedPreferences

        return when {
            // The dater check comes first, so a Facebook dater gets all six steps. A Facebook
            // non-dater gets one step, and anyone else gets two: the signup form and the profile
            // picture.
            sharedPreferences.getBoolean(IS_USER_DATER.value, false) -> 6
            sharedPreferences.getBoolean(IS_FACEBOOK_AUTH.value, false) -> 1
            else -> 2
        }
    }

    override fun createStep(position: Int): Step {

        val sharedPreferences = GlobalSharedPreferences

        val isFacebookAuth = sharedPreferences.getBoolean(IS_FACEBOOK_AUTH.value, false)
        val isUserDater = sharedPreferences.getBoolean(IS_USER_DATER.value, false)

        // Positions 1 to 4 do not depend on the flags. Position 5, the last dater step, falls
        // through to `else`. Only position 0 varies: a lone profile picture step for Facebook
        // non-daters, the Facebook dater form for Facebook daters, and the regular signup form
        // otherwise.
        return when (position) {
            1 -> ProfilePictureStepFragment()
            2 -> DaterSettingsStepFragment()
            3 -> {
                val activitiesTraitsStepFragment = ActivitiesTraitsStepFragment()
                activitiesTraitsStepFragment.type = ActivitiesTraitsStepFragment.TagsType.ACTIVITIES
                activitiesTraitsStepFragment
            }
            4 -> {
                val activitiesTraitsStepFragment = ActivitiesTraitsStepFragment()
                activitiesTraitsStepFragment.type = ActivitiesTraitsStepFragment.TagsType.TRAITS
                activitiesTraitsStepFragment
            }
            0 -> {
                when {
                    isFacebookAuth && !isUserDater -> ProfilePictureStepFragment()
                    isFacebookAuth && isUserDater -> FacebookDaterSignupStepFragment()
                    else -> SignupStepFragment()
                }
            }
            else -> MatchSettingsStepFragment()
        }
    }

}
