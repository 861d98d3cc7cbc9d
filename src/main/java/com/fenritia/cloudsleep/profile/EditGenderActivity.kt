/*
 * Lets the user pick one of two genders and returns the choice to the caller as an activity
 * result. loadExtras reads the incoming value into gender, and setupListeners then draws the
 * initial selection and wires taps that change gender and redraw through updateGenderSelection.
 * Because that first redraw reads gender, the extras must be loaded before setupListeners runs.
 * The gender field is the only state: Done returns it with RESULT_OK, while back finishes without
 * setting a result.
 */
package com.fenritia.cloudsleep.profile

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import androidx.core.content.ContextCompat
import com.tellalor.base.BaseVBActivity
import com.fenritia.cloudsleep.R
import com.fenritia.cloudsleep.databinding.ActivityEditGenderBinding
import mvvm.BaseModel
import viewmodel.CommonViewModel

class EditGenderActivity : BaseVBActivity<ActivityEditGenderBinding, BaseModel, CommonViewModel>() {

    // 1 and 2 are the selectable genders; any other value means none is selected
    var gender: Int = 0

    override val bindingInflater: (LayoutInflater) -> ActivityEditGenderBinding =
        ActivityEditGenderBinding::inflate

    override fun createViewModel(): CommonViewModel =
        CommonViewModel(3)

    override fun loadExtras() {
        // A missing intent or a missing extra both fall back to 0.
        val incomingGender = intent?.getIntExtra(
            "extra_current_gender",
            0
        ) ?: 0
        // Only 1 or 2 pass through, so an incoming 3 becomes 0 and neither option starts checked.
        gender = if (
            incomingGender == 1 ||
            incomingGender == 2
        ) {
            incomingGender
        } else {
            0
        }
    }

    override fun setupListeners() {
        // Draws the loaded value before any tap, so the screen opens with the caller's gender
        // already marked.
        updateGenderSelection()

        binding.ivBack.setOnClickListener { finish() }
        binding.llFemale.setOnClickListener {
            gender = 2
            updateGenderSelection()
        }
        binding.llMale.setOnClickListener {
            gender = 1
            updateGenderSelection()
        }
        // Returns whatever gender holds, which is still 0 if the user opened the screen with no
        // gender and never tapped an option.
        binding.tvDone.setOnClickListener {
            setResult(
                RESULT_OK,
                Intent().putExtra(
                    "extra_selected_gender",
                    gender
                )
            )
            finish()
        }
    }

    override fun showsBackButton(): Boolean = true

    /**
     * Each option swaps its checked and unchecked icons and its text colour; with gender 0 both
     * options show unchecked in the droplet colour.
     */
    fun updateGenderSelection() {
        val isFemale = gender == 2
        val isMale = gender == 1

        binding.ivFemaleChecked.visibility = if (isFemale) View.VISIBLE else View.GONE
        binding.ivFemaleUnchecked.visibility = if (isFemale) View.GONE else View.VISIBLE
        binding.tvFemale.setTextColor(
            ContextCompat.getColor(
                this,
                if (isFemale) R.color.profile_name_input else R.color.profile_droplet
            )
        )

        binding.ivMaleChecked.visibility = if (isMale) View.VISIBLE else View.GONE
        binding.ivMaleUnchecked.visibility = if (isMale) View.GONE else View.VISIBLE
        binding.tvMale.setTextColor(
            ContextCompat.getColor(
                this,
                if (isMale) R.color.profile_name_input else R.color.profile_droplet
            )
        )
    }
}
