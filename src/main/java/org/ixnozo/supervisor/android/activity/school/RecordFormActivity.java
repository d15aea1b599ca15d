/*
 * Edits the counts and yes/no flags of a RecordForm passed in the "recordForm" extra and hands it
 * back to the caller. onCreate reads the form, wires the title bar and widgets, then initData
 * copies the form into the checkboxes, labels and text fields. Checkbox clicks keep patrolCampus
 * and lookUpData at 1 or 0 and keep their labels in step. Confirm parses the three text fields,
 * writes all five values into the same form object and returns it with result code 109. Back
 * finishes without setting a result.
 */
package org.ixnozo.supervisor.android.activity.school;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.ixnozo.supervisor.android.R;
import org.ixnozo.supervisor.android.model.RecordForm;
import org.ixnozo.supervisor.android.utils.DeviceUtils;
import org.ixnozo.supervisor.android.utils.StringUtils;
import org.ixnozo.supervisor.android.view.TitleView;

public class RecordFormActivity extends Activity {
	private EditText etLessons;
	private EditText etInterview;
	private EditText etQuestionnaire;
	private CheckBox cbPatrolCampus;
    private CheckBox cbLookUpData;
	private TextView tvPatrolCampus;
    private TextView tvLookUpData;
	private InputMethodManager inputMethedManager;
	private int patrolCampus = 0;
    private int lookUpData = 0;
	private int lessons = 0;
	private int interview = 0;
	private int questionnaire = 0;
	private RecordForm recordForm = new RecordForm();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.record_form_activity);
		// Extras must be present. If the "recordForm" extra is missing, initData is skipped, no
		// fields are prefilled and confirm fills a new form.
		recordForm = (RecordForm) getIntent().getExtras().getSerializable("recordForm");
		setupTitleView();
		setupWidgetView();
		if(recordForm != null){
			initData();
		}else{
			recordForm = new RecordForm();
		}
	}
	
	private void setupTitleView() {
        // Fetched here because all three click handlers below hide the keyboard before acting.
        inputMethedManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        final LinearLayout root_layout = (LinearLayout) findViewById(R.id.ll_root);
		TitleView titleView = (TitleView) findViewById(R.id.title_view);
		titleView.setLeftBtnImage(R.mipmap.btn_back);
		titleView.setRightBtnText(getResources().getString(R.string.ok));
		titleView.setMiddleText(getResources().getString(R.string.recordForm));
		titleView.setLeftLayoutOnClicker(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                DeviceUtils.hideInputMethodManager(inputMethedManager, v);
				finish();
			}
		});
		titleView.setRightLayoutOnClicker(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                DeviceUtils.hideInputMethodManager(inputMethedManager, v);
				// The three count fields are set only by getEditTextValue, not by initData, so an
				// empty text box sends 0. For example, a form prefilled with lessons 3 whose box
				// the user clears returns lessons 0.
				getEditTextValue(etLessons.getText().toString().trim(), etInterview.getText().toString().trim(), etQuestionnaire.getText().toString().trim());
				recordForm.setPatrolCampus(patrolCampus);
                recordForm.setLookUpData(lookUpData);
				recordForm.setLessons(lessons);
				recordForm.setInterview(interview);
				recordForm.setQuestionnaire(questionnaire);
				Intent intent = new Intent();
				intent.putExtra("recordForm", recordForm);
				// The caller should check for result code 109 and read the edited form back from
				// the "recordForm" extra.
				setResult(109, intent);
				finish();
			}
		});
		
		// Tapping blank space in the root layout dismisses the keyboard.
		root_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                DeviceUtils.hideInputMethodManager(inputMethedManager, v);
			}
		});
	}
	
	private void setupWidgetView() {
		tvPatrolCampus = (TextView) findViewById(R.id.tv_patrolCampus);
        tvLookUpData = (TextView) findViewById(R.id.tv_lookUpData);
		etLessons = (EditText) findViewById(R.id.et_lessons);
		etInterview = (EditText) findViewById(R.id.et_interview);
		etQuestionnaire = (EditText) findViewById(R.id.et_questionnaire);
		cbPatrolCampus = (CheckBox) findViewById(R.id.cb_patrolCampus);
        cbLookUpData = (CheckBox) findViewById(R.id.cb_lookUpData);
		
		cbPatrolCampus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Inside onClick, isChecked already reflects the toggled state, so the label and
				// flag follow the new value.
				if (cbPatrolCampus.isChecked()) {
					tvPatrolCampus.setText(getResources().getText(R.string.yes));
					patrolCampus = 1;
				} else {
					tvPatrolCampus.setText(getResources().getText(R.string.no));
					patrolCampus = 0;
				}
			}
		});

		cbLookUpData.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (cbLookUpData.isChecked()) {
					tvLookUpData.setText(getResources().getText(R.string.yes));
					lookUpData = 1;
				} else {
					tvLookUpData.setText(getResources().getText(R.string.no));
					lookUpData = 0;
				}
			}
		});
	}
	
	private void initData() {
		// A stored value other than 0 or 1 leaves the checkbox and label at their layout defaults
		// and the flag at 0, so confirm then writes 0.
		if (recordForm.getPatrolCampus() == 1) {
			cbPatrolCampus.setChecked(true);
			tvPatrolCampus.setText(getResources().getText(R.string.yes));
			patrolCampus = 1;
		} else if (recordForm.getPatrolCampus() == 0) {
			cbPatrolCampus.setChecked(false);
			tvPatrolCampus.setText(getResources().getText(R.string.no));
			patrolCampus = 0;
		}
        if (recordForm.getLookUpData() == 1) {
            cbLookUpData.setChecked(true);
            tvLookUpData.setText(getResources().getText(R.string.yes));
            lookUpData = 1;
        } else if (recordForm.getLookUpData() == 0) {
            cbLookUpData.setChecked(false);
            tvLookUpData.setText(getResources().getText(R.string.no));
            lookUpData = 0;
        }
		// A count of 0 is shown as an empty box, so the field's hint shows instead. For example,
		// lessons 3 shows "3" and lessons 0 shows "". An empty box parses back to 0, so the round
		// trip holds.
		etLessons.setText(recordForm.getLessons()==0?"":(recordForm.getLessons()+""));
		etInterview.setText(recordForm.getInterview()==0?"":(recordForm.getInterview()+""));
		etQuestionnaire.setText(recordForm.getQuestionnaire()==0?"":(recordForm.getQuestionnaire()+""));
	}
	
	/**
	 * Empty strings leave the matching field untouched at its current value. Integer.parseInt
	 * throws NumberFormatException on text that is not a plain integer or that is beyond int
	 * range, such as "3000000000". For example, "12" gives 12.
	 */
	private void getEditTextValue(String lessonsValue, String interviewValue, String questionnaireValue) {
		if (StringUtils.isNotEmpty(lessonsValue)) {
			lessons = Integer.parseInt(lessonsValue);
		}
		if (StringUtils.isNotEmpty(interviewValue)) {
			interview = Integer.parseInt(interviewValue);
		}
		if (StringUtils.isNotEmpty(questionnaireValue)) {
			questionnaire = Integer.parseInt(questionnaireValue);
		}
	}
}
