/*
 * Runs a UnityPlayer as a screen-saver dream: the player's view is created and shown when the
 * service attaches to its window, gets focus and resumes when dreaming starts, pauses when it
 * stops, and quits on detach. Every later callback uses the mUnityPlayer that onAttachedToWindow
 * sets, so that callback must come first.
 */
package games.paveldogreat.fluidsimfree;

import android.annotation.TargetApi;
import android.os.Build;
import android.service.dreams.DreamService;

import com.unity3d.player.UnityPlayer;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
public class DreamActivity extends DreamService{

    UnityPlayer mUnityPlayer;

    public void onAttachedToWindow(){
        super.onAttachedToWindow();

        setInteractive(true);
        setFullscreen(true);

        mUnityPlayer = new UnityPlayer(this.getApplicationContext());
        setContentView(mUnityPlayer.getView());
   
    }

    public void onDreamingStarted(){
        super.onDreamingStarted();

        mUnityPlayer.windowFocusChanged(true);
        mUnityPlayer.resume();
        UnityPlayer.UnitySendMessage("AppController", "TriggerVisible", "false");
        UnityPlayer.UnitySendMessage("AppController", "ReceiveOrientation", "0");
    }

    public void onDreamingStopped(){
        super.onDreamingStopped();

        mUnityPlayer.windowFocusChanged(false);
        mUnityPlayer.pause();
    }

    public void onDetachedFromWindow(){

        mUnityPlayer.quit();

        super.onDetachedFromWindow();
    }

}
