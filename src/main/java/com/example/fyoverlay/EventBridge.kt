/*
 * Forwards events to the Flutter EventChannel sink, posting each one on the main thread; events
 * sent while sink is null are dropped.
 */
package com.example.fyoverlay

import android.os.Handler
import android.os.Looper
import io.flutter.plugin.common.EventChannel

object EventBridge {
    @JvmStatic
    var sink: EventChannel.EventSink? = null
    
    @JvmStatic
    fun send(event: Any) {
        Handler(Looper.getMainLooper()).post {
            try {
                sink?.success(event)
            } catch (e: Exception) {
                // Ignore
            }
        }
    }
}
