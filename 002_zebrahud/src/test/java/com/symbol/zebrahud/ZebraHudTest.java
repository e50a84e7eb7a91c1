/*
 * Robolectric tests that run a connected ZebraHud against the HUD server started by the StandInHud
 * rule and check both what reaches the server and what the listener hears back. Every test starts
 * attached with onConnected(true) seen, and the listener only records its callbacks in lists that
 * the tests poll with await. Pictures are checked twice: by the MD5 reported through
 * onImageUpdated and by sampling the JPEG the server writes to its screen file.
 */
package com.symbol.zebrahud;

import static com.symbol.zebrahud.StandInHud.await;
import static com.symbol.zebrahud.StandInHud.idle;
import static org.junit.Assert.*;

import android.app.*;
import android.graphics.*;
import android.view.View;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

import java.io.*;
import java.nio.file.Files;
import java.util.*;

/** The jobs of ZebraHud 2.0, against the stand-in HUD. */
@RunWith(RobolectricTestRunner.class)
public class ZebraHudTest {
  @Rule
  public final StandInHud hud = new StandInHud();
  private final Application app = RuntimeEnvironment.getApplication();
  private final ZebraHud zebraHud = new ZebraHud();
  private final List<Boolean> connections = new ArrayList<>();
  private final List<byte[]> updates = new ArrayList<>();
  private final List<Bitmap> bitmaps = new ArrayList<>();
  private final List<byte[]> jpegs = new ArrayList<>();
  private final ZebraHud.EventListener listener = new ZebraHud.EventListener() {
    public void onConnected(Boolean connected) { connections.add(connected); }
    public void onImageUpdated(byte[] md5) { updates.add(md5); }
    public void onCameraImage(Bitmap bmp) { bitmaps.add(bmp); }
    public void onCameraImageRawJpeg(byte[] jpg) { jpegs.add(jpg); }
  };

  @Before
  public void connect() {
    zebraHud.init(app);
    zebraHud.attachToContext(app, listener);
    // attach reports the state of that moment, often false, so the test waits for a true to appear
    // in the list.
    await(() -> connections.contains(true));
  }

  @After
  public void disconnect() {
    zebraHud.deinit(app);
  }

  private static <T> T last(List<T> list) { return list.get(list.size() - 1); }

  private static Bitmap bitmap(int color) {
    // 640 by 400 is the screen size in the server's status, so a one-colour picture covers every
    // sampled square.
    Bitmap bitmap = Bitmap.createBitmap(640, 400, Bitmap.Config.ARGB_8888);
    bitmap.eraseColor(color);
    return bitmap;
  }

  private static byte[] jpeg(int color) {
    ByteArrayOutputStream stream = new ByteArrayOutputStream();
    bitmap(color).compress(Bitmap.CompressFormat.JPEG, 90, stream);
    return stream.toByteArray();
  }

  /** Waits for that many kept pictures; the stand-in's MD5 of the last must be md5. */
  private void assertShown(int count, byte[] md5) {
    // Counts onImageUpdated calls, so each kept picture and each cached show must be reported
    // exactly once for count to line up.
    await(() -> updates.size() == count);
    assertArrayEquals(md5, last(updates));
  }

  @Test
  public void statusAndSettingsComeBackAfterReconnecting() {
    // Both come from the server's first status: its info text and imu_en 1.
    assertEquals("HUD stand-in", zebraHud.getDeviceInfo());
    assertTrue(zebraHud.getImuStatus());
    zebraHud.setDisplayOn(false);
    zebraHud.setBrightness(75);
    zebraHud.setScale(3);
    zebraHud.setMicrophoneEnabled(true);
    zebraHud.setOperationMode(ZebraHud.OperationMode.SCREEN_MIRRORING);
    // Changed on the server directly, with no command, so only the next status can bring imu_en 0
    // to the new object.
    hud.stub.state.addProperty("imu_en", 0);
    // The commands above are queued ahead of the close, so the server has them all before the link
    // ends.
    zebraHud.detachFromContext(app, true);
    // A fresh ZebraHud has no local values, so every getter below must be answered from the
    // server's next status.
    ZebraHud again = new ZebraHud();
    again.init(app);
    await(again::isConnected);
    assertFalse(again.isDisplayOn());
    assertEquals(75, again.getBrightness());
    assertEquals(3, again.getScale());
    assertTrue(again.getMicrophoneEnabled());
    assertEquals(ZebraHud.OperationMode.SCREEN_MIRRORING, again.getOperationMode());
    assertFalse(again.getImuStatus());
  }

  @Test
  public void activityLifecycleReconnectsAndALostLinkIsReported() {
    Activity activity = Robolectric.buildActivity(Activity.class).get();
    zebraHud.onPause(activity);
    // With true the link is closed and isConnected is false at once, as disconnect resets it
    // without waiting for the socket.
    zebraHud.onStop(activity, true);
    assertFalse(zebraHud.isConnected());
    connections.clear();
    zebraHud.onStart(activity);
    await(zebraHud::isConnected);
    // Gives a late onConnected time to show up; none may, as no listener is attached after onPause
    // and onStop.
    idle();
    assertTrue(connections.isEmpty());
    // The link is already up, so attaching reports true straight away.
    zebraHud.onResume(activity, listener);
    await(() -> connections.contains(true));
    // Closing the server ends the link from the HUD's side, which must be reported as lost:
    // isConnected false and a last onConnected(false).
    hud.stub.close();
    await(() -> !zebraHud.isConnected() && !last(connections));
  }

  @Test
  public void detachWithoutDisconnectKeepsTheLinkAndDropsEvents() {
    zebraHud.detachFromContext(app, false);
    zebraHud.showImage(bitmap(Color.RED));
    // The picture still reaches the screen because the link is kept, but with no listener its
    // onImageUpdated is dropped.
    await(() -> hud.shows(0xFF0000, 300, 200));
    idle();
    assertTrue(zebraHud.isConnected());
    assertTrue(updates.isEmpty());
  }

  @Test
  public void showMessageDrawsTitleAndBody() {
    assertShown(1, zebraHud.showMessage("Title", "Body"));
    // Some white pixel near the top left and again 50 pixels down, the second meant for the body.
    assertTrue(hud.shows(0xFFFFFF, 0, 0));
    assertTrue(hud.shows(0xFFFFFF, 0, 50));
  }

  @Test
  public void imagesAreKeptShownAgainByMd5AndCleared() {
    // Red is shown and kept first; blue replaces it, and red's MD5 then brings it back without
    // sending the picture again, as the third report.
    byte[] red = zebraHud.showImage(bitmap(Color.RED));
    assertShown(2, zebraHud.showImage(bitmap(Color.BLUE)));
    zebraHud.showCachedImage(red);
    assertShown(3, red);
    assertTrue(hud.shows(0xFF0000, 300, 200));
    zebraHud.clearDisplay();
    // Clearing fills the screen black, so a pixel near 0 appears where red was.
    await(() -> hud.shows(0, 300, 200));
  }

  @Test
  public void hudViewsAreInflatedForTheHud() {
    View view = zebraHud.createHudView(android.R.layout.simple_list_item_1);
    assertShown(1, zebraHud.showHudView(view));
    // A ZebraHud that was never inited gives no binding.
    assertNull(new ZebraHud().getHudViewBinding());
    ZebraHud.HudViewBinding binding = zebraHud.getHudViewBinding();
    binding.hudScreen = binding.layoutInflater.inflate(android.R.layout.simple_list_item_1, binding.viewGroupRoot, binding.attachToRoot);
    binding.hudScreen.setBackgroundColor(Color.GREEN);
    assertShown(2, zebraHud.showHudViewBinding(binding));
    // The binding's view is sent whole, so its green background shows in the middle of the screen.
    assertTrue(hud.shows(0x00FF00, 300, 200));
  }

  @Test
  public void directPicturesAreShownUnkeptAndNeedTheHud() {
    byte[] jpeg = jpeg(Color.RED);
    // showJpegDirect waits for the write, so true means the line went out.
    assertTrue(zebraHud.showJpegDirect(jpeg));
    await(() -> hud.shows(0xFF0000, 300, 200));
    assertTrue(zebraHud.showBitmapDirect(bitmap(Color.BLUE)));
    await(() -> hud.shows(0x0000FF, 300, 200));
    idle();
    // Direct pictures are never reported through onImageUpdated.
    assertTrue(updates.isEmpty());
    zebraHud.deinit(app);
    // After deinit the link is closed, so the write fails and the answer is false.
    assertFalse(zebraHud.showJpegDirect(jpeg));
  }

  @Test
  public void jimDrawsTextsAndAnImageFileOverItsBase() throws Exception {
    File image = File.createTempFile("jim", "");
    // The image file is the temp file's name plus "_logo.jpg", so prefix name + "_" and image
    // logo.jpg rebuild that path in the same folder.
    Files.write(new File(image + "_logo.jpg").toPath(), jpeg(Color.GREEN));
    assertShown(1, zebraHud.showJim("{'items': [{'text': 'One'}, {'text': 'Two', 'y': 50},"
        + " {'image': 'logo.jpg', 'x': 320, 'y': 200, 'width': -1, 'height': -1}]}",
        image.getParent(), image.getName() + "_", "{'background': '#0000FF'}"));
    assertTrue(hud.shows(0xFFFFFF, 0, 0));
    assertTrue(hud.shows(0xFFFFFF, 0, 50));
    // Blue comes from the base document's background, left of the image and below the texts; green
    // at 500,300 lies inside the logo, which fills from 320,200 to the right and bottom edges.
    assertTrue(hud.shows(0x0000FF, 100, 300));
    assertTrue(hud.shows(0x00FF00, 500, 300));
  }

  @Test
  public void jimShowsTheJpegBehindItsTexts() {
    // The JPEG fills the frame behind the text: white at the top, green in the middle.
    assertShown(1, zebraHud.showJim("{'items': [{'text': 'Over'}]}", jpeg(Color.GREEN)));
    assertTrue(hud.shows(0xFFFFFF, 0, 0));
    assertTrue(hud.shows(0x00FF00, 300, 200));
  }

  @Test
  public void malformedJimSendsNothing() {
    // A JIM that does not parse gives null and sends nothing, so the next good one is the first
    // picture reported.
    assertNull(zebraHud.showJim("{'items': ["));
    assertShown(1, zebraHud.showJim("{'background': '#FF0000'}"));
    assertTrue(hud.shows(0xFF0000, 300, 200));
  }

  @Test
  public void captureStreamsFramesOfTheCurrentResolutionUntilStopped() {
    zebraHud.startCameraCapture();
    await(() -> !bitmaps.isEmpty());
    // 480 is the height of the server's starting 640x480 resolution; entry 1 of the list is
    // 1280x720.
    assertEquals(480, bitmaps.get(0).getHeight());
    assertTrue(zebraHud.getCameraEnabled());
    assertTrue(zebraHud.setCameraCurrentResolution(zebraHud.getCameraAllResolutions().get(1)));
    await(() -> last(bitmaps).getHeight() == 720);
    zebraHud.stopCameraCapture();
    idle();
    // Frames already on their way may land in the first idle; the count must then hold through a
    // second.
    int frames = bitmaps.size();
    idle();
    assertEquals(frames, bitmaps.size());
    zebraHud.startCameraCaptureRawJpeg();
    await(() -> !jpegs.isEmpty());
    assertEquals(720, BitmapFactory.decodeByteArray(jpegs.get(0), 0, jpegs.get(0).length).getHeight());
    // Raw frames come as JPEG bytes through onCameraImageRawJpeg only, so the bitmap count stays
    // put.
    assertEquals(frames, bitmaps.size());
  }

  @Test
  public void cameraSettingsAreTakenOnlyWithinTheHudsLimits() {
    ZebraHud.HudCameraResolution unlisted = new ZebraHud.HudCameraResolution();
    unlisted.width = 800;
    assertFalse(zebraHud.setCameraCurrentResolution(unlisted));
    assertFalse(zebraHud.setCameraCurrentResolution(null));
    // Neither refused call changed the resolution, still 640 wide.
    assertEquals(640, zebraHud.getCameraCurrentResolution().width);
    // 5 exceeds maxZoom 4 of the 640x480 entry and 0 is below 1; 4 is accepted.
    assertFalse(zebraHud.setCameraZoom(5));
    assertFalse(zebraHud.setCameraZoom(0));
    assertTrue(zebraHud.setCameraZoom(4));
    assertEquals(4, zebraHud.getCameraZoom());
    zebraHud.setCamera720pFramerate(24);
    assertEquals(24, zebraHud.getCamera720pFramerate());
    // The getters answer from local values at once, so the server's own state is polled to see
    // that the commands arrived.
    await(() -> hud.stub.state.get("zoom").getAsInt() == 4 && hud.stub.state.get("framerate").getAsInt() == 24);
  }

  @Test
  public void imuStreamsChangingReadingsUntilStopped() {
    List<ImuData> readings = new ArrayList<>();
    zebraHud.startImu(readings::add);
    await(() -> readings.size() >= 3);
    // The server's accel x follows the sine of its clock in seconds, so readings taken at
    // different times differ.
    assertNotEquals(readings.get(0).getAccel()[0], readings.get(2).getAccel()[0]);
    zebraHud.stopImu();
    idle();
    // As with capture, late readings may arrive in the first idle, but none in the second.
    int count = readings.size();
    idle();
    assertEquals(count, readings.size());
  }
}
