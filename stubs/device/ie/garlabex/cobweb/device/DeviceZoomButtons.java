/*
 * Keeps visibility as last set; Android's controller also hides itself after a timeout.
 */
package ie.garlabex.cobweb.device;

import android.widget.ZoomButtonsController;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowZoomButtonsController;

/**
 * Stand-in for a phone's on-screen zoom buttons, which Robolectric builds without their buttons:
 * this one keeps whether they show; enabling a button, which only changes how it is drawn, is
 * accepted as a phone accepts it.
 */
@Implements(ZoomButtonsController.class)
public class DeviceZoomButtons extends ShadowZoomButtonsController {

	private boolean visible;

	@Implementation
	protected void setZoomInEnabled(boolean enabled) {
	}

	@Implementation
	protected void setZoomOutEnabled(boolean enabled) {
	}

	@Implementation
	protected void setVisible(boolean visible) {
		this.visible = visible;
	}

	@Implementation
	protected boolean isVisible() {
		return visible;
	}
}
