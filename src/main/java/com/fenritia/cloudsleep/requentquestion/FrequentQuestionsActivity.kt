/*
 * Reads the encrypted faq.json asset as UTF-8 text, parses it with Gson into a list of
 * QuestionBean and stores it in the model's answerLiveData, which this activity then observes
 * through an ObserverAdapter. initData sets up the icon click handler and builds the
 * FrequentQuestionsAdapter, then attaches it to a vertical RecyclerView. The presenter comes from
 * createPresenter, and initView reaches the LiveData through that presenter's model.
 */
package com.fenritia.cloudsleep.requentquestion

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import androidx.recyclerview.widget.LinearLayoutManager
import appcontext.AppContextHolder
import app.asset.AssetDecryptor
import callback.ActionCallback
import ui.click.CounterDownClickListener
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import com.tellalor.base.BaseVBActivity
import com.tellalor.mvp.Action
import com.tellalor.mvp.Marker
import com.tellalor.net.time.ObserverAdapter
import com.fenritia.cloudsleep.databinding.ActivityFrequentQuestionsBinding
import com.fenritia.cloudsleep.models.QuestionBean
import app.animation.FrequentQuestionController
import app.animation.FrequentQuestionPresenter
import java.lang.reflect.Type
import listener.ItemListener

class FrequentQuestionsActivity :
    BaseVBActivity<ActivityFrequentQuestionsBinding, Marker, FrequentQuestionController>(), Marker {
    /**
     * Assigned only in initData, so reading it before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var adapter: FrequentQuestionsAdapter

    companion object {
        const val DEFAULT_POSITION = 0
    }

    override val bindingInflater: (LayoutInflater) -> ActivityFrequentQuestionsBinding =
        ActivityFrequentQuestionsBinding::inflate


    override fun createPresenter(): Action {
        return FrequentQuestionController()
    }

    override fun initView() {
        // Both casts throw ClassCastException if the presenter or its model is some other type.
        val model = (presenter as FrequentQuestionController).model as FrequentQuestionPresenter
        val json =
            AssetDecryptor.readEncryptedAsset(AppContextHolder.context as Context, "faq.json")
        val jsonString = json.toString(Charsets.UTF_8)

        val gson = Gson()
        // The anonymous TypeToken subclass keeps the generic List<QuestionBean> type, which
        // erasure would otherwise drop, so Gson builds typed elements.
        val type: Type = object : TypeToken<List<QuestionBean>>() {}.type
        var questions: List<QuestionBean>? = null
        try {
            // Empty text skips parsing and leaves questions null.
            questions = if (TextUtils.isEmpty(jsonString)) {
                null
            } else {
                gson.fromJson<List<QuestionBean>>(jsonString, type)
            }
        } catch (e: JsonSyntaxException) {
            e.printStackTrace()
        }

        val answerLiveData = model.answerLiveData
        // Only a successful parse sets a value; otherwise the LiveData keeps whatever it already
        // held.
        if (questions != null) {
            answerLiveData.setValue(questions)
        }
        // Observation is bound to this activity's lifecycle.
        answerLiveData.observe(
            this,
            ObserverAdapter(
                7,
                ActionCallback(
                    this,
                    11
                )
            )
        )
    }

    override fun initData() {
        binding.iconView.setOnClickListener(CounterDownClickListener(this@FrequentQuestionsActivity, 10))
        adapter = FrequentQuestionsAdapter(this).apply {
            itemListener = ItemListener<QuestionBean>(2)
        }
        // The list is vertical and not reversed, so the first question appears at the top.
        binding.recyclerView.layoutManager =
            LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        binding.recyclerView.adapter = adapter
    }

}
