package callbacks;

import android.content.Context;
import android.view.View;

/**
 * Stand-in for the tab-indicator library's navigator adapter (the library is not served): it tells
 * an {@link indicator.TabNavigator} how many tabs there are and makes each tab's title view.
 */
public abstract class BaseCallback {
    public abstract int getCount();

    public abstract View getTitleView(Context context, int index);
}
