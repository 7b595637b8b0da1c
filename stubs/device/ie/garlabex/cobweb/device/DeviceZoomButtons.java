package ie.garlabex.cobweb.device;

import android.widget.ZoomButtonsController;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowZoomButtonsController;

/**
 * Stand-in for a phone's on-screen zoom buttons, which Robolectric builds without their buttons:
 * this one keeps whether each button is enabled and whether they show, as the buttons would.
 */
@Implements(ZoomButtonsController.class)
public class DeviceZoomButtons extends ShadowZoomButtonsController {

	private boolean zoomIn = true, zoomOut = true, visible;

	@Implementation
	protected void setZoomInEnabled(boolean enabled) {
		zoomIn = enabled;
	}

	@Implementation
	protected void setZoomOutEnabled(boolean enabled) {
		zoomOut = enabled;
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
