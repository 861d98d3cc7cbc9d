/*
 * Shows the signed-in user's own mix-square drafts and posts in a pull-to-refresh list, with a
 * publish entry point and confirmation dialogs for deleting drafts and acting on posts. onCreate
 * builds the whole view tree in code, then either calls initializeData or first sends the user
 * through loginLauncher. initializeData starts collecting the view model's state and forces the
 * first load. Every editor launch goes through openEditor, whose result marks contentChanged and
 * sets pendingReload, which onResume consumes with a non-forced refresh. The flags
 * uiState.actionType and actionInProgress block back navigation, editing and new dialogs while an
 * operation runs, and finish reports contentChanged back to the caller.
 */
package com.fenritia.cloudsleep.mixsquare.ui.mine

import android.app.Dialog
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.constant.RefreshState
import com.fenritia.cloudsleep.R
import com.fenritia.cloudsleep.login.LoginActivity
import com.fenritia.cloudsleep.main.like.RefreshHandler
import com.fenritia.cloudsleep.main.mix.RimAnimatedButton
import com.fenritia.cloudsleep.mixsquare.data.remote.MixSquarePostDto
import com.fenritia.cloudsleep.mixsquare.mine.MixSquareMineAction
import com.fenritia.cloudsleep.mixsquare.mine.MixSquareMineState
import com.fenritia.cloudsleep.mixsquare.ui.publish.MixSquarePublishActivity
import com.fenritia.cloudsleep.utils.UserSession
import com.fenritia.cloudsleep.view.visual.AppBackButton
import com.fenritia.cloudsleep.view.visual.MixEmptyStateView
import com.fenritia.cloudsleep.view.visual.NightSkyBackgroundView
import com.fenritia.cloudsleep.view.visual.NightSkyVariant

import java.util.Locale

import kotlinx.coroutines.launch

import touch.TouchHandler
import uikit.Ui

/**
 * Fields marked internal can be read and written by other code in the same module, while the
 * private ones are touched only inside this class.
 */
class MixSquareMineActivity : AppCompatActivity() {
    /**
     * viewModels() scopes the view model to this activity, so it outlives configuration changes
     * while the views below are rebuilt.
     */
    internal val viewModel: MixSquareMineViewModel by viewModels()
    /**
     * The lateinit view fields are all assigned while onCreate builds the layout, so touching them
     * before that throws UninitializedPropertyAccessException.
     */
    internal lateinit var adapter: MixSquareMineAdapter
    internal lateinit var refreshLayout: SmartRefreshLayout
    internal lateinit var progressBar: ProgressBar
    private lateinit var postList: RecyclerView
    internal lateinit var emptyState: MixEmptyStateView
    internal lateinit var titleRow: ConstraintLayout
    internal lateinit var titleText: TextView
    internal lateinit var subtitleText: TextView
    internal lateinit var countText: TextView
    internal lateinit var loadingRow: LinearLayout
    /**
     * Makes initializeData run its body only once, so the state collector and the forced first
     * refresh are never started twice.
     */
    private var initialized = false
    /**
     * Snapshot of uiState.selectedPostId, taken each time openEditor launches the editor.
     */
    private var pendingPostId = ""
    /**
     * Id of the draft being edited. openEditor resets it to null for launches without a draft
     * extra, so a later editor result never applies the wrong draft.
     */
    private var pendingDraftId: String? = null
    /**
     * Set after any editor result, even a cancel, and cleared by onResume when it triggers the
     * reload.
     */
    private var pendingReload = false
    /**
     * Once true it stays true. finish uses it to tell the caller that content changed.
     */
    private var contentChanged = false
    /**
     * Dismissed by onBackRequested before the activity finishes, and always dismissed and cleared
     * in onDestroy.
     */
    internal var bottomSheet: BottomSheetDialog? = null
    /**
     * Holds at most one confirmation dialog. showConfirmation replaces it, and that dialog's
     * dismiss listener clears it.
     */
    private var confirmDialog: Dialog? = null
    /**
     * True from the confirm tap until the operation returns. While set, back, cancel and new
     * confirmations are ignored.
     */
    internal var actionInProgress = false
    /**
     * Local snapshot that all the gates read (actionType, loading, loadingMore, items,
     * selectedPostId). initializeData replaces it with the view model's current value.
     */
    internal var uiState = MixSquareMineState("", "")
    /**
     * The result code is ignored and only the session is checked afterwards. If the user is still
     * logged out, the screen closes instead of loading.
     */
    private val loginLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (UserSession.isLoggedIn()) initializeData() else finish()
    }
    /**
     * On RESULT_OK the draft id is copied into a local first, so the coroutine applies the id that
     * was current when the result arrived. pendingReload is set whatever the result.
     */
    private val editor = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (it.resultCode == RESULT_OK) {
            contentChanged = true
            val draftId = pendingDraftId
            lifecycleScope.launch { viewModel.applySavedDraft(draftId) }
        }
        pendingReload = true
    }

    /**
     * Builds the UI, routes system back through onBackRequested, and then either loads data or
     * asks the user to log in.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Draws edge to edge. The insets listener further down pads only the content column, so
        // the night-sky background still fills the whole screen.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = Color.parseColor("#03050D")
        // The root FrameLayout stacks the background view under the content column.
        val root = FrameLayout(this).apply {
            addView(NightSkyBackgroundView(this@MixSquareMineActivity, null).apply { setVariant(NightSkyVariant.NO_MOON) }, FrameLayout.LayoutParams(-1, -1))
            val content = LinearLayout(this@MixSquareMineActivity).apply {
                orientation = LinearLayout.VERTICAL
                // Header row, 76dp tall: back button, a weighted title block that takes the
                // remaining width, and the publish button.
                addView(LinearLayout(context).apply {
                    orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                    setPadding(Ui.dp(18), 0, Ui.dp(18), 0)
                    addView(AppBackButton(context, null).apply { setOnClickListener { onBackRequested() } }, LinearLayout.LayoutParams(Ui.dp(44), Ui.dp(44)))
                    addView(LinearLayout(context).apply {
                        orientation = LinearLayout.VERTICAL
                        addView(TextView(context).also { Ui.setTitleStyle(it, R.string.mix_square_mine_title, 21f) })
                        addView(TextView(context).apply {
                            Ui.setCaptionStyle(this, R.string.mix_square_mine_subtitle, 10f, "#7F90A8"); maxLines = 1; ellipsize = TextUtils.TruncateAt.END
                        }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = Ui.dp(3) })
                    }, LinearLayout.LayoutParams(0, -2, 1f).apply { marginStart = Ui.dp(12); marginEnd = Ui.dp(10) })
                    // The publish button opens the editor without a draft extra, so openEditor
                    // clears pendingDraftId for this launch.
                    addView(RimAnimatedButton(context).apply {
                        minimumWidth = Ui.dp(68); minimumHeight = Ui.dp(48); isClickable = true; isFocusable = true
                        contentDescription = getString(R.string.mix_square_publish)
                        addView(TextView(context).apply { text = "+"; setTextColor(0xFFF8F7FB.toInt()); textSize = 16f; includeFontPadding = false; gravity = Gravity.CENTER; typeface = android.graphics.Typeface.create("sans-serif-medium", android.graphics.Typeface.NORMAL) }, LinearLayout.LayoutParams(-2, -2).apply { marginEnd = Ui.dp(5) })
                        addView(TextView(context).apply { setText(R.string.mix_square_publish); setTextColor(0xFFF8F7FB.toInt()); textSize = 11f; includeFontPadding = false; gravity = Gravity.CENTER; maxLines = 1; typeface = android.graphics.Typeface.create("sans-serif-medium", android.graphics.Typeface.NORMAL) }, LinearLayout.LayoutParams(-2, -2))
                        setRimAnimationEnabled(true)
                        setOnTouchListener(TouchHandler(4))
                        setOnClickListener { openEditor(Intent(this@MixSquareMineActivity, MixSquarePublishActivity::class.java)) }
                    }, LinearLayout.LayoutParams(-2, Ui.dp(48)))
                }, LinearLayout.LayoutParams(-1, Ui.dp(76)))
                // Summary card with the post count, the title row and a caption on the right.
                addView(LinearLayout(context).apply {
                    orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                    setPadding(Ui.dp(18), 0, Ui.dp(12), 0); background = Ui.gradientBackground("#8F0B172C", "#2EFFFFFF", 20f); elevation = Ui.dp(6).toFloat()
                    addView(LinearLayout(context).apply {
                        orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_VERTICAL
                        addView(TextView(context).apply { text = "0"; textSize = 23f; setTextColor(Color.parseColor("#F7F3EE")); typeface = android.graphics.Typeface.create(Typeface.DEFAULT, android.graphics.Typeface.BOLD); includeFontPadding = false }.also { countText = it }, LinearLayout.LayoutParams(-2, -2))
                        addView(TextView(context).apply { Ui.setCaptionStyle(this, R.string.mix_square_mine_count, 10f, "#7F90A8") }, LinearLayout.LayoutParams(-2, -2).apply { topMargin = Ui.dp(2) })
                    }, LinearLayout.LayoutParams(-2, -1))
                    // The text block and the arrow form a packed horizontal chain with bias 0, so
                    // they sit together at the start. constrainedWidth lets a long title ellipsize
                    // instead of pushing the arrow out of the row.
                    addView(ConstraintLayout(context).apply {
                        val textId = View.generateViewId()
                        val arrowId = View.generateViewId()
                        addView(LinearLayout(context).apply {
                            id = textId
                            orientation = LinearLayout.VERTICAL
                            addView(TextView(context).apply {
                                textSize = 23f
                                setTextColor(Color.parseColor("#F7F3EE"))
                                typeface = Typeface.create(Typeface.DEFAULT, android.graphics.Typeface.BOLD)
                                includeFontPadding = false
                                maxLines = 1
                            }.also { titleText = it }, LinearLayout.LayoutParams(-2, -2))
                            addView(TextView(context).apply {
                                textSize = 9f
                                setTextColor(Color.parseColor("#7F90A8"))
                                includeFontPadding = false
                                maxLines = 1
                                ellipsize = TextUtils.TruncateAt.END
                            }.also { subtitleText = it }, LinearLayout.LayoutParams(-2, -2).apply { topMargin = Ui.dp(2) })
                        }, ConstraintLayout.LayoutParams(-2, -2).apply {
                            startToStart = ConstraintLayout.LayoutParams.PARENT_ID
                            endToStart = arrowId
                            topToTop = ConstraintLayout.LayoutParams.PARENT_ID
                            bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
                            constrainedWidth = true
                            horizontalChainStyle = ConstraintLayout.LayoutParams.CHAIN_PACKED
                            horizontalBias = 0f
                        })
                        addView(FrameLayout(context).apply {
                            id = arrowId
                            isFocusable = true
                            contentDescription = getString(R.string.mine)
                            val outValue = TypedValue()
                            context.theme.resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, outValue, true)
                            setBackgroundResource(outValue.resourceId)
                            addView(ImageView(context).apply {
                                setImageResource(R.drawable.ic_arrow_right)
                                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                            }, FrameLayout.LayoutParams(Ui.dp(15), Ui.dp(15), Gravity.CENTER))
                            // Like the publish button, the arrow opens the editor with no draft or
                            // post extra.
                            setOnClickListener { openEditor(Intent(this@MixSquareMineActivity, MixSquarePublishActivity::class.java)) }
                        }, ConstraintLayout.LayoutParams(Ui.dp(32), Ui.dp(32)).apply {
                            startToEnd = textId
                            endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
                            topToTop = ConstraintLayout.LayoutParams.PARENT_ID
                            bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
                            marginStart = Ui.dp(3)
                        })
                        // Starts INVISIBLE rather than GONE, so it keeps its weighted share of the
                        // card's width while hidden.
                        visibility = View.INVISIBLE
                    }.also { titleRow = it }, LinearLayout.LayoutParams(0, -1, 1f).apply { marginStart = Ui.dp(20); marginEnd = Ui.dp(8) })
                    addView(TextView(context).apply { Ui.setCaptionStyle(this, R.string.mix_square_mine_drafts_rejected, 10f, "#7F90A8"); importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO }, LinearLayout.LayoutParams(-2, -1))
                }, LinearLayout.LayoutParams(-1, Ui.dp(66)).apply { leftMargin = Ui.dp(18); rightMargin = Ui.dp(18); topMargin = Ui.dp(2); bottomMargin = Ui.dp(8) })
                addView(FrameLayout(context).apply {
                    // Every adapter callback first checks that uiState.actionType is empty, so
                    // taps do nothing while an action is running.
                    adapter = MixSquareMineAdapter(
                        onDraftClick = { draft ->
                            if (uiState.actionType.isEmpty()) {
                                // Set before openEditor, which keeps the id because this intent
                                // carries the draft extra.
                                pendingDraftId = draft.draftId
                                openEditor(Intent(this@MixSquareMineActivity, MixSquarePublishActivity::class.java).putExtra("mix_square.publish.draft", draft))
                            }
                        },
                        onDraftDelete = { draft ->
                            if (uiState.actionType.isEmpty()) {
                                // Passing a null success message means a successful delete shows
                                // no toast. Only a failure gives feedback.
                                showConfirmation(
                                    titleRes = R.string.mix_square_draft_confirm_title,
                                    messageRes = R.string.mix_square_draft_overwrite_message,
                                    actionLabelRes = R.string.mix_square_draft_delete,
                                    destructive = true,
                                    successMessageRes = null,
                                    failureMessageRes = R.string.mix_square_draft_delete_failed
                                ) { viewModel.mineStore.deleteDraft(draft.draftId) }
                            }
                        },
                        onPostClick = { post ->
                            if (uiState.actionType.isEmpty() && post.status.uppercase(Locale.ROOT) !in setOf("ADMIN_TAKEN_DOWN", "DELETED")) {
                                // The status is upper-cased with Locale.ROOT before the check, so
                                // a post with status "deleted" or "Admin_Taken_Down" is also left
                                // unopened.
                                openEditor(Intent(this@MixSquareMineActivity, MixSquarePublishActivity::class.java).putExtra("mix_square.publish.post_id", post.postId))
                            }
                        },
                        onPostActionClick = PostMoreHandler(this@MixSquareMineActivity)
                    )
                    // GridLayoutManager with a span count of 1 lays the list out as a single
                    // column.
                    postList = RecyclerView(context).apply {
                        id = R.id.mix_square_recycler_view; clipToPadding = false; overScrollMode = View.OVER_SCROLL_IF_CONTENT_SCROLLS
                        setPadding(Ui.dp(18), Ui.dp(8), Ui.dp(18), Ui.dp(28))
                        adapter = this@MixSquareMineActivity.adapter
                        layoutManager = GridLayoutManager(context, 1)
                        addItemDecoration(GridSpacingDecoration())
                        addOnScrollListener(object : RecyclerView.OnScrollListener() {
                            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                                val lm = recyclerView.layoutManager as? GridLayoutManager
                                // Loads more when scrolling down and the last visible position is
                                // within three of the end. For example, with 20 items, reaching
                                // position 17 triggers a load. Each further scroll event in that
                                // zone launches loadMore again.
                                if (dy > 0 && lm != null && lm.findLastVisibleItemPosition() >= this@MixSquareMineActivity.adapter.itemCount - 3) lifecycleScope.launch { viewModel.mineStore.loadMore() }
                            }
                        })
                    }
                    // Sits over the RecyclerView in the same FrameLayout, so the empty state and
                    // the list share the same area.
                    emptyState = MixEmptyStateView(context, null).apply { setBottomContentInsetPx(Ui.dp(24)) }
                    val listContainer = FrameLayout(context).apply { addView(postList, FrameLayout.LayoutParams(-1, -1)); addView(emptyState, FrameLayout.LayoutParams(-1, -1)) }
                    refreshLayout = SmartRefreshLayout(context).apply {
                        // The layout's own load-more is turned off. Paging comes only from the
                        // scroll listener above.
                        id = R.id.mix_square_refresh_layout; setRefreshHeader(RefreshHandler(this@MixSquareMineActivity)); setEnableLoadMore(false)
                        setOnRefreshListener { requestRefresh() }; addView(listContainer, ViewGroup.LayoutParams(-1, -1))
                    }
                    addView(refreshLayout, FrameLayout.LayoutParams(-1, -1))
                    // A small bottom spinner that starts hidden. The loadingRow added next covers
                    // the whole list area.
                    addView(ProgressBar(context).apply { indeterminateTintList = ColorStateList.valueOf(-1); visibility = View.GONE }.also { progressBar = it }, FrameLayout.LayoutParams(Ui.dp(26), Ui.dp(26), Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL).apply { bottomMargin = Ui.dp(10) })
                    addView(LinearLayout(context).apply {
                        orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER
                        addView(ProgressBar(context).apply { indeterminateTintList = ColorStateList.valueOf(-1) }, LinearLayout.LayoutParams(Ui.dp(28), Ui.dp(28)))
                        addView(TextView(context).apply { Ui.setCaptionStyle(this, R.string.mix_square_loading, 12f, "#B2BECE") }, LinearLayout.LayoutParams(-2, -2).apply { marginStart = Ui.dp(12) })
                    }.also { loadingRow = it }, FrameLayout.LayoutParams(-1, -1))
                }, LinearLayout.LayoutParams(-1, 0, 1f))
            }
            addView(content, FrameLayout.LayoutParams(-1, -1))
            // Pads the content column by the status and navigation bar sizes, then returns the
            // insets without consuming them.
            ViewCompat.setOnApplyWindowInsetsListener(this) { _, insets ->
                val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
                content.setPadding(0, bars.top, 0, bars.bottom)
                insets
            }
        }
        setContentView(root)
        // Sends the system back gesture through the same gate as the on-screen back button.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) { override fun handleOnBackPressed() = onBackRequested() })
        if (UserSession.isLoggedIn()) initializeData() else loginLauncher.launch(LoginActivity.createIntent(this))
    }

    /**
     * While an action runs, back only shows a toast. Otherwise it closes the confirmation dialog
     * first, then the bottom sheet, and finishes the activity only when neither is showing.
     */
    private fun onBackRequested() {
        if (actionInProgress || uiState.actionType.isNotEmpty()) {
            Toast.makeText(this, R.string.mix_square_action_in_progress, Toast.LENGTH_SHORT).show()
            return
        }
        when {
            confirmDialog?.isShowing == true -> confirmDialog?.dismiss()
            bottomSheet?.isShowing == true -> bottomSheet?.dismiss()
            else -> finish()
        }
    }

    override fun onResume() {
        // Clears pendingReload before launching, so each return from the editor causes one
        // non-forced refresh.
        super.onResume(); if (pendingReload) { pendingReload = false; lifecycleScope.launch { viewModel.mineStore.refresh(forceRefresh = false) } }
    }

    /**
     * Only attaches a result when something changed. Otherwise the caller gets the activity's
     * default result.
     */
    override fun finish() { if (contentChanged) setResult(RESULT_OK, Intent().putExtra("mix_square.content_changed", true)); super.finish() }
    /**
     * Dismissing open dialogs before destruction avoids leaking their windows. Clearing the fields
     * drops the references.
     */
    override fun onDestroy() { bottomSheet?.dismiss(); confirmDialog?.dismiss(); bottomSheet = null; confirmDialog = null; super.onDestroy() }

    private fun initializeData() {
        if (initialized) return
        initialized = true
        // Seeded synchronously so the action and loading gates see real state before the first
        // collected emission arrives.
        uiState = viewModel.uiState.value
        // repeatOnLifecycle cancels collection when the activity drops below STARTED and restarts
        // it when the activity returns.
        lifecycleScope.launch { repeatOnLifecycle(Lifecycle.State.STARTED) { viewModel.uiState.collect(StateCollector(this@MixSquareMineActivity)) } }
        // Only this first load uses forceRefresh = true. Pull-to-refresh and reloads after the
        // editor pass false.
        lifecycleScope.launch { viewModel.mineStore.refresh(forceRefresh = true) }
    }

    private fun openEditor(intent: Intent) {
        // Does nothing while an action runs. pendingDraftId is cleared for launches without a
        // draft so it cannot leak into this launch's result.
        if (uiState.actionType.isNotEmpty()) return; if (!intent.hasExtra("mix_square.publish.draft")) pendingDraftId = null
        // Every launch is tagged with source "MINE", and the currently selected post id is
        // recorded before the editor starts.
        intent.putExtra("mix_square.publish.source", "MINE"); pendingPostId = uiState.selectedPostId; editor.launch(intent)
    }

    /**
     * If a pull arrives before initialization or during a load, the header is closed immediately
     * as unsuccessful with no delay, so the spinner does not hang.
     */
    private fun requestRefresh() {
        if (!initialized || uiState.loading || uiState.loadingMore) {
            if (refreshLayout.state == RefreshState.Refreshing) { refreshLayout.finishRefresh(0, false, null) }
            return
        }
        lifecycleScope.launch {
            val success = viewModel.mineStore.refresh(forceRefresh = false)
            // The network-error toast appears only when items are already on screen. A failed
            // refresh of an empty list shows no toast.
            if (!success && uiState.items.isNotEmpty()) {
                Toast.makeText(this@MixSquareMineActivity, R.string.mix_square_network_error, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Builds a two-button confirmation dialog in code. The given suspend operation runs only after
     * confirm is tapped, and its Boolean result decides whether the dialog closes or resets.
     */
    internal fun showConfirmation(
        titleRes: Int,
        messageRes: Int,
        actionLabelRes: Int,
        destructive: Boolean,
        successMessageRes: Int?,
        failureMessageRes: Int,
        operation: suspend () -> Boolean
    ) {
        // Refuses to open while another operation or action is running.
        if (actionInProgress || uiState.actionType.isNotEmpty()) return
        val dialog = Dialog(this)
        // Any previous dialog is dismissed before the new one becomes confirmDialog.
        confirmDialog?.dismiss()
        confirmDialog = dialog
        val cancelButton = TextView(this).apply {
            setText(R.string.cancel)
            textSize = 13f
            setTextColor(Color.parseColor("#F7F3EE"))
            typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
            gravity = Gravity.CENTER
            includeFontPadding = false
            isClickable = true
            isFocusable = true
            background = Ui.gradientBackground("#0EFFFFFF", "#2EFFFFFF", 24f)
        }
        val confirmText = TextView(this).apply {
            this.setText(actionLabelRes)
            textSize = 13f
            // Destructive actions use the reddish text color. The progress tint and border stroke
            // below follow the same flag.
            val confirmTextColor = if (destructive) "#E6A4A9" else "#F7F3EE"
            setTextColor(Color.parseColor(confirmTextColor))
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            gravity = Gravity.CENTER
            includeFontPadding = false
        }
        val confirmProgress = ProgressBar(this).apply {
            val confirmProgressColor = if (destructive) "#E6A4A9" else "#F7F3EE"
            indeterminateTintList = ColorStateList.valueOf(Color.parseColor(confirmProgressColor))
            visibility = View.GONE
        }
        val confirmButton = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
            isClickable = true
            isFocusable = true
            val confirmStroke = if (destructive) "#9EE6A4A9" else "#4DFFFFFF"
            background = Ui.gradientBackground("#0EFFFFFF", confirmStroke, 24f)
            addView(confirmProgress, LinearLayout.LayoutParams(Ui.dp(17), Ui.dp(17)).apply { marginEnd = Ui.dp(7) })
            addView(confirmText, LinearLayout.LayoutParams(-2, -2))
        }
        dialog.setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(Ui.dp(20), Ui.dp(24), Ui.dp(20), Ui.dp(20))
            background = Ui.gradientBackground("#D6081326", "#61FFFFFF", 26f)
            elevation = Ui.dp(12).toFloat()
            addView(TextView(context).apply { Ui.setTitleStyle(this, titleRes, 19f); gravity = Gravity.CENTER }, LinearLayout.LayoutParams(-1, -2))
            addView(TextView(context).apply { Ui.setCaptionStyle(this, messageRes, 12f, "#B2BECE"); gravity = Gravity.CENTER; setLineSpacing(Ui.dp(3).toFloat(), 1f) }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = Ui.dp(10) })
            addView(LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                addView(cancelButton, LinearLayout.LayoutParams(0, Ui.dp(48), 1f))
                addView(confirmButton, LinearLayout.LayoutParams(0, Ui.dp(48), 1f).apply { marginStart = Ui.dp(10) })
            }, LinearLayout.LayoutParams(-1, Ui.dp(48)).apply { topMargin = Ui.dp(22) })
        })
        // Outside taps do not close the dialog. Key events go to DialogKeyListener.
        dialog.setCanceledOnTouchOutside(false)
        dialog.setOnKeyListener(DialogKeyListener(this, dialog))
        // Cancel is ignored while the operation runs, so the dialog cannot be closed mid-operation
        // from this button.
        cancelButton.setOnClickListener { if (!actionInProgress) dialog.dismiss() }
        confirmButton.setOnClickListener {
            if (actionInProgress) return@setOnClickListener
            // Buttons are disabled and the label is swapped for a loading text before the
            // coroutine starts, so a second tap cannot start the operation twice.
            actionInProgress = true
            cancelButton.isEnabled = false
            confirmButton.isEnabled = false
            cancelButton.alpha = 0.55f
            confirmProgress.visibility = View.VISIBLE
            confirmText.setText(R.string.mix_square_mine_action_loading)
            // Launched in lifecycleScope, so the operation is cancelled if the activity is
            // destroyed.
            lifecycleScope.launch { runConfirmedOperation(operation, successMessageRes, dialog, cancelButton, confirmButton, confirmProgress, confirmText, actionLabelRes, failureMessageRes) }
        }
        // The identity check stops a replaced dialog's delayed dismiss callback from clearing the
        // newer dialog held in confirmDialog.
        dialog.setOnDismissListener { if (confirmDialog === dialog) confirmDialog = null }
        dialog.show()
        dialog.window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            attributes = attributes.apply { dimAmount = 0.66f }
            // Width is the smaller of screen width minus 44dp and 420dp. For example, a 1080px
            // screen at density 3 gives min(1080-132, 1260) = 948px. Height wraps content.
            setLayout(minOf(resources.displayMetrics.widthPixels - Ui.dp(44), Ui.dp(420)), -2)
        }
    }

    /**
     * Runs the confirmed operation, then either closes the dialog on success or restores its
     * controls on failure.
     */
    private suspend fun runConfirmedOperation(
        operation: suspend () -> Boolean,
        successMessageRes: Int?,
        dialog: Dialog,
        cancelButton: TextView,
        confirmButton: LinearLayout,
        confirmProgress: ProgressBar,
        confirmText: TextView,
        actionLabelRes: Int,
        failureMessageRes: Int
    ) {
        val success = operation()
        // Cleared before branching, so both the success and failure paths unlock back navigation
        // and new dialogs.
        actionInProgress = false
        if (!success) {
            // Controls are restored and the failure toast is shown only if the dialog is still on
            // screen. A dialog that is already gone is left alone.
            if (dialog.isShowing) {
                cancelButton.isEnabled = true
                confirmButton.isEnabled = true
                cancelButton.alpha = 1f
                confirmProgress.visibility = View.GONE
                confirmText.setText(actionLabelRes)
                Toast.makeText(this@MixSquareMineActivity, failureMessageRes, Toast.LENGTH_SHORT).show()
            }
            return
        }
        // Success marks contentChanged, shows the optional toast and dismisses the dialog, which
        // clears confirmDialog through its dismiss listener.
        contentChanged = true
        successMessageRes?.let { Toast.makeText(this@MixSquareMineActivity, it, Toast.LENGTH_SHORT).show() }
        dialog.dismiss()
    }

    fun showPostConfirmation(post: MixSquarePostDto, action: MixSquareMineAction) {
        // Only DELETE counts as destructive. Every other action gets the republish titles, labels
        // and messages.
        val destructive = action == MixSquareMineAction.DELETE
        showConfirmation(
            titleRes = if (destructive) R.string.mix_square_delete_confirm_title else R.string.mix_square_republish_confirm_title,
            messageRes = if (destructive) R.string.mix_square_delete_confirm_message else R.string.mix_square_republish_confirm_message,
            actionLabelRes = if (destructive) R.string.delete else R.string.mix_square_republish,
            destructive = destructive,
            successMessageRes = if (destructive) R.string.mix_square_delete_success else R.string.mix_square_republish_action_success,
            failureMessageRes = if (destructive) R.string.mix_square_delete_failed else R.string.mix_square_republish_action_failed
        ) { viewModel.mineStore.performAction(post.postId, action) }
    }

    /**
     * Round icon button. An active button gets the reddish stroke, and the rotation is applied to
     * the icon only, not the frame.
     */
    private fun createIconButton(iconRes: Int, sizeDp: Int, description: String, active: Boolean, rotation: Float, action: () -> Unit): FrameLayout {
        val stroke = if (active) "#94E6A4A9" else "#4DFFFFFF"
        return FrameLayout(this).apply {
            isClickable = true; isFocusable = true; contentDescription = description; background = Ui.gradientBackground("#0EFFFFFF", stroke, 29f)
            addView(ImageView(context).apply {
                setImageResource(iconRes); scaleType = ImageView.ScaleType.CENTER_INSIDE; setRotation(rotation); importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO }, FrameLayout.LayoutParams(Ui.dp(sizeDp), Ui.dp(sizeDp), Gravity.CENTER))
            setOnClickListener { action() }
        }
    }

    /**
     * Republishes without a dialog and without setting actionInProgress. The toast is chosen from
     * the view model's state after the action finishes.
     */
    fun performRepublish(post: MixSquarePostDto) {
        lifecycleScope.launch {
            val success = viewModel.mineStore.performAction(post.postId, MixSquareMineAction.REPUBLISH)
            if (success) contentChanged = true
            val updatedPost = viewModel.uiState.value.posts.firstOrNull { it.postId == post.postId }
            val message = if (success) {
                // The updated post is looked up by id, and its status must equal "PUBLISHED"
                // exactly. If the post is missing or has any other status, a successful call shows
                // the asset-issue message.
                getString(if (updatedPost?.status == "PUBLISHED") R.string.mix_square_republish_success else R.string.mix_square_republish_asset_issue)
            } else {
                // A non-blank error message from the state is shown as is. A null or blank one
                // falls back to the generic failure text.
                viewModel.uiState.value.errorMessage?.takeIf { it.isNotBlank() }
                    ?: getString(R.string.mix_square_republish_failed)
            }
            Toast.makeText(this@MixSquareMineActivity, message, Toast.LENGTH_SHORT).show()
        }
    }

}
