/*
 * Static one-call wrappers over newer Android platform APIs: creating labelled RenderNodes and
 * setting their scale, rotation and bounds, mapping an inspector int property, building an
 * uninitialized-property-map exception, switching off navigation bar contrast on a Window, and
 * saving styleable attribute data on a ViewPager2. Each method forwards its arguments straight
 * through, with no checks.
 */
package androidx.core.view.contentcapture;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.RenderNode;
import android.util.AttributeSet;
import android.view.Window;
import android.view.inspector.InspectionCompanion;
import android.view.inspector.PropertyMapper;

import androidx.viewpager2.widget.ViewPager2;

public abstract class a_2 {
    public static RenderNode A() {
        return new RenderNode("BlurView node");
    }

    public static int c(PropertyMapper propertyMapper, int i) {
        return propertyMapper.mapInt("iconPadding", i);
    }

    public static RenderNode f() {
        return new RenderNode("BlurViewHost node");
    }

    public static void o(RenderNode rn_, float scaleY) {
        rn_.setScaleY(scaleY);
    }

    public static InspectionCompanion.UninitializedPropertyMapException k() {
        return new InspectionCompanion.UninitializedPropertyMapException();
    }

    public static void B(RenderNode rn_, float z) {
        rn_.setRotationZ(z);
    }

    /**
     * Bounds are anchored at the origin, so p(node, 200, 100) gives left 0, top 0, right 200,
     * bottom 100.
     */
    public static void p(RenderNode rn_, int width, int height) {
        rn_.setPosition(0, 0, width, height);
    }

    public static void u(Window window) {
        window.setNavigationBarContrastEnforced(false);
    }

    public static void w(ViewPager2 viewPager2, Context context, int[] iArr, AttributeSet attributeSet, TypedArray typedArray) {
        // The two trailing zeros are the default style attribute and default style resource.
        viewPager2.saveAttributeDataForStyleable(context, iArr, attributeSet, typedArray, 0, 0);
    }
}
