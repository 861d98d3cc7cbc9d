package com.fenritia.cloudsleep.audio

/** Why a remote sound could not be prepared: no access, not signed in, the download, or a bad file. */
enum class RemoteAudioErrorKind { FORBIDDEN, AUTH, DOWNLOAD, CORRUPT }
