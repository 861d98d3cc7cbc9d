package imagecache

import com.bumptech.glide.load.model.GlideUrl

/** An image address with a cache key of its own, so a cover keeps its cached image when its address changes. */
data class CoverCacheModel(val url: String, val cacheKey: String, val version: Int) {
    fun toGlideModel(): GlideUrl = object : GlideUrl(url) {
        override fun getCacheKey(): String = if (version > 0) "${this@CoverCacheModel.cacheKey}:$version" else this@CoverCacheModel.cacheKey
    }
}
