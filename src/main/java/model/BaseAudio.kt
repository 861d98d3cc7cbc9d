package model

/**
 * Base of the audio tables' entities (mix_audio, mix_audio_info, sound_time_record).
 */
abstract class BaseAudio : BaseEntity()
