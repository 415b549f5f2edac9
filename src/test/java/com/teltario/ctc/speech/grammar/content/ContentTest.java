/*
 * Tests the content managers on Android data faked through Robolectric. Audio serves the external
 * audio table from a static list of rows, and the package manager shadow receives an installed app
 * with a launcher activity. The tests check word lists, launch and play intents, that each cursor
 * handed out is closed, and that a content observer refreshes songs until it is stopped. They also
 * check that GrammarDepot sends a manager's word slot to the server only while that manager is
 * modified.
 */
package com.teltario.ctc.speech.grammar.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import com.teltario.ctc.speech.StandIn;
import com.teltario.ctc.speech.grammar.GrammarDepot;
import com.teltario.ctc.speech.grammar.WordList;
import com.teltario.ctc.speech.grammar.WordSlot;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ContentTest {

	/** The device's external audio table. */
	public static class Audio extends ContentProvider {
		static final List<Object[]> rows = new ArrayList<Object[]>();
		static final List<Cursor> given = new ArrayList<Cursor>();

		public boolean onCreate() { return true; }
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] {"_id", "title", "_display_name", "album"});
			for(Object[] row : rows)
				cursor.addRow(row);
			given.add(cursor);
			return cursor;
		}
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void fillTheDevice() {
		Audio.rows.clear();
		Audio.given.clear();
		Audio.rows.add(new Object[] {1, "Hey Jude", "hey_jude.mp3", "Past Masters"});
		Audio.rows.add(new Object[] {2, "Let It Be", "let_it_be.mp3", "Let It Be"});
		// Registered under MediaStore.AUTHORITY so that queries on MediaStore.Audio URIs reach
		// Audio.
		Robolectric.setupContentProvider(Audio.class, MediaStore.AUTHORITY);
	}

	@Test
	public void appsGiveLabelsAndLaunchIntents() {
		PackageInfo notes = new PackageInfo();
		notes.packageName = "com.example.notes";
		notes.applicationInfo = new ApplicationInfo();
		notes.applicationInfo.packageName = notes.packageName;
		notes.applicationInfo.nonLocalizedLabel = "Notes";
		// The app gets a label, a main activity and a MAIN/LAUNCHER filter, so "Notes" must appear
		// in the word list and resolve to that activity, while the uninstalled "Calculator" must
		// give null.
		shadowOf(context.getPackageManager()).installPackage(notes);
		ComponentName main = new ComponentName(notes.packageName, "com.example.notes.Main");
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(context.getPackageManager()).addActivityIfNotPresent(main);
		shadowOf(context.getPackageManager()).addIntentFilterForActivity(main, launcher);

		AppsManager apps = new AppsManager("apps", context);
		apps.forceRefresh();
		assertTrue(apps.isModified());
		assertTrue(apps.createWordList()._words.contains("Notes"));
		assertEquals(main, apps.getLaunchAppIntent("Notes").getComponent());
		assertNull(apps.getLaunchAppIntent("Calculator"));
	}

	@Test
	public void musicGivesTitlesPlayIntentsAndAlbums() {
		SongManager songs = new SongManager("songs", context);
		songs.forceRefresh();
		// Song titles come back upper-cased in row order, so "Hey Jude" becomes "HEY JUDE", while
		// album names below keep their case.
		assertEquals(new WordList(Arrays.asList("HEY JUDE", "LET IT BE")), songs.createWordList());
		Intent play = songs.getPlaySongIntent("HEY JUDE");
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		assertEquals(Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "1"), play.getData());
		assertEquals("audio/*", play.getType());

		AlbumManager albums = new AlbumManager("albums", context);
		albums.forceRefresh();
		assertEquals(new WordList(Arrays.asList("Past Masters", "Let It Be")), albums.createWordList());
		assertTrue(albums.isModified());
		// Each forceRefresh made one query, two in total, and both cursors must be closed by the
		// time it returns.
		assertEquals(2, Audio.given.size());
		for(Cursor cursor : Audio.given)
			assertTrue(cursor.isClosed());
	}

	@Test
	public void watchingRefreshesOnChangesUntilStopped() {
		SongManager songs = new SongManager("songs", context);
		songs.watchForContentUpdated(context);
		Audio.rows.add(new Object[] {3, "Yesterday", "yesterday.mp3", "Help!"});
		context.getContentResolver().notifyChange(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null);
		// notifyChange reaches the observer through the main looper, so idling the looper runs the
		// refresh before the assertion.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(songs.createWordList()._words.contains("YESTERDAY"));

		// After stopping, a later change and idle must leave the word list without the new title.
		songs.stopWatchingForContentUpdates();
		Audio.rows.add(new Object[] {4, "Michelle", "michelle.mp3", "Rubber Soul"});
		context.getContentResolver().notifyChange(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(songs.createWordList()._words.contains("MICHELLE"));
	}

	@Test
	public void depotPushesModifiedContentOnly() throws Exception {
		StandIn.start();
		SongManager songs = new SongManager("songs", context);
		songs.forceRefresh();
		GrammarDepot depot = new GrammarDepot(Arrays.<ContentManager>asList(songs));
		assertEquals("music", depot.getScenario("music").getName());
		// Building the depot sent the slot, which clears the modified flag that forceRefresh set.
		assertFalse(songs.isModified());
		depot.getScenarioNames(); // the stand-in answers in order, so the slot is stored by now
		// The server stores each received slot as grammar/<slot id>.json in its working directory.
		File stored = new File(StandIn.dir, "grammar/songs.json");
		String json = new String(Files.readAllBytes(stored.toPath()));
		assertEquals(songs.createWordSlot(), WordSlot.createFromJSON(new JSONObject(json)));

		// The file is deleted and the manager refreshed from unchanged rows, so it stays
		// unmodified, and the later depot calls must not write the file again.
		assertTrue(stored.delete());
		songs.forceRefresh();
		assertFalse(songs.isModified());
		depot.getScenario("music");
		depot.getScenarioNames();
		assertFalse(stored.exists());
	}
}
