package com.fenritia.cloudsleep.referral

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File

/** Decodes the generated share image; null when the file can't be decoded. */
internal fun decodeGeneratedBitmap(generated: File): Bitmap? =
    BitmapFactory.decodeFile(generated.absolutePath)
