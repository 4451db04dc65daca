/*
 * Unregisters the given listener from its SensorManager when the owning Compose effect is
 * disposed, so sensor events stop once the effect leaves composition or restarts.
 */
package app.sinfiltro.nativeapp

import android.hardware.SensorEventListener
import android.hardware.SensorManager
import androidx.compose.runtime.DisposableEffectResult

internal class NativeChatSensorDisposable(
    private val sensorManager: SensorManager,
    private val listener: SensorEventListener,
) : DisposableEffectResult {
    override fun dispose() {
        sensorManager.unregisterListener(listener)
    }
}
