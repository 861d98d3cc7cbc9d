/*
 * Presenter whose createModel builds a new SettingModel each time it is called.
 */
package com.fenritia.cloudsleep.main.setting;

import com.tellalor.mvp.BasePresenter;
import com.tellalor.mvp.Destroyable;

public final class SettingPresenter extends BasePresenter {
    @Override
    public final Destroyable createModel() {
        return new SettingModel();
    }
}
