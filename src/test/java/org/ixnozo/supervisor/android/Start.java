package org.ixnozo.supervisor.android;

import org.ixnozo.supervisor.android.activity.LoginActivity;
import org.ixnozo.supervisor.backend.Backend;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: the backend stand-in, then LoginActivity under Robolectric as host, with a screenshot in
 * target/screens/start.png. Run it with {@code mvn -B test -Dtest=Start}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void start() {
		Backend.start();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		Ui.idle();
		System.out.println("LoginActivity started; screenshot: " + Ui.shot(login, "start").getAbsolutePath());
	}
}
