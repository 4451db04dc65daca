/*
 * Stand-in for WebRTC's Java audio device module (the native engine can't load in a JVM): the
 * microphone and speaker are Robolectric's shadows, so the module only records that it was built
 * for a context and released. See ../WebRtc.kt.
 */
package org.webrtc.audio

import android.content.Context

class JavaAudioDeviceModule private constructor(val context: Context) {
    var released = false
        private set

    fun release() {
        released = true
    }

    class Builder internal constructor(private val context: Context) {
        fun createAudioDeviceModule() = JavaAudioDeviceModule(context)
    }

    companion object {
        @JvmStatic
        fun builder(context: Context) = Builder(context.applicationContext)
    }
}
