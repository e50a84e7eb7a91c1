/*
 * Stand-in HUD: not the real device, a small program that plays the HUD's side of the link to the
 * ZebraHud library, one connection at a time. It keeps its state and pictures, writes each picture
 * that it shows to the screen file, and streams camera frames and IMU readings when asked.
 * Run: HudStub PORT SCREEN_FILE
 */
package com.symbol.zebrahud.stub;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.*;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.*;
import javax.imageio.ImageIO;

public class HudStub {

  /** The status; commands change it, and it outlives connections. */
  public final JsonObject state = JsonParser.parseString("{info: 'HUD stand-in', width: 640, height: 400,"
      + " display: true, brightness: 50, scale: 100, mic: false, camera: false, imu_en: 1, mode: NORMAL,"
      + " resolutions: [{width: 640, height: 480, maxZoom: 4}, {width: 1280, height: 720, maxZoom: 8}],"
      + " resolution: {width: 640, height: 480, maxZoom: 4}, zoom: 1, framerate: 10}").getAsJsonObject();
  private final Map<String, byte[]> pictures = new HashMap<>();
  private final ServerSocket server;
  private final File screen;
  private Socket socket;
  private PrintWriter out;
  private boolean capture, imu;

  public HudStub(int port, File screen) throws IOException {
    server = new ServerSocket(port);
    this.screen = screen;
  }

  public static void main(String[] args) throws IOException {
    new HudStub(Integer.parseInt(args[0]), new File(args[1])).run();
  }

  public int getPort() { return server.getLocalPort(); }

  public void run() {
    while (!server.isClosed()) {
      try (Socket link = server.accept()) {
        synchronized (this) {
          socket = link;
          out = new PrintWriter(new OutputStreamWriter(link.getOutputStream(), "UTF-8"), true);
          send("status", state);
        }
        new Thread(() -> stream(link)).start();
        BufferedReader in = new BufferedReader(new InputStreamReader(link.getInputStream(), "UTF-8"));
        for (String line; (line = in.readLine()) != null; ) handle(JsonParser.parseString(line).getAsJsonObject());
      } catch (Exception e) {
        // The connection ended, or the server closed.
      }
      synchronized (this) {
        capture = imu = false;
      }
    }
  }

  public synchronized void close() {
    try {
      server.close();
      if (socket != null) socket.close();
    } catch (IOException ignored) {
    }
  }

  private synchronized void handle(JsonObject command) throws Exception {
    String name = command.get("cmd").getAsString();
    switch (name) {
      case "image":
        byte[] jpeg = Base64.getDecoder().decode(command.get("jpeg").getAsString());
        if (command.get("direct").getAsBoolean()) {
          Files.write(screen.toPath(), jpeg);
          break;
        }
        String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(jpeg)));
        pictures.put(md5, jpeg);
        show(md5);
        break;
      case "cached":
        show(command.get("md5").getAsString());
        break;
      case "clear":
        Files.write(screen.toPath(), jpeg(state.get("width").getAsInt(), state.get("height").getAsInt(), Color.BLACK));
        break;
      case "capture":
        capture = command.get("on").getAsBoolean();
        if (capture) state.addProperty("camera", true);
        break;
      case "imu":
        imu = command.get("on").getAsBoolean();
        break;
      default:
        state.add(name, command.get(name));
    }
  }

  private void show(String md5) throws IOException {
    if (!pictures.containsKey(md5)) return;
    Files.write(screen.toPath(), pictures.get(md5));
    send("image", Map.of("md5", md5));
  }

  /** Streams plain JPEG frames of the current resolution and IMU readings at the framerate. */
  private void stream(Socket link) {
    try {
      while (!link.isClosed()) {
        Thread.sleep(1000 / state.get("framerate").getAsInt());
        synchronized (this) {
          JsonObject size = state.getAsJsonObject("resolution");
          if (capture) send("camera", Map.of("jpeg", Base64.getEncoder().encodeToString(
              jpeg(size.get("width").getAsInt(), size.get("height").getAsInt(), Color.GRAY))));
          double time = System.currentTimeMillis() / 1000.0;
          if (imu) send("imu", Map.of("data", Map.of("time", (long) (time * 1000),
              "accel", new double[] {Math.sin(time), Math.cos(time), 9.81}, "gyro", new double[] {Math.cos(time), 0, time % 1})));
        }
      }
    } catch (Exception e) {
      // The stream ends with the connection.
    }
  }

  private void send(String name, Object fields) {
    JsonObject event = new Gson().toJsonTree(fields).getAsJsonObject();
    event.addProperty("event", name);
    out.println(event);
  }

  private static byte[] jpeg(int width, int height, Color color) throws IOException {
    BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
    Graphics graphics = image.getGraphics();
    graphics.setColor(color);
    graphics.fillRect(0, 0, width, height);
    ByteArrayOutputStream stream = new ByteArrayOutputStream();
    ImageIO.write(image, "jpg", stream);
    return stream.toByteArray();
  }
}
