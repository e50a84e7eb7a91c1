/*
 * Robolectric tests that drive a ZebraHud through init and attachToContext against the HUD server
 * started by the StandInHud rule, and check a message, the operation mode and a camera frame.
 * Every test starts connected: connect waits, by running the main looper, until onConnected has
 * reported true, and disconnect deinits afterwards. The listener only fills fields and lists,
 * which the tests poll with await.
 */
package com.symbol.zebrahud;

import static com.symbol.zebrahud.StandInHud.await;
import static org.junit.Assert.*;

import android.app.Application;
import android.graphics.Bitmap;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

import java.util.*;

/** The jobs that ZebraHud 1.0 reaches by paths of its own, against the stand-in HUD. */
@RunWith(RobolectricTestRunner.class)
public class ZebraHudTest {
  @Rule
  public final StandInHud hud = new StandInHud();
  private final Application app = RuntimeEnvironment.getApplication();
  private final ZebraHud zebraHud = new ZebraHud();
  private final List<byte[]> updates = new ArrayList<>();
  private final List<Bitmap> bitmaps = new ArrayList<>();
  private boolean connected;

  @Before
  public void connect() {
    zebraHud.init(app);
    zebraHud.attachToContext(app, new ZebraHud.EventListener() {
      public void onConnected(Boolean isConnected) { connected = isConnected; }
      public void onImageUpdated(byte[] md5) { updates.add(md5); }
      public void onCameraImage(Bitmap bitmap) { bitmaps.add(bitmap); }
    });
    // connected changes only when the main looper runs the posted onConnected, which await does
    // between its checks.
    await(() -> connected);
  }

  @After
  public void disconnect() {
    zebraHud.deinit(app);
  }

  @Test
  public void messageReachesTheScreenAndTheListener() {
    byte[] md5 = zebraHud.showMessage("Version", "1.0");
    await(() -> !updates.isEmpty());
    assertArrayEquals(md5, updates.get(0));
    assertTrue(hud.shows(0xFFFFFF, 0, 0));
  }

  @Test
  public void operationModeIsKeptByTheHud() {
    zebraHud.setOperationMode(ZebraHud.OperationMode.SCREEN_MIRRORING);
    // Detaching with true drops the link, so the new ZebraHud can read the mode only from the
    // status the HUD sends on its own link.
    zebraHud.detachFromContext(app, true);
    ZebraHud again = new ZebraHud();
    again.init(app);
    await(again::isConnected);
    assertEquals(ZebraHud.OperationMode.SCREEN_MIRRORING, again.getOperationMode());
  }

  @Test
  public void cameraEnableAndCaptureReachOnCameraImage() {
    zebraHud.setCameraEnabled(true);
    // The command is written later on a sender thread, so the test polls the server's state until
    // camera is on.
    await(() -> hud.stub.state.get("camera").getAsBoolean());
    assertTrue(zebraHud.getCameraEnabled());
    zebraHud.startCameraCapture();
    await(() -> !bitmaps.isEmpty());
    // 640 is the width of the server's starting resolution.
    assertEquals(640, bitmaps.get(0).getWidth());
  }
}
