package com.miritix.babirye;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import stubs.ContentServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
  private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
  private int startId;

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
    Application app = RuntimeEnvironment.getApplication();
    PreferenceManager.getDefaultSharedPreferences(app).edit()
        .putString("content_server", "http://127.0.0.1:" + server.port()).commit();
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    offer(app, AudioService.class, "com.miritix.babirye.audio.action.START");
    offer(app, AudioCacheService.class, "com.miritix.babirye.AudioCache.action.START");
    Activity activity = Robolectric.buildActivity(screen).setup().get();
    for (int i = 0; i < 30; i++) {
      runStartedServices(app);
      Thread.sleep(100);
    }
    View root = activity.getWindow().getDecorView();
    Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(bitmap));
    File png = new File("target/screens", screen.getSimpleName() + ".png");
    png.getParentFile().mkdirs();
    try (FileOutputStream out = new FileOutputStream(png)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("Wrote " + png.getAbsolutePath());
    assertTrue(png.length() > 0);
  }

  /** Lets bindService reach the real service, as the system would. */
  private void offer(Application app, Class<? extends Service> type, String action)
  {
    Service service = service(type.getName()).get();
    Intent intent = new Intent(action, null, app, type);
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
        new ComponentName(app, type), service.onBind(intent));
  }

  /** Runs the services that the app started, as the system would, and the main looper. */
  private void runStartedServices(Application app) throws Exception
  {
    shadowOf(Looper.getMainLooper()).idle();
    Intent intent;
    while ((intent = shadowOf(app).getNextStartedService()) != null) {
      if (intent.getComponent() == null)
        continue;
      ServiceController<? extends Service> controller = service(intent.getComponent().getClassName());
      if (controller.get() instanceof IntentService) {
        Method handle = controller.get().getClass().getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(controller.get(), intent);
      } else {
        controller.withIntent(intent).startCommand(0, ++startId);
      }
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  @SuppressWarnings("unchecked")
  private ServiceController<? extends Service> service(String name)
  {
    ServiceController<? extends Service> controller = services.get(name);
    if (controller == null) {
      try {
        controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name)).create();
      } catch (ClassNotFoundException e) {
        throw new AssertionError(e);
      }
      services.put(name, controller);
    }
    return controller;
  }
}
