/*
 * Lets the user pick a year, month and day on three wheels and, on confirm, passes the date as a
 * zero-padded yyyy-MM-dd string to ProfileViewModel.setBirthday. setupViews seeds the selection
 * from the fragment arguments and clamps each value into its wheel's range. It wires the year and
 * month wheels so any change rebuilds the day wheel through updateDayPicker, which clamps the kept
 * day to the new month's length. onStart then styles the window as a transparent, dimmed sheet at
 * the bottom of the screen.
 */
package com.fenritia.cloudsleep.dialog

import android.graphics.drawable.ColorDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.WindowManager
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.viewbinding.ViewBinding
import com.tellalor.base.BaseDialogFragment
import com.fenritia.cloudsleep.R
import com.fenritia.cloudsleep.databinding.DialogBirthdayPickerBinding
import com.fenritia.cloudsleep.profile.ProfileViewModel
import java.util.Calendar
import java.util.Locale

class BirthdayPickerDialog : BaseDialogFragment<DialogBirthdayPickerBinding>() {
    /**
     * Assigned by the activity; a dialog recreated after a rotation takes the activity's instance on
     * confirm.
     */
    lateinit var profileViewModel: ProfileViewModel

    /**
     * Current wheel values, with month and day 1-based; the wheel callbacks rewrite them and the
     * confirm button reads them.
     */
    var selectedYear = 2000
    var selectedMonth = 1
    var selectedDay = 1
    /**
     * Starting values, kept apart from the selected ones; they stay 2000-01-01 when the arguments
     * lack a key.
     */
    var initialYear = 2000
    var initialMonth = 1
    var initialDay = 1

    override fun setupViews() {
        arguments?.let { args ->
            initialYear = args.getInt(ARG_YEAR, 2000)
            initialMonth = args.getInt(ARG_MONTH, 1)
            initialDay = args.getInt(ARG_DAY, 1)
        }
        selectedYear = initialYear
        selectedMonth = initialMonth
        selectedDay = initialDay

        val textColor = ContextCompat.getColor(requireContext(), android.R.color.white)
        val hintColor = ContextCompat.getColor(requireContext(), R.color.white_70)

        // All three wheels share one style: not cyclic, flat, five visible rows, white selected
        // text and dimmer normal text.
        listOf(binding!!.yearPicker, binding!!.monthPicker, binding!!.dayPicker).forEach { picker ->
            picker.isCyclic = false
            picker.isCurved = false
            picker.visibleItemCount = 5
            picker.setItemSpacingScale(2.45f)
            picker.wheelView.apply {
                setSelectedTextColor(textColor)
                setNormalTextColor(hintColor)
                setTextSize(17f)
            }
        }

        val currentYear = Calendar.getInstance().get(Calendar.YEAR)
        val yearList = (1900..currentYear).map { "${it}年" }
        binding!!.yearPicker.setData(yearList)
        // Clamping keeps out-of-range input on the wheel. A year of 1850 becomes index 0 and so
        // 1900, and a future year becomes the current year. selectedYear is written back so it
        // matches what is shown.
        val yearIndex = (selectedYear - 1900).coerceIn(0, yearList.size - 1)
        selectedYear = yearIndex + 1900
        binding!!.yearPicker.selectedPosition = yearIndex
        // Labels carry a 年 suffix, so the number is recovered by stripping it, and an unparsable
        // label keeps the previous year. A new year can change February's length, so the day wheel
        // is rebuilt.
        binding!!.yearPicker.onItemSelected = { _, data, _ ->
            selectedYear =
                data
                    .removeSuffix("年")
                    .toIntOrNull() ?: selectedYear
            updateDayPicker()
        }

        val monthList = (1..12).map { "${it}月" }
        binding!!.monthPicker.setData(monthList)
        // Same clamp as the year: month 0 becomes 1 and 13 becomes 12.
        val monthIndex = (selectedMonth - 1).coerceIn(0, monthList.size - 1)
        selectedMonth = monthIndex + 1
        binding!!.monthPicker.selectedPosition = monthIndex
        binding!!.monthPicker.onItemSelected = { _, data, _ ->
            selectedMonth =
                data
                    .removeSuffix("月")
                    .toIntOrNull() ?: selectedMonth
            updateDayPicker()
        }

        // Runs only after year and month are settled, because the day range depends on both.
        updateDayPicker()

        binding!!.btnCancel.setOnClickListener {
            dismiss()
        }

        binding!!.tvConfirm.setOnClickListener {
            // Locale.US keeps ASCII digits whatever the device locale; year 2000, month 2, day 9
            // gives 2000-02-09.
            val selectedDate = String.format(Locale.US, "%04d-%02d-%02d", selectedYear, selectedMonth, selectedDay)
            if (!::profileViewModel.isInitialized) {
                profileViewModel = ViewModelProvider(requireActivity())[ProfileViewModel::class.java]
            }
            profileViewModel.setBirthday(selectedDate)
            dismiss()
        }
    }

    /**
     * Each call replaces the day wheel's data, selection and callback, so it is safe to call again
     * after every year or month change.
     */
    fun updateDayPicker() {
        val year = selectedYear
        val month = selectedMonth
        // Day 1 is set so the lenient calendar cannot roll today's day, such as the 31st, into the
        // following month when the fields are resolved.
        val calendar =
            Calendar
                .getInstance()
                .apply { set(Calendar.YEAR, year) }
                .apply { set(Calendar.MONTH, month - 1) }
                .apply { set(Calendar.DAY_OF_MONTH, 1) }
        // Year 2024 with month 2 gives 29; 2023 with month 2 gives 28.
        val daysInMonth = calendar.getActualMaximum(Calendar.DAY_OF_MONTH)
        val dayList = (1..daysInMonth).map { "${it}日" }
        binding!!.dayPicker.setData(dayList)
        // A day past the new month's end is pulled back to the last day: the 31st, with March
        // switched to April, becomes the 30th.
        val dayIndex = (selectedDay - 1).coerceIn(0, dayList.size - 1)
        selectedDay = dayIndex + 1
        binding!!.dayPicker.selectedPosition = dayIndex
        binding!!.dayPicker.onItemSelected = { _, data, _ ->
            selectedDay =
                data
                    .removeSuffix("日")
                    .toIntOrNull() ?: selectedDay
        }
    }

    override fun onStart() {
        super.onStart()
        dialog?.window?.apply {
            setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
            val params = attributes
            // The dialog is 32dp narrower than the screen
            val horizontalPadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32f, resources.displayMetrics).toInt()
            // With 32dp as 96px at density 3, a 1080px-wide screen gives a 984px-wide dialog.
            params.width = resources.displayMetrics.widthPixels - horizontalPadding
            params.height = WindowManager.LayoutParams.WRAP_CONTENT
            params.dimAmount = 0.18f
            setGravity(Gravity.BOTTOM)
            setWindowAnimations(R.style.SlideUpDownAnimation)
            // Reassigning attributes applies the edited width, height and dim amount to the
            // window.
            attributes = params
        }
    }

    companion object {
        /**
         * The starting date goes into the fragment arguments, so it survives recreation of the
         * dialog.
         */
        fun newInstance(year: Int, month: Int, day: Int) = BirthdayPickerDialog().apply {
            arguments = android.os.Bundle().apply { putInt(ARG_YEAR, year); putInt(ARG_MONTH, month); putInt(ARG_DAY, day) }
        }

        private const val ARG_YEAR = "arg_year"
        private const val ARG_MONTH = "arg_month"
        private const val ARG_DAY = "arg_day"
    }

    override fun inflateBinding(
        inflater: LayoutInflater,
        container: ViewGroup?,
    ): DialogBirthdayPickerBinding = DialogBirthdayPickerBinding.inflate(inflater, container, false)
}
