// Stand-in for the game engine's host activity (the native Kanji engine is not rebuilt here):
// it makes the game's GL view and shows it, so the Java layer above it can run.
package com.bigfishgames.kanji;

import android.app.Activity;
import android.os.Bundle;

public class KanjiActivity extends Activity {
    protected KanjiGLSurfaceView view;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        view = new KanjiGLSurfaceView(this);
        setContentView(view);
    }
}
