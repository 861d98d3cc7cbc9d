/*
 * Part of the stand-in for the zyyoona7 WheelView library (not served by any registry here): told
 * the new position when a wheel settles on another item.
 */
package wheel;

import com.zyyoona7.wheel.WheelView;

public interface WheelSelectListener {
    void onItemSelected(WheelView view, int position);
}
