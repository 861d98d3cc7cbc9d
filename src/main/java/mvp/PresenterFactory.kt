package mvp

import com.tellalor.mvp.BasePresenter

/** A presenter of view [V], whatever its model: what a screen's createPresenter hands back. */
typealias PresenterFactory<V> = BasePresenter<V, *>
