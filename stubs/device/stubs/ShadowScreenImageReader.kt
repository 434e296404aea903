// Stands in for the device's screen, which Robolectric has none of: an ImageReader's latest image is a
// frame of a stand-in screen whose pixel at (x, y) is screenPixel(x, y), as RGBA_8888.
// Registered for all runs with shadows= in src/test/resources/robolectric.properties.
package stubs

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PixelFormat
import android.media.Image
import android.media.ImageReader
import java.nio.ByteBuffer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowImageReader

@Implements(ImageReader::class)
class ShadowScreenImageReader : ShadowImageReader() {
  companion object {
    /** The stand-in screen: a gradient whose colour tells each place apart. */
    @JvmStatic fun screenPixel(x: Int, y: Int) = Color.rgb(x % 256, y % 256, (x / 256 * 16 + y / 256) % 256)
  }

  @RealObject lateinit var real: ImageReader

  @Implementation
  fun acquireLatestImage(): Image? {
    val width = real.width
    val height = real.height
    val frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    frame.setPixels(IntArray(width * height) { screenPixel(it % width, it / width) }, 0, width, 0, 0, width, height)
    val pixels = ByteBuffer.allocate(width * height * 4)
    frame.copyPixelsToBuffer(pixels)
    pixels.rewind()
    val plane = object : Image.Plane() {
      override fun getRowStride() = width * 4
      override fun getPixelStride() = 4
      override fun getBuffer() = pixels
    }
    return object : Image() {
      override fun getFormat() = PixelFormat.RGBA_8888
      override fun getWidth() = width
      override fun getHeight() = height
      override fun getTimestamp() = 0L
      override fun getTransform() = 0
      override fun getScalingMode() = 0
      override fun getPlanes() = arrayOf(plane)
      override fun close() {}
    }
  }
}
