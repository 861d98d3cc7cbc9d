package com.tellalor.data.examples

import android.os.Bundle
import android.view.View
import androidx.viewbinding.ViewBinding
import com.tellalor.base.BaseVBFragment

/**
 * Example Fragment using the executeWithLoading interceptor of the presenter.
 */
abstract class UserFragment :
    BaseVBFragment<ViewBinding, UserView, UserPresenter>(),
    UserView {

    override fun createPresenter(): UserPresenter {
        return UserPresenter()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        
        // Loading handled by the presenter (showLoading defaults to true)
        getPresenter().executeWithLoading(
            operation = { (getPresenter().model as ExampleModel).repository.getAll() },
            onSuccess = UserResultHandler(getPresenter(), 0),
            onError = UserResultHandler(getPresenter(), 1)
        )

        // Runs without loading UI; because onError is null, a failure only prints its stack trace,
        // and only while a view is attached.
        getPresenter().executeWithLoading(
            operation = { ((getPresenter().model as ExampleModel).repository as ExampleDao).observeActiveUsers() },
            onSuccess = {
                // TODO: Handle success
            },
            onError = null, // Uses default: e.printStackTrace()
            showLoading = false
        )
    }
}
