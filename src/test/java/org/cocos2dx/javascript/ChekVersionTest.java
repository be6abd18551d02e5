/*
 * Tests ChekVersion's package queries against packages installed in Robolectric's package manager,
 * its request method, and how NetworkAsyncTask reports failures. A fresh GameServers serves
 * registered answers and records each request. tearDown stops it, which also clears the proxy
 * properties it set. Results from background work are awaited with QoocoActivityTest.idleUntil.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChekVersionTest {
	private GameServers servers;

	@Before
	public void setUp() throws Exception {
		servers = new GameServers();
	}

	@After
	public void tearDown() {
		servers.stop();
	}

	@Test
	public void versionsOfInstalledAndMissingPackages() {
		Context context = RuntimeEnvironment.getApplication();
		PackageInfo info = new PackageInfo();
		info.packageName = "com.example.lesson";
		info.versionName = "1.7.3";
		info.versionCode = 42;
		shadowOf(context.getPackageManager()).installPackage(info);

		assertTrue(ChekVersion.checkIfAppInstalled(context, "com.example.lesson"));
		// versionName 1.7.3 is expected to give 7; for the missing package, the test expects 4
		// from getMajorVersion and 0 from getBuildVersion.
		assertEquals(7, ChekVersion.getMajorVersion(context, "com.example.lesson"));
		assertEquals(42, ChekVersion.getBuildVersion(context, "com.example.lesson"));

		assertFalse(ChekVersion.checkIfAppInstalled(context, "com.example.missing"));
		assertEquals(4, ChekVersion.getMajorVersion(context, "com.example.missing"));
		assertEquals(0, ChekVersion.getBuildVersion(context, "com.example.missing"));
	}

	@Test
	public void requestFetchesTheUrl() throws Exception {
		servers.answer("api.example", "/info", "{\"ok\":true}");

		ChekVersion.getInstance().request("http://api.example/info?spid=1001");

		// The test doesn't rely on request having fetched anything by the time it returns; it
		// polls until the server has recorded the call.
		QoocoActivityTest.idleUntil(() -> !servers.requestsTo("api.example", "/info").isEmpty());
		assertEquals("spid=1001", servers.requests.get(0).getQuery());
	}

	@Test
	public void failedAnswersReachOnErrorWithTheCode() throws Exception {
		int closedPort;
		// Binding port 0 gets a free port, and closing the socket leaves nothing listening there,
		// so the second request is refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		final List<String> results = new ArrayList<String>();
		NetworkAsyncTask.NetworkResultListener listener = new NetworkAsyncTask.NetworkResultListener() {
			public void onProgressChanged(int aProgress) {
			}

			public void onError(int aErrorCode, long aContentLength) {
				results.add("error " + aErrorCode);
			}

			public void onDataLoaded(Context aContext, String aData) {
				results.add("data " + aData);
			}
		};

		new NetworkAsyncTask("http://api.example/missing", listener).execute();
		// api.example goes through the proxy and gets 404, while localhost skips the proxy under
		// the JVM's default non-proxy hosts, fails to connect and keeps mResponseCode at -1.
		new NetworkAsyncTask("http://localhost:" + closedPort + "/", listener).execute();

		QoocoActivityTest.idleUntil(() -> results.size() == 2);
		// Using contains lets the two tasks finish in either order.
		assertTrue(results.toString(), results.contains("error 404") && results.contains("error -1"));
	}
}
