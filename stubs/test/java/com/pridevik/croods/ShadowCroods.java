/*
 * Stand-in for libcroods, the game's native side, which is not in this project: a Robolectric
 * shadow of Croods that records what its two native methods receive.
 */
package com.pridevik.croods;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(Croods.class)
public class ShadowCroods extends ShadowActivity {

	public String cameraPath;
	public int cameraOrientation;
	public int unlocks;

	@Implementation
	protected void cameraFinishedAndroid(String path, int orientation) {
		cameraPath = path;
		cameraOrientation = orientation;
	}

	@Implementation
	protected void unlockScreen() {
		unlocks++;
	}
}
