/*
 * Turns each Visualizer FFT capture into 64 band levels between 0.035 and 1 and hands them to the
 * current spectrum callback on the main thread. Waveform captures are ignored.
 */
package app.sinfiltro.nativeapp

import android.media.audiofx.Visualizer
import android.os.Handler
import android.os.Looper

import androidx.compose.runtime.State

import kotlin.math.log10
import kotlin.math.pow
import kotlin.math.sqrt

class SpectrumCaptureListener(
    private val latestOnSpectrum: State<(List<Float>) -> Unit>
) : Visualizer.OnDataCaptureListener {
    override fun onWaveFormDataCapture(
        visualizer: Visualizer?,
        waveform: ByteArray?,
        samplingRate: Int
    ) = Unit
    override fun onFftDataCapture(
        visualizer: Visualizer?,
        fft: ByteArray?,
        samplingRate: Int
    ) {
        if (fft == null || fft.size < 8) return
        val bins = fft.size / 2
        val bands = FloatArray(64) { 0.035f }
        // Bands are spread logarithmically over the FFT bins
        for (band in bands.indices) {
            // With 1024 bytes there are 512 bins: band 0 covers only bin 1 and band 63 covers bins
            // 463 to 510. Because high is at least low+1, every band holds at least one bin.
            // Starting at bin 1 skips the first byte pair.
            val low = (1.0 * (bins - 1).toDouble().pow(band / bands.size.toDouble())).toInt().coerceIn(1, bins - 1)
            val high = (1.0 * (bins - 1).toDouble().pow((band + 1) / bands.size.toDouble())).toInt().coerceIn(low + 1, bins)
            var peak = 0.0
            for (bin in low until high) {
                val offset = bin * 2
                if (offset + 1 >= fft.size) break
                val real = fft[offset].toDouble()
                val imaginary = fft[offset + 1].toDouble()
                val magnitude = sqrt((real * real) + (imaginary * imaginary))
                if (magnitude > peak) peak = magnitude
            }
            // The peak is expressed in dB relative to 128, and silence gets -72. The next line
            // then maps -58 dB to 0 and -10 dB to 1 before clamping. For example, a peak of 1
            // gives about -42.1 dB, which becomes a level of 0.33.
            val db = if (peak > 0.0) 20.0 * log10(peak / 128.0) else -72.0
            bands[band] = ((db + 58.0) / 48.0).coerceIn(0.035, 1.0).toFloat()
        }
        // A new main-looper Handler is made for each capture. The State is read when the post
        // runs, so the newest lambda receives the list.
        Handler(Looper.getMainLooper()).post { latestOnSpectrum.value(bands.toList()) }
    }
}
