/*
 * Supplies the value ranges, labels and parsers for height and weight settings, plus two date
 * reformatters for timestamp strings. Heights are held as whole inches: heightEntries and
 * heightEntryValues walk the same 48 to 84 range, so index i of the labels (5' 10") matches index
 * i of the values (5.10), and heightIntegerFormat turns such a value back into inches.
 */
package com.synoria.datemyfriend.common.utils

import java.text.SimpleDateFormat
import java.util.Locale

object DaterSettingsUtils {

    /**
     * Bounds are inclusive, giving 151 weight entries from 100 to 250.
     */
    val MIN_WEIGHT = 100
    val MAX_WEIGHT = 250

    /**
     * Inclusive inch bounds: 4' 0" to 7' 0", 37 entries.
     */
    val MIN_HEIGHT = 48
    val MAX_HEIGHT = 84

    val weightOutputTransformer: (Int, Int) -> String = { min, max -> "$min lbs to $max lbs" }
    /**
     * For example, 60 and 72 give 5' 0" to 6' 0".
     */
    val heightOutputTransformer: (Int, Int) -> String = { min, max -> "${inchesToFeetAsString(min)} to ${inchesToFeetAsString(max)}" }

    var heightValueFormat : (Int) -> String = { value -> heightToFeetDotInches(value)}
    // Parses a "feet.inches" value back into total inches
    var heightIntegerFormat = {value : String ->
        val heightElems = value.split(".")
        when (heightElems.size) {
            // A bare feet value such as "6" becomes 72.
            1 -> feetToInches(heightElems[0].toInt())
            // "5.10" gives 60 + 10 = 70, matching heightToFeetDotInches(70).
            2 -> feetToInches(heightElems[0].toInt()) + heightElems[1].toInt()
            else -> 0
        }
    }

    private fun feetToInches(feet: Int) = feet * 12

    private fun heightToFeetDotInches(inches: Int): String = "${inches / 12}.${inches % 12}"

    fun formattedDate(dateString: String): String {
        // parse throws ParseException when the text does not start with this pattern. Input and
        // output both use the default time zone, so the calendar day is kept.
        val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
        val dateObj = sdf.parse(dateString)
        val formatter = SimpleDateFormat("MMM d, yyyy", Locale.US)
        return formatter.format(dateObj)
    }

    fun heightEntries(): Array<String> {
        return (MIN_HEIGHT..MAX_HEIGHT).map { inchesToFeetAsString(it) }.toTypedArray()
    }

    fun heightEntryValues(): Array<String> {
        return (MIN_HEIGHT..MAX_HEIGHT).map { heightToFeetDotInches(it) }.toTypedArray()
    }

    fun heightAsString(height: Int): String = "${height / 12}.${height % 12}"

    /**
     * Integer division and remainder: 70 becomes 5' 10".
     */
    fun inchesToFeetAsString(inches: Int): String = "${inches / 12}' ${inches % 12}\""

    fun simpleFormat(dateString: String): String {
        val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
        val dateObj = sdf.parse(dateString)
        val formatter = SimpleDateFormat("MM/dd/yyyy", Locale.US)
        return formatter.format(dateObj)
    }

    fun weightEntries(): Array<String> {
        return (MIN_WEIGHT..MAX_WEIGHT).map { it.toString() }.toTypedArray()
    }

    /**
     * Returns the same strings as weightEntries, so labels and stored values are identical.
     */
    fun weightEntryValues(): Array<String> {
        return (MIN_WEIGHT..MAX_WEIGHT).map { it.toString() }.toTypedArray()
    }


}
