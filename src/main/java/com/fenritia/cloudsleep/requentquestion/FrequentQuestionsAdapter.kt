/*
 * Shows each QuestionBean as a row with its question and answer, and shows the answer only when
 * isAnswerOpen is set. Each row hands taps to an AnswerToggleListener, passing it the item, the
 * row binding, this adapter and the position.
 */
package com.fenritia.cloudsleep.requentquestion

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.viewbinding.ViewBinding
import com.tellalor.base.BaseRecyclerViewAdapter
import com.fenritia.cloudsleep.databinding.ItemFrequentQuestionsBinding
import com.fenritia.cloudsleep.models.QuestionBean
import app.animation.AnswerToggleListener

class FrequentQuestionsAdapter(context: Context) :
    BaseRecyclerViewAdapter<ItemFrequentQuestionsBinding, QuestionBean>(context) {
    override fun createBinding(parent: ViewGroup): ViewBinding {
        val inflater = LayoutInflater.from(parent.context)
        return ItemFrequentQuestionsBinding.inflate(inflater, parent, false)
    }

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        val item = items[position]
        // The cast holds because createBinding inflates ItemFrequentQuestionsBinding.
        bindItem(holder.binding as ItemFrequentQuestionsBinding, item, position)
    }

    override fun bindItem(
        binding: ItemFrequentQuestionsBinding,
        item: QuestionBean,
        position: Int
    ) {
        binding.questionText.text = item?.question
        binding.answerText.text = item?.answer

        // A null item or flag counts as closed. For example, false hides the answer with GONE and
        // leaves the arrow at 0°, while true shows it and turns the arrow to 90°.
        val isAnswerOpen = item?.isAnswerOpen == true
        binding.answerText.visibility = if (isAnswerOpen) View.VISIBLE else View.GONE
        binding.arrowImage.rotation = if (isAnswerOpen) 90f else 0f

        // A new listener is set on every bind, so it captures the current item and position.
        binding.root.setOnClickListener(AnswerToggleListener(item, binding, this, position))
    }
}
