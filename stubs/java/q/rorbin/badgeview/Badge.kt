// Stand-in for the BadgeView library (not served here): a number badge drawn over a target view.
package q.rorbin.badgeview

import android.view.View

interface Badge {
    /** 0 hides the badge. */
    var badgeNumber: Int

    fun setBadgeNumber(number: Int): Badge
    fun bindTarget(target: View): Badge
    fun setBadgeTextSize(size: Float, isDpValue: Boolean): Badge
    fun setBadgePadding(padding: Float, isDpValue: Boolean): Badge
    fun setGravityOffset(offsetX: Float, offsetY: Float, isDpValue: Boolean): Badge
    fun setBadgeBackgroundColor(color: Int): Badge
    fun setBadgeGravity(gravity: Int): Badge
}
