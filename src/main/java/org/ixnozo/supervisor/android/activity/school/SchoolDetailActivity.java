/*
 * Loads one school's details from the server and shows them as labelled rows, with an extra
 * supervisor block shown only when the caller passes the admin flag. onCreate reads the school id
 * and admin flag from the intent, binds the title bar and views, then starts the detail request.
 * Its callback swaps the placeholder school for the server's school and fills the rows. Clicks on
 * the four record rows open a list screen, and clicks on phone rows open the dialer with numbers
 * read from the current school object. A "not logged in" reply triggers re-login and then repeats
 * the same request.
 */
package org.ixnozo.supervisor.android.activity.school;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.ixnozo.supervisor.android.R;
import org.ixnozo.supervisor.android.activity.sign.SignListActivity;
import org.ixnozo.supervisor.android.listener.ReLoginListener;
import org.ixnozo.supervisor.android.model.DutySchool;
import org.ixnozo.supervisor.android.model.Record;
import org.ixnozo.supervisor.android.model.response.RecordResponse;
import org.ixnozo.supervisor.android.model.response.SchoolResponse;
import org.ixnozo.supervisor.android.network.GetRequestAsyncJob;
import org.ixnozo.supervisor.android.utils.CallBack;
import org.ixnozo.supervisor.android.utils.ConstantUtils;
import org.ixnozo.supervisor.android.utils.DeviceUtils;
import org.ixnozo.supervisor.android.utils.StringUtils;
import org.ixnozo.supervisor.android.view.AddRecordHintView;
import org.ixnozo.supervisor.android.view.ChooseRecordTypeView;
import org.ixnozo.supervisor.android.view.DragView;
import org.ixnozo.supervisor.android.view.TitleView;

/**
 * 描述：学校详情
 */
public class SchoolDetailActivity extends Activity implements
		OnClickListener {
	/**
	 * Always this activity; it is the context for intents, toasts, network jobs and re-login.
	 */
	private Context mContext;
	TitleView titleView;
	private ChooseRecordTypeView chooseRecordTypeView;
	// 学校传过来的id
	private String schoolId;
	// 布局view
	private View parentView;
	// 侧滑菜单
	private DragView dragView;
	/**
	 * Starts as an empty DutySchool so that phone clicks made before the detail reply arrives read
	 * an object instead of null; a successful reply replaces it entirely.
	 */
	private DutySchool school = new DutySchool();
	// 判断是否重新加载
	private boolean ifRefresh = false;
	/**
	 * Replaced as a whole by each non-empty record response and then handed to the drag view.
	 */
	List<Record> records = new ArrayList<Record>();
	private AddRecordHintView addRecordHintView;
//	学校详情布局
	private TextView tvSchoolName;
	private TextView tvGrade;
	private TextView tvDistrict;
	private TextView tvPrincipal;
	private TextView tvTel;
	private TextView tvOfficePhone;
	private TextView tvSecretary;
	private TextView tvSecretaryTel;
	private TextView tvSecretaryPhone;
	private TextView tvAddress;
	private TextView tvCode;
	private TextView tvFax;
	private TextView tvSupervisorA;
	private TextView tvSupervisorATel;
	private TextView tvSupervisorB;
	private TextView tvSupervisorBTel;
	private TextView tvIntro;
	private LinearLayout llSupervisor;
	private LinearLayout llRecordLayout;
	private LinearLayout llSuggestLayout;
	private LinearLayout llEventLayout;
	private LinearLayout llReportLayout;
	private static boolean flag = true;
	
	/**
	 * Comes from the "is_admin" extra and defaults to false. It decides whether the supervisor
	 * block is shown, is forwarded to the sign list, and keeps the add-record hint popup from
	 * appearing.
	 */
	private boolean isAdmin=false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.school_detail_activity2);
		mContext = this;
		// Kept as the raw string from the "id" extra and put into request URLs unchanged. Every
		// screen opened with an int id parses it with Integer.parseInt, so it must be integer text
		// or those clicks throw NumberFormatException.
		schoolId = getIntent().getStringExtra("id");
		isAdmin=getIntent().getBooleanExtra("is_admin", false);
		// Views must be bound before getSchoolDetailTask runs, because its callback writes into
		// them through setupDetailView.
		setupTitleView();
		initView();
		getSchoolDetailTask();


	}


	/**
	 * Back finishes the activity, and the right button opens the sign list. Each of the three
	 * record-type menu entries sets background alpha to 1f, dismisses the menu, then opens its add
	 * screen with classType 1 and the school id as an int.
	 */
	private void setupTitleView() {
		titleView = (TitleView) findViewById(R.id.title_view);
		chooseRecordTypeView = new ChooseRecordTypeView(this);
		addRecordHintView = new AddRecordHintView(this);
		titleView.setLeftBtnImage(R.mipmap.btn_back);
		titleView.setRightBtnText(getResources().getString(R.string.sign));
		titleView.setMiddleText(getResources().getString(R.string.school_detail));
		titleView.setLeftLayoutOnClicker(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		titleView.setRightLayoutOnClicker(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, SignListActivity.class);
				intent.putExtra("is_admin", isAdmin);
				// The sign list gets schoolId as a String, while the add and list screens get the
				// same key as an int.
				intent.putExtra("schoolId", schoolId);
				startActivity(intent);
			}
		});
		chooseRecordTypeView.setWorkListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				chooseRecordTypeView.backgroundAlpha(1f);
				chooseRecordTypeView.dismiss();
				Intent intent = new Intent(SchoolDetailActivity.this,
						AddWorkRecordActivity.class);
				intent.putExtra("classType", 1);
				intent.putExtra("schoolId", Integer.parseInt(schoolId));
				startActivity(intent);
			}
		});
		chooseRecordTypeView.setSuggestListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				chooseRecordTypeView.backgroundAlpha(1f);
				chooseRecordTypeView.dismiss();
				Intent intent = new Intent(SchoolDetailActivity.this,
						AddSuggestionActivity.class);
				intent.putExtra("classType", 1);
				intent.putExtra("schoolId", Integer.parseInt(schoolId));
				startActivity(intent);
			}
		});
		chooseRecordTypeView.setEventListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				chooseRecordTypeView.backgroundAlpha(1f);
				chooseRecordTypeView.dismiss();
				Intent intent = new Intent(SchoolDetailActivity.this,
						AddEventActivity.class);
				intent.putExtra("classType", 1);
				intent.putExtra("schoolId", Integer.parseInt(schoolId));
				startActivity(intent);
			}
		});
	}

	/**
	 * Binds every detail field. This activity handles clicks for the four record rows and six
	 * phone rows only; the name, address and supervisor name views do not react to clicks.
	 */
	private void initView() {
		dragView = (DragView) findViewById(R.id.mDragView);
		tvSchoolName = (TextView) findViewById(R.id.tv_schoolName);
		tvGrade=(TextView)findViewById(R.id.tv_grade);
		tvDistrict=(TextView)findViewById(R.id.tv_district);
		tvPrincipal=(TextView)findViewById(R.id.tv_principal);
		tvTel=(TextView)findViewById(R.id.tv_tel);
		tvOfficePhone=(TextView)findViewById(R.id.tv_office_phone);
		tvSecretary=(TextView)findViewById(R.id.tv_secretary);
		tvSecretaryTel=(TextView)findViewById(R.id.tv_secretaryTel);
		tvSecretaryPhone=(TextView)findViewById(R.id.tv_secretaryPhone);
		tvAddress=(TextView)findViewById(R.id.tv_address);
		tvCode=(TextView)findViewById(R.id.tv_code);
		tvFax=(TextView)findViewById(R.id.tv_fax);
		llSupervisor=(LinearLayout)findViewById(R.id.ll_supervisor);
		llRecordLayout=(LinearLayout)findViewById(R.id.ll_recordLayout);
		llSuggestLayout=(LinearLayout)findViewById(R.id.ll_suggestLayout);
		llEventLayout=(LinearLayout)findViewById(R.id.ll_eventLayout);
		llReportLayout=(LinearLayout)findViewById(R.id.ll_reportLayout);
		tvSupervisorA=(TextView)findViewById(R.id.tv_supervisorA);
		tvSupervisorATel=(TextView)findViewById(R.id.tv_supervisorATel);
		tvSupervisorB=(TextView)findViewById(R.id.tv_supervisorB);
		tvSupervisorBTel=(TextView)findViewById(R.id.tv_supervisorBTel);
		tvIntro=(TextView)findViewById(R.id.tv_intro);
		llRecordLayout.setOnClickListener(this);
		llSuggestLayout.setOnClickListener(this);
		llEventLayout.setOnClickListener(this);
		llReportLayout.setOnClickListener(this);
		tvSupervisorATel.setOnClickListener(this);
		tvSupervisorBTel.setOnClickListener(this);
		tvTel.setOnClickListener(this);
		tvOfficePhone.setOnClickListener(this);
		tvSecretaryTel.setOnClickListener(this);
		tvSecretaryPhone.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			// All four record rows open LogSheetListActivity and differ only in the type constant,
			// for example REPORT for the report row.
			case R.id.ll_recordLayout:
				Intent intent = new Intent(mContext, LogSheetListActivity.class);
				intent.putExtra("type", ConstantUtils.RECORD);
				intent.putExtra("schoolId", Integer.parseInt(schoolId));
				startActivity(intent);
				break;
			case R.id.ll_suggestLayout:
				Intent intent1 = new Intent(mContext, LogSheetListActivity.class);
				intent1.putExtra("type", ConstantUtils.SUGGESTION);
				intent1.putExtra("schoolId", Integer.parseInt(schoolId));
				startActivity(intent1);
				break;
			case R.id.ll_eventLayout:
				Intent intent2 = new Intent(mContext, LogSheetListActivity.class);
				intent2.putExtra("type", ConstantUtils.EVENT);
				intent2.putExtra("schoolId", Integer.parseInt(schoolId));
				startActivity(intent2);
				break;
			case R.id.ll_reportLayout:
				Intent intent3 = new Intent(mContext, LogSheetListActivity.class);
				intent3.putExtra("type", ConstantUtils.REPORT);
				intent3.putExtra("schoolId", Integer.parseInt(schoolId));
				startActivity(intent3);
				break;
			// Numbers are read from school when the click happens. Before the detail reply they
			// come from the placeholder object, afterwards from the loaded school, and
			// setPhoneCall ignores blank ones.
			case R.id.tv_office_phone:
				setPhoneCall(school.getOfficePhone());
				break;
			case R.id.tv_secretaryTel:
				setPhoneCall(school.getSecPhone());
				break;
			case R.id.tv_secretaryPhone:
				setPhoneCall(school.getSecOfficePhone());
				break;
			case R.id.tv_supervisorATel:
				setPhoneCall(school.getSupervisorATel());
				break;
			case R.id.tv_supervisorBTel:
				setPhoneCall(school.getSupervisorBTel());
				break;
			case R.id.tv_tel:
				setPhoneCall(school.getTel());
				break;
		}
	}

	/**
	 * Runs only after a successful detail reply. Each row is built as label resource plus value
	 * through "%s%s", so a label "Tel:" and value "123" give "Tel:123", and a null value prints as
	 * "null". The gray color and a start index of 0 go to changeTextColor, with an end index of 3,
	 * 5 or 9 depending on the row.
	 */
	private void setupDetailView(){
		tvSchoolName.setText(school.getName());
		String gradeStr= String.format("%s%s",getResources().getString(R.string.grade),
				school.getGrade());
		StringUtils.changeTextColor(tvGrade,gradeStr,
				mContext.getResources().getColor(R.color.text_color_gray),0,5);
		String districtStr=String.format("%s%s",getResources().getString(R.string.belong_district),
				school.getDistrict());
		StringUtils.changeTextColor(tvDistrict,districtStr,
				mContext.getResources().getColor(R.color.text_color_gray), 0, 5);
		String principalStr=String.format("%s%s",getResources().getString(R.string.principal),
				school.getPrincipal());
		StringUtils.changeTextColor(tvPrincipal,principalStr,
				mContext.getResources().getColor(R.color.text_color_gray), 0, 3);
		String telStr=String.format("%s%s",getResources().getString(R.string.tel),
				school.getTel());
		StringUtils.changeTextColor(tvTel,telStr,
				mContext.getResources().getColor(R.color.text_color_gray), 0, 3);
		String officePhoneStr=String.format("%s%s",getResources().getString(R.string.office_phone),
				school.getOfficePhone());
		StringUtils.changeTextColor(tvOfficePhone,officePhoneStr,
				mContext.getResources().getColor(R.color.text_color_gray), 0, 5);
		String secretaryStr=String.format("%s%s",getResources().getString(R.string.secretary),
				school.getSecretary());
		StringUtils.changeTextColor(tvSecretary,secretaryStr,
				mContext.getResources().getColor(R.color.text_color_gray), 0, 3);
		// The secretary's two numbers reuse the generic tel and office_phone labels rather than
		// secretary-specific ones.
		String secretaryTelStr=String.format("%s%s",getResources().getString(R.string.tel),
				school.getSecPhone());
		StringUtils.changeTextColor(tvSecretaryTel,secretaryTelStr,
				mContext.getResources().getColor(R.color.text_color_gray), 0, 3);
		String secretaryPhoneStr=String.format("%s%s",getResources().getString(R.string.office_phone),
				school.getSecOfficePhone());
		StringUtils.changeTextColor(tvSecretaryPhone,secretaryPhoneStr,
				mContext.getResources().getColor(R.color.text_color_gray), 0, 5);
		// The supervisor texts are filled only for admins. For everyone else the block is set to
		// GONE, so it takes no layout space and its texts are never set.
		if(isAdmin){
			llSupervisor.setVisibility(View.VISIBLE);
			String supervisorAStr=String.format("%s%s",getResources().getString(R.string.supervisorA),
					school.getSupervisorA());
			StringUtils.changeTextColor(tvSupervisorA,supervisorAStr,
					mContext.getResources().getColor(R.color.text_color_gray), 0, 9);
			String supervisorBStr=String.format("%s%s",getResources().getString(R.string.supervisorB),
					school.getSupervisorB());
			StringUtils.changeTextColor(tvSupervisorB,supervisorBStr,
					mContext.getResources().getColor(R.color.text_color_gray), 0, 9);
			String supervisorATelStr=String.format("%s%s",getResources().getString(R.string.tel),
					school.getSupervisorATel());
			StringUtils.changeTextColor(tvSupervisorATel,supervisorATelStr,
					mContext.getResources().getColor(R.color.text_color_gray), 0, 3);
			String supervisorBTelStr=String.format("%s%s",getResources().getString(R.string.tel),
					school.getSupervisorBTel());
			StringUtils.changeTextColor(tvSupervisorBTel,supervisorBTelStr,
					mContext.getResources().getColor(R.color.text_color_gray), 0, 3);
		}else {
			llSupervisor.setVisibility(View.GONE);
		}
		// Code, fax, address and intro are shown for every user, after the admin branch.
		String codeStr=String.format("%s%s",getResources().getString(R.string.code),
				school.getCode());
		StringUtils.changeTextColor(tvCode,codeStr,
				mContext.getResources().getColor(R.color.text_color_gray), 0, 5);
		String faxStr=String.format("%s%s",getResources().getString(R.string.fax),
				school.getFax());
		StringUtils.changeTextColor(tvFax,faxStr,
				mContext.getResources().getColor(R.color.text_color_gray), 0, 5);
		String addressStr=String.format("%s%s",getResources().getString(R.string.address),
				school.getAddress());
		StringUtils.changeTextColor(tvAddress,addressStr,
				mContext.getResources().getColor(R.color.text_color_gray),0, 5);
		String introStr=String.format("%s%s",getResources().getString(R.string.intro),
				school.getIntro());
		StringUtils.changeTextColor(tvIntro,introStr,
				mContext.getResources().getColor(R.color.text_color_gray), 0, 5);
	}
	/**
	 * 获取学校详情
	 */
	private void getSchoolDetailTask() {
		// Token and school id are path segments of the URL. The URL is rebuilt each time this
		// method runs, so the retry after re-login makes a fresh request rather than reusing this
		// string.
		String url = String
				.format("https://supervisor.example/Api-Index-schoolInfo-token-%s-schoolId-%s.html",
						ConstantUtils.token, schoolId);
		new GetRequestAsyncJob(mContext,
				getResources().getString(R.string.get_school_detail)) {

			@Override
			public void getResult(String result) {
				// An empty or null result is ignored with no message. The null checks below guard
				// a null parse result, while malformed JSON makes Gson throw JsonSyntaxException.
				if (StringUtils.isNotEmpty(result)) {
					SchoolResponse schoolResponse = new Gson().fromJson(
							result, SchoolResponse.class);
					// Any code above zero counts as success, whatever the message says.
					if (schoolResponse != null && schoolResponse.getCode() > 0) {
						school = schoolResponse.getSchool();
						setupDetailView();
					}else if(schoolResponse != null && schoolResponse.getMsg() != null && schoolResponse.getMsg().contains("用户未登录")){
						final ReLoginListener reLoginListener = new ReLoginListener(mContext);
						reLoginListener.reLogin();
						reLoginListener.setReCallInterfaceBack(new CallBack<String, Boolean>()
						{
							@Override
							public void execute(String t1, Boolean t2)
							{
								if(t2){
									getSchoolDetailTask();
								}else {
									Toast.makeText(mContext,getResources().getString(R.string.server_error),Toast.LENGTH_SHORT).show();
								}
							}
						});
					} else if (schoolResponse != null) {
						// Any other non-null reply, including a code of zero or less, just shows
						// the server's message as a toast.
						Toast.makeText(mContext, schoolResponse.getMsg(),
								Toast.LENGTH_SHORT).show();
					}
				}

			}
		}.execute(url);
	}

	/**
	 * 获取工作列表
	 */
	private void getRecordTask() {
		// Requests only the first page with a page size of 200; no later pages are fetched.
		String url = String.format("https://supervisor.example/Api-Index-supervisorRecord-token-%s-schoolId-%s-pagesize-%s-currentPage-%s.html",
				ConstantUtils.token, schoolId, 200,1);
		new GetRequestAsyncJob(mContext, getResources().getString(R.string.get_record_list)) {

			@Override
			public void getResult(String result) {
				if (StringUtils.isNotEmpty(result)) {
					RecordResponse recordResponse = new Gson().fromJson(result, RecordResponse.class);
					// The branches are checked in order, so a non-empty record list always wins,
					// even if the code or page size would match a later branch.
					if (recordResponse != null && recordResponse.getSupervisorRecord() != null
							&& !recordResponse.getSupervisorRecord().isEmpty()) {
						records = recordResponse.getSupervisorRecord();
						// The id comes from the loaded school. If records arrive before the detail
						// reply, the placeholder's id is passed instead.
						dragView.setRecordData(records, ifRefresh, school.getId());
					}else if (recordResponse != null && recordResponse.getCode() > 0 && recordResponse.getPageSize() == -1
							&& !isAdmin) {
						addRecordHintView.showPopupWindow(titleView);
						// 提示3秒后自动关闭
						new Handler().postDelayed(new Runnable() {
							public void run() {
								addRecordHintView.dismissView();
							}
						}, 3000);
						dragView.hideView();
					}else if (recordResponse != null && recordResponse.getMsg() != null && recordResponse.getMsg().contains("用户未登录")) {
						final ReLoginListener reLoginListener = new ReLoginListener(mContext);
						reLoginListener.reLogin();
						reLoginListener.setReCallInterfaceBack(new CallBack<String, Boolean>()
						{
							@Override
							public void execute(String t1, Boolean t2)
							{
								if(t2){
									getRecordTask();
								}else {
									Toast.makeText(mContext,getResources().getString(R.string.server_error),Toast.LENGTH_SHORT).show();
								}
							}
						});
					} else if (recordResponse != null && recordResponse.getPageSize() != null && recordResponse.getPageSize()<0) {
						Log.d("noRecord",getResources().getString(R.string.xlistview_no_more));
					} else if (recordResponse != null) {
						Toast.makeText(mContext, recordResponse.getMsg(), Toast.LENGTH_SHORT).show();
					}
				}
			}
		}.execute(url);
	}

	/**
	 * 发起电话
	 *
	 * @param phoneNum 电话号码
	 */
	private void setPhoneCall(String phoneNum) {
		// Does nothing if the number is blank or the device check fails. ACTION_DIAL only opens
		// the dialer with "tel:" plus the number filled in; the user still has to place the call.
		if (StringUtils.isNotBlank(phoneNum) && DeviceUtils.isPhoneTypeExists(mContext)) {
			mContext.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNum)));
		}
	}
}
