/*
 * Gson model of IMU status: an explicit null or nonzero imu_en counts as enabled.
 */
package com.symbol.zebrahud

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class ImuStatus {
    @SerializedName("imu_en")
    @Expose
    private var imuEnabled: Int? = 0

    fun isImuEnabled() : Boolean = imuEnabled == null || imuEnabled != 0
}
