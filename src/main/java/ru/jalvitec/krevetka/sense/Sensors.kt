/*
 * Reads the accelerometer in two composables: one smooths x and y into a tilt offset within −1..1,
 * the other counts strong jolts and calls a callback on a shake. Each registers its listener in a
 * DisposableEffect and unregisters it on dispose. Without an accelerometer nothing registers, and
 * the tilt stays at zero.
 */
package ru.jalvitec.krevetka.sense

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.LocalContext
import kotlin.math.sqrt

/**
 * Наклон по акселерометру — лёгкий сдвиг интерфейса при наклоне,
 * и встряска (шейк).
 */

@Composable
fun rememberTilt(): State<Offset> {
    val context = LocalContext.current
    val state = remember { mutableStateOf(Offset.Zero) }
    DisposableEffect(Unit) {
        val sm = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val accel = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        var fx = 0f
        var fy = 0f
        val listener = object : SensorEventListener {
            override fun onSensorChanged(e: SensorEvent) {
                // Low-pass filter: each event moves the filtered value 8% toward the raw reading,
                // so fx 0 with a reading of 5 becomes 0.4.
                val a = 0.08f
                fx += (e.values[0] - fx) * a
                fy += (e.values[1] - fy) * a
                // Телефон лежит у лица, экран ~вертикально в покое: наклон вперёд-назад = ось Y.
                val nx = (-fx / 5f).coerceIn(-1f, 1f)
                // The resting y is taken as 6 m/s², so fy 8.5 gives (8.5−6)/5 = 0.5; beyond ±5 it
                // clamps to ±1.
                val ny = ((fy - 6f) / 5f).coerceIn(-1f, 1f)
                state.value = Offset(nx, ny)
            }

            override fun onAccuracyChanged(s: Sensor?, a: Int) {}
        }
        if (accel != null) {
            sm.registerListener(listener, accel, SensorManager.SENSOR_DELAY_GAME)
        }
        onDispose { sm.unregisterListener(listener) }
    }
    return state
}

@Composable
fun ShakeEffect(onShake: () -> Unit) {
    val context = LocalContext.current
    // The effect is keyed on Unit and never restarts, so this keeps the call going to the latest
    // onShake.
    val current = rememberUpdatedState(onShake)
    DisposableEffect(Unit) {
        val sm = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val accel = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        var shakes = 0
        var windowStart = 0L
        var lastFire = 0L

        val listener = object : SensorEventListener {
            override fun onSensorChanged(e: SensorEvent) {
                // This is the acceleration magnitude in standard-gravity units; a phone at rest
                // reads about 1.
                val g = e.values.let { sqrt(it[0] * it[0] + it[1] * it[1] + it[2] * it[2]) } / 9.80665f
                val now = System.currentTimeMillis()
                // Встряска = 3 сильных рывка подряд в пределах 0.7с.
                if (g > 2.4f) {
                    // A jolt more than 700 ms after the window opened starts a new window.
                    if (now - windowStart > 700) {
                        shakes = 0
                        windowStart = now
                    }
                    shakes++
                    if (shakes >= 3 && now - lastFire > 2000) {
                        // Further shakes are ignored for 2 s, and the counter reset means three
                        // fresh jolts are needed.
                        lastFire = now
                        shakes = 0
                        current.value.invoke()
                    }
                }
            }

            override fun onAccuracyChanged(s: Sensor?, a: Int) {}
        }
        if (accel != null) {
            sm.registerListener(listener, accel, SensorManager.SENSOR_DELAY_GAME)
        }
        onDispose { sm.unregisterListener(listener) }
    }
}
