/*
 * Wraps one Hud instance, made in the constructor, and forwards every public call to it, so
 * ZebraHud holds no device state of its own. The lifecycle calls (init, attachToContext or
 * onResume, onPause, onStop, detachFromContext, deinit) pass the Application, Context or Activity
 * straight through. attachToContext and onResume store the caller's EventListener and give Hud the
 * fixed internal hudListener, which relays connection, image-update and camera events to whichever
 * listener was stored last. The show methods return whatever byte array Hud produces.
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

// The ZebraHud class is the High level grouping of the connect points along with the public API
// The implementation detail lives in the Hud class.
public class ZebraHud {

  /**
   * Holder with public mutable fields, returned by getHudViewBinding and passed back to
   * showHudViewBinding; its fields start as null and false.
   */
  public static class HudViewBinding {
    public View hudScreen = null;
    public LayoutInflater layoutInflater = null;
    public ViewGroup viewGroupRoot = null;
    public boolean attachToRoot = false;
  }

  private Hud hud = null;
  private EventListener eventListener = null;
  /**
   * One relay object per ZebraHud is given to Hud on every attach and resume, so Hud never holds
   * the caller's listener. Replacing eventListener retargets events without registering again, and
   * each callback drops its event while eventListener is null.
   */
  private Hud.Listener hudListener = new Hud.Listener() {

    @Override
    public void onConnected(boolean connected) {
      if (eventListener == null) return;

      eventListener.onConnected(connected);
    }

    @Override
    public void onImageUpdated(@NonNull  byte[] md5) {
      if (eventListener == null) return;

      eventListener.onImageUpdated(md5);
    }

    @Override
    public void onCameraImage(@NonNull Bitmap bitmap) {
      if (eventListener == null) return;

      eventListener.onCameraImage(bitmap);
    }
  };

  public interface ImuListener {
    void onImuData(ImuData data);
  }

  public interface EventListener {
    /**
     * Receives the primitive boolean from hudListener, autoboxed to Boolean.
     */
    void onConnected(Boolean isConnected);
    void onImageUpdated(byte md5[]);
    void onCameraImage(Bitmap bitmap);
  }

  public enum OperationMode {
    NORMAL,
    SCREEN_MIRRORING,
  }

  public ZebraHud() {
      hud = new Hud();
  }

  public void init(Application appContext) {
    // Passes true as Hud.init's second argument; what that flag selects is decided inside Hud.
    hud.init(appContext, true);
  }

  public void deinit(Application appContext) { hud.deinit(appContext);}

  public void attachToContext(Context context, EventListener listener) {
      // The listener is stored before Hud attaches, so any event Hud reports during attachment
      // already reaches it.
      eventListener = listener;
      hud.attachToContext(context, hudListener);
    }

  public void detachFromContext(Context context, Boolean disconnect) {
      hud.detachFromContext(context, disconnect);
  }

  public void onStart(Activity activity) {
      hud.onStart(activity);
  }

  public void onStop(Activity activity, Boolean disconnect) {
      hud.onStop(activity, disconnect);
  }

  public void onResume(Activity activity, EventListener listener) {
      // Replaces the stored listener exactly as attachToContext does; passing null silences events
      // without detaching.
      eventListener = listener;

      hud.onResume(activity, hudListener);
  }

  public void onPause(Activity activity) {
      hud.onPause(activity);
  }

  public String getDeviceInfo() { return hud.getDeviceInfo(); }
  /**
   * Returns a fixed string rather than asking Hud.
   */
  public String getServiceVersion() { return "2.0 BETA"; }

  public boolean isConnected() { return hud.isHudConnected(); }

    public void setDisplayOn(boolean on) {
    hud.hudOn(on);
  }

  public boolean isDisplayOn() {
    return hud.isHudOn();
  }

  public void clearDisplay() { hud.clearHudDisplay(); }

    public void setBrightness(int brightness) { hud.setBrightness(brightness); }

  public int getBrightness() { return hud.getBrightness(); }

  public void setScale(int scale) { hud.setScale(scale); }

  public int getScale() { return hud.getScale(); }

  public byte[] showMessage(String title, String body) { return hud.showMessage(title, body); }

  public byte[] showImage(Bitmap bitmap) { return hud.sendBitmap(bitmap); }

  /**
   * Sends null for the image directory, filename, JIM base and the fifth Hud argument.
   */
  public byte[] showJim(String jim) { return hud.sendJim(jim, null, null, null, null); }

  public byte[] showJim(String jim, String directoryImages, String imageFilename, String jimBase) { return hud.sendJim(jim, directoryImages, imageFilename, jimBase, null); }

  public View createHudView(int layoutResourceId) { return hud.createHudView(layoutResourceId); }

  public byte[] showHudView(View view) { return hud.sendHudView(view); }

  /**
   * Callers must check for null before passing the result to showHudViewBinding.
   */
  @Nullable
  public HudViewBinding getHudViewBinding() {
    return hud.getHudViewBinding();
  }

  public byte[] showHudViewBinding(HudViewBinding hudViewBinding) {
    return hud.sendHudViewBinding(hudViewBinding);
  }

  public void showCachedImage(byte md5sum[]) {
    hud.sendCachedImage(md5sum);
  }

  public void setMicrophoneEnabled(boolean isOn) { hud.micOn(isOn); }

  public boolean getMicrophoneEnabled() { return hud.isMicOn(); }

  public void setCameraEnabled(boolean isOn) {
    hud.cameraOn(isOn);
  }

  public boolean getCameraEnabled() { return hud.isCameraOn(); }

  public void startCameraCapture() {
    // Always passes false to Hud.cameraStartCapture; bitmaps that Hud reports reach the stored
    // EventListener through hudListener.
    hud.cameraStartCapture(false);
  }

  public void stopCameraCapture() {
    hud.cameraStopCapture();
  }

  public OperationMode getOperationMode() {
    return hud.getOperationMode();
  }

  public void setOperationMode(OperationMode operationMode) {
    hud.setOperationMode(operationMode);
  }

  public boolean getImuStatus() { return hud.getImuStatus(); }

  public void startImu(ImuListener listener) {
      // IMU data goes directly to the given listener, not through hudListener, so it is unaffected
      // by the stored EventListener.
      hud.startImu(listener);
  }

  public  void stopImu() {
    hud.stopImu();
  }
}
