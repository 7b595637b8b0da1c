package org.osmdroid.bonuspack.overlays;

import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for osmbonuspack's InfoWindow, which Maven Central does not serve: a bubble view laid
 * over the map. Only close(), the member this project calls, is here.
 */
public abstract class InfoWindow {

	protected View mView;
	protected boolean mIsVisible;

	/** Takes the bubble off the map, if it is showing. */
	public void close() {
		// Unlike osmbonuspack's close(), this one calls no onClose() hook.
		if (mIsVisible && mView != null && mView.getParent() != null) {
			((ViewGroup) mView.getParent()).removeView(mView);
		}
		mIsVisible = false;
	}
}
