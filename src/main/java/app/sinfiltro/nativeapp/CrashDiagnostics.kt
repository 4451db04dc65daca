/*
 * Entry points for local diagnostics; each method takes its arguments and returns without any
 * effect.
 */
package app.sinfiltro.nativeapp

import android.content.Context

object CrashDiagnostics {
    // Punto neutral para instalar diagnostico local.
    fun install(context: Context) {
    }

    fun log(tag: String, detail: String) {
    }

    fun checkpoint(context: Context, tag: String, detail: String) {
    }
}
