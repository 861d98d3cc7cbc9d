package callback

import com.fenritia.cloudsleep.models.QuestionBean
import com.fenritia.cloudsleep.requentquestion.FrequentQuestionsActivity

/**
 * Observer callback whose [kind] picks what the value goes to: 11 shows the FAQ's questions
 * ([target] the FrequentQuestionsActivity) in its list.
 */
class ActionCallback(val target: Any, val kind: Int) : (Any?) -> Any? {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(value: Any?): Any? {
        when (kind) {
            11 -> (target as FrequentQuestionsActivity).adapter.setItems(value as List<QuestionBean>?)
        }
        return Unit
    }
}
