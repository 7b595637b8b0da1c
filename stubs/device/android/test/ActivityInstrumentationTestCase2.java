/*
 * Launches the activity through Robolectric on first use; unlike Android's class, tearDown never
 * finishes it.
 */
package android.test;

import android.app.Activity;

import junit.framework.TestCase;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/**
 * Stand-in for Android's instrumentation test library (android.test), which no registry serves:
 * the activity under test is launched by Robolectric instead of an instrumented device, and the
 * JUnit 3 tests run inside Robolectric's sandbox through JUnit3RobolectricRunner.
 */
@RunWith(JUnit3RobolectricRunner.class)
public abstract class ActivityInstrumentationTestCase2<T extends Activity> extends TestCase {

	private final Class<T> activityClass;
	private T activity;

	public ActivityInstrumentationTestCase2(Class<T> activityClass) {
		this.activityClass = activityClass;
	}

	/** Touch mode has no meaning without a device screen. */
	public void setActivityInitialTouchMode(boolean initialTouchMode) {
	}

	/** Launches the activity on first use, as the instrumentation does. */
	public T getActivity() {
		if (activity == null) {
			activity = Robolectric.buildActivity(activityClass).setup().get();
		}
		return activity;
	}
}
