/*
 * Waits 3.5 seconds, then sets the login success animation flag to false.
 */
package app.sinfiltro.nativeapp

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.delay

suspend fun showLoginSuccessAnimation(loginSuccessAnimation: MutableState<Boolean>) {
    delay(3_500)
    loginSuccessAnimation.value = false
}
