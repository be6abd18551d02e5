/*
 * Checks that starting AppActivity under Robolectric stores the activity in staticAppActivity and
 * writes the build version into gameData.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {

	@Test
	public void startRecordsItselfAndTheAppsVersionCode() {
		// Reset first, so the assertion of 1 proves that onCreate wrote it.
		gameData.getInstance().mVersion = 0;
		AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();

		assertSame(activity, AppActivity.staticAppActivity);
		assertEquals(1, gameData.getInstance().mVersion);
	}
}
