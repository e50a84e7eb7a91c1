/*
 * Keeps one virtual display whose frames go to an ImageReader surface, and turns a View into JPEG
 * bytes at that display's size. The shared display and reader are created lazily at 640x400 by
 * getDisplayContext, and rebuilt by notifyHudConnection when a new size arrives.
 * createJpegFromView reads the current display size, so one of the other two methods must run
 * first; otherwise the lateinit access throws.
 */
package com.symbol.zebrahud

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.PixelFormat
import android.graphics.Point
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.ImageReader
import android.util.DisplayMetrics
import android.view.View
import java.io.ByteArrayOutputStream

object HudVirtualDisplay {
    private const val NAME = "HudVirtualDisplay"
    private const val TAG = "ZebraHud"

    private const val DEFAULT_WIDTH = 640
    private const val DEFAULT_HEIGHT = 400
    private const val DEFAULT_IMAGE_FORMAT = PixelFormat.RGB_565
    private val DEFAULT_BITMAP_FORMAT = Bitmap.Config.RGB_565

    private lateinit var virtualDisplay: VirtualDisplay
    private lateinit var imageReader: ImageReader

    /**
     * Releases the old display before the reader whose surface it draws into, then builds a new
     * RGB_565 reader holding at most one image. The flags make the display public and a
     * presentation display that shows only its own content.
     */
    private fun recreateVirtualDisplay(context: Context, width: Int, height: Int) {
        if (this::virtualDisplay.isInitialized) {
            virtualDisplay.release()
        }
        if (this::imageReader.isInitialized) {
            imageReader.surface.release()
            imageReader.close()
        }
        imageReader = ImageReader.newInstance(width, height, DEFAULT_IMAGE_FORMAT, 1)

        val displayManager = context.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
        virtualDisplay = displayManager.createVirtualDisplay(
                NAME,
                width, height, DisplayMetrics.DENSITY_DEFAULT,
                imageReader.surface,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC or
                        DisplayManager.VIRTUAL_DISPLAY_FLAG_PRESENTATION or
                        DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY
        )
    }

    fun getDisplayContext(context: Context): Context {
        if (!this::virtualDisplay.isInitialized) { // lazy initialization
            recreateVirtualDisplay(context, DEFAULT_WIDTH, DEFAULT_HEIGHT)
        }

        // Each call returns a new context bound to the display object that exists at that moment.
        return context.createDisplayContext(virtualDisplay.display)
    }

    /**
     * Measures with EXACTLY specs and lays out at the display size, so by default the view is
     * forced to exactly 640x400 whatever its own layout params say, then draws it into a
     * same-sized RGB_565 bitmap.
     */
    fun createJpegFromView(view: View): ByteArray {
        val screenSize = Point()
        virtualDisplay.display.getSize(screenSize)

        view.measure(
                View.MeasureSpec.makeMeasureSpec(screenSize.x, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(screenSize.y, View.MeasureSpec.EXACTLY)
        )

        view.layout(0, 0, screenSize.x, screenSize.y)

        val bitmap = Bitmap.createBitmap(screenSize.x, screenSize.y, DEFAULT_BITMAP_FORMAT)
        val canvas = Canvas(bitmap)
        view.draw(canvas)

        val stream = ByteArrayOutputStream()
        // Quality 100 gives the least JPEG loss.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream)
        val jpegData = stream.toByteArray()

        // Safe to recycle here because the compressed bytes are already copied out of the stream.
        bitmap.recycle()
        return jpegData
    }

    /**
     * Returns true only when the display was rebuilt. For example, 640x400 against the default
     * display returns false, while 800x480 rebuilds it and returns true.
     */
    fun notifyHudConnection(context: Context, width: Int, height: Int): Boolean {
        if (width <= 0 || height <= 0) return false

        // check against previous size
        if (this::virtualDisplay.isInitialized) {
            val screenSize = Point()
            virtualDisplay.display.getSize(screenSize)
            if (screenSize.x == width && screenSize.y == height) return false
        }

        recreateVirtualDisplay(context, width, height)
        return true
    }
}
