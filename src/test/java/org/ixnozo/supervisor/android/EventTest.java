/*
 * Walks one event through the event tile of a school's log sheet. First it is created and left,
 * then taken up again, refused for a future time, and saved as a draft. Next it is reopened,
 * changed and left unsaved, and then submitted. Every screen is started by Ui.start from the
 * intent a tapped grid cell records on the same list activity. Cell 0 always opens a new event,
 * and cell 1 is the saved event once the grid has two cells.
 */
package org.ixnozo.supervisor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.widget.GridView;

import java.util.Calendar;

import org.ixnozo.supervisor.android.activity.school.AddEventActivity;
import org.ixnozo.supervisor.android.activity.school.LogSheetListActivity;
import org.ixnozo.supervisor.android.view.ContentWithImageAudioView;
import org.ixnozo.supervisor.backend.Backend;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EventTest {
	@Before
	public void backend() {
		Backend.start();
		Backend.reset();
		HostMedia.install();
	}

	/**
	 * A new event: labels and time (the time picker opened again and closed by a tap outside it, the screen no longer
	 * dimmed), left and taken up again, the three blocks, a time later than now refused, saved
	 * as a draft; opened again from the list, a block changed and left unsaved; the next new event then starts empty;
	 * the event opened again and submitted.
	 */
	@Test
	public void newEventIsSavedThenEditedAndSubmitted() {
		LogSheetListActivity list = RecordSteps.logSheet("zhangsan", "zhang123", "育才小学", R.id.ll_eventLayout);
		// Before anything is saved, the grid holds a single cell, the one that adds an event.
		RecordSteps.cells(list, 1);
		AddEventActivity screen = Ui.start(AddEventActivity.class, RecordSteps.tapCell(list, 0));
		RecordSteps.chooseLabels(screen, "校园安全");
		RecordSteps.pickDate(screen, 2016, 5, 21, 14, 30);
		assertEquals("2016年05月21日 14:30", time(screen));
		screen.findViewById(R.id.et_time).performClick();
		// Dismissing the time popup, as a tap outside it would, must restore the window's alpha to
		// exactly 1.
		RecordSteps.popup().dismiss();
		assertEquals(1f, screen.getWindow().getAttributes().alpha, 0f);
		// Leaving by the back button does not save; reopening cell 0 below still finds the label
		// and the time.
		screen.findViewById(R.id.ll_leftLayout).performClick();

		screen = Ui.start(AddEventActivity.class, RecordSteps.tapCell(list, 0));
		assertNotNull(RecordSteps.find(screen.findViewById(R.id.tag_group), "校园安全"));
		assertEquals("2016年05月21日 14:30", time(screen));
		RecordSteps.writeBlock(screen, R.id.view_cause, "课间学生摔伤。", true, false);
		RecordSteps.writeBlock(screen, R.id.view_dealWith, "送医并通知家长。", false, true);
		RecordSteps.writeBlock(screen, R.id.view_remark, "已无大碍。", false, false);
		Calendar later = Calendar.getInstance();
		// Two hours ahead of now; Calendar.add rolls over into the next day or month when needed.
		later.add(Calendar.HOUR_OF_DAY, 2);
		// Calendar.MONTH counts from 0 while pickDate takes the month as shown, so 1 is added,
		// just as 2016, 5 above shows as "2016年05月21日".
		RecordSteps.pickDate(screen, later.get(Calendar.YEAR), later.get(Calendar.MONTH) + 1, later.get(Calendar.DATE),
				later.get(Calendar.HOUR_OF_DAY), later.get(Calendar.MINUTE));
		// Saving with true is refused because the time is later than now, and the screen stays
		// open, so the valid time is picked again below.
		RecordSteps.save(screen, true);
		assertEquals("突发时间错误，不能晚于当前提交时间", ShadowToast.getTextOfLatestToast());
		RecordSteps.pickDate(screen, 2016, 5, 21, 14, 30);
		Ui.shot(screen, "event-new");
		// Saving with false stores a draft, and the screen closes with the toast checked next.
		RecordSteps.save(screen, false);
		RecordSteps.closesWith(screen, "保存成功！");

		// The draft is now the second cell and shows its label.
		GridView grid = RecordSteps.cells(list, 2);
		assertNotNull(RecordSteps.find(grid.getChildAt(1), ". 校园安全"));
		AddEventActivity left = Ui.start(AddEventActivity.class, RecordSteps.tapCell(list, 1));
		ContentWithImageAudioView cause = (ContentWithImageAudioView) left.findViewById(R.id.view_cause);
		// The saved event loads asynchronously, so the test waits for the cause text before
		// checking the other fields.
		Ui.waitFor("the event", () -> cause.getTvContent().getText().toString().equals("课间学生摔伤。"));
		assertEquals("2016年05月21日 14:30", time(left));
		// The cause block was written with the first flag set and now holds one picture; the
		// deal-with block, written with the second flag set, shows its audio row.
		assertEquals(1, cause.getLlImagesList().getChildCount());
		assertEquals(View.VISIBLE,
				((ContentWithImageAudioView) left.findViewById(R.id.view_dealWith)).getRlAudio().getVisibility());
		RecordSteps.writeBlock(left, R.id.view_remark, "次日已返校。", false, false);
		RecordSteps.leaveUnsaved(left);

		// Unlike the reopening at the top of the test, which kept an unsaved new event's label and
		// time, a new event after the save opens blank.
		AddEventActivity next = Ui.start(AddEventActivity.class, RecordSteps.tapCell(list, 0));
		assertNull(RecordSteps.find(next.findViewById(R.id.tag_group), "校园安全"));
		assertEquals("", time(next));
		assertEquals("", ((ContentWithImageAudioView) next.findViewById(R.id.view_cause)).getTvContent().getText().toString());
		assertEquals("", ((ContentWithImageAudioView) next.findViewById(R.id.view_remark)).getTvContent().getText().toString());

		AddEventActivity edit = Ui.start(AddEventActivity.class, RecordSteps.tapCell(list, 1));
		// The time field fills last, once the event is loaded, so its text is the signal to go on.
		Ui.waitFor("the event", () -> Ui.text(edit, R.id.et_time).length() > 0);
		// The earlier change was left unsaved, so it is written again before submitting.
		RecordSteps.writeBlock(edit, R.id.view_remark, "次日已返校。", false, false);
		RecordSteps.save(edit, true);
		RecordSteps.closesWith(edit, "提交成功！");
		RecordSteps.marked(grid, 1, false);
	}

	/**
	 * The time field's text, which is empty on a blank new event.
	 */
	private static String time(AddEventActivity screen) {
		return Ui.text(screen, R.id.et_time);
	}
}
