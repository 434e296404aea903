// Stands in for the system's media projection service under Robolectric: the token that an accepted
// capture consent dialog hands back, under MediaProjectionManager.EXTRA_MEDIA_PROJECTION.
package stubs

import android.app.ActivityOptions
import android.media.projection.IMediaProjection
import android.media.projection.IMediaProjectionCallback

@Suppress("DEPRECATION")
class StandInProjection : IMediaProjection.Stub() {
  private var callback: IMediaProjectionCallback? = null

  override fun start(cb: IMediaProjectionCallback) {
    callback = cb
  }

  override fun stop() {
    callback?.onStop()
  }

  override fun canProjectAudio() = false
  override fun canProjectVideo() = true
  override fun canProjectSecureVideo() = false
  override fun applyVirtualDisplayFlags(flags: Int) = flags
  /**
   * Dropped in this stub, so only the callback given to start hears stop; the system service
   * notifies registered callbacks too.
   */
  override fun registerCallback(cb: IMediaProjectionCallback) {}
  override fun unregisterCallback(cb: IMediaProjectionCallback) {}
  override fun getLaunchCookie(): ActivityOptions.LaunchCookie? = null
  override fun setLaunchCookie(cookie: ActivityOptions.LaunchCookie?) {}
  override fun getTaskId() = -1
  override fun setTaskId(taskId: Int) {}
  override fun isValid() = true
  override fun notifyVirtualDisplayCreated(displayId: Int) {}
}
