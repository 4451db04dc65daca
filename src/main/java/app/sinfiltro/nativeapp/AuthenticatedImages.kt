/*
 * The app's one Coil ImageLoader for server images. It fetches through
 * ApiClient.authenticatedHttpClient, so every placeholder host is sent to the configured origin
 * and the session cookie travels with each request, which protected uploads need. Screens take it
 * with rememberAuthenticatedImageLoader(); code outside composition (the offline prefetch) uses
 * AuthenticatedImages.get.
 */
package app.sinfiltro.nativeapp

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import app.sinfiltro.nativeapp.data.ApiClient
import coil.ImageLoader

internal object AuthenticatedImages {
    @Volatile
    private var loader: Pair<Context, ImageLoader>? = null

    /**
     * Built once per application (so once per process) on its context; its memory and disk caches
     * are shared by every screen and by the prefetch.
     */
    fun get(context: Context): ImageLoader = synchronized(this) {
        val application = context.applicationContext
        loader?.takeIf { it.first === application }?.second ?: ImageLoader.Builder(application)
            .okHttpClient { ApiClient.authenticatedHttpClient }
            .build()
            .also { loader = application to it }
    }
}

@Composable
internal fun rememberAuthenticatedImageLoader(): ImageLoader {
    val context = LocalContext.current
    return remember(context) { AuthenticatedImages.get(context) }
}
