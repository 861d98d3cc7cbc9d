/*
 * Lists countdown durations and relays the chosen one back to the caller. Each value emitted by
 * the presenter's timerState LiveData becomes a CounterDownBean appended to the list. Tapping a
 * row hands the bean and its position to MainPresenterLambda, and the back button is handled by
 * CounterDownClickListener. The LiveData observer reads the lateinit adapter, so values must
 * arrive only after initData has assigned it.
 */
package com.fenritia.cloudsleep.counterdown

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import ui.click.CounterDownClickListener
import com.tellalor.base.BaseVBActivity
import com.tellalor.base.OnRecyclerViewItemListener
import com.tellalor.mvp.Action
import com.tellalor.mvp.Marker
import com.fenritia.cloudsleep.databinding.ActivityCounterDownBinding
import com.fenritia.cloudsleep.main.MainPresenterLambda
import com.fenritia.cloudsleep.models.CounterDownBean
import timer.CounterDownViewModel

class CounterDownActivity:BaseVBActivity<ActivityCounterDownBinding, Marker,CounterDownViewModel>() {

    override fun createPresenter(): Action = CounterDownViewModel()

    override val bindingInflater: (LayoutInflater) -> ActivityCounterDownBinding = ActivityCounterDownBinding::inflate

    lateinit var adapter:CounterDownAdapter

    /**
     * Registered as a property initializer so it happens during construction, before the activity
     * starts, as registerForActivityResult requires.
     */
    // The custom screen's total goes back to the caller as a custom countdown (DispatchHandler's
    // else kind; that merged class stays out of the build).
    val customCounterDownLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val totalMinutes = result.data?.getIntExtra("total_minutes", 0) ?: 0
        // Both checks must pass: a cancelled result, or RESULT_OK with 0 minutes, leaves this
        // screen open with nothing returned.
        if (result.resultCode == RESULT_OK && totalMinutes > 0) {
            // The caller reads the kind from countdown_type and the length from total_minutes, so
            // for 90 minutes it gets "custom" and 90.
            setResult(RESULT_OK, Intent().putExtra("countdown_type", "custom").putExtra("total_minutes", totalMinutes))
            finish()
        }
    }

    override fun initView()  = presenter.timerState().liveData.observe(this,Observer {
        // Each emission is appended, so a repeated value shows up as a second row rather than
        // replacing the first.
        adapter?.addItem(CounterDownBean(it.toInt()))
    })

    override fun initData() {
        binding.counterDownList.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        adapter = CounterDownAdapter(this)
        adapter.itemListener= object :OnRecyclerViewItemListener<CounterDownBean>{
            override fun onItemClick(parent: RecyclerView, view: View, t: CounterDownBean?, position: Int) {
                // A new MainPresenterLambda with mode 3 is built on every tap, and the bean may be
                // null.
                MainPresenterLambda(this@CounterDownActivity, 3).invoke(t, position)
            }

            // Long presses do nothing.
            override fun onItemLongClick(parent: RecyclerView, view: View, t: CounterDownBean?, position: Int) {
            }
        }
        binding.counterDownList.adapter=adapter
        binding.counterDownBack.setOnClickListener(CounterDownClickListener(this, 9))
    }

    companion object{
        const val initialValue=0
    }
}
