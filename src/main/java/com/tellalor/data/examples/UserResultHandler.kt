package com.tellalor.data.examples

/**
 * Result callback for the users request: kind 0 handles the loaded users, any other kind handles the error.
 */
class UserResultHandler(
    private val presenter: UserPresenter,
    private val kind: Int,
) : (Any?) -> Unit {
    override fun invoke(value: Any?) {
        when (kind) {
            0 -> {
                // Kind 0 expects a List, so any other value type throws ClassCastException here.
                val users = value as List<*>
                // hasView gate already applied by BasePresenter
                presenter.view?.let {
                    // TODO: update UI here
                }
            }
            else -> {
                // Every kind except 0 takes this branch, so its value must be an Exception.
                val error = value as Exception
                presenter.view?.let {
                    error.message.let { msg ->
                        // TODO: update UI here (Toast / TextView / etc.)
                    }
                }
            }
        }
    }
}
