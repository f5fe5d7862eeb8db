/*
 * Appends the user id as a path segment to the stored avatar URL and decodes the response body.
 */
package avatar

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import app.device.PreferencesHelper
import config.AppComponentProvider
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request

/** Fetches a user's avatar image from the avatar address of the app's settings. */
object AvatarLoader {
  // Blocks on the request: callers run it off the main thread. Null when the server has none.
  fun load(context: Context, userId: Long): Bitmap? {
    // toHttpUrl throws IllegalArgumentException when the stored address is not an http or https
    // URL.
    val url = PreferencesHelper.getAvatarUrl().toHttpUrl().newBuilder()
      .addPathSegment(userId.toString())
      .build()
    AppComponentProvider.getHttpClient().newCall(Request.Builder().url(url).build()).execute().use {
      if (!it.isSuccessful) return null
      // decodeStream also returns null for a body that is not a decodable image.
      return BitmapFactory.decodeStream(it.body.byteStream())
    }
  }
}
