/*
 * Picks public, non-static, no-argument void test methods, including inherited ones, and unwraps
 * invocation errors so each test's own failure is reported.
 */
package android.test;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.junit.runners.model.Statement;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.SandboxTestRunner;

/**
 * Part of the android.test stand-in: runs a JUnit 3 TestCase's test... methods inside Robolectric.
 * The test object comes from Robolectric's class loader, so setName and runBare are called on it
 * by reflection.
 */
public class JUnit3RobolectricRunner extends RobolectricTestRunner {

	public JUnit3RobolectricRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	static List<FrameworkMethod> testMethods(Class<?> testClass) {
		List<FrameworkMethod> methods = new ArrayList<FrameworkMethod>();
		for (Method m : testClass.getMethods()) {
			if (m.getName().startsWith("test") && m.getParameterCount() == 0
					&& m.getReturnType() == void.class && !Modifier.isStatic(m.getModifiers())) {
				methods.add(new FrameworkMethod(m));
			}
		}
		return methods;
	}

	@Override
	protected List<FrameworkMethod> computeTestMethods() {
		return testMethods(getTestClass().getJavaClass());
	}

	@Override
	protected SandboxTestRunner.HelperTestRunner getHelperTestRunner(Class<?> bootstrappedTestClass)
			throws InitializationError {
		return new HelperTestRunner(bootstrappedTestClass) {
			@Override
			protected List<FrameworkMethod> computeTestMethods() {
				return testMethods(getTestClass().getJavaClass());
			}

			@Override
			protected Statement methodInvoker(final FrameworkMethod method, final Object test) {
				return new Statement() {
					@Override
					public void evaluate() throws Throwable {
						try {
							test.getClass().getMethod("setName", String.class).invoke(test, method.getName());
							test.getClass().getMethod("runBare").invoke(test);
						} catch (InvocationTargetException e) {
							throw e.getCause();
						}
					}
				};
			}
		};
	}
}
