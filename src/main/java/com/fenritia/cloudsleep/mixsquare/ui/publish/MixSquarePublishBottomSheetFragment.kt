/*
 * Base bottom sheet for one step of the mix square publish flow. Subclasses supply the step and
 * the sizing settings, and the activity-scoped view model holds the shared flow state. On start,
 * the sheet is sized against the screen, kept expanded and non-draggable, and given a transparent,
 * dimmed window. An insets listener and a global layout listener keep the content's bottom padding
 * clear of the system bars, the keyboard and any clipped area. A stored cleanup lambda removes
 * both listeners on the next start or when the view is destroyed, and dismissing the sheet for the
 * current step clears that step's state and the draft.
 */
package com.fenritia.cloudsleep.mixsquare.ui.publish

import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.Toast

import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsCompat.Type
import androidx.fragment.app.activityViewModels

import com.google.android.material.R
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.fenritia.cloudsleep.mixsquare.publish.MixSquarePublishStep
import com.fenritia.cloudsleep.mixsquare.publish.MixSquarePublishValidator
import sheet.SheetHeightCalculator

import kotlin.jvm.internal.Ref
import kotlin.math.roundToInt

abstract class MixSquarePublishBottomSheetFragment : BottomSheetDialogFragment() {
    /**
     * Scoped to the activity, so every step sheet shown by the same activity shares one view model
     * and its state.
     */
    protected val viewModel by activityViewModels<MixSquarePublishViewModel>()

    abstract val step: MixSquarePublishStep

    /**
     * Fraction of the screen height passed to SheetHeightCalculator together with extraHeight; the
     * result is then raised to sheetMinHeight if it is lower.
     */
    protected open val sheetHeightRatio: Float = 0.95f

    /**
     * When true, onStart turns off fit-to-contents and pins the expanded top at screen height
     * minus sheet height.
     */
    protected open val isExpandedOffsetEnabled: Boolean = false

    protected open val extraHeight: Int = 0

    /** Whether the sheet has a step before it. */
    open val canGoBack: Boolean = false

    /** The sheet is never lower than this. */
    open val sheetMinHeight: Int = 0

    /**
     * Rounds to the nearest pixel: at density 2.75, 16 dp gives 44 px and 12 dp gives 33 px.
     */
    protected fun dpToPx(dp: Int): Int {
        val density = resources.displayMetrics.density
        return (dp * density).roundToInt()
    }

    /**
     * The separate JVM name stops this extension from clashing with dpToPx(Int), since both would
     * otherwise compile to the same method signature.
     */
    @JvmName("intDpToPx")
    protected fun Int.dpToPx(): Int = dpToPx(this)

    /** The publish screen, which opens the next sheet. */
    protected fun navigationHost(): MixSquarePublishActivity? = activity as? MixSquarePublishActivity

    /** Closes the sheets and the preview they played; the publish screen stays. */
    protected fun dismissPublishFlow() {
        viewModel.stopPreview()
        dismissAllowingStateLoss()
    }

    /**
     * Uses the first validation error of this step's checked form if there is one; a null form,
     * payload or error falls back to the step's general message.
     */
    protected fun showPublishError() {
        val state = viewModel.uiState.value
        val form = viewModel.formForCurrentStep(state)
        val payload = form?.let(viewModel::checkForm)
        val error = payload?.let { MixSquarePublishValidator.firstError(payload, step) }
        val messageRes =
            if (error != null) {
                MixSquarePublishValidator.messageOf(error)
            } else {
                MixSquarePublishValidator.stepMessage(step)
            }
        Toast.makeText(requireContext(), messageRes, Toast.LENGTH_SHORT).show()
    }

    /**
     * Final so that every step uses a BottomSheetDialog with the fragment's theme; touches outside
     * the sheet don't cancel it.
     */
    final override fun onCreateDialog(savedInstanceState: Bundle?): Dialog = BottomSheetDialog(requireContext(), theme).apply {
        setCanceledOnTouchOutside(false)
    }

    /**
     * Undoes the listeners registered by the last onStart; null when no listeners are registered.
     */
    private var pendingCleanup: (() -> Unit)? = null

    override fun onDestroyView() {
        pendingCleanup?.invoke()
        pendingCleanup = null
        super.onDestroyView()
    }

    final override fun onDismiss(dialog: DialogInterface) {
        // Only the sheet whose step is current resets the shared state, so a sheet dismissed after
        // another step has taken over leaves that step untouched.
        if (viewModel.uiState.value.step == step) {
            // 当前步骤的 Sheet 关闭时清空该步骤的状态
            val model = viewModel
            // Writes straight to the view model's backing state, keeping the other fields and
            // nulling only the step fields.
            val mutableState = model._uiState
            mutableState.value = mutableState.value.copy(
                step = null,
                stepSelection = null,
                stepInput = null,
                stepError = null,
            )
            model.publishDraft.clear()
        }
        super.onDismiss(dialog)
    }

    final override fun onStart() {
        super.onStart()
        // 清理上次注册的监听器,避免重复触发
        pendingCleanup?.invoke()
        pendingCleanup = null
        
        dialog?.let { dialog ->
            val bottomSheetLayout = dialog.findViewById<FrameLayout>(R.id.design_bottom_sheet) ?: return
            val coordinator = bottomSheetLayout.parent as? View ?: return

            // 确保 Sheet 背景透明
            bottomSheetLayout.setBackgroundColor(Color.TRANSPARENT)
            
            val contentView = requireView()
            // Read before this start adds any padding; each recomputation in this start adds to
            // this base rather than to the current padding.
            val baseBottomPadding = contentView.paddingBottom

            // Mutable holders let the insets listener pass the latest system bar and keyboard
            // heights to the later calls from the layout listener.
            val insetsRef = Ref.IntRef()
            val imeRef = Ref.IntRef()
            
            // 复用 Rect 和 IntArray
            val insetsRect = Rect()
            val imeRect = Rect()
            val locationBuffer = IntArray(2)
            
            // 定义 Insets 监听器
            val insetsListener = androidx.core.view.OnApplyWindowInsetsListener { _, insets ->
                val systemBars = insets.getInsets(Type.systemBars())
                val imeInsets = insets.getInsets(Type.ime())
                insetsRef.element = systemBars.bottom
                imeRef.element = imeInsets.bottom
                applyBottomPadding(
                    baseBottomPadding,
                    insetsRef,
                    imeRef,
                    insetsRect,
                    imeRect,
                    locationBuffer,
                    contentView,
                )
                // Returning CONSUMED stops the insets from reaching the content's children,
                // because the padding already accounts for them.
                WindowInsetsCompat.CONSUMED
            }
            
            // 应用监听器
            ViewCompat.setOnApplyWindowInsetsListener(contentView, insetsListener)
            
            // 立即应用一次 padding
            applyBottomPadding(
                baseBottomPadding,
                insetsRef,
                imeRef,
                insetsRect,
                imeRect,
                locationBuffer,
                contentView,
            )
            
            // Asks for a new insets pass so the listener gets real values; the direct call just
            // before it ran with both heights at zero.
            ViewCompat.requestApplyInsets(contentView)

            val screenWidth = resources.displayMetrics.widthPixels
            val margin = dpToPx(16)

            // 宽度取屏幕宽度减去 16dp 与最大宽度中的较小值
            val maxWidthPixel = resources.getDimensionPixelSize(2131165806)
            val desiredWidth = screenWidth - margin
            val sheetWidth = minOf(desiredWidth, maxWidthPixel)

            val screenHeight = resources.displayMetrics.heightPixels
            val sheetHeight = SheetHeightCalculator.calculateHeight(
                sheetHeightRatio,
                screenHeight,
                extraHeight,
            ).coerceAtLeast(sheetMinHeight)

            // 设置 BottomSheet 的布局参数
            val layoutParams = bottomSheetLayout.layoutParams as CoordinatorLayout.LayoutParams
            layoutParams.width = sheetWidth
            layoutParams.height = sheetHeight
            layoutParams.gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
            bottomSheetLayout.layoutParams = layoutParams

            val behavior = BottomSheetBehavior.from(bottomSheetLayout)
            var expandedOffset: Int? = null
            // A 2400 px screen and a 2280 px sheet give an offset of 120, and a sheet taller than
            // the screen gives 0. require throws IllegalArgumentException if either height isn't
            // positive.
            if (isExpandedOffsetEnabled) {
                behavior.isFitToContents = false
                val parentHeight = resources.displayMetrics.heightPixels
                require(parentHeight > 0) { "Parent height must be positive" }
                require(sheetHeight > 0) { "Sheet height must be positive" }
                val offset = (parentHeight - sheetHeight).coerceAtLeast(0)
                expandedOffset = offset
                behavior.expandedOffset = offset
            }
            // Peek height equals the sheet height and collapsed is skipped, so the sheet opens
            // fully expanded; with dragging off, it can't be swiped down.
            behavior.peekHeight = sheetHeight
            behavior.state = BottomSheetBehavior.STATE_EXPANDED
            behavior.skipCollapsed = true
            behavior.isDraggable = false

            // Runs after every layout of the coordinator and restores the transparent background,
            // the expanded state and the offset if they changed, then recomputes the padding now
            // that positions are known.
            val layoutListener = ViewTreeObserver.OnGlobalLayoutListener {
                // 确保每次布局变化后 Sheet 仍保持透明背景
                bottomSheetLayout.setBackgroundColor(Color.TRANSPARENT)

                if (behavior.state != BottomSheetBehavior.STATE_EXPANDED) {
                    behavior.state = BottomSheetBehavior.STATE_EXPANDED
                }
                if (expandedOffset != null && behavior.expandedOffset != expandedOffset) {
                    behavior.expandedOffset = expandedOffset
                }
                
                applyBottomPadding(
                    baseBottomPadding,
                    insetsRef,
                    imeRef,
                    insetsRect,
                    imeRect,
                    locationBuffer,
                    contentView,
                )
            }
            coordinator.viewTreeObserver.addOnGlobalLayoutListener(layoutListener)
            
            // 注册清理回调
            pendingCleanup = {
                if (coordinator.isAttachedToWindow) {
                    coordinator.viewTreeObserver.removeOnGlobalLayoutListener(layoutListener)
                }
                 // 清理 insets listener
                ViewCompat.setOnApplyWindowInsetsListener(contentView, null)
            }

            // Transparent window background with a 0.74 dim behind it; ADJUST_RESIZE makes the
            // window resize for the keyboard.
            dialog.window?.apply {
                setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
                attributes =
                    attributes.also {
                        it.dimAmount = 0.74f
                    }
                setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
            }
        }
    }

    /**
     * Bottom padding is the base plus the largest of the system bar inset, the keyboard inset, and
     * 12 dp plus the hidden overlap. For example, base 0, bars 66, keyboard 0, density 2.75 and 40
     * px overlap give max(66, 0, 33 + 40) = 73.
     */
    private fun applyBottomPadding(
        baseBottomPadding: Int,
        insetsBottom: Ref.IntRef,
        imeBottom: Ref.IntRef,
        insetsRect: Rect,
        imeRect: Rect,
        locationBuffer: IntArray,
        contentView: View,
    ) {
        // Stays 0 until the view is laid out and partly visible, which leaves only the inset terms
        // and the 12 dp floor.
        var overlap = 0
        // 检查布局是否准备好以及是否有非空矩形
        if (contentView.isLaidOut && contentView.getLocalVisibleRect(insetsRect)) {
            // 复用 buffer 获取位置
            contentView.getLocationOnScreen(locationBuffer)
            contentView.getWindowVisibleDisplayFrame(imeRect)
            
            // 计算重叠部分
            val coverDistance = (contentView.height - insetsRect.bottom).coerceAtLeast(0)
            // How far the view's bottom on screen extends past the visible window frame: a top of
            // 1200 plus a height of 900 against a frame bottom of 1700 gives 400.
            val windowOverlap =
                if (!imeRect.isEmpty) {
                    val windowBottom = locationBuffer[1] + contentView.height
                    (windowBottom - imeRect.bottom).coerceAtLeast(0)
                } else {
                    0
                }
            overlap = maxOf(coverDistance, windowOverlap)
        }

        // 计算最终 Padding
        val finalBottomPadding = baseBottomPadding + maxOf(
            insetsBottom.element,
            imeBottom.element,
            dpToPx(12) + overlap.coerceAtLeast(0),
        )

        // 避免不必要的 setPadding 调用
        if (contentView.paddingBottom != finalBottomPadding) {
            contentView.setPadding(
                contentView.paddingLeft,
                contentView.paddingTop,
                contentView.paddingRight,
                finalBottomPadding,
            )
        }
    }
}
