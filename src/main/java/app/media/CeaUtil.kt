/*
 * Holds top-level helpers for caption extraction, image-loading setup and small parsing tasks.
 * consumeSeiMessages walks the payloads of one SEI NAL unit held in a ByteReader and passes each
 * qualifying caption payload to consumeCeaData, which copies the same caption bytes into every
 * SampleWriter track. Both functions move the reader's single shared position, so the outer loop
 * resets it to each payload's end. buildRegistry fills a new Glide Registry with header parsers,
 * decoders, model loaders, encoders and transcoders, and the order of its append calls decides
 * which entry is tried first. The remaining helpers stand alone: a suppressing close, an OkHttp
 * tag lookup, a seek-table chunk reader, a timestamp offset helper and KClass-to-Java-class
 * helpers.
 */
package app.media

import mediautil.ByteReader
import kotlin.jvm.internal.ClassBasedDeclarationContainer
import kotlin.reflect.KClass
import mediautil.PgsUtil
import com.tencent.smtt.sdk.o_2
import mediautil.LogHelper
import extractor.SampleWriter
import ui.click.AnimationState
import ui.click.ResourceOpener
import encoders.BitmapBytesTranscoder
import com.bumptech.glide.Glide
import com.bumptech.glide.Registry
import com.bumptech.glide.c_2
import com.bumptech.glide.load.data.h_2
import com.bumptech.glide.load.data.m_2
import com.bumptech.glide.load.resource.bitmap.VideoDecoder
import com.bumptech.glide.load.resource.gif.GifDrawable
import com.bumptech.glide.manager.n_2
import com.tencent.smtt.sdk.F_2
import com.tencent.smtt.sdk.k_2
import android.content.res.AssetFileDescriptor
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.ParcelFileDescriptor
import decoding.ConverterEntry
import models.AssetModelFactory
import models.ModelFactory
import models.ModelKey
import models.ModelWrapper
import models.ResolverModelFactory
import loading.ContentModelFactory
import loading.DefaultModelFactory
import transcoding.ResourceTranscoder
import drawables.ContextLoader
import drawables.ObjectAdapter
import bitmaps.ArrayPoolEncoder
import bitmaps.BitmapDecoders
import bitmaps.DecoderWrapper
import bitmaps.DefaultImageHeaderParser
import bitmaps.DownsamplingDecoder
import bitmaps.Downsampler
import bitmaps.PlatformImageHeaderParser
import bitmaps.ResourceDecoder
import bitmaps.AnimatedDecoder
import gifs.GifDecoderFactory
import gifs.GifFrameDecoder
import animated.AnimatedImage
import transcoders.DrawableTranscoder
import headers.EmptyFactory
import errors.Throwables
import tags.RequestTag
import defaults.RequestTagDefaults
import okhttp3.Request
import java.io.Closeable
import java.io.File
import java.io.InputStream
import java.net.URL
import java.nio.ByteBuffer

private const val TAG = "CeaUtil"

/**
 * Compared against the user data type byte; caption data is passed on only when it matches.
 */
private const val USER_DATA_TYPE_CODE_MPEG_CC = 3

/**
 * SEI payload type whose payloads are checked as caption carriers; payloads of any other type are
 * skipped whole.
 */
private const val PAYLOAD_TYPE_CC = 4

/**
 * Required value of the 4-byte user identifier, which is read only when the provider code is 0x31.
 */
private const val USER_DATA_IDENTIFIER_GA94 = 0x47413934

/**
 * Required value of the first header byte of a caption payload.
 */
private const val COUNTRY_CODE = 0xB5

/** Closes `this` properly, even if an exception has been thrown. */
inline fun Closeable?.closeFinally(e1: Throwable?) {
  // A null receiver does nothing. With no earlier failure, close() runs plainly and its exception
  // propagates; otherwise a failing close is attached to e1 as suppressed, so e1 stays the primary
  // error and nothing is thrown here.
  if (this == null) return
  if (e1 == null) close()
  else
    try {
      close()
    } catch (e2: Throwable) {
      e1.addSuppressed(e2)
    }
}

/**
 * Expects seiBuffer to be positioned at the first payload of an SEI NAL unit body, with its limit
 * at the end of that body. Each pass reads one payload header and ends by jumping to that
 * payload's end, so a payload is consumed whole whether or not it is used.
 */
fun consumeSeiMessages(
  timeUs: Long,
  seiBuffer: ByteReader,
  ceaTracks: Array<SampleWriter>,
) {
  // Stops once one byte or fewer is left, so a single trailing byte is never read as a payload
  // header.
  while (seiBuffer.remaining() > 1) {
    var seiNalUnitEndPosition: Int

    // Parse payload type.
    var payloadType = 0
    var b: Int

    // Both the type field and the size field use the same form: each 0xFF byte adds 255 and the
    // loop continues, and the first other byte ends the field. Bytes FF 04 give 255 + 4 = 259; a
    // lone 04 gives 4.
    while (true) {
      // Running out of bytes in the middle of a field marks it -1. A -1 type always leads to a -1
      // size as well, because the size loop then starts with no bytes left.
      if (seiBuffer.remaining() == 0) {
        // Malformed SEI NAL unit.
        payloadType = -1
        break
      }
      b = seiBuffer.readUnsignedByte()
      payloadType += b
      if (b != 0xFF) break
    }

    // Parse payload size.
    var payloadSize = 0
    while (true) {
      if (seiBuffer.remaining() == 0) {
        // Malformed SEI NAL unit.
        payloadSize = -1
        break
      }
      b = seiBuffer.readUnsignedByte()
      payloadSize += b
      if (b != 0xFF) break
    }
    // Measured from the position after both header fields. With a -1 size this value is not used,
    // because the branch below replaces it.
    seiNalUnitEndPosition = seiBuffer.position + payloadSize

    // Skip the rest of the NAL unit if the payload size is invalid.
    if (payloadSize == -1 || seiBuffer.remaining() < payloadSize) {
      LogHelper.warn(TAG, "Skipping remainder of malformed SEI NAL unit.")
      // Jumping to the limit leaves zero bytes, which ends the outer loop and drops any later
      // payloads in this unit.
      seiNalUnitEndPosition = seiBuffer.limit
    } else if (payloadType == PAYLOAD_TYPE_CC && payloadSize >= 8) {
      // At least 8 payload bytes are required, and these header reads take at most 8 of them.
      val countryCode: Int = seiBuffer.readUnsignedByte()
      // The header is the country byte, a 2-byte provider code, a 4-byte identifier only for
      // provider 0x31, the user data type byte, and one skipped byte only for provider 0x2F. In
      // both layouts this leaves the reader at the caption data.
      val providerCode: Int = seiBuffer.readUnsignedShort()
      var userIdentifier = 0
      if (providerCode == 0x31) {
        userIdentifier = seiBuffer.readInt()
      }

      val userDataType = seiBuffer.readUnsignedByte()
      if (providerCode == 0x2F) {
        seiBuffer.skipBytes(1)
      }

      // Captions pass only when the country, provider and user data type all match, and provider
      // 0x31 must also carry the GA94 identifier. Example: country 0xB5, provider 0x2F and type 3
      // qualify with no identifier check.
      var messageIsSupportedCeaCaption =
        countryCode == COUNTRY_CODE &&
          (providerCode == 0x31 || providerCode == 0x2F) &&
          userDataType == USER_DATA_TYPE_CODE_MPEG_CC
      if (providerCode == 0x31) {
        val userIdentifierIsSupportedCeaCaption = userIdentifier == USER_DATA_IDENTIFIER_GA94
        messageIsSupportedCeaCaption = messageIsSupportedCeaCaption and userIdentifierIsSupportedCeaCaption
      }

      if (messageIsSupportedCeaCaption) {
        // Reads from just past the header; the position it leaves behind is discarded by the reset
        // below.
        consumeCeaData(timeUs, seiBuffer, ceaTracks)
      }
    }
    // This reset makes each pass start exactly at the next payload header, whatever the branch
    // above read.
    seiBuffer.setPosition(seiNalUnitEndPosition)
  }
}

/**
 * Reads a count byte, skips one byte when the count byte's 0x40 bit is set, and then appends
 * 3-byte entries to every track. The low five bits of the count byte give the number of entries.
 */
fun consumeCeaData(
  timeUs: Long,
  reader: ByteReader,
  ceaTracks: Array<SampleWriter>,
) {
  val ccCount: Int = reader.readUnsignedByte()
  // With the 0x40 bit clear, only the count byte is consumed and no track receives anything.
  val processCcData: Boolean = ccCount and 0x40 != 0
  if (processCcData) {
    reader.skipBytes(1)
    // Example: count byte 0x43 has bit 0x40 set and low bits 3, giving 9 bytes. At most 0x1F
    // entries are possible, which is 93 bytes.
    val sampleLength: Int = 3 * (ccCount and 0x1F)

    val sampleStartPosition: Int = reader.position
    for (output in ceaTracks) {
      // Rewinding before each append gives every track the same bytes. With an empty track array
      // nothing is appended and the reader stays just after the skipped byte.
      reader.setPosition(sampleStartPosition)
      output.appendData(sampleLength, reader)
      // When timeUs equals -9223372036854775807 (Long.MIN_VALUE + 1), the data is still appended
      // but no sample metadata is written.
      if (timeUs != -9223372036854775807L) {
        output.writeSampleMetadata(
          timeUs,
          1,
          sampleLength,
          0,
          null,
        )
      }
    }
  }
}

/**
 * Looks up the RequestTag attached to this OkHttp request by its type and returns
 * RequestTagDefaults.DEFAULT when none is attached, so the result is never null.
 */
fun Request.getRequestTag(): RequestTag {
  return tag(RequestTag::class.java) ?: RequestTagDefaults.DEFAULT
}

/**
 * Builds a new Registry from the given Glide instance's pools and context. For each model/data or
 * data/resource pair, entries appended earlier are tried before later ones, so reordering the
 * calls changes which loader or decoder wins. Resource ids are registered for both the primitive
 * int and the boxed Integer model, sharing the same loader instances. Throws if registrars holds
 * any element.
 */
fun buildRegistry(
  glideComponents: Glide,
  registrars: ArrayList<*>,
): Registry {
  val bitmapPool = glideComponents.a
  val arrayPool = glideComponents.d
  val glideContext = glideComponents.c
  val context = glideContext.applicationContext
  val glideOptions = glideContext.h
  val registry = Registry()

  val imageHeaderParser = DefaultImageHeaderParser()
  val parserList = registry.g
  // The parser list is changed while holding the list's own monitor. The default parser is added
  // first, so it comes before the platform parser that is added below on API 27 and later.
  synchronized(parserList) {
    parserList.parsers.add(imageHeaderParser)
  }
  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
    val platformImageHeaderParser = PlatformImageHeaderParser()
    val platformParserList = registry.g
    synchronized(platformParserList) {
      platformParserList.parsers.add(platformImageHeaderParser)
    }
  }

  val resources = context.resources
  val parsers = registry.imageHeaderParsers
  val gifDrawableBytesTranscoder = GifDecoderFactory(context, parsers, bitmapPool, arrayPool)
  val parcelFileDescriptorRewinder = k_2(23)
  val bitmapDecoder = VideoDecoder(bitmapPool, parcelFileDescriptorRewinder)
  val parcelFileDescriptorVideoDecoder = Downsampler(registry.imageHeaderParsers, resources.displayMetrics, bitmapPool, arrayPool)
  val byteBufferBitmapDecoder: ConverterEntry
  val streamBitmapDecoder: ConverterEntry
  // The two DecoderWrapper variants are used only on API 28 and later, and only when the options
  // map contains the c_2 class key. Otherwise both decoders wrap the shared Downsampler. The
  // chosen pair also feeds the BitmapDrawable entries below.
  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && glideOptions.b.containsKey(c_2::class.java)) {
    byteBufferBitmapDecoder = DecoderWrapper(0)
    streamBitmapDecoder = DecoderWrapper(1)
  } else {
    byteBufferBitmapDecoder = DownsamplingDecoder(parcelFileDescriptorVideoDecoder, 0)
    streamBitmapDecoder = BitmapDecoders(2, parcelFileDescriptorVideoDecoder, arrayPool)
  }

  // On API 28 and later, these Drawable decoders are appended before any other InputStream or
  // ByteBuffer decoder, so they are first in the Animation bucket.
  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
    registry.append("Animation",
      InputStream::class.java,
      Drawable::class.java,
      ObjectAdapter(ResourceTranscoder(parsers, arrayPool), 1))
    registry.append("Animation",
      ByteBuffer::class.java,
      Drawable::class.java,
      ObjectAdapter(ResourceTranscoder(parsers, arrayPool), 0))
  }

  val resourceIdResourceLoader0 = ContextLoader(context)
  val resourceIdResourceLoader = ResourceOpener(resources, 3)
  val resourceUriLoader = ResourceOpener(resources, 4)
  val resourceIdFileDescriptorResourceLoader = ResourceOpener(resources, 2)
  val resourceIdAssetIdResourceLoader = ResourceOpener(resources, 1)
  val byteBufferBitmapTranscoder = ArrayPoolEncoder(arrayPool)
  val bitmapDrawableTranscoder = BitmapBytesTranscoder(6)
  val gifDrawableDrawableTranscoder = EmptyFactory(1)
  val contentResolver = context.contentResolver

  registry.append(ByteBuffer::class.java, ModelFactory(5))
  registry
    .append(InputStream::class.java, AnimationState(arrayPool, 28))
    .append("Bitmap", ByteBuffer::class.java, Bitmap::class.java, byteBufferBitmapDecoder)
    .append("Bitmap", InputStream::class.java, Bitmap::class.java, streamBitmapDecoder)

  // When Build.FINGERPRINT is exactly "robolectric", this ParcelFileDescriptor decoder is skipped
  // and bitmapDecoder remains the only ParcelFileDescriptor-to-Bitmap entry.
  if ("robolectric" != Build.FINGERPRINT) {
    registry.append("Bitmap",
      ParcelFileDescriptor::class.java,
      Bitmap::class.java,
      DownsamplingDecoder(parcelFileDescriptorVideoDecoder, 1))
  }

  // Each BitmapDrawable entry wraps the same decoder as the matching Bitmap entry, so both outputs
  // follow the same API-dependent choice made above.
  registry
    .append("Bitmap", ParcelFileDescriptor::class.java, Bitmap::class.java, bitmapDecoder)
    .append("Bitmap",
      AssetFileDescriptor::class.java,
      Bitmap::class.java,
      VideoDecoder(bitmapPool, k_2(22)))
    .append(Bitmap::class.java, Bitmap::class.java, ModelFactory.IDENTITY)
    .append("Bitmap", Bitmap::class.java, Bitmap::class.java, ResourceDecoder(0))
    .append(Bitmap::class.java, byteBufferBitmapTranscoder)
    .append("BitmapDrawable", ByteBuffer::class.java, BitmapDrawable::class.java,
      BitmapDecoders(resources, byteBufferBitmapDecoder))
    .append("BitmapDrawable", InputStream::class.java, BitmapDrawable::class.java,
      BitmapDecoders(resources, streamBitmapDecoder))
    .append("BitmapDrawable", ParcelFileDescriptor::class.java, BitmapDrawable::class.java,
      BitmapDecoders(resources, bitmapDecoder))
    .append(BitmapDrawable::class.java, ResourceTranscoder(bitmapPool, byteBufferBitmapTranscoder))
    .append("Animation", InputStream::class.java, GifDrawable::class.java,
      GifFrameDecoder(parsers, gifDrawableBytesTranscoder, arrayPool))
    .append("Animation", ByteBuffer::class.java, GifDrawable::class.java,
      gifDrawableBytesTranscoder)
    .append(GifDrawable::class.java, com.tencent.smtt.sdk.c_2(25))
    .append(AnimatedImage::class.java, AnimatedImage::class.java, ModelFactory.IDENTITY)
    .append("Bitmap", AnimatedImage::class.java, Bitmap::class.java, AnimatedDecoder(bitmapPool))

    .append("legacy_append", Uri::class.java, Drawable::class.java, resourceIdResourceLoader0)
    .append("legacy_append", Uri::class.java, Bitmap::class.java,
      BitmapDecoders(1, resourceIdResourceLoader0, bitmapPool))

    .register(h_2(2))

    .append(File::class.java, ByteBuffer::class.java, ModelFactory(6))
    .append(File::class.java, InputStream::class.java, ModelWrapper(ModelFactory(9)))
    .append("legacy_append", File::class.java, File::class.java, ResourceDecoder(2))
    .append(File::class.java, ParcelFileDescriptor::class.java, ModelWrapper(ModelFactory(8)))
    .append(File::class.java, File::class.java, ModelFactory.IDENTITY)
    .register(m_2(arrayPool))

  // This registration is skipped under the same "robolectric" fingerprint check.
  if ("robolectric" != Build.FINGERPRINT) {
    registry.register(h_2(1))
  }

  // Resource ids.
  registry.append(Int::class.javaPrimitiveType!!, InputStream::class.java, resourceIdResourceLoader)
    .append(Int::class.javaPrimitiveType!!, ParcelFileDescriptor::class.java, resourceIdFileDescriptorResourceLoader)
    .append(Int::class.javaObjectType, InputStream::class.java, resourceIdResourceLoader)
    .append(Int::class.javaObjectType, ParcelFileDescriptor::class.java, resourceIdFileDescriptorResourceLoader)
    .append(Integer::class.java, Uri::class.java, resourceUriLoader)
    .append(Int::class.javaPrimitiveType!!, AssetFileDescriptor::class.java, resourceIdAssetIdResourceLoader)
    .append(Integer::class.java, AssetFileDescriptor::class.java, resourceIdAssetIdResourceLoader)
    .append(Int::class.javaPrimitiveType!!, Uri::class.java, resourceUriLoader)

  /**
   * String.
   */
  registry.append(String::class.java, InputStream::class.java, AnimationState(26))
    .append(Uri::class.java, InputStream::class.java, AnimationState(26))
    .append(String::class.java, InputStream::class.java, ModelFactory(12))
    .append(String::class.java, ParcelFileDescriptor::class.java, ModelFactory(11))
    .append(String::class.java, AssetFileDescriptor::class.java, ModelFactory(10))

  /**
   * Uri.
   */
  registry.append(Uri::class.java, InputStream::class.java, AssetModelFactory(context.assets, 1))
    .append(Uri::class.java, AssetFileDescriptor::class.java, AssetModelFactory(context.assets, 0))
    .append(Uri::class.java, InputStream::class.java, n_2(context, 3))
    .append(Uri::class.java, InputStream::class.java, n_2(context, 4))

  // On API 29 and later, these content loaders come after the asset and n_2 Uri loaders and before
  // the resolver loaders appended next, which sets the order in which Uri models are tried.
  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
    registry.append(Uri::class.java, InputStream::class.java, ContentModelFactory(context, InputStream::class.java))
    registry.append(Uri::class.java, ParcelFileDescriptor::class.java, ContentModelFactory(context, ParcelFileDescriptor::class.java))
  }

  registry.append(Uri::class.java, InputStream::class.java, ResolverModelFactory(contentResolver, 2))
    .append(Uri::class.java, ParcelFileDescriptor::class.java, ResolverModelFactory(contentResolver, 1))
    .append(Uri::class.java, AssetFileDescriptor::class.java, ResolverModelFactory(contentResolver, 0))
    .append(Uri::class.java, InputStream::class.java, ModelFactory(13))
    .append(URL::class.java, InputStream::class.java, F_2(20))
    .append(Uri::class.java, File::class.java, n_2(context, 2))
    .append(ModelKey::class.java, InputStream::class.java, DefaultModelFactory(0))

    .append(ByteArray::class.java, ByteBuffer::class.java, ModelFactory(2))
    .append(ByteArray::class.java, InputStream::class.java, ModelFactory(4))

    .append(Uri::class.java, Uri::class.java, ModelFactory.IDENTITY)

    .append(Drawable::class.java, Drawable::class.java, ModelFactory.IDENTITY)
    .append("legacy_append", Drawable::class.java, Drawable::class.java, ResourceDecoder(1))

    .register(Bitmap::class.java, BitmapDrawable::class.java, ResourceOpener(resources, 5))
    .register(Bitmap::class.java, ByteArray::class.java, bitmapDrawableTranscoder)
    .register(Drawable::class.java, ByteArray::class.java, DrawableTranscoder(bitmapPool, 22, bitmapDrawableTranscoder, gifDrawableDrawableTranscoder))
    .register(GifDrawable::class.java, ByteArray::class.java, gifDrawableDrawableTranscoder)

  // A separate video decoder for ByteBuffer input, appended last under legacy_append and wrapped
  // again for BitmapDrawable output.
  val byteBufferVideoDecoder = VideoDecoder(bitmapPool, F_2(22))
  registry
    .append("legacy_append", ByteBuffer::class.java, Bitmap::class.java, byteBufferVideoDecoder)
    .append("legacy_append", ByteBuffer::class.java, BitmapDrawable::class.java,
      BitmapDecoders(resources, byteBufferVideoDecoder))

  // The list is expected to be empty; any entry is rejected.
  val iterator = registrars.iterator()
  if (iterator.hasNext()) {
    throw Throwables.fromNext(iterator)
  }

  return registry
}

/**
 * Reads one chunk: a skipped byte, a 24-bit length, then 18-byte entries made of two longs and two
 * skipped bytes. A length of 54 gives 3 entries, and any remainder under 18 bytes is skipped.
 */
fun readSeekTable(reader: ByteReader): o_2 {
  // The chunk's first byte is skipped without being read.
  reader.skipBytes(1)

  // Example: bytes 00 00 36 give (0 shl 16) or 0x0036 = 54.
  val length = (reader.readUnsignedByte() shl 16) or reader.readUnsignedShort()
  // Fixed before the entries are read, so the final skip lands on the chunk's end whether the loop
  // runs to completion or stops early.
  val endPosition = reader.position + length.toLong() // point to end of chunk data
  val entryCount = length / 18
  var points = LongArray(entryCount)
  var pointOffsets = LongArray(entryCount)
  for (i in 0 until entryCount) {
    val point = reader.readLong()
    // A point of -1 ends the table. Both arrays are cut to the i entries already filled, and that
    // entry's offset and padding are left for the final skip. Example: -1 at i = 2 keeps 2
    // entries.
    if (point == -1L) {
      points = points.copyOf(i)
      pointOffsets = pointOffsets.copyOf(i)
      break
    }
    points[i] = point
    pointOffsets[i] = reader.readLong()
    reader.skipBytes(2)
  }

  // Consumes whatever bytes remain: the remainder under 18 bytes, or the unread entries after an
  // early stop. Example: a length of 56 reads 3 entries (54 bytes) and then skips 2.
  reader.skipBytes((endPosition - reader.position).toInt())
  return o_2(8, points, pointOffsets)
}

/**
 * Subtracts timeOffsetUs from the raw pts, passes the result to PgsUtil.scaleTimestamp with
 * 1,000,000 and timestampBits, and then adds base.
 */
fun adjustTimestamp(base: Long, pts90Kh: Long, timeOffsetUs: Long, timestampBits: Int): Long {
  val ptsUs =
    PgsUtil.scaleTimestamp(pts90Kh - timeOffsetUs, 1_000_000L, timestampBits.toLong())
  var timestampUs = base + ptsUs
  return timestampUs
}

/**
 * Reads jClass after casting this KClass to ClassBasedDeclarationContainer; the cast to Class<T>
 * is unchecked and changes nothing at runtime.
 */
val <T : Any> KClass<T>.javaClass: Class<T>
  get() = (this as ClassBasedDeclarationContainer).jClass as Class<T>

/**
 * Maps primitive classes to their boxed counterparts by matching the primitive's name. For
 * example, a class named "int" gives Integer and "void" gives Void. Non-primitive classes, and any
 * primitive name not listed, are returned unchanged.
 */
fun <T : Any> KClass<T>.getWrapperClass(): Class<*> {
  val jClass = (this as ClassBasedDeclarationContainer).jClass
  return if (jClass.isPrimitive) {
    when (jClass.name) {
      "int" -> Integer::class.java
      "boolean" -> java.lang.Boolean::class.java
      "float" -> java.lang.Float::class.java
      "long" -> java.lang.Long::class.java
      "short" -> java.lang.Short::class.java
      "byte" -> java.lang.Byte::class.java
      "double" -> java.lang.Double::class.java
      "char" -> java.lang.Character::class.java
      "void" -> java.lang.Void::class.java
      else -> jClass
    }
  } else {
    jClass
  }
}
