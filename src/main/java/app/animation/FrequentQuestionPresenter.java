/*
 * Model holding an untyped LiveData for answers; its destroy method releases nothing.
 */
package app.animation;

import androidx.lifecycle.MutableLiveData;

import com.tellalor.mvp.Destroyable;

public final class FrequentQuestionPresenter implements Destroyable {
    public final MutableLiveData answerLiveData = new MutableLiveData();
    @Override
    public final void destroy() {

    }
}
