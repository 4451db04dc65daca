/*
 * Writes proximity-sensor readings into a Compose state as a near/far flag.
 */
package app.sinfiltro.nativeapp

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener

import androidx.compose.runtime.MutableState

internal class ProximitySensorListener(
    private val proximitySensor: Sensor,
    private val proximityNear: MutableState<Boolean>,
) : SensorEventListener {
    override fun onSensorChanged(event: SensorEvent) {
        val valueCm = event.values.firstOrNull()
        // Near only below maximum range minus 0.01, so a reading at full range, or no value, means
        // far.
        proximityNear.value =
            valueCm != null && valueCm < proximitySensor.maximumRange - 0.01f
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit
}
