/*
 * Drives one evaluation of a resource: the first policy is opened from the resources tab, and the
 * page's title button starts the evaluation screen. A submit with no stars is refused, then four
 * stars and a comment are stored. The test then checks the page, the title button and the reloaded
 * list. The helpers ask and submit play the framework's part of a started-for-result screen: ask
 * builds the screen from the intent the page recorded, and submit waits for it to finish and
 * passes its result back, so they are called in that order on one pair of activities.
 */
package org.ixnozo.supervisor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import org.ixnozo.supervisor.android.activity.MainActivity;
import org.ixnozo.supervisor.android.activity.resource.EvaluationActivity;
import org.ixnozo.supervisor.android.activity.resource.ResourceDetailActivity;
import org.ixnozo.supervisor.android.model.Resource;
import org.ixnozo.supervisor.android.view.TitleView;
import org.ixnozo.supervisor.backend.Backend;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** Evaluating a resource from its page: stars and a comment. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EvaluationTest {

	@Before
	public void setUp() {
		Backend.start();
		// Every test begins from a reset backend, so the counts and states checked below do not
		// depend on test order.
		Backend.reset();
	}

	/** Stars (none refused) and a comment are stored; the resource then no longer offers an evaluation. */
	@Test
	public void evaluateResource() {
		MainActivity main = ResourcesTest.resourcesTab();
		final ListView list = (ListView) main.findViewById(R.id.lv_policy);
		// The list loads asynchronously, so the test waits; getCount is the ListView's own count.
		Ui.waitFor("the policies", () -> list.getCount() == 12);
		ResourceDetailActivity detail = ResourcesTest.open(main, list, 1);
		// The right-hand text button of the title view is the evaluation offer; this same
		// reference is checked again once the result is back.
		TextView offer = ((TitleView) detail.findViewById(R.id.title_view)).getRightTextBtn();
		assertEquals(View.VISIBLE, offer.getVisibility());
		assertEquals("去评价", offer.getText().toString());

		EvaluationActivity evaluation = ask(detail);
		((EditText) evaluation.findViewById(R.id.et_evaluationContent)).setText("  条理清楚，便于执行。\n");
		// No stars are chosen yet, so the submit only raises a toast and the screen must stay
		// open.
		evaluation.findViewById(R.id.title_view).findViewById(R.id.ll_rightLayout).performClick();
		assertEquals("请先选择星级", ShadowToast.getTextOfLatestToast());
		assertFalse(evaluation.isFinishing());
		((RatingBar) evaluation.findViewById(R.id.ratingBar)).setRating(4);
		Ui.shot(evaluation, "resources-evaluation");
		submit(detail, evaluation);
		assertEquals("评价成功", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, offer.getVisibility());
		String page = Ui.page(detail);
		// The comment was typed with leading spaces and a trailing newline; the page shows it
		// trimmed inside its div, and shows the rating of 4 as "4.0".
		assertTrue(page, page.contains("4.0星") && page.contains(">条理清楚，便于执行。</div>"));

		detail.finish();
		// Finishing the page makes the list reload; the item at the position that was opened must
		// now report getHaveEvaluate() == 1.
		Ui.waitFor("the list reloaded", () -> ((Resource) list.getItemAtPosition(1)).getHaveEvaluate() == 1);
		// Opened again from the fresh list, the page must not offer an evaluation.
		TitleView again = (TitleView) ResourcesTest.open(main, list, 1).findViewById(R.id.title_view);
		assertEquals(View.GONE, again.getRightTextBtn().getVisibility());
	}

	/** taps "去评价" on a resource's page and starts the evaluation screen it asks for */
	static EvaluationActivity ask(ResourceDetailActivity detail) {
		detail.findViewById(R.id.title_view).findViewById(R.id.ll_rightLayout).performClick();
		// Under Robolectric the requested screen is only recorded, not launched, so it is built
		// here from the recorded intent.
		return Ui.start(EvaluationActivity.class, shadowOf(detail).getNextStartedActivityForResult().intent);
	}

	/** taps submit, waits for the evaluation screen to close and hands its result to the resource's page */
	static void submit(ResourceDetailActivity detail, final EvaluationActivity evaluation) {
		evaluation.findViewById(R.id.title_view).findViewById(R.id.ll_rightLayout).performClick();
		// The screen finishes only after the store request completes, so the result is read after
		// that and not before.
		Ui.waitFor("the evaluation stored", () -> evaluation.isFinishing());
		Ui.answer(detail, new Intent(detail, EvaluationActivity.class), evaluation);
	}
}
