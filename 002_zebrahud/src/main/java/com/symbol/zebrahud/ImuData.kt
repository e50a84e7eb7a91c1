/*
 * Plain holder that Gson fills from the data object of the HUD's imu event.
 */
package com.symbol.zebrahud

/**
 * A reading of the HUD's motion sensor: time in milliseconds, accelerometer and gyroscope x, y, z.
 */
class ImuData {
    var time: Long = 0
    var accel: FloatArray? = null
    var gyro: FloatArray? = null
}
