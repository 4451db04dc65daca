/*
 * Switches the device audio into communication mode for a private voice note, so it plays through
 * the earpiece, then puts back the earlier mode, speakerphone state and communication device.
 * activate saves the current state in the object's fields before changing anything, and
 * deactivate restores it from them. Each activate should therefore be followed by a deactivate.
 * Both methods are synchronized on the object, so the saved fields are never read and written at
 * once.
 */
package app.sinfiltro.nativeapp

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build

internal object NativePrivateVoiceAudioRoute {
    /**
     * Non-null only between an activate and the next deactivate, and shows that a saved state is
     * waiting to be restored.
     */
    private var activeManager: AudioManager? = null
    private var previousMode: Int = AudioManager.MODE_NORMAL
    private var previousSpeakerphone: Boolean = false
    private var previousCommunicationDevice: AudioDeviceInfo? = null

    @Synchronized
    fun activate(context: Context): Boolean {
        val manager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // A repeat call with the same manager keeps the first snapshot, so call-mode values never
        // replace the saved originals.
        if (activeManager === manager) return true
        // Restores any route held for another manager before taking a new snapshot.
        deactivate()
        previousMode = manager.mode
        previousSpeakerphone = manager.isSpeakerphoneOn
        manager.mode = AudioManager.MODE_IN_COMMUNICATION
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Route the call audio to the built-in earpiece when available
            runCatching {
                // Saved before switching so deactivate can return to it; if anything here throws,
                // the mode change still stands.
                previousCommunicationDevice = manager.communicationDevice
                val earpiece = manager
                    .availableCommunicationDevices
                    .firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE }
                if (earpiece != null) manager.setCommunicationDevice(earpiece)
            }
        } else {
            runCatching { @Suppress("DEPRECATION") manager.isSpeakerphoneOn = false }
        }
        activeManager = manager
        return true
    }

    @Synchronized
    fun deactivate() {
        val manager = activeManager ?: return
        runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                manager.clearCommunicationDevice()
                // The earlier device is set again only if it is still listed, so a headset
                // unplugged during the call is skipped.
                previousCommunicationDevice?.let { device ->
                    if (manager.availableCommunicationDevices.any { it.id == device.id }) {
                        manager.setCommunicationDevice(device)
                    }
                }
            } else {
                runCatching { @Suppress("DEPRECATION") manager.isSpeakerphoneOn = previousSpeakerphone }
            }
            manager.mode = previousMode
        }
        // Cleared even when restoring threw, so the next activate takes a fresh snapshot.
        activeManager = null
        previousCommunicationDevice = null
    }
}
