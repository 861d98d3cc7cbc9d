package com.fenritia.cloudsleep.mixsquare.publish

import androidx.annotation.StringRes
import com.fenritia.cloudsleep.R
import com.fenritia.cloudsleep.models.AudioKey

/** The three sheets of the publish flow. */
enum class MixSquarePublishStep { STORY, RECIPE, SCENE }

/** What may be wrong with a form, each owned by one step. */
enum class MixSquarePublishError(val step: MixSquarePublishStep, @StringRes val messageRes: Int) {
    TITLE_REQUIRED(MixSquarePublishStep.STORY, R.string.mix_square_publish_error_title_required),
    TITLE_TOO_LONG(MixSquarePublishStep.STORY, R.string.mix_square_publish_error_title_too_long),
    DESCRIPTION_TOO_LONG(MixSquarePublishStep.STORY, R.string.mix_square_publish_error_description_too_long),
    RECIPE_REQUIRED(MixSquarePublishStep.RECIPE, R.string.mix_square_publish_error_recipe_required),
    RECIPE_TOO_MANY(MixSquarePublishStep.RECIPE, R.string.mix_square_publish_recipe_max),
    RECIPE_UNKNOWN_AUDIO(MixSquarePublishStep.RECIPE, R.string.mix_square_publish_error_recipe_unknown),
    RECIPE_LOCKED_AUDIO(MixSquarePublishStep.RECIPE, R.string.mix_square_publish_locked_audio),
    SCENE_REQUIRED(MixSquarePublishStep.SCENE, R.string.mix_square_publish_error_scene_required),
    TAG_UNKNOWN(MixSquarePublishStep.SCENE, R.string.mix_square_publish_error_tag_unknown),
    CUSTOM_TAG_TOO_LONG(MixSquarePublishStep.SCENE, R.string.mix_square_publish_error_custom_tag_too_long),
}

/** A form's errors, in step order, and the ids that caused them. */
data class MixSquarePublishPayload(val errors: List<MixSquarePublishError>, val details: List<String>)

/** Which steps of a form pass, and the ids that failed. */
data class MixSquarePublishStepValidity(
    val storyValid: Boolean,
    val recipeValid: Boolean,
    val sceneValid: Boolean,
    val details: List<String>,
)

/** The audios and tags a form may use: what the catalogues list, and which audios need a membership. */
data class MixSquareDiffCallback(
    val knownAudioIds: Set<AudioKey>,
    val lockedAudioIds: Set<AudioKey>,
    val knownOfficialTagIds: Set<Int>,
)

/** The publish form's rules: title 1 to 30, description up to 200, 1 to 4 known, unlocked sounds, a tag or a custom one of up to 4. */
object MixSquarePublishValidator {
    const val TITLE_MAX = 30
    const val DESCRIPTION_MAX = 200
    const val RECIPE_MAX = 4
    const val CUSTOM_TAG_MAX = 4

    fun validate(
        form: MixSquarePublishForm,
        knownAudioIds: Set<AudioKey>,
        lockedAudioIds: Set<AudioKey>,
        knownOfficialTagIds: Set<Int>,
    ): MixSquarePublishPayload {
        val normalized = form.normalized()
        val errors = mutableListOf<MixSquarePublishError>()
        val details = mutableListOf<String>()
        if (normalized.title.isEmpty()) errors += MixSquarePublishError.TITLE_REQUIRED
        if (normalized.title.length > TITLE_MAX) errors += MixSquarePublishError.TITLE_TOO_LONG
        if (normalized.description.length > DESCRIPTION_MAX) errors += MixSquarePublishError.DESCRIPTION_TOO_LONG
        if (normalized.recipe.isEmpty()) errors += MixSquarePublishError.RECIPE_REQUIRED
        if (normalized.recipe.size > RECIPE_MAX) errors += MixSquarePublishError.RECIPE_TOO_MANY
        val keys = normalized.recipe.map { runCatching { AudioKey(it.audioId, it.originType) }.getOrNull() }
        keys.filter { it == null || it !in knownAudioIds }.takeIf { it.isNotEmpty() }?.let { unknown ->
            errors += MixSquarePublishError.RECIPE_UNKNOWN_AUDIO
            details += unknown.map { it?.trackId ?: "" }
        }
        keys.filterNotNull().filter { it in lockedAudioIds }.takeIf { it.isNotEmpty() }?.let { locked ->
            errors += MixSquarePublishError.RECIPE_LOCKED_AUDIO
            details += locked.map { it.trackId }
        }
        if (normalized.officialTagIds.isEmpty() && normalized.customTag.isEmpty()) errors += MixSquarePublishError.SCENE_REQUIRED
        normalized.officialTagIds.filter { it !in knownOfficialTagIds }.takeIf { it.isNotEmpty() }?.let { unknown ->
            errors += MixSquarePublishError.TAG_UNKNOWN
            details += unknown.map { "tag:$it" }
        }
        if (normalized.customTag.length > CUSTOM_TAG_MAX) errors += MixSquarePublishError.CUSTOM_TAG_TOO_LONG
        return MixSquarePublishPayload(errors, details)
    }

    fun stepOf(error: MixSquarePublishError): MixSquarePublishStep = error.step

    /** The first error of [payload] that [step] owns, or null. */
    fun firstError(payload: MixSquarePublishPayload, step: MixSquarePublishStep): MixSquarePublishError? =
        payload.errors.firstOrNull { it.step == step }

    @StringRes
    fun messageOf(error: MixSquarePublishError): Int = error.messageRes

    /** The general message of a step whose form can't go on. */
    @StringRes
    fun stepMessage(step: MixSquarePublishStep): Int = when (step) {
        MixSquarePublishStep.STORY -> R.string.mix_square_publish_error_story
        MixSquarePublishStep.RECIPE -> R.string.mix_square_publish_error_recipe_required
        MixSquarePublishStep.SCENE -> R.string.mix_square_publish_error_scene_required
    }
}
