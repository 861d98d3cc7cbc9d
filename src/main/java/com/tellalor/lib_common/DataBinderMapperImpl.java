/*
 * Data-binding mapper for the lib_common module. BR ids and layout tags resolve through the
 * module's own BrLookup and LayoutLookup tables, and the base-adapters mapper is its only
 * dependency. Both getDataBinder overloads consult brIds before touching any view.
 */
package com.tellalor.lib_common;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import commonbinding.BrLookup;
import commonbinding.LayoutLookup;

import java.util.ArrayList;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
    public static final SparseIntArray brIds = new SparseIntArray(0);

    @Override
    public final List<DataBinderMapper> collectDependencies() {
        ArrayList<DataBinderMapper> result = new ArrayList<>(1);
        result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
        return result;
    }

    @Override
    public final String convertBrIdToString(int localizedId) {
        // Returns null when the id has no name in BrLookup.keys.
        return (String) BrLookup.keys.get(localizedId);
    }

    @Override
    public final ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
        // An id absent from brIds reads as 0 from SparseIntArray, which fails the
        // greater-than-zero test, so unknown layouts return null without a tag being read.
        if (brIds.get(layoutId) <= 0) {
            return null;
        }
        Object tag = view.getTag();
        if (tag == null) {
            throw new RuntimeException("view must have a tag");
        }
        return null;
    }

    @Override
    public final ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views, int layoutId) {
        // The null and length checks come first, so views[0] is never read from an empty array.
        if (views == null || views.length == 0 || brIds.get(layoutId) <= 0) {
            return null;
        }
        Object tag = views[0].getTag();
        if (tag == null) {
            throw new RuntimeException("view must have a tag");
        }
        return null;
    }

    @Override
    public final int getLayoutId(String tag) {
        // A null tag maps to 0, the same result as a tag missing from LayoutLookup.keys.
        if (tag == null) {
            return 0;
        }
        Integer tmpVal = (Integer) LayoutLookup.keys.get(tag);
        return tmpVal == null ? 0 : tmpVal;
    }
}
