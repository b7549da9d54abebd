/*
 * Each test builds a fresh Host for the app's service and playlist managers and readies it against
 * the shared server. It then starts one screen through Robolectric and waits until the screen's
 * list has rows. Finally it draws the window's decor view into a bitmap and saves it. The server
 * is shared by all three tests and is started once before them and stopped once after.
 */
package com.miritix.babirye;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import stubs.ContentServer;

import static org.junit.Assert.assertTrue;

/**
 * The app's start in its host: with the stand-in content server running, Robolectric stands in for
 * the device and opens each of the three screens, binding and running the services they ask for as
 * the system would, and writes what each screen shows to target/screens/NAME.png.
 * The README's start command runs it; `mvn test` leaves it out (its name ends in no "Test").
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreens
{
  private static ContentServer server;

  @BeforeClass
  public static void startServer() throws Exception
  {
    server = ContentServer.start(0);
  }

  @AfterClass
  public static void stopServer()
  {
    server.stop();
  }

  @Test
  public void audio543911() throws Exception
  {
    show(Audio543911.class);
  }

  @Test
  public void audio544418() throws Exception
  {
    show(Audio544418.class);
  }

  @Test
  public void audio607887() throws Exception
  {
    show(Audio607887.class);
  }

  private void show(Class<? extends Activity> screen) throws Exception
  {
    Host host = new Host(AudioService.class, Audio543911_PlaylistManager.class,
        Audio544418_PlaylistManager.class, Audio607887_PlaylistManager.class);
    host.readyForScreens(server, 60000);
    // setup() takes the activity through create, start and resume and makes it visible, so its
    // views are laid out and have a size to draw at.
    Activity activity = Robolectric.buildActivity(screen).setup().get();
    // Waits (15 s at most) until the screen's list shows its rows.
    RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
    // The child count counts row views attached to the list, not adapter items, so the wait ends
    // only once rows are laid out.
    host.await(() -> list.getChildCount() > 0);
    View root = activity.getWindow().getDecorView();
    // The size comes from the laid-out decor view; a zero width or height would make createBitmap
    // throw.
    Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
    // The class's NATIVE graphics mode is what makes this draw real pixels into the bitmap.
    root.draw(new Canvas(bitmap));
    File png = new File("target/screens", screen.getSimpleName() + ".png");
    // mkdirs does nothing when the folder exists, and the stream below overwrites, so repeated
    // runs replace the same files.
    png.getParentFile().mkdirs();
    try (FileOutputStream out = new FileOutputStream(png)) {
      // The quality 100 is ignored for PNG, which is lossless.
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("Wrote " + png.getAbsolutePath());
    // This only proves a non-empty file was written, not what the screen shows.
    assertTrue(png.length() > 0);
  }
}
