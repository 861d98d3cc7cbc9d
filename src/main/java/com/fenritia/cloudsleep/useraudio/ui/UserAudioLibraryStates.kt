package com.fenritia.cloudsleep.useraudio.ui

/** The list's sync with the server, as the top bar shows it. */
enum class SyncUiState { INITIAL_SYNCING, SYNCING, IDLE, ERROR }

/** What the tab shows in place of the list, or CONTENT for the list itself. */
enum class UserAudioLibraryContentState { LOGIN_REQUIRED, LOADING, EMPTY, ERROR, CONTENT }

/** Whether the upload entry may be used: UNAVAILABLE when the server doesn't take uploads, FULL at the quota. */
enum class UserAudioUploadEntryState { UNAVAILABLE, FULL, AVAILABLE }
