/*
 * JUnit rule that before each test starts a HudStub on a free port (port 0 asks the system for
 * one) on its own thread, gives it a fresh temp file as its screen, and sets zebrahud.address,
 * which Hud reads each time it connects; after the test it closes the server. await and idle drive
 * Robolectric's main looper, since Hud delivers status and every callback through it.
 */
package com.symbol.zebrahud;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.symbol.zebrahud.stub.HudStub;

import org.junit.rules.ExternalResource;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;
import javax.imageio.ImageIO;

/** Starts the stand-in HUD on a free port for each test and points the library at it. */
public class StandInHud extends ExternalResource {
  public HudStub stub;
  public File screen;

  @Override
  protected void before() throws Exception {
    screen = File.createTempFile("screen", ".jpg");
    stub = new HudStub(0, screen);
    new Thread(stub::run).start();
    System.setProperty("zebrahud.address", "localhost:" + stub.getPort());
  }

  @Override
  protected void after() {
    stub.close();
  }

  /** Runs the main looper until the condition holds, for ten seconds at the most. */
  public static void await(BooleanSupplier condition) {
    for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); ) {
      assertTrue("timed out", System.currentTimeMillis() < end);
      // Idling runs the tasks Hud posted to the main looper, without which connected and the
      // listener lists would never change; each round then sleeps 10 ms.
      shadowOf(Looper.getMainLooper()).idle();
      LockSupport.parkNanos(10000000);
    }
  }

  /** Runs the main looper a while, so that whatever was coming has come. */
  public static void idle() {
    long end = System.currentTimeMillis() + 400;
    await(() -> System.currentTimeMillis() > end);
  }

  /** Whether a pixel in the screen's 40-pixel square at x, y has about that colour. */
  public boolean shows(int rgb, int x, int y) {
    try {
      BufferedImage image = ImageIO.read(screen);
      for (int i = 0; i < 1600; i++) {
        // i walks the 40x40 square row by row, so i = 41 is x+1, y+1; far sums the differences of
        // blue, green and red, and under 120 counts as a match despite JPEG error.
        int pixel = image.getRGB(x + i % 40, y + i / 40), far = 0;
        for (int shift = 0; shift < 24; shift += 8) far += Math.abs((pixel >> shift & 255) - (rgb >> shift & 255));
        if (far < 120) return true;
      }
    } catch (Exception notYetWritten) {
    }
    // Also reached when the file is still empty or the square leaves the picture, so await simply
    // tries again.
    return false;
  }
}
