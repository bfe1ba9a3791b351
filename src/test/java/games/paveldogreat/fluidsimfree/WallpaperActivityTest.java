/*
 * Drives WallpaperActivity's engines through the calls a wallpaper host makes, and checks through
 * the UnityPlayer log what reaches the player and in what order. Each test gets its own created
 * service from the controller field. engine() attaches an engine as preview or home screen, and
 * unity() reads and clears the log between steps. Visibility changes and later surface changes are
 * posted to the main looper, so they show only after the looper is idled.
 */
package games.paveldogreat.fluidsimfree;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Insets;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.WindowInsets;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WallpaperActivityTest {

    /**
     * JUnit makes a new instance for each test, so every test starts from its own created service,
     * whose creation already logs "create".
     */
    final ServiceController<WallpaperActivity> controller = Robolectric.buildService(WallpaperActivity.class).create();
    final WallpaperActivity service = controller.get();

    /** Lines the Unity stand-in logged since the last call, then forgets them. */
    static List<String> unity() {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer"))
            lines.add(item.msg);
        // ShadowLog.clear empties every tag, not only UnityPlayer, so another tag a test checks
        // must be read before this call.
        ShadowLog.clear();
        return lines;
    }

    /** An engine as the host attaches it: a wrapper that tells whether it is the preview. */
    WallpaperService.Engine engine(boolean preview) throws Exception {
        WallpaperService.Engine engine = service.onCreateEngine();
        SurfaceHolder holder = engine.getSurfaceHolder();
        Field unsafeField = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        unsafeField.setAccessible(true);
        Object unsafe = unsafeField.get(null);
        Class<?> wrapperClass = Class.forName("android.service.wallpaper.WallpaperService$IWallpaperEngineWrapper");
        // Unsafe.allocateInstance builds the wrapper without running its constructor, so no host
        // connection is needed; only the preview flag is set, which the engine's isPreview() reads
        // through mIWallpaperEngine.
        Object wrapper = unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, wrapperClass);
        ReflectionHelpers.setField(wrapper, "mIsPreview", preview);
        ReflectionHelpers.setField(engine, "mIWallpaperEngine", wrapper);
        // Same order a host uses: create, surface created, then a 1080x1920 surface with format 0.
        engine.onCreate(holder);
        engine.onSurfaceCreated(holder);
        engine.onSurfaceChanged(holder, 0, 1080, 1920);
        return engine;
    }

    @Test
    public void wallpaperRunsItsLifecycleIntoThePlayer() throws Exception {
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentServices(
                new Intent(WallpaperService.SERVICE_INTERFACE), PackageManager.GET_META_DATA);
        assertEquals(1, found.size());
        assertEquals(WallpaperActivity.class.getName(), found.get(0).serviceInfo.name);
        assertEquals("android.permission.BIND_WALLPAPER", found.get(0).serviceInfo.permission);
        // The service must carry the wallpaper meta-data entry, which is why GET_META_DATA is
        // requested.
        assertEquals(true, found.get(0).serviceInfo.metaData.containsKey(WallpaperService.SERVICE_META_DATA));

        WallpaperService.Engine engine = engine(false);
        engine.onVisibilityChanged(true);
        // The visibility change is posted, so idling the main looper is what lets it reach the
        // player.
        shadowOf(Looper.getMainLooper()).idle();
        engine.onApplyWindowInsets(new WindowInsets.Builder()
                .setInsetsIgnoringVisibility(WindowInsets.Type.systemBars(), Insets.of(5, 63, 7, 48)).build());
        engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 20, 0));
        engine.onVisibilityChanged(false);
        shadowOf(Looper.getMainLooper()).idle();
        engine.onSurfaceDestroyed(engine.getSurfaceHolder());
        engine.onDestroy();
        controller.destroy();
        // Read before unity() clears the log: the third WallpaperActivity message records the
        // 1080x1920 size set in engine().
        assertEquals("SurfaceChanged, width: 1080, height: 1920",
                ShadowLog.getLogsForTag("WallpaperActivity").get(2).msg);

        // injectEvent 0 is ACTION_DOWN, and TriggerIsWallpaper false matches a home engine.
        assertEquals(Arrays.asList("create",
                "UnitySendMessage AppController TriggerIsWallpaper false",
                "displayChanged 0 false", "windowFocusChanged false", "pause",
                "displayChanged 0 true", "windowFocusChanged true", "resume",
                "UnitySendMessage AppController TriggerVisible false",
                "UnitySendMessage AppController ReceiveOrientation 0",
                "UnitySendMessage AppController ReceiveInsetTop 203",
                "UnitySendMessage AppController ReceiveInsetBottom 48",
                "UnitySendMessage AppController ReceiveInsetLeft 5",
                "UnitySendMessage AppController ReceiveInsetRight 7",
                "injectEvent 0",
                "displayChanged 0 false", "windowFocusChanged false", "pause",
                "destroy"), unity());
    }

    @Test
    public void previewAndHomeEnginesShareOneClampedVisibleCount() throws Exception {
        WallpaperService.Engine preview = engine(true);
        WallpaperService.Engine home = engine(false);
        preview.onVisibilityChanged(true);
        home.onVisibilityChanged(true);
        shadowOf(Looper.getMainLooper()).idle();
        unity();
        preview.onVisibilityChanged(false);
        // Two visible engines gave a count of 2; hiding the preview drops it to 1, and after the
        // idle the player shows again.
        assertEquals(1, service.mVisibleSurfaces);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("displayChanged 0 true", "windowFocusChanged true", "resume",
                "UnitySendMessage AppController TriggerVisible false",
                "UnitySendMessage AppController ReceiveOrientation 0"), unity());
        home.onVisibilityChanged(false);
        // Hiding an engine that is already hidden leaves the count at 0 instead of -1.
        home.onVisibilityChanged(false);
        assertEquals(0, service.mVisibleSurfaces);
        shadowOf(Looper.getMainLooper()).idle();
        unity();

        preview.onVisibilityChanged(true);
        shadowOf(Looper.getMainLooper()).idle();
        // With only the preview visible, TriggerVisible carries true, where it carried false while
        // the home engine was showing.
        assertEquals(Arrays.asList("displayChanged 0 true", "windowFocusChanged true", "resume",
                "UnitySendMessage AppController TriggerVisible true",
                "UnitySendMessage AppController ReceiveOrientation 0"), unity());
    }

    @Test
    public void burstOfSurfaceUpdatesEndsInOneUpdate() throws Exception {
        // Drops the "create" logged when the service was built.
        unity();
        WallpaperService.Engine engine = engine(true);
        // A preview engine sends TriggerIsWallpaper true and starts paused before it is ever
        // visible.
        assertEquals(Arrays.asList("UnitySendMessage AppController TriggerIsWallpaper true",
                "displayChanged 0 false", "windowFocusChanged false", "pause"), unity());

        engine.onVisibilityChanged(true);
        engine.onSurfaceChanged(engine.getSurfaceHolder(), 0, 1920, 1080);
        engine.onSurfaceChanged(engine.getSurfaceHolder(), 0, 1080, 1920);
        // Nothing reaches the player until the looper runs, and then the three updates produce a
        // single resume.
        assertEquals(Arrays.asList(), unity());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, unity().stream().filter("resume"::equals).count());
    }

    @Test
    public void onlyCriticalTrimReachesThePlayer() {
        unity();
        service.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        service.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL);
        // TRIM_MEMORY_RUNNING_LOW is dropped, and only the critical level forwards lowMemory.
        assertEquals(Arrays.asList("lowMemory"), unity());
    }
}
