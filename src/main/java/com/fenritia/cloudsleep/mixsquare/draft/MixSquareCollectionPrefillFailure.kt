package com.fenritia.cloudsleep.mixsquare.draft

/** Why a collection's sounds could not fill a publish form. */
enum class MixSquareCollectionPrefillFailure { SESSION_CHANGED, AUDIO_UNAVAILABLE, AUDIO_LOCKED }
