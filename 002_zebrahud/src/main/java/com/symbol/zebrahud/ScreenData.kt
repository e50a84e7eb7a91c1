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

/**
 * A JIM screen: a background colour and its items. What it leaves out comes from the base.
 */
class ScreenData {
    var background: String? = null
    var items: List<Item>? = null

    fun init(base: ScreenData?) {
        if (background == null) background = base?.background
        if (items == null) items = base?.items
    }

    /** A text or an image file at x, y; a width or height of 0 wraps, GUIDELINE_MATCH_PARENT fills. */
    class Item {
        var text: String? = null
        var image: String? = null
        var x = 0
        var y = 0
        var width = 0
        var height = 0
    }
}
