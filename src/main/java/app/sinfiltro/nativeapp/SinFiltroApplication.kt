/*
 * Application subclass whose onCreate adds nothing beyond the superclass startup.
 */
package app.sinfiltro.nativeapp

import android.app.Application

class SinFiltroApplication : Application() {
    override fun onCreate() {
        super.onCreate()
    }
}
