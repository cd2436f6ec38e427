/*
 * Runs one of three jobs chosen by size, with the constructor values and the argument cast to what
 * that job needs. Jobs 0 and 1 query raw contacts for a batch of contact ids, limited to one
 * account's type and name, and add the results to a collection the caller owns. Any other size
 * handles detections from one camera frame. It can drop a repeat of the last values, keeps the
 * detections that lie inside a detection area given as fractions of the frame, and passes the rest
 * to the scanner's callback. When includeImage is set, the callback also gets a rotated PNG of the
 * frame, converted from YUV with RenderScript.
 */
package app.contacts

import android.content.ContentResolver
import android.graphics.Bitmap
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Rect
import android.media.Image
import android.provider.ContactsContract
import android.renderscript.Allocation
import android.renderscript.Element
import android.renderscript.RenderScript
import android.renderscript.ScriptIntrinsicYuvToRGB
import android.renderscript.Type

import accounts.Account2

import buffers.sliceBuffer

import cursors.getInt
import cursors.getLong

import detection.Detection

import imaging.ImageFrame

import options.DetectionMode

import scanner.FrameScanner

import yuv.YuvToRgbConverter

import com.google.crypto.tink.shaded.protobuf.u0_2

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.util.ArrayList
import java.util.LinkedHashSet

import kotlin.jvm.functions.Function1
import kotlin.math.roundToInt

/**
 * The three untyped constructor values mean different things for each size, and a value of the
 * wrong type fails with ClassCastException when invoke casts it.
 */
class ContactsAndFrameTask(val first: Any?, val second: Any?, val anyOfAnyClasses: Any?, val size: Int) : Function1<Any?, Any?> {

    /**
     * Every branch returns Unit, so its results reach the caller only through the collection or
     * callback it was given.
     */
    override fun invoke(p1: Any?): Any? {
        when (size) {
            0 -> {
                val accountName = first as Account2
                val contentResolver = second as ContentResolver
                val collectedIds = anyOfAnyClasses as LinkedHashSet<Any?>
                val batchOfIds = p1 as List<String>

                // Each id gets its own ? placeholder, so ids are bound as arguments and never
                // pasted into SQL; a batch of ["4", "9"] gives "contact_id IN (?,?)".
                val selectionParts = listOf(
                    "account_type = ?",
                    "account_name = ?",
                    "contact_id IN (" + batchOfIds.joinToString(",") { "?" } + ")"
                )
                val selection = selectionParts.joinToString(" AND ")
                // Arguments must follow placeholder order: account type, then account name, then
                // the ids in batch order.
                val selectionArgs = listOf(accountName.type, accountName.name) + batchOfIds

                // query may return null, and use closes the cursor even if reading throws.
                val batchOfRawContactIds = contentResolver.query(
                    ContactsContract.RawContacts.CONTENT_URI,
                    arrayOf("contact_id"),
                    selection,
                    selectionArgs.toTypedArray(),
                    null
                )?.use { cursor ->
                    val contactIds: List<Int?> = if (!cursor.moveToFirst()) {
                        // moveToFirst returns false on an empty cursor, which becomes an empty
                        // list rather than a do-while over no rows.
                        emptyList()
                    } else {
                        buildList {
                            do {
                                // The nullable result is kept here and nulls are dropped after the
                                // loop.
                                add(cursor.getInt("contact_id"))
                            } while (cursor.moveToNext())
                        }
                    }
                    // toSet removes duplicate contact ids within the batch, keeping first-seen
                    // order; the LinkedHashSet also drops ids already added by earlier batches.
                    contactIds.filterNotNull().toSet().toList()
                }

                // A null cursor adds nothing, so the batch is skipped instead of failing.
                collectedIds += batchOfRawContactIds ?: emptyList()
                return Unit
            }
            // Same account filter as case 0, but it reads each raw contact's own _id as a Long and
            // appends to an ArrayList without removing duplicates.
            1 -> {
                val accountName = first as Account2
                val contentResolver = second as ContentResolver
                val collectedIds = anyOfAnyClasses as ArrayList<Any?>
                val batchOfIds = p1 as List<String>

                val selectionParts = listOf(
                    "account_type = ?",
                    "account_name = ?",
                    "contact_id IN (" + batchOfIds.joinToString(",") { "?" } + ")"
                )
                val selection = selectionParts.joinToString(" AND ")
                val selectionArgs = listOf(accountName.type, accountName.name) + batchOfIds

                val batchOfRawContactIds = contentResolver.query(
                    ContactsContract.RawContacts.CONTENT_URI,
                    arrayOf("_id"),
                    selection,
                    selectionArgs.toTypedArray(),
                    null
                )?.use { cursor ->
                    val rawContactIds: List<Long?> = if (!cursor.moveToFirst()) {
                        emptyList()
                    } else {
                        buildList {
                            do {
                                add(cursor.getLong("_id"))
                            } while (cursor.moveToNext())
                        }
                    }
                    rawContactIds.filterNotNull()
                }

                // A null query result again adds nothing.
                collectedIds.addAll(batchOfRawContactIds ?: emptyList())
                return Unit
            }
            else -> {
                // From here the constructor values are the scanner, the frame whose size scales
                // the detection area, and the camera image used for the picture.
                val contactsRef = first as FrameScanner
                val qualityMultiplier = second as ImageFrame
                val mediaImage = anyOfAnyClasses as Image
                val objectsAndConfidences = p1 as List<Detection>

                // rawValue results are sorted so that the same set in another order counts as a
                // repeat; if the last values were [A, B], a frame reading [B, A] returns before
                // the callback.
                if (contactsRef.detectionMode == DetectionMode.NO_DUPLICATES) {
                    val allCurrentContactIds = objectsAndConfidences.mapNotNull { it.source.rawValue() }.sorted()

                    if (allCurrentContactIds == contactsRef.lastDetectedValues) {
                        return Unit
                    }

                    // An empty frame does not clear lastDetectedValues, so values seen before a
                    // gap are still suppressed when they come back.
                    if (allCurrentContactIds.isNotEmpty()) {
                        contactsRef.lastDetectedValues = allCurrentContactIds
                    }
                }

                // With no detectionArea every detection passes; with one set, a detection without
                // a bounding box is dropped.
                val filteredObjectsAndConfidences = objectsAndConfidences.filter {
                    val filterBox = contactsRef.detectionArea ?: return@filter true
                    val boundingBox = it.boundingBox ?: return@filter false

                    try {
                        // filterBox holds left, top, right and bottom as fractions, because Rect's
                        // constructor takes right and bottom, not sizes; for a 640x480 frame,
                        // [0.1, 0.2, 0.9, 0.8] gives Rect(64, 96, 576, 384).
                        val multiplierX = qualityMultiplier.width.toFloat()
                        val x = (filterBox[0] * multiplierX).roundToInt()
                        val multiplierY = qualityMultiplier.height.toFloat()
                        val y = (filterBox[1] * multiplierY).roundToInt()
                        val width = (filterBox[2] * multiplierX).roundToInt()
                        val height = (filterBox[3] * multiplierY).roundToInt()
                        // contains is true only when the whole bounding box lies inside the area.
                        Rect(x, y, width, height).contains(boundingBox)
                    } catch (e: IllegalArgumentException) {
                        // A filter box that cannot be rounded to pixels matches nothing.
                        false
                    }
                }.map { u0_2.l(it) }

                // The callback runs only when at least one detection survives filtering.
                if (filteredObjectsAndConfidences.isNotEmpty()) {
                    // Without an image, the bytes, width and height arguments are all null.
                    if (!contactsRef.includeImage) {
                        contactsRef.callback(
                            filteredObjectsAndConfidences,
                            null,
                            null,
                            null,
                        )
                    } else {
                        // The bitmap uses the frame's unrotated size so that the RGBA output
                        // allocation, built with the same size, can copy straight into it.
                        val bitmap = Bitmap.createBitmap(
                            mediaImage.width,
                            mediaImage.height,
                            Bitmap.Config.ARGB_8888,
                        )

                        // Converts the YUV frame into the bitmap with RenderScript.
                        val applicationContext = contactsRef.context.applicationContext
                        val converter = YuvToRgbConverter()
                        // A new RenderScript context is created for each frame with an image and
                        // destroyed after the copy.
                        val renderScript = RenderScript.create(applicationContext)
                        converter.renderScript = renderScript
                        converter.yuvToRgbScript = ScriptIntrinsicYuvToRGB.create(renderScript, Element.U8_4(renderScript))
                        converter.bytes = ByteArray(0)
                        synchronized(converter) {
                            val cachedBuffer = converter.yuvBits as ByteBuffer?
                            val imageWidth = mediaImage.width
                            val imageHeight = mediaImage.height
                            val yPlane = mediaImage.planes[0]
                            val yBuffer = yPlane.buffer
                            val yRowStride = yPlane.rowStride
                            val yPixelStride = yPlane.pixelStride
                            // 4:2:0 chroma planes are half the frame's width and height, so
                            // 640x480 gives 320x240.
                            val chromaWidth = imageWidth / 2
                            var chromaHeight = imageHeight / 2
                            val uPlane = mediaImage.planes[1]
                            val uBuffer = uPlane.buffer
                            val uRowStride = uPlane.rowStride
                            val uPixelStride = uPlane.pixelStride
                            val vPlane = mediaImage.planes[2]
                            val vBuffer = vPlane.buffer
                            val vRowStride = vPlane.rowStride
                            val vPixelStride = vPlane.pixelStride
                            // The copy below assumes tightly packed Y samples and identical U and
                            // V layouts; other strides fail with IllegalArgumentException.
                            require(yPixelStride == 1) {
                                "Pixel stride for Y plane must be 1 but got $yPixelStride instead."
                            }
                            require(uPixelStride == vPixelStride && uRowStride == vRowStride) {
                                "U and V planes must have the same pixel and row strides but got pixel=$uPixelStride row=$uRowStride for U and pixel=$vPixelStride and row=$vRowStride for V"
                            }
                            if (uPixelStride != 1 && uPixelStride != 2) {
                                throw IllegalArgumentException("Supported pixel strides for U and V planes are 1 and 2")
                            }
                            // Pixel stride 1 means separate U and V planes, copied as YUV_420_888;
                            // stride 2 means interleaved chroma, copied as NV21.
                            val yuvFormat = if (uPixelStride == 1) ImageFormat.YUV_420_888 else ImageFormat.NV21
                            // 12 bits per pixel: 640x480 needs 307200 Y bytes plus 2 x 76800
                            // chroma bytes, 460800 in all.
                            val requiredSize = mediaImage.height * mediaImage.width * 3 / 2
                            // A cached buffer is reused only if it is direct, writable and large
                            // enough.
                            val buffer = if (cachedBuffer == null ||
                                cachedBuffer.capacity() < requiredSize ||
                                cachedBuffer.isReadOnly ||
                                !cachedBuffer.isDirect
                            ) {
                                ByteBuffer.allocateDirect(requiredSize)
                            } else {
                                cachedBuffer
                            }
                            buffer.rewind()

                            // Copies the planes into one contiguous buffer, dropping row padding.
                            val ySize = imageWidth * imageHeight
                            val chromaSize = chromaWidth * chromaHeight
                            // With row padding, only imageWidth bytes are taken from each row
                            // start; at width 640 and row stride 704, row 1 starts at byte 704.
                            if (yRowStride > imageWidth) {
                                if (yPixelStride != 1) {
                                    throw IllegalArgumentException("use removePaddingCompact with pixelStride == 1")
                                }
                                buffer.position(0)
                                for (row in 0 until imageHeight) {
                                    buffer.put(sliceBuffer(row * yRowStride, yBuffer, imageWidth))
                                }
                            } else {
                                buffer.position(0)
                                // Without padding the whole plane is copied in one put.
                                buffer.put(yBuffer)
                            }
                            // Planar layout: U starts at ySize and V at ySize + chromaSize.
                            if (yuvFormat == ImageFormat.YUV_420_888) {
                                if (uRowStride > chromaWidth) {
                                    if (uPixelStride != 1) {
                                        throw IllegalArgumentException("use removePaddingCompact with pixelStride == 1")
                                    }
                                    buffer.position(ySize)
                                    for (row in 0 until chromaHeight) {
                                        buffer.put(sliceBuffer(row * uRowStride, uBuffer, chromaWidth))
                                    }
                                    val vOffset = ySize + chromaSize
                                    if (vPixelStride != 1) {
                                        throw IllegalArgumentException("use removePaddingCompact with pixelStride == 1")
                                    }
                                    buffer.position(vOffset)
                                    for (row in 0 until chromaHeight) {
                                        buffer.put(sliceBuffer(row * vRowStride, vBuffer, chromaWidth))
                                    }
                                } else {
                                    buffer.position(ySize)
                                    buffer.put(uBuffer)
                                    buffer.position(ySize + chromaSize)
                                    buffer.put(vBuffer)
                                }
                            } else {
                                // Interleaved chroma holds two bytes per chroma sample, so each
                                // row is chromaWidth * 2 bytes.
                                val interleavedWidth = chromaWidth * 2
                                if (uRowStride > interleavedWidth) {
                                    if (uPixelStride != 2) {
                                        throw IllegalArgumentException("use removePaddingNotCompact pixelStride == 2")
                                    }
                                    buffer.position(ySize)
                                    // The loop copies all chroma rows but the last, which is then
                                    // sliced from the U buffer starting one byte before
                                    // chromaHeight * uRowStride.
                                    chromaHeight--
                                    for (row in 0 until chromaHeight) {
                                        buffer.put(sliceBuffer(row * uRowStride, vBuffer, interleavedWidth))
                                    }
                                    buffer.put(sliceBuffer(chromaHeight * uRowStride - 1, uBuffer, interleavedWidth))
                                } else {
                                    buffer.position(ySize)
                                    // The V buffer is copied up to chromaHeight * vRowStride - 1
                                    // bytes; at 640x480 that is 153599, ending one byte before
                                    // index 460799.
                                    val vLength = chromaHeight * vRowStride - 1
                                    buffer.put(if (vBuffer.capacity() > vLength) sliceBuffer(0, vBuffer, vLength) else vBuffer)
                                    val lastU = uBuffer.get(uBuffer.capacity() - 1)
                                    // Absolute put fills that final byte with the last U byte and
                                    // leaves the position unchanged.
                                    buffer.put(buffer.capacity() - 1, lastU)
                                }
                            }
                            // Rewinding lets the get below read from the start of the buffer.
                            buffer.rewind()
                            converter.yuvBits = buffer

                            val allocation = converter.inputAllocation as Allocation?
                            val needsNewAllocations = allocation == null ||
                                allocation.type.x != mediaImage.width ||
                                allocation.type.y != mediaImage.height ||
                                !(allocation.type.yuv == yuvFormat && (converter.bytes as ByteArray).size != buffer.capacity())
                            // When new allocations are built, the YUV input and RGBA output both
                            // use the current frame's width and height.
                            if (needsNewAllocations) {
                                val rs = converter.renderScript as RenderScript
                                // U8 elements with a YUV format set tell the intrinsic how the
                                // byte layout is arranged.
                                val yuvType = Type.Builder(rs, Element.U8(rs))
                                    .setX(mediaImage.width)
                                    .setY(mediaImage.height)
                                    .setYuvFormat(yuvFormat)
                                converter.inputAllocation = Allocation.createTyped(
                                    converter.renderScript as RenderScript,
                                    yuvType.create(),
                                    Allocation.USAGE_SCRIPT,
                                )
                                // bytes matches the buffer's capacity, so the get below fills the
                                // array from the whole buffer.
                                converter.bytes = ByteArray(buffer.capacity())
                                val outputRs = converter.renderScript as RenderScript
                                val rgbaType = Type.Builder(outputRs, Element.RGBA_8888(outputRs))
                                    .setX(mediaImage.width)
                                    .setY(mediaImage.height)
                                converter.outputAllocation = Allocation.createTyped(
                                    converter.renderScript as RenderScript,
                                    rgbaType.create(),
                                    Allocation.USAGE_SCRIPT,
                                )
                            }
                            // get needs at least bytes.size remaining in the buffer, or it throws
                            // BufferUnderflowException.
                            buffer.get(converter.bytes as ByteArray)
                            (converter.inputAllocation as Allocation?)!!.copyFrom(converter.bytes as ByteArray)
                            (converter.inputAllocation as Allocation?)!!.copyFrom(converter.bytes as ByteArray)
                            (converter.yuvToRgbScript as ScriptIntrinsicYuvToRGB).setInput(converter.inputAllocation as Allocation?)
                            (converter.yuvToRgbScript as ScriptIntrinsicYuvToRGB).forEach(converter.outputAllocation as Allocation?)
                            (converter.outputAllocation as Allocation?)!!.copyTo(bitmap)
                        }
                        // The RenderScript context, script and allocations are made for this frame
                        // alone, so they are released once the bitmap holds its pixels.
                        (converter.inputAllocation as Allocation?)?.destroy()
                        (converter.outputAllocation as Allocation?)?.destroy()
                        (converter.yuvToRgbScript as ScriptIntrinsicYuvToRGB).destroy()
                        renderScript.destroy()

                        // With no camera or no rotation value, 90 degrees is used.
                        val rotationDegrees = contactsRef.camera?.let { it.cameraInfo.rotation }?.let { it.a.a() } ?: 90f
                        val matrix = Matrix().apply {
                            postRotate(rotationDegrees)
                        }
                        // The last argument turns on bilinear filtering; at 90 degrees width and
                        // height swap, so 640x480 becomes 480x640.
                        val rotatedBitmap = Bitmap.createBitmap(
                            bitmap,
                            0,
                            0,
                            bitmap.width,
                            bitmap.height,
                            matrix,
                            true,
                        )
                        val byteArrayOutputStream = ByteArrayOutputStream()

                        // PNG is lossless, so the quality value of 100 has no effect on the
                        // result.
                        rotatedBitmap.compress(
                            Bitmap.CompressFormat.PNG,
                            100,
                            byteArrayOutputStream,
                        )
                        val imageBytes = byteArrayOutputStream.toByteArray()

                        // Width and height are read before recycle, because a recycled bitmap must
                        // not be used.
                        val width = rotatedBitmap.width
                        val height = rotatedBitmap.height

                        rotatedBitmap.recycle()
                        // The callback gets the PNG bytes with the rotated dimensions, not the
                        // frame's own size.
                        contactsRef.callback(
                            filteredObjectsAndConfidences,
                            imageBytes,
                            width,
                            height,
                        )
                    }
                }
                return Unit
            }
        }
    }
}
