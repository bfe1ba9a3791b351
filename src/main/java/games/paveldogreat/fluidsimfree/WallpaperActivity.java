/*
 * Drives one shared UnityPlayer from a live wallpaper service that can host several engines at
 * once, for example a preview beside the active wallpaper. The service owns the player from its
 * onCreate to its onDestroy and passes memory and configuration events to it. Each engine passes
 * on its touches, its insets and its surface. The engines share a count of visible engines and a
 * list of live engines. Every surface or visibility change goes through UpdateSurface to
 * UpdateVisibility, which either gives the player a visible engine's surface and resumes it, or
 * detaches the surface and pauses it when the count is zero.
 */
package games.paveldogreat.fluidsimfree;

import android.annotation.TargetApi;
import android.app.WallpaperColors;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.WindowInsets;

import java.util.ArrayList;

import com.unity3d.player.UnityPlayer;

public class WallpaperActivity extends WallpaperService{
    UnityPlayer mUnityPlayer;

    Handler mHandler;

    /**
     * The number of engines currently reported visible, shared by all engines; UpdateVisibility
     * resumes the player only while this is above zero.
     */
    int mVisibleSurfaces = 0;

    /** Every engine from its onCreate to its onDestroy. */
    ArrayList<MyEngine> mEngines = new ArrayList<>();

    @Override
    public void onCreate(){
        super.onCreate();

        // Bound to the thread that creates the service; engines post their deferred visibility
        // updates here, so those updates run on that thread's looper.
        mHandler = new Handler();

    	// One player serves the whole service and is built on the application context; each engine
    	// draws into it by handing over its own surface.
    	mUnityPlayer = new UnityPlayer(this.getApplicationContext());        
    }

    @Override 
    public void onDestroy(){
    	mUnityPlayer.destroy();

    	super.onDestroy();
    }

    @Override
    public Engine onCreateEngine(){
        return new MyEngine();
    }

    public void onLowMemory(){
        super.onLowMemory();

        mUnityPlayer.lowMemory();
    }

    public void onTrimMemory(int level){
        super.onTrimMemory(level);

        // Only the critical running level is passed on to the player; every other trim level is
        // ignored.
        if(level == TRIM_MEMORY_RUNNING_CRITICAL)
            mUnityPlayer.lowMemory();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) 
    {
        super.onConfigurationChanged(newConfig);

        mUnityPlayer.configurationChanged(newConfig);
    }

    void Log(String msg)
    {
        android.util.Log.d("WallpaperActivity", msg);
    }

    class MyEngine extends  Engine {
        
        /**
         * False until the first UpdateSurface call, which runs UpdateVisibility at once instead of
         * posting it.
         */
        boolean mSurfaceInited = false;
        boolean mVisible = false;
        SurfaceHolder mHolder;

        Runnable updateVisibilityRunnable;

        public void onCreate(SurfaceHolder surfaceHolder) {
            Log("Create");
            super.onCreate(surfaceHolder);

            setTouchEventsEnabled(true);
            setOffsetNotificationsEnabled(false);

            // Tells AppController whether this engine is a preview, sent as the string "true" or
            // "false".
            UnityPlayer.UnitySendMessage("AppController","TriggerIsWallpaper",isPreview() ? "true" : "false");

            // Each engine keeps its own runnable, so removeCallbacks in UpdateSurface cancels only
            // this engine's pending update.
            updateVisibilityRunnable = () -> UpdateVisibility();
            mEngines.add(this);
        }

        @Override
        public void onDestroy() {
            Log("Destroy");
            mEngines.remove(this);
            super.onDestroy();
        }

        @Override
        public void onApplyWindowInsets(WindowInsets insets) {
            super.onApplyWindowInsets(insets);

            // Before Lollipop no stable insets are read, so the top falls back to 40 and the other
            // sides to 0. From P on, 140 is added to the top, so a stable top of 24 is sent as
            // 164.
            int stableInsetTop = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? insets.getStableInsetTop() : 40;
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                stableInsetTop+=140;

            int stableInsetBottom = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? insets.getStableInsetBottom() : 0;
            int stableInsetLeft = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? insets.getStableInsetLeft() : 0;
            int stableInsetRight = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? insets.getStableInsetRight() : 0;
            UnityPlayer.UnitySendMessage("AppController","ReceiveInsetTop",Integer.toString(stableInsetTop));
            UnityPlayer.UnitySendMessage("AppController","ReceiveInsetBottom",Integer.toString(stableInsetBottom));
            UnityPlayer.UnitySendMessage("AppController","ReceiveInsetLeft",Integer.toString(stableInsetLeft));
            UnityPlayer.UnitySendMessage("AppController","ReceiveInsetRight",Integer.toString(stableInsetRight));
        }

        @TargetApi(Build.VERSION_CODES.O_MR1)
        @Override
        public  WallpaperColors onComputeColors () {
            Color color = Color.valueOf(Color.BLACK);
            return new WallpaperColors(color,color,color);
        }

        @Override
        public void onSurfaceCreated(SurfaceHolder holder) {
            Log("SurfaceCreated");

            super.onSurfaceCreated(holder);
            
            // Only stored here; the player is given this surface later, in UpdateVisibility.
            mHolder = holder;
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            Log("SurfaceChanged, width: " + width + ", height: " + height);

            super.onSurfaceChanged(holder, format, width, height);
            
            mHolder = holder;
            UpdateSurface();
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);

            mVisible = visible;
            if(visible)
                mVisibleSurfaces++;
            else
            {
                mVisibleSurfaces--;
                
                // Keeps a hide without a matching show from pushing the count below zero: 0 - 1 is
                // clamped back to 0.
                mVisibleSurfaces = Math.max(mVisibleSurfaces,0);
            }

            UpdateSurface();
        }

        public void onSurfaceDestroyed(SurfaceHolder holder) {
            Log("SurfaceDestroyed");

            super.onSurfaceDestroyed(holder);
        }

        @Override
        public void onTouchEvent(MotionEvent event){
            super.onTouchEvent(event);

            mUnityPlayer.injectEvent(event);
        }

        void UpdateSurface()
        {
            if(!mSurfaceInited)
            {
                mSurfaceInited = true;
                UpdateVisibility();
            }
            else
            {
                // Later updates are deferred. Removing the pending runnable before posting it
                // again merges several changes made in one looper pass into a single
                // UpdateVisibility call.
                mHandler.removeCallbacks(updateVisibilityRunnable);
                mHandler.post(updateVisibilityRunnable);
            }
        }

        void UpdateVisibility()
        {
            // A hidden engine leaves the player to an engine that is still visible, which hands over
            // its own surface.
            if(!mVisible)
                for(MyEngine engine : mEngines)
                    if(engine.mVisible)
                    {
                        engine.UpdateVisibility();
                        return;
                    }

            // Uses the shared count, so the outcome depends on all engines and not only on this
            // engine's mVisible.
            boolean visible = mVisibleSurfaces > 0;

            Log("VisibilityChanged, isPreview: " + isPreview() + ", visible: " + visible);

            if(visible)
            {
                mUnityPlayer.displayChanged(0, mHolder.getSurface());
                mUnityPlayer.windowFocusChanged(true);
                mUnityPlayer.resume();
                UnityPlayer.UnitySendMessage("AppController","TriggerVisible",isPreview() ? "true" : "false");
                UnityPlayer.UnitySendMessage("AppController","ReceiveOrientation",Integer.toString(GetOrientation()));
            }
            else
            {
                // A null surface detaches the player from display 0 before it loses focus and is
                // paused.
                mUnityPlayer.displayChanged(0, null);
                mUnityPlayer.windowFocusChanged(false);
                mUnityPlayer.pause();
            }
            
        }

        int GetOrientation(){
            return 0;
        }
    }

}
