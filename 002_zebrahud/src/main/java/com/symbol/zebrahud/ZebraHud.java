/*
 * Wraps one private Hud so that apps reach the head-up display through a stable set of methods,
 * and passes Hud's callbacks on to an app-supplied EventListener. Nearly every public method
 * forwards to Hud with the same arguments and returns its result. The exceptions are
 * getServiceVersion, the showJim overloads that fill omitted arguments with null, and
 * setCameraCurrentResolution, which first checks for null. The eventListener field is shared by
 * attachToContext, onResume and the hudListener adapter, and events are forwarded only after one
 * of those two methods has stored a listener.
 */
package com.symbol.zebrahud;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

@SuppressWarnings("unused")
public class ZebraHud {

    /**
     * Built with the wrapper and final, so no method has to check it for null.
     */
    private final Hud hud = new Hud();
    /**
     * Read by hudListener when each event arrives, so events go to the most recently stored
     * listener.
     */
    private EventListener eventListener = null;

    /**
     * Hud is always handed this fixed adapter rather than the app's listener, which lets the
     * forwarding target change just by reassigning eventListener.
     */
    private final Hud.Listener hudListener = new Hud.Listener() {

        @Override
        public void onConnected(boolean connected) {

            // Events that arrive while no listener is stored are dropped, not queued.
            if (null == eventListener) return;

            // The primitive boolean is autoboxed to the Boolean that EventListener declares.
            eventListener.onConnected(connected);
        }

        @Override
        public void onImageUpdated(@NonNull byte[] imgHash) {

            if (null == eventListener) return;

            eventListener.onImageUpdated(imgHash);
        }

        @Override
        public void onCameraImage(@NonNull Bitmap bmp) {

            if (null == eventListener) return;

            eventListener.onCameraImage(bmp);
        }

        @Override
        public void onCameraImageRawJpeg(@NonNull byte[] jpg) {

            if (null == eventListener) return;

            eventListener.onCameraImageRawJpeg(jpg);
        }

    };


    public void init(Application application) {

        hud.init(application, true);
    }


    public void deinit(Application application) {

        hud.deinit(application);
    }


    public void attachToContext(Context context, EventListener eventListener) {

        // Stored before calling Hud, so any callback Hud makes during the attach already reaches
        // the new listener.
        this.eventListener = eventListener;
        hud.attachToContext(context, hudListener);
    }


    /**
     * The disconnect flag is a boxed Boolean and is passed on unchanged, null included.
     */
    public void detachFromContext(Context context, Boolean disconnect) {

        hud.detachFromContext(context, disconnect);
    }


    public void onStart(Activity activity) {

        hud.onStart(activity);
    }


    public void onStop(Activity activity, Boolean disconnect) {

        hud.onStop(activity, disconnect);
    }


    /**
     * Replaces the listener in the same way as attachToContext, so resuming with a different
     * listener redirects later events.
     */
    public void onResume(Activity activity, EventListener eventListener) {

        this.eventListener = eventListener;
        hud.onResume(activity, hudListener);
    }


    public void onPause(Activity activity) {

        hud.onPause(activity);
    }


    public String getDeviceInfo() {

        return hud.getDeviceInfo();
    }


    public String getServiceVersion() {

        // A fixed string, not a value read from Hud.
        return "2.0";
    }


    public boolean isConnected() {

        return hud.isHudConnected();
    }


    public void setDisplayOn(boolean displayOn) {

        hud.hudOn(displayOn);
    }


    public boolean isDisplayOn() {

        return hud.isHudOn();
    }


    public void clearDisplay() {

        hud.clearHudDisplay();
    }


    public void setBrightness(int brightness) {

        hud.setBrightness(brightness);
    }


    public int getBrightness() {

        return hud.getBrightness();
    }


    public void setScale(int scale) {

        hud.setScale(scale);
    }


    public int getScale() {

        return hud.getScale();
    }


    /**
     * Returns whatever byte array Hud produces for the message.
     */
    public byte[] showMessage(String sTitle, String sMessage) {

        return hud.showMessage(sTitle, sMessage);
    }


    public byte[] showImage(Bitmap bitmap) {

        return hud.sendBitmap(bitmap);
    }


    /**
     * Each showJim overload calls sendJim and passes null for the arguments it does not take: text
     * only, text with JPEG data, or text with a source dir, prefix and doc.
     */
    public byte[] showJim(String jimText) {

        return hud.sendJim(jimText, null, null, null, null);
    }


    public byte[] showJim(String jimText, @NonNull byte[] jpgData) {

        return hud.sendJim(jimText, null, null, null, jpgData);
    }


    public byte[] showJim(String jimText, String srcDir, String srcPrefix, String srcDoc) {

        return hud.sendJim(jimText, srcDir, srcPrefix, srcDoc, null);
    }


    /**
     * Unlike the byte-array show methods, the direct variants report only a boolean result from
     * Hud.
     */
    public boolean showBitmapDirect(Bitmap bitmap) {

        return hud.sendBitmapDirect(bitmap);
    }


    public boolean showJpegDirect(byte[] jpg) {

        return hud.sendJpegDirect(jpg);
    }


    public View createHudView(int resourceId) {

        return hud.createHudView(resourceId);
    }


    public byte[] showHudView(View hudScreen) {

        return hud.sendHudView(hudScreen);
    }


    /**
     * Holds public mutable fields for inflating a HUD layout; getHudViewBinding may return null
     * instead of an instance.
     */
    public static class HudViewBinding {
        public LayoutInflater layoutInflater;
        public ViewGroup viewGroupRoot;
        public boolean attachToRoot;
        public View hudScreen;
    }


    @Nullable
    public HudViewBinding getHudViewBinding() {

        return hud.getHudViewBinding();
    }


    public byte[] showHudViewBinding(HudViewBinding hudViewBinding) {

        return hud.sendHudViewBinding(hudViewBinding);
    }


    public void showCachedImage(byte[] imgHash) {

        hud.sendCachedImage(imgHash);
    }


    public void setMicrophoneEnabled(boolean enabled) {

        hud.micOn(enabled);
    }


    public boolean getMicrophoneEnabled() {

        return hud.isMicOn();
    }


    public void setCameraEnabled(boolean enabled) {

        hud.cameraOn(enabled);
    }


    public boolean getCameraEnabled() {

        return hud.isCameraOn();
    }


    /**
     * Differs from startCameraCaptureRawJpeg only in passing false instead of true to
     * cameraStartCapture.
     */
    public void startCameraCapture() {

        hud.cameraStartCapture(false);
    }


    public void startCameraCaptureRawJpeg() {

        hud.cameraStartCapture(true);
    }


    public void stopCameraCapture() {

        hud.cameraStopCapture();
    }


    /**
     * A plain mutable record that pairs a width and height with a maxZoom value.
     */
    public static class HudCameraResolution {
        public int width;
        public int height;
        public int maxZoom;
    }


    public List<HudCameraResolution> getCameraAllResolutions() {

        return hud.cameraGetAllResolutions();
    }


    @Nullable
    public HudCameraResolution getCameraCurrentResolution() {

        return hud.cameraGetCurrentResolution();
    }


    /**
     * A null resolution returns false without calling Hud. Because the expression is a primitive
     * boolean, the boxed result is never null.
     */
    public Boolean setCameraCurrentResolution(HudCameraResolution hudResolution) {

        return (null != hudResolution) && hud.cameraSetCurrentResolution(hudResolution);

    }


    public int getCameraZoom() {

        return hud.cameraGetZoom();
    }


    public boolean setCameraZoom(int zoom) {

        return hud.cameraSetZoom(zoom);
    }


    public int getCamera720pFramerate() {

        return hud.cameraGet720pFramerate();
    }


    public void setCamera720pFramerate(int fps) {

        hud.cameraSet720pFramerate(fps);
    }


    public OperationMode getOperationMode() {

        return hud.getOperationMode();
    }


    public void setOperationMode(OperationMode operationMode) {

        hud.setOperationMode(operationMode);
    }


    public boolean getImuStatus() {

        return hud.getImuStatus();
    }


    public void startImu(ImuListener imuListener) {

        hud.startImu(imuListener);
    }


    public void stopImu() {

        hud.stopImu();
    }


    /**
     * hudListener calls these methods, and only while a listener is stored.
     */
    public interface EventListener {
        void onConnected(@NonNull Boolean connected);
        void onImageUpdated(@NonNull byte[] imgHash);
        void onCameraImage(@NonNull Bitmap bmp);
        void onCameraImageRawJpeg(@NonNull byte[] jpg);
    }


    public interface ImuListener {
        void onImuData(ImuData imuData);
    }


    public enum OperationMode {
        NORMAL,
        SCREEN_MIRRORING,
    }


    /**
     * These step values are public and not final, so any caller can change them; no method in this
     * class reads them.
     */
    public static int BrightnessStepValue = 25;
    public static int ScaleStepValue = 5;
    /**
     * Seven ascending frame rates from 10 to 24; setCamera720pFramerate passes its argument to Hud
     * without checking it against this list.
     */
    public static int[] ListCamera720pFramerates = { 10, 12, 15, 18, 20, 22, 24 };

}
