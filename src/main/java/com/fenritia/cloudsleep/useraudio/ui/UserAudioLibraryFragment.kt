/*
 * Runs the user audio tab. onViewCreated stacks the upload entry row above the list, then wires
 * pull to refresh, the back press and the naming dialog's result, and while the view is started it
 * follows the outbox rows of the current cache uid. A refresh records the identity it ran for and
 * puts viewModel.sync into a syncing state, then into IDLE or ERROR once the request ends.
 * updateSyncTopBar shows that state in the top bar unless uploads are active, in which case
 * updateOutboxView shows the upload count instead. Picked files are inspected and, once named in
 * the dialog, are submitted for the account signed in at that moment. Most updates end in
 * renderRepositoryState, which picks the message over the list and decides whether the upload
 * entry row exists.
 */
package com.fenritia.cloudsleep.useraudio.ui

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelLazy
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import com.fenritia.cloudsleep.R
import com.fenritia.cloudsleep.databinding.FragmentSoundTabBinding
import com.fenritia.cloudsleep.main.like.RefreshHandler
import com.fenritia.cloudsleep.models.AudioItemBean
import com.fenritia.cloudsleep.models.AudioKey
import com.fenritia.cloudsleep.service.AudioConflictManager
import com.fenritia.cloudsleep.service.SoundsSharedAudioViewModel
import com.fenritia.cloudsleep.session.AccountIdentitySnapshot
import com.fenritia.cloudsleep.useraudio.data.UserAudioContent
import com.fenritia.cloudsleep.useraudio.data.UserAudioIdentity
import com.fenritia.cloudsleep.useraudio.data.remote.UserAudioAssetDto
import com.fenritia.cloudsleep.useraudio.data.remote.UserAudioAssetStatus
import com.fenritia.cloudsleep.useraudio.data.remote.UserAudioRemoteDataSource
import com.fenritia.cloudsleep.useraudio.selection.SelectionNameValidator
import com.fenritia.cloudsleep.useraudio.selection.UserAudioSelection
import com.fenritia.cloudsleep.useraudio.selection.UserAudioSelectionHandler
import com.fenritia.cloudsleep.useraudio.upload.UploadDatabases
import com.fenritia.cloudsleep.useraudio.upload.UploadQueue
import common.MixSquareStyles
import uikit.themedContext
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch
import outbox.OutboxStates
import useraudiostore.UploadTask
import kotlin.jvm.internal.Ref.FloatRef

/**
 * The "my audio" tab of the sound library and the sleep sound picker: the signed-in account's own
 * audio from the server (pull to refresh; a tap plays it alone or into the mix; a long press renames
 * or deletes it), the upload entry and the uploads in the outbox (a tap cancels one, or retries a
 * failed one; the summary above cancels all). A signed-out user is asked to sign in.
 */
@OptIn(ExperimentalCoroutinesApi::class)
class UserAudioLibraryFragment : Fragment() {
    /** Whether the tab is the one shown; the hosts set it as they select and leave the tab. */
    var visibleToUser = false
    /**
     * Alias of visibleToUser with explicit JVM accessor names, so callers see isShownToUser and
     * setShownToUser; it holds no state of its own.
     */
    var isVisibleToUser: Boolean
        @JvmName("isShownToUser") get() = visibleToUser
        @JvmName("setShownToUser") set(value) { visibleToUser = value }

    /**
     * Set in onViewCreated and cleared in onDestroyView, so null means there is no view; every use
     * in this class goes through a safe call.
     */
    var uploadEntryAdapter: UserAudioUploadEntryAdapter? = null
    val selectionAdapter: UserAudioUploadEntryAdapter? get() = uploadEntryAdapter

    /**
     * Registered with the view lifecycle owner, so the dispatcher drops it along with the view.
     * updateOutboxView enables it only while uploads are active and the tab is shown.
     */
    var backPressedCallback: UserAudioLibraryFragmentBackPressedCallback? = null
    val backCallback: UserAudioLibraryFragmentBackPressedCallback? get() = backPressedCallback

    /**
     * LazyThreadSafetyMode.NONE means no locking, so the first access has to come from a single
     * thread; the view model below is created through this owner.
     */
    private val owner by lazy(LazyThreadSafetyMode.NONE) { OwnerProducer(FragmentSelfProducer(this))() }
    val viewModel: UserAudioLibraryViewModel by ViewModelLazy(
        UserAudioLibraryViewModel::class,
        OwnerViewModelStoreProducer(lazy { owner }),
        OwnerViewModelFactoryProducer(this, lazy<ViewModelStoreOwner> { owner }),
        OwnerCreationExtrasProducer(null, lazy<ViewModelStoreOwner> { owner }),
    )
    /**
     * render reads the playing tracks from this view model, and removeFromLibrary stops them
     * through it.
     */
    val sharedAudioViewModel: SoundsSharedAudioViewModel by ViewModelLazy(
        SoundsSharedAudioViewModel::class,
        ActivityViewModelStoreProducer(this),
        ActivityViewModelFactoryProducer(this),
        ActivityCreationExtrasProducer(null, this),
    )
    val audioConflictManager: AudioConflictManager by ViewModelLazy(
        AudioConflictManager::class,
        ActivityViewModelStoreProducer(this),
        ActivityViewModelFactoryProducer(this),
        ActivityCreationExtrasProducer(null, this),
    )

    /**
     * Function-style aliases of the properties; batchViewModel creates the selection handler on
     * its first call.
     */
    fun viewModel() = viewModel
    fun batchViewModel() = selectionHandler.value
    val repository get() = viewModel.repository
    fun repository() = repository

    val api = UserAudioRemoteDataSource()
    val userAudioApi = lazy { api }
    /**
     * These need requireContext, so they are lazy or getters; touching them before the fragment is
     * attached throws. outboxDao is looked up again on every access.
     */
    val uploadQueue by lazy { UploadQueue(requireContext()) }
    val uploadManager get() = uploadQueue
    val selectionHandler = lazy { UserAudioSelectionHandler(requireContext()) }
    val outboxDao get() = UploadDatabases.outboxDao(requireContext())

    /**
     * lateinit: reading it before onCreateView throws, which is why the view methods first check
     * view == null.
     */
    lateinit var binding: FragmentSoundTabBinding
    fun requireBinding() = binding
    /**
     * Created with the fragment, so one adapter outlives each view. Its three callbacks handle
     * taps on outbox rows, taps on assets and long presses on assets.
     */
    val adapter = UserAudioListAdapter(::onUploadClick, ::onAudioClick, ::onAudioLongClick)

    /**
     * Registered at construction, which the Activity Result API requires before the fragment is
     * created. Whatever the login screen returns, the list is forced to reload.
     */
    val loginLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { refresh(true) }
    /**
     * Opens the system document picker for several files; a cancelled pick arrives as an empty
     * list, which onPicked ignores.
     */
    private val pickLauncher = registerForActivityResult(ActivityResultContracts.OpenMultipleDocuments(), ::onPicked)

    /** A guidance shown over the list; this version shows none. */
    class Guidance(var showingGuidance: Boolean)
    /**
     * Never assigned in this class, so the guidance checks here and in the back callback see null
     * unless a caller sets it.
     */
    var inviteeList: Guidance? = null

    /**
     * Blocks a second cancel-all while one is under way; it is set in cancelActiveUploads.
     */
    var cancelling = false
    /**
     * Allows one outbox row action at a time; onUploadClick ignores taps while this job is active.
     */
    var outboxJob: Job? = null
    /**
     * Allows one asset operation at a time; long presses are ignored while this job is active.
     */
    var assetJob: Job? = null
    /**
     * Set when picked files begin inspection; handleUploadEntryAction opens no picker while it is
     * true.
     */
    var loading = false
    /**
     * True when the running refresh came from a pull gesture; setRefreshing(false) clears it.
     */
    var refreshPending = false
    /**
     * The identity the last refresh ran for. onResume, refresh and session events reload when the
     * repository reports a different one.
     */
    var currentIdentity: UserAudioIdentity? = null
    /**
     * Reset to -1 each time a view is created.
     */
    var firstRenderAt = -1L
    var isInitialLoad = true
    var hasInitializedSync = false
    /**
     * The number of active outbox rows at the last updateOutboxView. While it is above zero, the
     * top bar shows uploads and a tap on it cancels them.
     */
    var outboxUploadingCount = 0
    var outboxSyncReminded = false
    var outboxMetaMatch = true
    var activeServices = 0
    /**
     * The latest outbox rows for the current cache uid; the list is empty when there is no uid.
     */
    private var outboxItems: List<UploadTask> = emptyList()
    /**
     * The last sync state given to updateSyncTopBar. It is replayed when uploads finish, so the
     * top bar goes back to the sync text.
     */
    private var lastSync: SyncUiState? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentSoundTabBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        firstRenderAt = -1L
        // A tap on the entry row runs handleUploadEntryAction through a function-reference object.
        val entry = UserAudioUploadEntryAdapter { UserAudioLibraryFragmentHandleUploadEntryAction(this)() }
        uploadEntryAdapter = entry
        binding.soundList.layoutManager = LinearLayoutManager(requireContext())
        // ConcatAdapter puts the single entry row above the outbox and asset rows.
        binding.soundList.adapter = ConcatAdapter(entry, adapter)
        binding.soundList.addOnItemTouchListener(
            PullToRefreshTouchListener(FloatRef(), FloatRef(), binding.soundList.parent, ViewConfiguration.get(requireContext()).scaledTouchSlop),
        )
        binding.swipeRefresh.setRefreshHeader(RefreshHandler(requireContext()))
        binding.swipeRefresh.setEnableRefresh(true)
        // A pull skips refresh's checks and always reloads.
        binding.swipeRefresh.setOnRefreshListener { requestRefresh(fromPull = true) }
        binding.readTxtEr.setOnClickListener { UserAudioLibraryFragmentPrimaryAction(this)() }
        binding.readTxtStatusInfo.setOnClickListener {
            // A tap on the status line cancels only while uploads run; otherwise the line shows
            // sync text and the tap does nothing.
            if (outboxUploadingCount > 0) UserAudioLibraryFragmentCancelActiveUploads(this)()
        }
        backPressedCallback = UserAudioLibraryFragmentBackPressedCallback(this).also {
            requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, it)
        }
        // Fragment results are delivered only while the view lifecycle is at least STARTED, and
        // the listener is removed along with the view.
        childFragmentManager.setFragmentResultListener(UserAudioBatchNamingDialogFragment.REQUEST_KEY, viewLifecycleOwner) { _, result ->
            onNamesConfirmed(result)
        }
        val scope = viewLifecycleOwner.lifecycleScope
        scope.launch { observeStateBlock() }
        scope.launch { observeStateEvents() }
        // repeatOnLifecycle cancels these collectors when the view stops and relaunches them on
        // start, so nothing renders while the view is stopped.
        scope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                launch { collectRepositoryState() }
                launch { collectSessionEvents() }
                launch { collectSelectionState() }
                launch {
                    // flatMapLatest drops the previous account's outbox flow when the cache uid
                    // changes; with no uid, the outbox is shown as empty.
                    viewModel.currentCacheUid.distinctUntilChanged()
                        .flatMapLatest { uid -> uid?.let { outboxDao.outboxMetaItemsFlow(it) } ?: flowOf(emptyList()) }
                        .collect { items ->
                            outboxItems = items
                            updateOutboxView()
                        }
                }
            }
        }
        // Each new view starts with a forced load.
        refresh(true)
    }

    override fun onResume() {
        super.onResume()
        // Hosted on its own (not as a page of a host), the tab is shown whenever it is resumed.
        if (parentFragment == null) visibleToUser = true
        // Entry animations follow whether the tab is shown.
        uploadEntryAdapter?.setAnimationsEnabled(visibleToUser)
        // Reloads if the signed-in account changed while the tab was away.
        if (repository.currentIdentity() != currentIdentity) refresh(true)
    }

    override fun onDestroyView() {
        uploadEntryAdapter = null
        backPressedCallback = null
        super.onDestroyView()
    }

    /** Shown when this fragment and each parent is shown. */
    fun resolveVisibleToUser(): Boolean {
        // Walks up the parent chain: any hidden fragment in it means the tab is not shown, and
        // otherwise the answer is whether this fragment is resumed.
        var fragment: Fragment? = this
        while (fragment != null) {
            if (fragment.isHidden) return false
            fragment = fragment.parentFragment
        }
        return isResumed
    }

    fun onTabSelected() {
        visibleToUser = true
        uploadEntryAdapter?.setAnimationsEnabled(true)
        // A non-forced refresh reloads only when no library is loaded yet or the account has
        // changed.
        refresh(false)
    }

    fun onRefreshRequested() {
        onTabSelected()
        // Marks the tab as shown, then forces a reload.
        refresh(true)
    }

    /** Loads the list again when [force] or when none is shown yet. */
    fun refresh(force: Boolean) {
        // Without a view there is no binding to render into, so the call does nothing.
        if (view == null) return
        // There are three triggers: a forced call, no library loaded yet, or a signed-in identity
        // that differs from the one the last refresh ran for.
        if (force || repository.state.value.state == null || repository.currentIdentity() != currentIdentity) {
            requestRefresh(fromPull = false)
        }
    }

    private fun requestRefresh(fromPull: Boolean) {
        if (view == null) return
        // Captured now, so the request works with this view's binding even if the view is replaced
        // while it runs.
        val refreshBinding = binding
        val identity = repository.currentIdentity()
        // Recorded before the request starts, so refresh(false) calls for the same account made
        // while it runs start no second load.
        currentIdentity = identity
        refreshPending = fromPull
        // INITIAL_SYNCING is used only when no library has been loaded yet.
        viewModel.sync.value = if (repository.state.value.state == null) SyncUiState.INITIAL_SYNCING else SyncUiState.SYNCING
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                requestRefreshState(identity, allowIdentityRefresh = true, refreshBinding = refreshBinding)
            } finally {
                val content = repository.state.value
                // This also runs on failure or cancellation. A signed-out state ends IDLE, a
                // failed load ends ERROR, and anything else ends IDLE.
                viewModel.sync.value = when {
                    content.owner == null -> SyncUiState.IDLE
                    content.failed -> SyncUiState.ERROR
                    else -> SyncUiState.IDLE
                }
            }
        }
    }

    fun setRefreshing(busy: Boolean) {
        if (view == null) return
        if (busy) {
            // busy asks swipeRefresh to show refreshing; false finishes it and clears the pull
            // flag.
            binding.swipeRefresh.autoRefresh()
        } else {
            refreshPending = false
            binding.swipeRefresh.finishRefresh()
        }
    }

    /**
     * Primary-action taps are ignored unless this is true.
     */
    fun isContentVisible() = view != null && visibleToUser

    /** The upload entry: sign in first, then the file picker while the account may upload. */
    fun handleUploadEntryAction() {
        HandleUploadEntryAction(this)()
        val content = repository.state.value
        // A signed-out user is sent to sign in first; the login launcher's callback then forces a
        // reload.
        if (content.owner == null) {
            loginLauncher.launch(common.MixSquareText.loginIntent(requireContext()))
            return
        }
        when (uploadEntryState(content)) {
            UserAudioUploadEntryState.UNAVAILABLE -> toast(getString(R.string.user_audio_upload_unavailable))
            UserAudioUploadEntryState.FULL -> toast(getString(R.string.user_audio_quota_full))
            // No second picker opens while picked files are being inspected, and only audio MIME
            // types are offered.
            UserAudioUploadEntryState.AVAILABLE -> if (!loading) pickLauncher.launch(arrayOf("audio/*"))
        }
    }

    fun onPrimaryAction() = UserAudioLibraryFragmentPrimaryAction(this)()

    fun hideUploadOverlay() {
        inviteeList?.showingGuidance = false
    }

    fun dismissGuidance() {
        inviteeList?.showingGuidance = false
    }

    private fun onPicked(uris: List<android.net.Uri>) {
        // A cancelled picker returns an empty list.
        if (uris.isEmpty()) return
        val content = repository.state.value
        val identity = repository.currentIdentity() ?: return
        // The pick is dropped unless a library is loaded and it belongs to the account now signed
        // in.
        if (content.owner != identity || content.state == null) return
        // handleUploadEntryAction opens no picker while this is true.
        loading = true
        // These flags travel with the selection, so that persistable read grants can be requested
        // for the files that are kept.
        val flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
        viewLifecycleOwner.lifecycleScope.launch { inspectSelection(UserAudioSelection(uris, flags), content, identity) }
    }

    /** The naming dialog's answer: the named files go to the outbox of the account that picked them. */
    @Suppress("UNCHECKED_CAST", "DEPRECATION")
    private fun onNamesConfirmed(result: Bundle) {
        // If either list is missing or of another type, handling stops here and the files stay
        // kept in the selection handler.
        val uris = result.getSerializable(UserAudioBatchNamingDialogFragment.RESULT_URIS) as? List<String> ?: return
        val names = result.getSerializable(UserAudioBatchNamingDialogFragment.RESULT_NAMES) as? List<String> ?: return
        val identity = repository.currentIdentity() ?: return
        // Pairs uris with names by position: zip stops at the shorter list, and uris the handler
        // no longer keeps are left out.
        val items = selectionHandler.value.named(uris, names)
        viewLifecycleOwner.lifecycleScope.launch {
            submitNamedBatch(items, identity.userId)
            // This runs only after submitNamedBatch returns normally; until then the files stay
            // pending in the handler.
            selectionHandler.value.handedOver(items)
        }
    }

    fun cancelActiveUploads() {
        val identity = repository.currentIdentity() ?: return
        // Takes the active rows from the latest outbox snapshot.
        val active = outboxItems.filter { it.state in OutboxStates.active }
        // Only one cancel-all runs at a time, and none runs when nothing is active.
        if (cancelling || active.isEmpty()) return
        cancelling = true
        viewLifecycleOwner.lifecycleScope.launch { CancelActiveUploadsAction(active, this@UserAudioLibraryFragment, identity)(this) }
    }

    private fun onUploadClick(task: UploadTask) {
        // Only one row action runs at a time; taps made during one are ignored.
        if (outboxJob?.isActive == true) return
        // Active rows are cancelled and failed rows are retried; rows in other states do nothing.
        when (task.state) {
            in OutboxStates.active -> outboxJob = viewLifecycleOwner.lifecycleScope.launch { CancelOutboxAction(this@UserAudioLibraryFragment, task)(this) }
            OutboxStates.FAILED -> outboxJob = viewLifecycleOwner.lifecycleScope.launch {
                try {
                    uploadQueue.retry(task.outboxId)
                } finally {
                    // Cleared in finally, so a retry that fails does not block later taps.
                    outboxJob = null
                }
            }
        }
    }

    private fun onAudioClick(asset: UserAudioAssetDto, item: AudioItemBean) {
        // An asset that is being deleted cannot be played.
        if (asset.status == UserAudioAssetStatus.DELETING) return
        viewLifecycleOwner.lifecycleScope.launch { playAudioItem(item) }
    }

    /** Rename, delete and (for an audio the server failed to take) retry. */
    private fun onAudioLongClick(asset: UserAudioAssetDto, item: AudioItemBean) {
        val identity = repository.currentIdentity() ?: return
        // Long presses are ignored while an earlier rename, delete or retry runs.
        if (assetJob?.isActive == true) return
        // Retry appears only for FAILED assets. The chosen index maps back through this same list,
        // so the dialog items and the actions stay aligned.
        val actions = listOfNotNull(
            R.string.user_audio_action_rename,
            R.string.user_audio_action_delete,
            R.string.user_audio_action_retry.takeIf { asset.status == UserAudioAssetStatus.FAILED },
        )
        AlertDialog.Builder(requireContext().themedContext())
            .setTitle(asset.name)
            .setItems(actions.map { getString(it) }.toTypedArray()) { _, which ->
                when (actions[which]) {
                    // Rename asks for a validated name before any request is made.
                    R.string.user_audio_action_rename -> askName(asset) { name ->
                        runAsset(identity) { renameAsset(it, asset, name) }
                    }
                    // Delete asks for confirmation before anything is sent.
                    R.string.user_audio_action_delete -> AlertDialog.Builder(requireContext().themedContext())
                        .setMessage(getString(R.string.user_audio_delete_confirm, asset.name))
                        .setNegativeButton(R.string.rename_cancel, null)
                        .setPositiveButton(R.string.user_audio_action_delete) { _, _ ->
                            runAsset(identity, ConfirmDeleteAction(this, asset, item))
                        }
                        .show()
                    else -> runAsset(identity) { retryAsset(it, asset) }
                }
            }
            .show()
    }

    private fun askName(asset: UserAudioAssetDto, onName: (String) -> Unit) {
        val input = EditText(requireContext()).apply {
            id = android.R.id.edit
            setText(asset.name)
            // The field caps input at the same length that is used to trim the default names of
            // picked files.
            filters = arrayOf(android.text.InputFilter.LengthFilter(SelectionNameValidator.MAX_LENGTH))
        }
        val dialog = AlertDialog.Builder(requireContext().themedContext())
            .setTitle(R.string.user_audio_action_rename)
            .setView(input)
            .setNegativeButton(R.string.rename_cancel, null)
            .setPositiveButton(R.string.user_audio_batch_naming_confirm, null)
            .show()
        // Replaces the positive button's listener after show, so an invalid name keeps the dialog
        // open and shows the validator's message as the field error. Only a valid name dismisses
        // the dialog and reaches onName.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            val name = runCatching { SelectionNameValidator.validate(input.text.toString()) }.getOrElse {
                input.error = it.message
                return@setOnClickListener
            }
            dialog.dismiss()
            onName(name)
        }
    }

    private fun runAsset(identity: UserAudioIdentity, operation: suspend (UserAudioIdentity) -> Unit) {
        // The job is stored so that long presses are ignored while it runs; renderContent runs at
        // once, before the job finishes.
        assetJob = viewLifecycleOwner.lifecycleScope.launch { runAssetOperation(operation, identity) }
        renderContent()
    }

    /** Puts the account's list in place, and tells [onSync] how the sync with the server stands. */
    @SuppressLint("NotifyDataSetChanged")
    fun render(s: UserAudioLibraryUiState, outboxEmpty: Boolean, onSync: (SyncUiState) -> Unit) {
        adapter.assets = s.assets
        adapter.items = s.localAudios
        // Marks as playing every track the shared view model holds, by track id.
        adapter.playing = sharedAudioViewModel.tracks.value.map { it.trackId() }.toSet()
        // While uploads run, the top bar shows them (updateOutboxView) rather than the sync.
        onSync(s.sync)
        renderContent()
    }

    fun updateSyncTopBar(state: SyncUiState, count: Int, showToast: Boolean) {
        // Compared before lastSync is overwritten, so the failure toast fires only on a change
        // into ERROR.
        val changed = state != lastSync
        lastSync = state
        if (state == SyncUiState.IDLE || state == SyncUiState.ERROR) {
            isInitialLoad = false
            // Only an IDLE result marks the sync as initialised; ERROR ends the initial load
            // without doing so.
            hasInitializedSync = hasInitializedSync || state == SyncUiState.IDLE
        }
        // Uploads own the top bar, but the state above is still recorded so updateOutboxView can
        // replay it later.
        if (outboxUploadingCount > 0) return
        val text = when (state) {
            SyncUiState.INITIAL_SYNCING, SyncUiState.SYNCING -> getString(R.string.user_audio_syncing)
            // While idle, a signed-out state hides the line; otherwise it shows the count, for
            // example 3 assets gives the count string filled with 3.
            SyncUiState.IDLE -> if (repository.state.value.owner == null) null else getString(R.string.user_audio_count, count)
            SyncUiState.ERROR -> getString(R.string.user_audio_sync_failed)
        }
        binding.readTxtStatusInfo.text = text
        binding.readTxtStatusInfo.visibility = if (text == null) View.GONE else View.VISIBLE
        // The toast fires only when asked for and only on a change into ERROR, so a repeated
        // failure stays silent.
        if (showToast && changed && state == SyncUiState.ERROR) toast(getString(R.string.user_audio_sync_failed))
    }

    /** This version's user audio carries no artwork: nothing to fetch ahead. */
    fun preloadThumbnails(list: List<AudioItemBean>) = Unit

    fun renderState(s: UserAudioContent) = renderRepositoryState(s)

    fun renderContent() = renderRepositoryState(repository.state.value)

    fun renderRepositoryState(s: UserAudioContent) {
        if (view == null) return
        // The content state also counts the outbox rows.
        val content = MixSquareStyles.toContentState(s, outboxItems.size)
        val message = when (content) {
            UserAudioLibraryContentState.LOGIN_REQUIRED -> R.string.user_audio_login_required
            UserAudioLibraryContentState.EMPTY -> R.string.user_audio_empty
            UserAudioLibraryContentState.ERROR -> R.string.user_audio_load_failed
            UserAudioLibraryContentState.LOADING -> R.string.user_audio_loading_list
            UserAudioLibraryContentState.CONTENT -> null
        }
        binding.readTxtEr.visibility = if (message == null) View.GONE else View.VISIBLE
        message?.let(binding.readTxtEr::setText)
        // Pull to refresh is enabled only when signed in.
        binding.swipeRefresh.setEnableRefresh(s.owner != null)
        uploadEntryAdapter?.let { entry ->
            val hasEntry = s.owner != null && s.state != null && uploadEntryState(s) != UserAudioUploadEntryState.UNAVAILABLE
            // The entry adapter is notified only when the row's presence changes.
            if (hasEntry != entry.hasEntry) {
                entry.hasEntry = hasEntry
                @SuppressLint("NotifyDataSetChanged")
                entry.notifyDataSetChanged()
            }
        }
    }

    fun observeStateEvent(e: UserAudioIdentity) {
        // Reloads only for events about the account now signed in.
        if (e == repository.currentIdentity()) refresh(true)
    }

    fun renderSessionEvent(e: AccountIdentitySnapshot) {
        // The event's payload is unused; the reload depends only on whether the identity changed
        // since the last refresh.
        if (repository.currentIdentity() != currentIdentity) refresh(true)
    }

    /** The outbox rows in the list, the entry's progress and the summary that cancels all. */
    @SuppressLint("NotifyDataSetChanged")
    fun updateOutboxView() {
        if (view == null) return
        val active = outboxItems.filter { it.state in OutboxStates.active }
        outboxUploadingCount = active.size
        // The list shows active and failed uploads; rows in other states are left out.
        adapter.uploads = outboxItems.filter { it.state in OutboxStates.active || it.state == OutboxStates.FAILED }
        adapter.notifyDataSetChanged()
        uploadEntryAdapter?.let { entry ->
            entry.isLocked = active.any { it.state == OutboxStates.UPLOADING }
            entry.isPending = active.isNotEmpty()
            val size = active.sumOf { it.sourceSizeBytes }
            // Progress is the byte-weighted share across the active rows, capped at 99 and 0 when
            // the total size is 0 or less. For example, 30 of 100 MB plus 10 of 50 MB gives 40 *
            // 100 / 150 = 26 after integer division.
            entry.progressPercent = if (size <= 0) 0 else (active.sumOf { it.uploadedBytes } * 100 / size).toInt().coerceIn(0, 99)
            entry.notifyDataSetChanged()
        }
        // Back cancels uploads only while some are active and the tab is shown.
        backPressedCallback?.isEnabled = active.isNotEmpty() && visibleToUser
        if (active.isNotEmpty()) {
            binding.readTxtStatusInfo.text = getString(R.string.user_audio_uploads_active, active.size)
            binding.readTxtStatusInfo.visibility = View.VISIBLE
        } else {
            // Once no upload is active, the top bar goes back to the last sync state, without a
            // toast.
            lastSync?.let { updateSyncTopBar(it, adapter.assets.size, showToast = false) }
        }
        renderContent()
    }

    /** An audio gone from the library stops playing. */
    fun removeFromLibrary(key: AudioKey) {
        // Matches by audio key among the local items; an item that is not in the list or not
        // playing is left alone.
        adapter.items.firstOrNull { it.audioKey() == key }?.let { item ->
            if (sharedAudioViewModel.isTrackPlaying(item.trackId())) sharedAudioViewModel.stopTrack(item.trackId())
        }
    }

    fun toast(message: String, duration: Int = Toast.LENGTH_SHORT) {
        // Any duration other than LENGTH_SHORT becomes LENGTH_LONG, and nothing is shown once the
        // fragment has no context.
        context?.let { Toast.makeText(it, message, if (duration == Toast.LENGTH_SHORT) duration else Toast.LENGTH_LONG).show() }
    }

    companion object {
        @JvmStatic
        fun newInstance() = UserAudioLibraryFragment()

        fun uploadEntryState(content: UserAudioContent): UserAudioUploadEntryState {
            // No loaded library counts as unavailable.
            val library = content.state ?: return UserAudioUploadEntryState.UNAVAILABLE
            return when {
                // Disabled or ineligible uploading wins over the quota; a remaining quota of 0 or
                // less gives FULL.
                !library.clientConfig.uploadEnabled || !library.clientConfig.eligible -> UserAudioUploadEntryState.UNAVAILABLE
                library.quota.remaining <= 0 -> UserAudioUploadEntryState.FULL
                else -> UserAudioUploadEntryState.AVAILABLE
            }
        }
    }
}
