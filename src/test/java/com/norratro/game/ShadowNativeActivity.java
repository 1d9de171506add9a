/*
 * Stand-in for the Unity engine's native side of NativeActivity, which Robolectric can't load:
 * onCreate runs only Activity.onCreate, not NativeActivity's loading of the native library.
 */
package com.norratro.game;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.NativeActivity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.ForType;

@Implements(NativeActivity.class)
public class ShadowNativeActivity extends ShadowActivity {

	@Implementation
	protected void onCreate(Bundle savedInstanceState) {
		reflector(DirectActivity.class, realActivity).onCreate(savedInstanceState);
	}

	@ForType(value = Activity.class, direct = true)
	interface DirectActivity {
		void onCreate(Bundle savedInstanceState);
	}
}
