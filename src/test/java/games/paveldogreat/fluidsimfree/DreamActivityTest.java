/*
 * Checks that the manifest registers DreamActivity as the only dream service, behind the
 * dream-binding permission, then attaches a hand-built window and drives attach, dream start,
 * dream stop and detach, matching the UnityPlayer calls against one fixed order.
 */
package games.paveldogreat.fluidsimfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.service.dreams.DreamService;
import android.view.ViewGroup;

import com.android.internal.policy.PhoneWindow;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DreamActivityTest {

    @Test
    public void dreamShowsThePlayerAndRunsItsLifecycle() {
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentServices(new Intent(DreamService.SERVICE_INTERFACE), 0);
        assertEquals(1, found.size());
        assertEquals(DreamActivity.class.getName(), found.get(0).serviceInfo.name);
        assertEquals("android.permission.BIND_DREAM_SERVICE", found.get(0).serviceInfo.permission);

        DreamActivity dream = Robolectric.buildService(DreamActivity.class).create().get();
        // The window the system gives a dream when it attaches it.
        PhoneWindow window = new PhoneWindow(dream);
        window.setWindowManager(null, null, "dream", true);
        // DreamService keeps its window in this private field, and setting it lets the dream's own
        // code reach the window built here.
        ReflectionHelpers.setField(dream, "mWindow", window);
        window.getWindowManager().addView(window.getDecorView(), window.getAttributes());
        // Empties the log, so the final list holds only calls from attach on; "create" appearing
        // there shows the player is built during attach.
        WallpaperActivityTest.unity();

        dream.onAttachedToWindow();
        // The player must be the first child of the content frame, the view the dream shows.
        assertSame(dream.mUnityPlayer, ((ViewGroup) window.findViewById(android.R.id.content)).getChildAt(0));
        dream.onDreamingStarted();
        dream.onDreamingStopped();
        dream.onDetachedFromWindow();

        assertEquals(Arrays.asList("create", "windowFocusChanged true", "resume",
                "UnitySendMessage AppController TriggerVisible false",
                "UnitySendMessage AppController ReceiveOrientation 0",
                "windowFocusChanged false", "pause", "quit"), WallpaperActivityTest.unity());
    }
}
