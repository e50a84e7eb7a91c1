/*
 * Keeps a TCP link to the HUD in step with the app across three threads: one reader thread per
 * link parses events, a single sender thread writes commands in queue order, and the main looper
 * applies each status and delivers every callback. Setters store their value locally and send a
 * command, and getters read these values ahead of the last status. connected becomes true only
 * once a status event has been handled on the main thread, and false on disconnect or a lost link.
 * init must come first, as the drawing methods take the display context from its Application.
 */
package com.symbol.zebrahud;

import android.app.*;
import android.content.Context;
import android.graphics.*;
import android.os.*;
import android.view.*;
import android.widget.*;

import com.google.gson.*;
import com.google.gson.reflect.TypeToken;

import java.io.*;
import java.math.BigInteger;
import java.net.*;
import java.security.MessageDigest;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.Consumer;

/**
 * The implementation behind both ZebraHud fronts: a TCP link to the HUD at zebrahud.address
 * (host:port), one JSON object per line each way. Callbacks are posted to the main looper.
 */
public class Hud {

  /**
   * Callbacks run on the main thread and only while this listener is attached;
   * onCameraImageRawJpeg has an empty default, so a listener that never starts raw capture can
   * leave it out.
   */
  public interface Listener {
    void onConnected(boolean connected);
    void onImageUpdated(byte[] md5);
    void onCameraImage(Bitmap bitmap);
    default void onCameraImageRawJpeg(byte[] jpg) {}
  }

  private final Gson gson = new Gson();
  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * One thread for all writes, so commands reach the HUD in the order send was called, and the
   * socket close queued by disconnect runs only after them.
   */
  private final ExecutorService sender = Executors.newSingleThreadExecutor();
  // The HUD's last status, and the values set since, which win over it.
  private JsonObject status = new JsonObject();
  /**
   * Only ever added to, never cleared, so a value set before a reconnect still hides what the next
   * status says about it.
   */
  private final JsonObject values = new JsonObject();
  private Application application;
  private volatile Listener listener;
  private volatile ZebraHud.ImuListener imuListener;
  private volatile Socket socket;
  private volatile PrintWriter out;
  /**
   * captureRaw is read on the reader thread when a frame arrives, so it must be set before the
   * capture command goes out.
   */
  private volatile boolean connected, captureRaw;
  /**
   * Taken only from a status event, so startImu and stopImu never change it.
   */
  private boolean imuEnabled;

  /**
   * With connect false only the Application is kept; the link then opens on the next
   * attachToContext or onStart.
   */
  public void init(Application application, boolean connect) {
    this.application = application;
    if (connect) connect();
  }

  public void deinit(Application application) { disconnect(); }

  /**
   * Reports the state of this moment: false while the link is still coming up, in which case the
   * status event posts true later.
   */
  public void attachToContext(Context context, Listener listener) {
    this.listener = listener;
    connect();
    post(current -> current.onConnected(connected));
  }

  public void detachFromContext(Context context, Boolean disconnect) {
    listener = null;
    if (disconnect) disconnect();
  }

  public void onStart(Activity activity) { connect(); }

  public void onStop(Activity activity, Boolean disconnect) { detachFromContext(activity, disconnect); }

  public void onResume(Activity activity, Listener listener) { attachToContext(activity, listener); }

  /**
   * Drops the listener only; the link stays, so events arriving before onResume are lost rather
   * than held.
   */
  public void onPause(Activity activity) { listener = null; }

  /**
   * Returns early while a link exists, so repeated onStart and attach calls share one link. The
   * socket is stored before it connects, so disconnect can drop a link still being made, and all
   * network work happens on the new thread.
   */
  private synchronized void connect() {
    if (socket != null) return;
    Socket link = socket = new Socket();
    new Thread(() -> read(link), "Hud").start();
  }

  /**
   * Clearing socket first marks the link as no longer current, which the reader thread and queued
   * status handlers check before reporting anything.
   */
  private synchronized void disconnect() {
    Socket link = socket;
    socket = null;
    connected = false;
    // Closed after the commands already queued; later ones fail on the closed link.
    sender.execute(() -> {
      try {
        if (link != null) link.close();
      } catch (IOException ignored) {
      }
    });
  }

  private void read(Socket link) {
    // Read on every new link, so a property set before connecting takes effect.
    String[] address = System.getProperty("zebrahud.address", "localhost:7777").split(":");
    try {
      link.connect(new InetSocketAddress(address[0], Integer.parseInt(address[1])));
      // Commands sent before out is first set find it null and are dropped with false.
      out = new PrintWriter(new OutputStreamWriter(link.getOutputStream(), "UTF-8"), true);
      BufferedReader in = new BufferedReader(new InputStreamReader(link.getInputStream(), "UTF-8"));
      // Ends when the HUD closes its side (readLine gives null) or when the socket fails or is
      // closed.
      for (String line; (line = in.readLine()) != null; ) onEvent(link, JsonParser.parseString(line).getAsJsonObject());
    } catch (IOException lostOrNeverMade) {
    }
    synchronized (this) {
      // A link closed on purpose is no longer the current one and reports nothing.
      if (socket != link) return;
      // Dropped under the same lock as connect, so no new link can be made between the check and
      // the reset; disconnect is synchronized too, which Java allows as the lock is reentrant.
      disconnect();
    }
    // Posted after disconnect has reset connected, so when the listener hears false,
    // isHudConnected already answers false.
    post(current -> current.onConnected(false));
  }

  private void onEvent(Socket link, JsonObject event) {
    switch (event.get("event").getAsString()) {
      case "status":
        // Handled on the main thread, so status, connected and the display size change in one step
        // with the callbacks; a status from a link replaced meanwhile is ignored.
        main.post(() -> {
          if (socket != link) return;
          status = event;
          // width and height go through value, so a locally set value would win over this status.
          HudVirtualDisplay.INSTANCE.notifyHudConnection(application, number("width"), number("height"));
          imuEnabled = gson.fromJson(event, ImuStatus.class).isImuEnabled();
          connected = true;
          post(current -> current.onConnected(true));
        });
        break;
      case "image":
        // Turns the hex text back into bytes, two digits per byte: "0aff" gives 10, then (byte)
        // 255, which is -1; 32 digits give the 16 bytes of an MD5.
        String hex = event.get("md5").getAsString();
        byte[] md5 = new byte[hex.length() / 2];
        for (int i = 0; i < md5.length; i++) md5[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        post(current -> current.onImageUpdated(md5));
        break;
      case "camera":
        // Decoded on the reader thread before the callback is posted, so the main thread gets
        // ready bytes or a Bitmap; captureRaw picks which callback receives the frame.
        byte[] jpeg = Base64.getDecoder().decode(event.get("jpeg").getAsString());
        if (captureRaw) {
          post(current -> current.onCameraImageRawJpeg(jpeg));
        } else {
          Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
          post(current -> current.onCameraImage(bitmap));
        }
        break;
      case "imu":
        // Readings go to imuListener, which is separate from the attached listener, so they keep
        // coming after a detach until stopImu.
        ImuData data = gson.fromJson(event.get("data"), ImuData.class);
        main.post(() -> {
          ZebraHud.ImuListener current = imuListener;
          if (current != null) current.onImuData(data);
        });
    }
  }

  /** Runs the callback on the main thread with the listener of that moment, if any. */
  private void post(Consumer<Listener> callback) {
    main.post(() -> {
      Listener current = listener;
      if (current != null) callback.accept(current);
    });
  }

  /** Sends the command with its fields (name, value, ...); tells whether it was written. */
  private Future<Boolean> send(String name, Object... fields) {
    // fields alternate name and value: send("capture", "on", true, "raw", false) builds
    // {"cmd":"capture","on":true,"raw":false}, and an odd count throws on the missing value. The
    // JSON is built on the caller's thread and only written on the sender thread.
    JsonObject command = new JsonObject();
    command.addProperty("cmd", name);
    for (int i = 0; i < fields.length; i += 2) command.add((String) fields[i], gson.toJsonTree(fields[i + 1]));
    return sender.submit(() -> {
      PrintWriter writer = out;
      // out is read at write time, so a command queued just before the link came up is still
      // written if the link is ready by then.
      if (writer == null) return false;
      writer.println(command);
      // PrintWriter swallows IOExceptions; checkError flushes and reports whether any write on
      // this writer has failed, which is how a closed link shows up as false.
      return !writer.checkError();
    });
  }

  private void set(String name, Object value) {
    // Recorded before sending, so the getter answers with the new value even if the command is
    // never written: with status brightness 50, setBrightness(75) makes getBrightness 75 at once
    // and sends {"cmd":"brightness","brightness":75}.
    values.add(name, gson.toJsonTree(value));
    send(name, name, value);
  }

  /**
   * null when neither object has the name, which number, flag and the getters turn into 0, false
   * or null.
   */
  private JsonElement value(String name) { return values.has(name) ? values.get(name) : status.get(name); }

  private int number(String name) { return value(name) == null ? 0 : value(name).getAsInt(); }

  private boolean flag(String name) { return value(name) != null && value(name).getAsBoolean(); }

  public String getDeviceInfo() { return value("info") == null ? null : value("info").getAsString(); }

  public boolean isHudConnected() { return connected; }

  public void hudOn(boolean on) { set("display", on); }

  public boolean isHudOn() { return flag("display"); }

  public void clearHudDisplay() { send("clear"); }

  public void setBrightness(int brightness) { set("brightness", brightness); }

  public int getBrightness() { return number("brightness"); }

  public void setScale(int scale) { set("scale", scale); }

  public int getScale() { return number("scale"); }

  public void micOn(boolean on) { set("mic", on); }

  public boolean isMicOn() { return flag("mic"); }

  public ZebraHud.OperationMode getOperationMode() {
    // Gson stores the enum by its name, so valueOf reads it back; a name this enum lacks throws
    // IllegalArgumentException.
    return value("mode") == null ? null : ZebraHud.OperationMode.valueOf(value("mode").getAsString());
  }

  public void setOperationMode(ZebraHud.OperationMode operationMode) { set("mode", operationMode); }

  private Context displayContext() { return HudVirtualDisplay.INSTANCE.getDisplayContext(application); }

  private static TextView textView(Context context, String text, float size) {
    TextView view = new TextView(context);
    view.setText(text);
    view.setTextSize(size);
    view.setTextColor(Color.WHITE);
    return view;
  }

  /**
   * A black vertical layout with the title at text size 40 over the body at 28, both white, sent
   * as a kept picture; the result is the MD5 of its JPEG.
   */
  public byte[] showMessage(String title, String body) {
    Context context = displayContext();
    LinearLayout layout = new LinearLayout(context);
    layout.setOrientation(LinearLayout.VERTICAL);
    layout.setBackgroundColor(Color.BLACK);
    layout.addView(textView(context, title, 40));
    layout.addView(textView(context, body, 28));
    return sendHudView(layout);
  }

  private static byte[] jpeg(Bitmap bitmap) {
    ByteArrayOutputStream stream = new ByteArrayOutputStream();
    // Full quality; the MD5 returned to callers is of these exact bytes, not of the bitmap's
    // pixels.
    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
    return stream.toByteArray();
  }

  private Future<Boolean> sendImage(byte[] jpeg, boolean direct) {
    // The JPEG travels Base64-encoded inside the JSON line, as the link carries lines of text.
    return send("image", "jpeg", Base64.getEncoder().encodeToString(jpeg), "direct", direct);
  }

  private byte[] sendJpeg(byte[] jpeg) {
    // Does not wait for the write: the MD5 is computed here and returned at once, to be matched
    // against the one onImageUpdated reports later.
    sendImage(jpeg, false);
    try {
      return MessageDigest.getInstance("MD5").digest(jpeg);
    } catch (Exception e) {
      // Every Java platform must provide MD5, so this is reached only if that requirement is
      // broken.
      throw new IllegalStateException(e);
    }
  }

  public byte[] sendBitmap(Bitmap bitmap) { return sendJpeg(jpeg(bitmap)); }

  private static ImageView imageView(Context context, Bitmap bitmap) {
    ImageView view = new ImageView(context);
    view.setScaleType(ImageView.ScaleType.FIT_XY);
    view.setImageBitmap(bitmap);
    return view;
  }

  /** Draws the JIM over its base srcDoc and picture jpgData; null if it does not parse. */
  public byte[] sendJim(String jim, String srcDir, String srcPrefix, String srcDoc, byte[] jpgData) {
    // srcDoc, when given, is parsed on its own and passed as the second argument to the JIM's
    // parse.
    ScreenData screen = ScreenDataKt.createScreenData(jim, srcDoc == null ? null : ScreenDataKt.createScreenData(srcDoc, null));
    if (screen == null) return null;
    Context context = displayContext();
    FrameLayout root = new FrameLayout(context);
    if (screen.getBackground() != null) root.setBackgroundColor(Color.parseColor(screen.getBackground()));
    // Added before the items, and a FrameLayout draws children in order, so the picture lies
    // behind every item, stretched over the whole frame by FIT_XY and the default MATCH_PARENT
    // size.
    if (jpgData != null) root.addView(imageView(context, BitmapFactory.decodeByteArray(jpgData, 0, jpgData.length)));
    if (screen.getItems() != null) for (ScreenData.Item item : screen.getItems()) {
      // A null prefix counts as empty: prefix "a_" with image "logo.jpg" reads srcDir/a_logo.jpg.
      // An item with text becomes a text view and its image is not read.
      String file = (srcPrefix == null ? "" : srcPrefix) + item.getImage();
      View view = item.getText() != null ? textView(context, item.getText(), 28)
          : imageView(context, BitmapFactory.decodeFile(new File(srcDir, file).getPath()));
      // GUIDELINE_MATCH_PARENT has MATCH_PARENT's value.
      FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(item.getWidth() == 0 ? ViewGroup.LayoutParams.WRAP_CONTENT : item.getWidth(),
          item.getHeight() == 0 ? ViewGroup.LayoutParams.WRAP_CONTENT : item.getHeight());
      // x and y become left and top margins, placing the item from the top-left corner: width and
      // height -1 at x 320, y 200 fill from there to the right and bottom edges, while 0 wraps the
      // content.
      params.setMargins(item.getX(), item.getY(), 0, 0);
      root.addView(view, params);
    }
    return sendHudView(root);
  }

  public boolean sendBitmapDirect(Bitmap bitmap) { return sendJpegDirect(jpeg(bitmap)); }

  public boolean sendJpegDirect(byte[] jpg) {
    try {
      // Unlike sendJpeg this blocks until the sender thread has written the line, and gives false
      // if there is no link yet, the write failed or the wait was interrupted; no MD5 is made for
      // these pictures.
      return sendImage(jpg, true).get();
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * Inflated with the HUD display context and no parent, so the caller gets the layout's root view
   * to pass to sendHudView.
   */
  public View createHudView(int layoutResourceId) { return LayoutInflater.from(displayContext()).inflate(layoutResourceId, null); }

  public byte[] sendHudView(View view) { return sendJpeg(HudVirtualDisplay.INSTANCE.createJpegFromView(view)); }

  public ZebraHud.HudViewBinding getHudViewBinding() {
    // Without init there is no Application for the display context, so no binding.
    if (application == null) return null;
    Context context = displayContext();
    ZebraHud.HudViewBinding binding = new ZebraHud.HudViewBinding();
    binding.layoutInflater = LayoutInflater.from(context);
    binding.viewGroupRoot = new FrameLayout(context);
    return binding;
  }

  /**
   * Sends whatever view the caller put in hudScreen; the binding's inflater and root only help to
   * build it.
   */
  public byte[] sendHudViewBinding(ZebraHud.HudViewBinding hudViewBinding) { return sendHudView(hudViewBinding.hudScreen); }

  /**
   * Reverses the parsing in onEvent: signum 1 keeps the 16 bytes non-negative and %032x keeps
   * leading zeros, so an MD5 starting with 0x00 still gives 32 lower-case digits.
   */
  public void sendCachedImage(byte[] md5) { send("cached", "md5", String.format("%032x", new BigInteger(1, md5))); }

  public void cameraOn(boolean on) { set("camera", on); }

  public boolean isCameraOn() { return flag("camera"); }

  public void cameraStartCapture(boolean raw) {
    // Set before the command is queued, so no frame it brings is handed to the wrong callback; the
    // camera is also marked on locally, so isCameraOn answers true at once.
    captureRaw = raw;
    values.addProperty("camera", true);
    send("capture", "on", true, "raw", raw);
  }

  /**
   * Leaves the camera value and captureRaw as they were.
   */
  public void cameraStopCapture() { send("capture", "on", false); }

  // HudCameraResolution is touched only here, as library 1.0 has no such type.
  public List<ZebraHud.HudCameraResolution> cameraGetAllResolutions() {
    // null when no resolutions are known, as Gson returns null for a null element.
    return gson.fromJson(value("resolutions"), TypeToken.getParameterized(List.class, ZebraHud.HudCameraResolution.class).getType());
  }

  public ZebraHud.HudCameraResolution cameraGetCurrentResolution() {
    return gson.fromJson(value("resolution"), ZebraHud.HudCameraResolution.class);
  }

  public boolean cameraSetCurrentResolution(ZebraHud.HudCameraResolution resolution) {
    List<ZebraHud.HudCameraResolution> listed = cameraGetAllResolutions();
    if (listed != null) for (ZebraHud.HudCameraResolution each : listed) {
      // Matched on width and height only, and the listed entry is stored and sent, so maxZoom
      // comes from the HUD's list: 1280x720 takes the listed maxZoom, while 800 wide matches
      // nothing and gives false.
      if (each.width == resolution.width && each.height == resolution.height) {
        set("resolution", each);
        return true;
      }
    }
    return false;
  }

  public int cameraGetZoom() { return number("zoom"); }

  public boolean cameraSetZoom(int zoom) {
    ZebraHud.HudCameraResolution current = cameraGetCurrentResolution();
    // zoom must lie in 1..maxZoom of the current resolution: with maxZoom 4, 0 and 5 give false
    // and 4 is stored; no known resolution also gives false.
    if (current == null || zoom < 1 || zoom > current.maxZoom) return false;
    set("zoom", zoom);
    return true;
  }

  public int cameraGet720pFramerate() { return number("framerate"); }

  public void cameraSet720pFramerate(int fps) { set("framerate", fps); }

  public boolean getImuStatus() { return imuEnabled; }

  public void startImu(ZebraHud.ImuListener listener) {
    // Set before readings are asked for, so the first one finds it.
    imuListener = listener;
    send("imu", "on", true);
  }

  public void stopImu() {
    // Readings already posted are dropped too, as each posted task reads imuListener only when it
    // runs.
    imuListener = null;
    send("imu", "on", false);
  }
}
