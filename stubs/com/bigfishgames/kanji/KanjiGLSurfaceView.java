// Stand-in for the game engine's GL view: onUserEvent stands for handing the code to the native
// game, which is not here, so it only logs the code.
package com.bigfishgames.kanji;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.Log;

public class KanjiGLSurfaceView extends GLSurfaceView {
    public KanjiGLSurfaceView(Context context) {
        super(context);
    }

    public void onUserEvent(int code) {
        Log.i("KanjiGLSurfaceView", "onUserEvent " + code);
    }
}
