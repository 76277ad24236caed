// Stand-in for the cocos2d-x 2.2 engine's Cocos2dxActivity (the engine is not in this project): a plain Activity
// that shows the view its subclass builds in onCreateView(). No renderer runs.
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;

public class Cocos2dxActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(onCreateView());
	}

	public Cocos2dxGLSurfaceView onCreateView() {
		return new Cocos2dxGLSurfaceView(this);
	}
}
