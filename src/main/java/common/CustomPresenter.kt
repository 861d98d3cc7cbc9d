package common

import com.tellalor.mvp.Action

/**
 * The presenter of screens that keep no state of their own (welcome, custom countdown, web page):
 * [kind] tells which screen holds it, and releasing it ([execute]) has nothing to free.
 */
class CustomPresenter(val kind: Int) : Action {
    override fun execute() {}
}
