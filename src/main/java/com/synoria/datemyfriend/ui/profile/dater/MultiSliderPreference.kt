/*
 * Shows a two-thumb range slider in a preference screen and stores the chosen range as JSON.
 * onSetInitialValue loads or persists a StandardRangeSettingsModel into currentValue, and
 * onBindViewHolder reads its min and max strings into value1 and value2 to place the thumbs and
 * label. Moving a thumb only updates those fields and the label; releasing it writes both back
 * into currentValue and persists the whole model.
 */
package com.synoria.datemyfriend.ui.profile.dater

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder
import com.synoria.datemyfriend.R
import com.synoria.datemyfriend.common.utils.Serializer
import com.synoria.datemyfriend.models.signup.StandardRangeSettingsModel
import io.apptik.widget.MultiSlider

// The widget for a multi-slider
class MultiSliderPreference : Preference {

    var resultView: TextView? = null

    var maxValue: Int = 100
    var minValue: Int = 0

    var value1: Int = 0
    var value2: Int = 0

    /**
     * Must be set, with both ranges non-null, before binding; the tracking listener changes it in
     * place and then serializes it.
     */
    var currentValue: StandardRangeSettingsModel? = null

    // Function to transform the output for the minimum and maximum value
    var outputTransformer: (Int, Int) -> String = { v1: Int, v2: Int -> "$v1 to $v2" }

    /**
     * Turns a slider integer into the string stored in the model, the reverse of integerFormat.
     */
    var valueFormat: (Int) -> String = { int -> int.toString() }

    var integerFormat: (String) -> Int = { str -> str.toInt() }

    // Four parameters constructor
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int, defStyleRes: Int)
            : super(context, attrs, defStyleAttr, defStyleRes) {
        initLayout()
    }

    // One parameter constructor
    constructor(context: Context) : super(context) {
        initLayout()
    }

    // Two parameters constructor
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initLayout()
    }

    // Three parameters constructor
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initLayout()
    }

    // Init function
    private fun initLayout() {
        layoutResource = R.layout.pref_multi_slider
    }

    // on bind method, for View holder of pref.
    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)

        // Set up the slider's range
        val multiSlider = holder.itemView.findViewById<MultiSlider>(R.id.multiSlider)
        resultView = holder.itemView.findViewById(R.id.result)
        multiSlider.setMin(minValue)
        // The slider range comes from minValue and maxValue, 0 and 100 unless changed before
        // binding.
        multiSlider.setMax(maxValue)

        // Get the values we said we are using from storage

        value1 = integerFormat(currentValue?.minRange?.value!!)
        // With the default integerFormat, stored values "18" and "30" give value1 18 and value2
        // 30, so the label reads "18 to 30".
        value2 = integerFormat(currentValue?.maxRange?.value!!)

        resultView?.text = outputTransformer(value1, value2)

        // Update the UI
        multiSlider.getThumb(0).value = value1
        multiSlider.getThumb(1).value = value2


        // Index 0 is the lower bound and 1 the upper; other indexes are ignored, and nothing is
        // persisted here.
        multiSlider.setOnThumbValueChangeListener(MultiSlider.OnThumbValueChangeListener { multiSlider, thumb, thumbIndex, value ->
            when (thumbIndex) {
                0 -> value1 = value
                1 -> value2 = value
            }
            resultView?.text = outputTransformer(value1, value2)
        })

        multiSlider.setOnTrackingChangeListener(object : MultiSlider.OnTrackingChangeListener {

            override fun onStartTrackingTouch(multiSlider: MultiSlider?, thumb: MultiSlider.Thumb?, value: Int) {

            }

            // Both bounds come from value1 and value2, not from value, so the saved model holds
            // the full pair whichever thumb was released.
            override fun onStopTrackingTouch(multiSlider: MultiSlider?, thumb: MultiSlider.Thumb?, value: Int) {
                currentValue?.minRange?.value = valueFormat(value1)
                currentValue?.maxRange?.value = valueFormat(value2)
                val json = Serializer.toJson(currentValue)
                persistString(json)
            }
        })
        // Disable click event on the seekbar's root view
        holder.itemView.isClickable = false
    }

    override fun onSetInitialValue(restorePersistedValue: Boolean, defaultValue: Any?) {
        super.onSetInitialValue(restorePersistedValue, defaultValue)

        // The default is serialized first so it can serve as the fallback when nothing has been
        // persisted yet.
        val defaultString = Serializer.toJson(defaultValue)

        if (restorePersistedValue) {
            val existingString = getPersistedString(defaultString)
            currentValue = Serializer.fromJson(existingString, StandardRangeSettingsModel::class.java)
        } else {
            persistString(defaultString)
            // This branch requires the default to already be a StandardRangeSettingsModel.
            currentValue = defaultValue as StandardRangeSettingsModel
        }
    }

    companion object {
        val TAG = MultiSliderPreference::class.java.name
    }

}
