/*
 * Checks the core services the engine reaches through Query, QueryString, QueryBytes and the file
 * calls. It covers sandbox file operations, folder and device queries, asset and image loading,
 * HTTP download and upload against a local server, backup and restore through the folder picker,
 * and copying the legacy external sandbox. Slow calls run on an engine thread while EngineThread
 * idles the main looper, so picker results, overlays and transfer progress can arrive. Images come
 * back as four bytes per pixel followed by a width and height trailer.
 */
package com.callarex.hoggy2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.externalstorage.ExternalStorageProvider;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Future;

import SelviTo.RaptCoreServices;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CoreServicesTest
{
	Hoggy2Activity activity;
	RaptCoreServices core;
	String sandbox;
	/**
	 * Set only by tests that call serve. It is stopped after each test so its port is released.
	 */
	HttpServer server;

	@Before
	public void start()
	{
		activity = Robolectric.buildActivity(Hoggy2Activity.class).setup().get();
		core = activity.mCoreServices;
		sandbox = activity.getFilesDir().getAbsolutePath();
	}

	@After
	public void stopServer()
	{
		if (server != null)
			server.stop(0);
	}

	/**
	 * Each helper passes the request string as both the key and the second argument.
	 */
	int query(String request) { return core.Query(request, request); }
	String queryString(String request) { return core.QueryString(request, request); }
	byte[] queryBytes(String request) { return core.QueryBytes(request, request); }

	static byte[] bytes(String text) { return text.getBytes(StandardCharsets.UTF_8); }

	static String read(File file) throws Exception { return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8); }

	/** Checks the image layout: width * height * 4 pixel bytes, then width and height as little-endian ints. */
	static void assertImage(byte[] image, int width, int height)
	{
		// The trailer starts right after the pixels. For 2 by 3 pixels that is offset 24, and the
		// total length must be 32.
		ByteBuffer trailer = ByteBuffer.wrap(image, width * height * 4, 8).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals(width * height * 4 + 8, image.length);
		assertEquals(width, trailer.getInt());
		assertEquals(height, trailer.getInt());
	}

	@Test
	public void fileCalls()
	{
		// The slot folders do not exist yet; the IsDirectory check below shows WriteFile created
		// saves/slot1.
		String file = sandbox + "/saves/slot1/game.sav";
		core.WriteFile(file, bytes("progress"));
		assertArrayEquals(bytes("progress"), core.ReadFile(file));
		// ReadPartialFile returns the first n bytes, so 3 gives "pro".
		assertArrayEquals(bytes("pro"), core.ReadPartialFile(file, 3));
		assertTrue(core.DoesFileExist(file));
		assertTrue(core.IsDirectory(sandbox + "/saves/slot1"));
		assertFalse(core.IsDirectory(file));

		core.RenameFile(file, sandbox + "/saves/slot1/old.sav");
		assertFalse(core.DoesFileExist(file));
		// Reading a missing file returns null, not an empty array, for both the full and the
		// partial read.
		assertNull(core.ReadFile(file));
		assertNull(core.ReadPartialFile(file, 3));
		core.DeleteFile(sandbox + "/saves/slot1/old.sav");
		assertFalse(core.DoesFileExist(sandbox + "/saves/slot1/old.sav"));

		core.MakeDirectory(sandbox + "/saves/slot2/deep");
		core.WriteFile(sandbox + "/saves/slot2/deep/x.sav", bytes("x"));
		// DeleteDirectory removes the folder together with its nested folders and files.
		core.DeleteDirectory(sandbox + "/saves");
		assertFalse(core.DoesFileExist(sandbox + "/saves"));
	}

	@Test
	public void foldersAndFacts()
	{
		assertEquals(sandbox, queryString("core:getsandboxfolder"));
		assertEquals(activity.getCacheDir().getAbsolutePath(), queryString("core:getcachefolder"));
		assertEquals(activity.getNoBackupFilesDir().getAbsolutePath(), queryString("core:getnobackupfolder"));
		// Expected to match the version name that onCreate copies from BuildConfig.
		assertEquals("1.5.0", queryString("core:version"));
		assertEquals("", queryString("core:commandline"));
		assertEquals(Build.VERSION.SDK_INT, query("core:sdk"));

		// The legacy sandbox is the external files folder only while external storage is mounted;
		// otherwise the query gives an empty string.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		assertEquals("", queryString("core:getlegacysandbox"));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		assertEquals(activity.getExternalFilesDir(null).getAbsolutePath(), queryString("core:getlegacysandbox"));

		BatteryManager battery = (BatteryManager) activity.getSystemService(Context.BATTERY_SERVICE);
		// Capacity 0 counts as out of battery and gives 1; capacity 1 gives 0.
		shadowOf(battery).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 0);
		assertEquals(1, query("core:outofbattery"));
		shadowOf(battery).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 1);
		assertEquals(0, query("core:outofbattery"));
		assertEquals(0, query("core:nosuchquery"));
	}

	@Test
	public void assets()
	{
		// Asset queries put the path after the key. A missing asset gives 0 for exists and length,
		// and null when loaded.
		assertEquals(1, query("core:assetexists:levels/level1.txt"));
		assertEquals(0, query("core:assetexists:levels/none.txt"));
		assertEquals(16, query("core:assetlen:levels/level1.txt"));
		assertEquals(0, query("core:assetlen:levels/none.txt"));
		// The listing joins names with "!" and accepts the folder with or without a trailing
		// slash.
		assertEquals("level1.txt!red.png", queryString("core:enumassets:levels/"));
		assertEquals("level1.txt!red.png", queryString("core:enumassets:levels"));
		assertArrayEquals(bytes("hoggy level one\n"), queryBytes("core:loadasset:levels/level1.txt"));
		assertNull(queryBytes("core:loadasset:levels/none.txt"));
		// A missing .png returns null, like any other missing asset.
		assertNull(queryBytes("core:loadasset:levels/none.png"));

		byte[] image = queryBytes("core:loadasset:levels/red.png");
		assertImage(image, 2, 3);
		// Loading an image also records its size for the lastimage queries.
		assertEquals(2, query("core:lastimagewidth"));
		assertEquals(3, query("core:lastimageheight"));
	}

	@Test
	public void imageFile() throws Exception
	{
		File png = new File(sandbox, "shot.png");
		Files.copy(activity.getAssets().open("levels/red.png"), png.toPath());
		// A sandbox file loaded by path gives the same layout as an image asset.
		assertImage(queryBytes("core:loadimage:" + png.getPath()), 2, 3);
		assertNull(queryBytes("core:loadimage:" + sandbox + "/none.png"));
	}

	String serve() throws Exception
	{
		// Port 0 lets the system pick a free port, which is read back below for the base URL.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// A POST is echoed back as its content type, a newline and its body, in ISO-8859-1 so
			// every byte survives. Any other method gets fixed level data.
			byte[] body = exchange.getRequestMethod().equals("POST")
				? (exchange.getRequestHeaders().getFirst("Content-Type") + "\n" + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1)).getBytes(StandardCharsets.ISO_8859_1)
				: bytes("level data");
			boolean dropped = exchange.getRequestURI().getPath().equals("/dropped");
			// "/missing" answers 404 with a body. "/dropped" uses length 0, which means chunked
			// transfer, then throws, so the connection ends before the chunked body is finished.
			exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/missing") ? 404 : 200, dropped ? 0 : body.length);
			exchange.getResponseBody().write(body);
			exchange.getResponseBody().flush();
			if (dropped)
				throw new IOException("connection dropped");
			exchange.close();
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	byte[] transfer(String progress, String result, int handle) throws Exception
	{
		// A transfer is done when its progress query equals mProgressGranularity; the result is
		// then fetched once.
		EngineThread.idleUntil(() -> query(progress + handle) == RaptCoreServices.mProgressGranularity);
		return queryBytes(result + handle);
	}

	@Test
	public void download() throws Exception
	{
		String base = serve();
		int handle = query("core:download:" + base + "/level");
		assertArrayEquals(bytes("level data"), transfer("core:downloadprogress:", "core:getdownload:", handle));
		// A result is handed out only once, so a second fetch gives null.
		assertNull(queryBytes("core:getdownload:" + handle));

		int missing = query("core:download:" + base + "/missing");
		// The handle of the finished, collected download is given to the next download, so both
		// get the same number.
		assertEquals(handle, missing);
		// A 404 and a dropped connection each end with an empty array instead of null.
		assertArrayEquals(new byte[0], transfer("core:downloadprogress:", "core:getdownload:", missing));

		int dropped = query("core:download:" + base + "/dropped");
		assertArrayEquals(new byte[0], transfer("core:downloadprogress:", "core:getdownload:", dropped));
	}

	@Test
	public void upload() throws Exception
	{
		// StartUpload sends the bytes as a multipart form, and the server echoes its content type
		// and body.
		int handle = core.StartUpload(serve() + "/scores", bytes("SCORE=42"));
		String reply = new String(transfer("core:uploadprogress:", "core:getupload:", handle), StandardCharsets.ISO_8859_1);
		String boundary = "---------------------------boundary";
		// Expected: an empty "metadata" part, then the file part named file.dat with its headers,
		// the data, and the closing boundary.
		assertEquals("multipart/form-data; boundary=" + boundary + "\n"
			+ "--" + boundary + "\r\nContent-Disposition: form-data; name=\"metadata\"\r\n\r\n\r\n"
			+ "--" + boundary + "\r\nContent-Disposition: form-data; name=\"upload_file\"; filename=\"file.dat\"\r\n"
			+ "Content-Type: application/octet-stream\r\nContent-Transfer-Encoding: binary\r\nContent-Length: 51\r\n\r\n"
			+ "SCORE=42\r\n--" + boundary + "--\r\n", reply);
		assertNull(queryBytes("core:getupload:" + handle));
	}

	/** The phone's storage as the folder picker offers it, with the given folders. */
	Uri storageFolder(String name, String... files) throws Exception
	{
		// Registers the storage document provider so the tree URI built below can be opened
		// through it.
		Robolectric.setupContentProvider(ExternalStorageProvider.class, ExternalStorageProvider.AUTHORITY);
		File folder = new File(Environment.getExternalStorageDirectory(), name);
		folder.mkdirs();
		for (String file : files)
		{
			new File(folder, file).getParentFile().mkdirs();
			Files.write(new File(folder, file).toPath(), bytes(file));
		}
		return DocumentsContract.buildTreeDocumentUri(ExternalStorageProvider.AUTHORITY, name);
	}

	/** Runs a picker request on the engine thread and answers the picker with the folder, or cancels it. */
	int pick(String request, Uri folder) throws Exception
	{
		// The picker request blocks until the picker answers, so it runs on an engine thread while
		// the test waits for the picker intent to be launched.
		Future<Integer> call = EngineThread.start(() -> query(request));
		EngineThread.idleUntil(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
		Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
		assertEquals(1, query("core:iswaiting"));
		// A null folder is answered as a cancel with no data.
		shadowOf(activity).receiveResult(picker, folder == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
			folder == null ? null : new Intent().setData(folder));
		int answer = EngineThread.finish(call);
		assertEquals(0, query("core:iswaiting"));
		return answer;
	}

	@Test
	public void localBackup() throws Exception
	{
		core.WriteFile(sandbox + "/settings.txt", bytes("volume=3"));
		core.WriteFile(sandbox + "/saves/slot1.sav", bytes("level 4"));
		Uri folder = storageFolder("Download", "hoggy2.backup/stale.sav");
		ViewGroup content = activity.findViewById(android.R.id.content);

		// The backup copies the sandbox into hoggy2.backup in the chosen folder and replaces what
		// was there, so stale.sav from before is gone.
		assertEquals(1, pick("core:localbackup", folder));
		assertEquals(1, query("core:getresult"));
		File backup = new File(Environment.getExternalStorageDirectory(), "Download/hoggy2.backup");
		assertEquals("volume=3", read(new File(backup, "settings.txt")));
		assertEquals("level 4", read(new File(backup, "saves/slot1.sav")));
		assertFalse(new File(backup, "stale.sav").exists());

		// The service adds a progress overlay as the last child of the content view and leaves it
		// invisible when the backup ends.
		ViewGroup overlay = (ViewGroup) content.getChildAt(content.getChildCount() - 1);
		assertEquals("Backing up files...", ((TextView) overlay.getChildAt(0)).getText().toString());
		assertEquals(View.INVISIBLE, overlay.getVisibility());

		// A cancelled pick still answers 1, but getresult is 0. Nothing is written back and no
		// second overlay is added.
		int children = content.getChildCount();
		new File(backup, "settings.txt").delete();
		assertEquals(1, pick("core:localbackup", null));
		assertEquals(0, query("core:getresult"));
		assertFalse(new File(backup, "settings.txt").exists());
		assertEquals(children, content.getChildCount());

		// A dangling link in the sandbox makes getresult 0, yet settings.txt is still copied into
		// the backup.
		Files.createSymbolicLink(new File(sandbox, "lost.sav").toPath(), new File(sandbox, "gone.sav").toPath());
		assertEquals(1, pick("core:localbackup", folder));
		assertEquals(0, query("core:getresult"));
		assertEquals("volume=3", read(new File(backup, "settings.txt")));
	}

	@Test
	public void localRestore() throws Exception
	{
		core.WriteFile(sandbox + "/current.sav", bytes("now"));
		Uri folder = storageFolder("Backups", "hoggy2.backup/settings.txt", "hoggy2.backup/saves/slot1.sav");
		// Restore copies hoggy2.backup into the sandbox and removes sandbox files that are not in
		// it, such as current.sav. Each file holds its own relative path as text, as storageFolder
		// wrote it.
		assertEquals(1, pick("core:localrestore", folder));
		assertEquals(1, query("core:getresult"));
		assertEquals("hoggy2.backup/settings.txt", read(new File(sandbox, "settings.txt")));
		assertEquals("hoggy2.backup/saves/slot1.sav", read(new File(sandbox, "saves/slot1.sav")));
		assertFalse(new File(sandbox, "current.sav").exists());
	}

	@Test
	public void localRestoreWithoutBackup() throws Exception
	{
		core.WriteFile(sandbox + "/current.sav", bytes("now"));
		// With no hoggy2.backup folder the pick still answers 1, but the result is 0, a "No
		// Backup!" dialog shows, and the sandbox is left as it was.
		assertEquals(1, pick("core:localrestore", storageFolder("Empty", "notes.txt")));
		assertEquals(0, query("core:getresult"));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("No Backup!", shadowOf(dialog).getTitle().toString());
		assertEquals("now", new String(core.ReadFile(sandbox + "/current.sav"), StandardCharsets.UTF_8));
	}

	@Test
	public void legacyStorage() throws Exception
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		// The query gives 0 when storage is removed or there is nothing to copy, and 1 when it
		// copies the external files into the sandbox, keeping their relative paths. It gives 2 on
		// later calls, and ":force" copies again.
		assertEquals(0, query("core:legacystorage"));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		String external = activity.getExternalFilesDir(null).getAbsolutePath();
		assertEquals(0, query("core:legacystorage"));

		core.WriteFile(external + "/sandbox/settings.txt", bytes("old settings"));
		assertEquals(1, query("core:legacystorage"));
		assertEquals("old settings", read(new File(sandbox, "sandbox/settings.txt")));
		assertEquals(2, query("core:legacystorage"));

		core.WriteFile(external + "/sandbox/settings.txt", bytes("newer"));
		assertEquals(1, query("core:legacystorage:force"));
		assertEquals("newer", read(new File(sandbox, "sandbox/settings.txt")));
	}
}
