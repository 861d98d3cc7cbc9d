/*
 * Presenter whose createModel hands back a new FrequentQuestionPresenter as its model on every
 * call.
 */
package app.animation;

import com.tellalor.mvp.BasePresenter;
import com.tellalor.mvp.Destroyable;

public final class FrequentQuestionController extends BasePresenter {

    @Override
    public final Destroyable createModel() {
        return new FrequentQuestionPresenter();
    }
}
