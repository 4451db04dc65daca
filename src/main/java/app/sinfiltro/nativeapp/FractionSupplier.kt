/*
 * Returns the same Float, fixed at construction, on every call.
 */
package app.sinfiltro.nativeapp

private class FractionSupplier(private val fraction: Float) : () -> Float {
    override operator fun invoke(): Float {
        return fraction
    }
}
