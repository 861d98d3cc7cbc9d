/*
 * Lets the user choose a custom countdown length on two wheel pickers, one for hours from 00 to 23
 * and one for minutes from 00 to 59. Both wheels wrap around, are drawn curved and show five rows
 * at a time. After their data is set, both selections are moved to position defaultValue. The
 * back, start and cancel buttons each get a CustomClickListener with codes 0, 1 and 2.
 */
package com.fenritia.cloudsleep.counterdown

import common.CustomPresenter
import android.graphics.Color
import android.os.Vibrator
import android.view.LayoutInflater
import com.tellalor.base.BaseVBActivity
import com.tellalor.mvp.Action
import com.tellalor.mvp.Marker
import com.fenritia.cloudsleep.databinding.ActivityCustomCounterDownBinding
import timer.CustomClickListener
import wheel.WheelSelectListener

class CustomCounterDownActivity : BaseVBActivity<ActivityCustomCounterDownBinding,Marker,Any>() {


    override fun createPresenter(): Action =CustomPresenter(2)

    override val bindingInflater: (LayoutInflater) -> ActivityCustomCounterDownBinding = ActivityCustomCounterDownBinding::inflate

    override fun initView() {
        (getSystemService(VIBRATOR_SERVICE) as Vibrator).apply {
        }
    }

    override fun initData() {
        binding.customHourWheel.apply {
            visibleItems = 5 // 显示的item个数
            val data = ArrayList<String>()
            data.apply {
                (0..23).forEach {
                    // Pads each value to two digits, so 7 is shown as "07" and 23 as "23".
                    add(String.format("%02d",it))
                }
            }
            setData(data)
            selectedTextColor = Color.WHITE
            setNormalTextColor(Color.GRAY)
            // With cyclic scrolling, moving past 23 wraps around to 00.
            isCyclic = true
            isCurved = true
            // The start button reads both wheels, so a turn needs no handling here.
            setOnItemPositionChangedListener(WheelSelectListener { _, _ -> })
        }

        binding.customMinuteWheel.apply {
            visibleItems = 5 // 显示的item个数
            val data = ArrayList<String>()
            data.apply {
                (0..59).forEach {
                    add(String.format("%02d",it))
                }
            }
            setData(data)
            selectedTextColor = Color.WHITE
            setNormalTextColor(Color.GRAY)
            // The minute wheel wraps too, so scrolling past 59 comes back to 00.
            isCyclic = true
            isCurved = true
            setOnItemPositionChangedListener(WheelSelectListener { _, _ -> })
        }
        // The selection is posted so that it runs later on the UI thread, after the data set
        // above; with defaultValue 0, both wheels start at "00".
        binding.customMinuteWheel.post{
            binding.customHourWheel.selectedItemPosition= defaultValue
            binding.customMinuteWheel.selectedItemPosition= defaultValue
        }


        // Codes 0, 1 and 2 tell back, start and cancel apart within the one listener type.
        binding.customCounterDownBack.setOnClickListener(CustomClickListener(this, 0))
        binding.customCounterDownStart.setOnClickListener(CustomClickListener(this, 1))

        binding.customCounterDownCancel.setOnClickListener(CustomClickListener(this, 2))
    }


    companion object{
        const val defaultValue=0
    }
}
