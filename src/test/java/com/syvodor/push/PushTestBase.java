/*
 * Gives each Robolectric push test a live push server in a child JVM and plays the embedding app
 * and Android around PushService. The class hooks start the server once and copy its output into
 * serverLines, which tests poll with awaitServer to see what it received, while say types a line
 * at its console. Before each test the app gets its appkey, device id, upload URL and a receiver
 * that fills appReceived. connect then chains PushManager.connect, runStartedServices, the
 * server's LOGIN line and the client's connected state.
 */
package com.syvodor.push;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.syvodor.push.service.PushService;
import com.syvodor.push.tool.Consts;
import com.syvodor.push.tool.PushManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Runs stubs/push-server on the port that LPTCP_SERVER names, plays the embedding app (its appkey
 * and device id) and Android's part: each intent that startService records goes through PushService.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PushTestBase {
	static final int PORT = Integer.parseInt(System.getenv("LPTCP_SERVER").split(":")[1]);
	/**
	 * This is the exact line the server prints when device-1 logs in with the appkey from
	 * setAppkey, so changing either value means changing it too.
	 */
	static final String LOGIN = "LOGIN device=device-1 appkey=test-appkey";
	static Process server;
	/**
	 * The reader thread appends while test threads read, so the list is synchronized, and any
	 * iteration over it must hold its lock.
	 */
	static final List<String> serverLines = Collections.synchronizedList(new ArrayList<String>());
	Application app;
	ServiceController<PushService> service;
	final List<Intent> appReceived = Collections.synchronizedList(new ArrayList<Intent>());

	@BeforeClass
	public static void startServer() throws Exception {
		// Merging stderr into stdout puts the server's startup errors into serverLines, where they
		// show up in timeout messages.
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/push-server/PushServer.java",
				String.valueOf(PORT)).redirectErrorStream(true).start();
		Thread reader = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8))) {
				for (String line = in.readLine(); line != null; line = in.readLine()) {
					serverLines.add(line);
				}
			} catch (IOException e) {
				serverLines.add(e.toString());
			}
		});
		reader.setDaemon(true);
		reader.start();
		long end = System.currentTimeMillis() + 30000;
		// This gives up silently after 30 s, so a server that never starts shows up later as an
		// await timeout that lists its output.
		while (!serverLines.contains("listening on port " + PORT) && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
	}

	@AfterClass
	public static void stopServer() {
		server.destroy();
	}

	@Before
	public void setUpApp() {
		app = RuntimeEnvironment.getApplication();
		setAppkey(app);
		shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId("device-1");
		// The upload goes to the same port, because the server also answers HTTP POSTs there.
		Consts.UPLOAD_URL = "http://127.0.0.1:" + PORT + "/push/saveDataNoImage";
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				appReceived.add(intent);
			}
		}, new IntentFilter(Consts.getACTION_RECEIVER_KEY(app)));
		// Clearing here stops awaitServer in this test from matching lines printed during an
		// earlier test.
		serverLines.clear();
	}

	@After
	public void tearDownService() {
		if (service != null) {
			// The connection state is read before destroy, and CLOSED is awaited only then; with
			// no socket the server never prints CLOSED, and waiting would fail after 15 s.
			boolean connected = PushService.client != null && PushService.client.isConnected();
			// Clearing first means only a CLOSED printed after this destroy can match.
			serverLines.clear();
			service.destroy();
			if (connected) {
				awaitServer("CLOSED");
			}
		}
	}

	/** The appkey meta-data that an app puts in its manifest. */
	static void setAppkey(Application app) {
		Bundle meta = new Bundle();
		meta.putString("appkey", "test-appkey");
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = meta;
	}

	/** Android's part: every intent that startService recorded goes through one PushService. */
	void runStartedServices() {
		// getNextStartedService removes each intent it returns, so the loop drains the queue,
		// including intents queued while a command runs.
		for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService()) {
			if (service == null) {
				// Only the first intent creates the service, and later intents reuse it, as with a
				// running Android service.
				service = Robolectric.buildService(PushService.class, intent).create();
			}
			service.withIntent(intent).startCommand(0, 1);
		}
	}

	void connect() {
		PushManager.getInstance().connect(app);
		runStartedServices();
		awaitServer(LOGIN);
		await(() -> PushService.client.isConnected());
	}

	static void say(String line) throws IOException {
		server.getOutputStream().write((line + "\n").getBytes(StandardCharsets.UTF_8));
		server.getOutputStream().flush();
	}

	static void awaitServer(String text) {
		await(() -> {
			synchronized (serverLines) {
				// The list's own lock does not cover stream iteration, so it is taken here.
				// Matching is by substring.
				return serverLines.stream().anyMatch(line -> line.contains(text));
			}
		});
	}

	/** Waits up to 15 s, letting the main looper deliver broadcasts meanwhile. */
	static void await(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out; the server printed " + serverLines);
			}
			// Broadcasts reach registered receivers only when the main looper runs, so appReceived
			// fills only during await.
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}
}
