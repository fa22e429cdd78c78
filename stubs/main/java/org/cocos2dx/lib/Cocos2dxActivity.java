/*
 * Stand-in for the Cocos2d-x engine's activity, which is not part of this project: the engine is
 * not rebuilt. It only logs the video that the game asks for.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.util.Log;

public class Cocos2dxActivity extends Activity {

	public void getVideo(String fileName) {
		Log.d("Cocos2dxActivity", "getVideo " + fileName);
	}
}
