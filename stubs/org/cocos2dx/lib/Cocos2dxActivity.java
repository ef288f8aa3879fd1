// Stand-in for the cocos2d-x engine's activity (the engine is not part of this project):
// it shows the view that onCreateView() gives and runs GL-thread tasks on the main looper.
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class Cocos2dxActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(onCreateView());
	}

	public Cocos2dxGLSurfaceView onCreateView() {
		return new Cocos2dxGLSurfaceView(this);
	}

	public void runOnGLThread(Runnable runnable) {
		// Unlike cocos2d-x, this runs on the main looper, not the GL thread.
		new Handler(Looper.getMainLooper()).post(runnable);
	}
}
