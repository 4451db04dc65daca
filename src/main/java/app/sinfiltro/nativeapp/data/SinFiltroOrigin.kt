/*
 * The one setting that points the app at another server. When the JVM system property
 * `sinfiltro.origin` holds a URL such as http://127.0.0.1:8080/, every placeholder host the code
 * names (social.example, calls.example, comments.example, media-host.example, …, all under the
 * reserved .example domain) resolves to that origin; left unset, every URL stays as written. The
 * HTTP client rewrites each request through `interceptor`, and the cookie jar matches cookies
 * against the resolved URL, so the one session cookie reaches every host.
 */
package app.sinfiltro.nativeapp.data

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor

internal object SinFiltroOrigin {
    private fun override(): HttpUrl? =
        System.getProperty("sinfiltro.origin")?.takeIf { it.isNotBlank() }?.toHttpUrlOrNull()

    fun resolve(url: HttpUrl): HttpUrl {
        val origin = override() ?: return url
        if (!url.host.endsWith(".example")) return url
        return url.newBuilder().scheme(origin.scheme).host(origin.host).port(origin.port).build()
    }

    /**
     * A string that is not an http(s) URL comes back unchanged.
     */
    fun resolve(url: String): String =
        url.toHttpUrlOrNull()?.let { resolve(it).toString() } ?: url

    val interceptor = Interceptor { chain ->
        val request = chain.request()
        chain.proceed(request.newBuilder().url(resolve(request.url)).build())
    }
}
