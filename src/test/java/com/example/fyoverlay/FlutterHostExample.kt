package com.example.fyoverlay

import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start: plays the Flutter engine for the plugin and runs the calls in the file named by
 * -Dcalls=FILE, one a line: `method` or `method {json arguments}`, `tap` to click the floating
 * button, `#` for comments. Left out of the plain test run.
 */
@RunWith(RobolectricTestRunner::class)
class FlutterHostExample {
  @Test
  fun run() {
    val host = FlutterHost(::println)
    for (line in File(System.getProperty("calls")).readLines().map { it.trim() }) {
      if (line.isEmpty() || line.startsWith("#")) continue
      println("> $line")
      if (line == "tap") {
        host.tap()
      } else {
        val method = line.substringBefore(' ')
        val json = line.substringAfter(' ', "")
        val reply = host.call(method, if (json.isEmpty()) null else plain(JSONTokener(json).nextValue()))
        if (reply is ByteArray) {
          val png = File.createTempFile("screenshot-", ".png").apply { writeBytes(reply) }
          println("  = PNG ${png.path} (${reply.size} bytes)")
        } else {
          println("  = $reply")
        }
      }
      println("  windows: ${host.windowTexts()}")
    }
  }

  /** JSON objects and arrays as the HashMaps and ArrayLists that Dart's codec gives. */
  private fun plain(value: Any?): Any? = when (value) {
    is JSONObject -> value.keys().asSequence().associateWithTo(HashMap()) { plain(value.get(it)) }
    is JSONArray -> (0 until value.length()).mapTo(ArrayList()) { plain(value.get(it)) }
    JSONObject.NULL -> null
    else -> value
  }
}
