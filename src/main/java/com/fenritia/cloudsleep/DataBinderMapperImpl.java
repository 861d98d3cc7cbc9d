/*
 * Resolves data-binding lookups for the app module. BR ids become names through BrLookup.keys, and
 * layout tags become layout ids through LayoutLookup.keys. collectDependencies gives the framework
 * three further mappers to consult. Both getDataBinder overloads check the layout id against brIds
 * before they read any view tag.
 */
package com.fenritia.cloudsleep;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import java.util.ArrayList;
import java.util.List;

import appbinding.BrLookup;
import appbinding.LayoutLookup;

/**
 * App-level mapper. Its dependency list lets layouts from the base adapters, com.tellalor.base and
 * com.tellalor.lib_common resolve through it.
 */
public class DataBinderMapperImpl extends DataBinderMapper {
    public static final SparseIntArray brIds = new SparseIntArray(0);

    @Override
    public final List<DataBinderMapper> collectDependencies() {
        ArrayList<DataBinderMapper> result = new ArrayList<>(3);
        result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
        result.add(new com.tellalor.base.DataBinderMapperImpl());
        result.add(new com.tellalor.lib_common.DataBinderMapperImpl());
        return result;
    }

    @Override
    public final String convertBrIdToString(int localizedId) {
        // Returns null when BrLookup.keys has no entry for the id; the cast assumes every stored
        // value is a String.
        return (String) BrLookup.keys.get(localizedId);
    }

    @Override
    public final ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
        // SparseIntArray.get yields 0 for an absent key, so a layout id missing from brIds fails
        // this test and returns null before the view is touched.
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
        // A null or empty array returns null before views[0] is read, so this overload cannot fail
        // on an index; only the first view's tag is checked.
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
        if (tag == null) {
            return 0;
        }
        // An unknown tag, like a null one, maps to 0 rather than throwing; the cast assumes
        // LayoutLookup.keys stores Integer values.
        Integer tmpVal = (Integer) LayoutLookup.keys.get(tag);
        return tmpVal == null ? 0 : tmpVal;
    }
}
