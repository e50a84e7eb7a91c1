package com.symbol.zebrahud

import com.google.gson.Gson

/**
 * A parse error is printed and yields null; otherwise the data is initialised from base.
 */
fun createScreenData(json: String, base: ScreenData?): ScreenData? {
    val screenData: ScreenData
    try {
        screenData = Gson().fromJson(json, ScreenData::class.java)
    } catch (exception: Exception) {
        exception.printStackTrace()
        return null
    }
    screenData.init(base)
    return screenData
}

const val GUIDELINE_MATCH_PARENT = -1
