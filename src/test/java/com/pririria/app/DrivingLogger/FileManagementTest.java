/*
 * Checks the FileManagement list screen over real files in FileManager's video, photo and path
 * folders. setUp creates three empty videos, one photo and one route named r1 before the activity
 * is built, so the first list shows them. The tests read rows straight from the list adapter,
 * click views inside them, and compare both the files on disk and the names the list shows.
 */
package com.pririria.app.DrivingLogger;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.pririria.app.DrivingLogger.api.FileManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class FileManagementTest {
	private File a, b, c;
	private FileManagement f;

	@Before
	public void setUp() throws Exception {
		Phone.setUp(Phone.CARD_BLOCKS);
		a = FileManager.getFile("video", "a.mp4");
		b = FileManager.getFile("video", "b.mp4");
		c = FileManager.getFile("video", "c.mp4");
		for (File x : new File[] {a, b, c, FileManager.getFile("photo", "p.jpg"), FileManager.getFile("path", "r1")}) {
			x.createNewFile();
		}
		f = Robolectric.buildActivity(FileManagement.class).setup().get();
	}

	/**
	 * Builds a fresh view for position i with no recycled view and returns its child with the
	 * given id, so a click on it acts on that row.
	 */
	private View row(int i, int id) {
		return f.getListAdapter().getView(i, null, f.getListView()).findViewById(id);
	}

	/**
	 * Reads each row's file name in adapter order, for the video tab a.mp4, b.mp4, c.mp4.
	 */
	private List<String> names() {
		ListAdapter l = f.getListAdapter();
		List<String> n = new ArrayList<String>();
		for (int i = 0; i < l.getCount(); i++) {
			n.add(((TextView) row(i, R.id.TextView_FileName)).getText().toString());
		}
		return n;
	}

	/** The tabs list their folders, a row's lock toggles and delete deletes, a route opens ShowPath by name. */
	@Test
	public void tabsRowsAndRoute() {
		assertEquals(Arrays.asList("a.mp4", "b.mp4", "c.mp4"), names());
		row(0, R.id.ImageView_Lock).performClick();
		assertTrue(FileManager.isLocked(a));
		row(0, R.id.ImageView_Lock).performClick();
		assertFalse(FileManager.isLocked(a));
		// Row 1 is b.mp4, so deleting it leaves a.mp4 and c.mp4.
		row(1, R.id.ImageView_Delete).performClick();
		assertFalse(b.exists());
		assertEquals(Arrays.asList("a.mp4", "c.mp4"), names());
		f.findViewById(R.id.ImageTab_Photo).performClick();
		assertEquals(Arrays.asList("p.jpg"), names());
		// The Car tab lists the path folder, whose only file is r1, so row 0 is that route.
		f.findViewById(R.id.ImageTab_Car).performClick();
		row(0, R.id.View_FileItem).performClick();
		Intent i = shadowOf(f).getNextStartedActivity();
		assertEquals(ShowPath.class.getName(), i.getComponent().getClassName());
		assertEquals("r1", i.getStringExtra(f.getString(R.string.bundle_file_name)));
	}

	/** Clear non-locked keeps locked files and delete all keeps none, each only after the user says yes. */
	@Test
	public void clearAndDeleteAllAskFirst() {
		FileManager.setLock(b, true);
		int[] buttons = {R.id.Button_CleearNonLock, R.id.Button_DeleteAll};
		// Names expected after each confirmed action: clear non-locked leaves only the locked
		// b.mp4, then delete all leaves none.
		List<?>[] left = {Arrays.asList("b.mp4"), Arrays.asList()};
		for (int i = 0; i < 2; i++) {
			List<String> before = names();
			f.findViewById(buttons[i]).performClick();
			// The click only opens a confirmation, so the list is unchanged until the positive
			// button is pressed.
			assertEquals(before, names());
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			// Idled so the work the positive button posts reaches the list before it is read
			// again.
			ShadowLooper.idleMainLooper();
			assertEquals(left[i], names());
		}
		assertFalse(a.exists() || b.exists());
	}
}
