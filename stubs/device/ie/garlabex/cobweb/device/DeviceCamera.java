/*
 * Gives every camera the same fixed focal length and view angles and posts a grey JPEG to the jpeg
 * callback; unlike Android, the raw callback is never called.
 */
package ie.garlabex.cobweb.device;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;

import javax.imageio.ImageIO;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for a phone's camera, which Robolectric lacks: Robolectric's camera has no focal length
 * or view angles, hands over an empty picture at once and keeps one camera's settings for the next
 * opening. This one reports a lens's focal length and view angles, hands over a small plain JPEG
 * after takePicture returns, and opens each camera with its default settings, as a phone does.
 */
@Implements(Camera.class)
public class DeviceCamera extends ShadowCamera {

	@RealObject
	private Camera camera;

	@Implementation
	@Override
	protected Camera.Parameters getParameters() {
		Camera.Parameters parameters = super.getParameters();
		parameters.set("focal-length", "4.2");
		parameters.set("horizontal-view-angle", "62.5");
		parameters.set("vertical-view-angle", "48.3");
		return parameters;
	}

	/** A phone's camera, opened again after its release, starts from its default settings. */
	@Implementation
	@Override
	protected void release() {
		super.release();
		ReflectionHelpers.<Map<Integer, Camera.Parameters>>getStaticField(ShadowCamera.class, "cameraParameters").clear();
	}

	@Implementation
	@Override
	protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
			final Camera.PictureCallback jpeg) {
		if (shutter != null) {
			shutter.onShutter();
		}
		final byte[] picture = plainJpeg();
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (jpeg != null) {
					jpeg.onPictureTaken(picture, camera);
				}
			}
		});
	}

	/** A 32x24 grey picture, encoded as a phone's camera would hand it over. */
	static byte[] plainJpeg() {
		BufferedImage image = new BufferedImage(32, 24, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 32; x++) {
			for (int y = 0; y < 24; y++) {
				image.setRGB(x, y, 0x808080);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(image, "jpg", out);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return out.toByteArray();
	}
}
