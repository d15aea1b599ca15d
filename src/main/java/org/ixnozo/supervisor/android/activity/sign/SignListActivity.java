/*
 * Lists sign-in records for one school in a pull-to-refresh list, and lets a non-admin user add a
 * record at the device's current position. A location client started in onCreate keeps the
 * latitude, longitude, address and street fields updated from each successful fix. addSign posts
 * those values and reloads page 1 on success. getSignList fetches one page, and currentPage and
 * isLoadMore decide whether the results replace signList or extend it. Tapping a row opens
 * CheckSignRecordActivity with that record, and onResume and onPause start and stop location
 * updates.
 */
package org.ixnozo.supervisor.android.activity.sign;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.MyLocationStyle;
import com.android.volley.Response;
import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.ixnozo.supervisor.android.R;
import org.ixnozo.supervisor.android.adapter.SignListAdapter;
import org.ixnozo.supervisor.android.listener.ReLoginListener;
import org.ixnozo.supervisor.android.model.Sign;
import org.ixnozo.supervisor.android.model.response.BaseResponse;
import org.ixnozo.supervisor.android.model.response.SignListResponse;
import org.ixnozo.supervisor.android.netservice.NetService;
import org.ixnozo.supervisor.android.network.AbstractVolleyErrorListener;
import org.ixnozo.supervisor.android.network.GetRequestAsyncJob;
import org.ixnozo.supervisor.android.utils.CallBack;
import org.ixnozo.supervisor.android.utils.ConstantUtils;
import org.ixnozo.supervisor.android.utils.JSONUtils;
import org.ixnozo.supervisor.android.utils.StringUtils;
import org.ixnozo.supervisor.android.view.PullUpDownListView;
import org.ixnozo.supervisor.android.view.TitleView;

public class SignListActivity extends Activity implements
		PullUpDownListView.IListViewListener {

	private Context context;
	private PullUpDownListView lvSign;
	/**
	 * The adapter shows this list. A fresh load replaces it with the server's list, and load-more
	 * appends to it.
	 */
	private List<Sign> signList = new ArrayList<Sign>();
	private SignListAdapter signListAdapter;
	private final String NET_TAG = "Sign";
	/**
	 * Read in getSignList's callback: true appends the page, false replaces the list.
	 */
	private boolean isLoadMore = false;
	/**
	 * Page number used in the request URL, starting at 1; onRefresh and a successful sign-in reset
	 * it to 1.
	 */
	private int currentPage = 1;

	// 学校id
	private String schoolId = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sign_list_activity);
		this.context = SignListActivity.this;
		// Falls back to "" when the extra is missing, and that value then goes into every request
		// URL.
		this.schoolId = getIntent().getExtras().getString("schoolId", "");
		setupTitleView();
		initLocation();
		setupListview();
		getSignList();
	}

	// 设置标题栏
	private void setupTitleView() {
		TitleView titleView = (TitleView) findViewById(R.id.title_view);
		titleView.setLeftBtnImage(R.mipmap.btn_back);
		// The add-sign text shows only when "is_admin" is absent or false; the right-click
		// listener below is attached either way.
		if(!getIntent().getBooleanExtra("is_admin", false)){
			titleView.setRightBtnText(context.getResources().getString(R.string.add_sign));
		}
		titleView.setMiddleText(context.getResources().getString(R.string.sign_list));
		titleView.setLeftLayoutOnClicker(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SignListActivity.this.finish();
			}
		});
		titleView.setRightLayoutOnClicker(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				initGPS();
			}
		});
	}

	private void setupListview(){
		lvSign = (PullUpDownListView) findViewById(R.id.lv_sign);
		lvSign.setPullLoadEnable(true);
		lvSign.setPullRefreshEnable(true);
		lvSign.setListViewListener(this);
		// Shows the refreshing state while the first getSignList call from onCreate is in flight.
		lvSign.startPullRefresh();

		signListAdapter = new SignListAdapter(context, signList);
		lvSign.setAdapter(signListAdapter);
		lvSign.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Intent intent = new Intent(context, CheckSignRecordActivity.class);
				// 列表头部占一个位置
				intent.putExtra("sign_item", signList.get(position-1));
				SignListActivity.this.startActivity(intent);
			}
		});
	}

	@Override
	public void onRefresh() {
		// Returns paging to the first page in replace mode and re-enables load-more, which
		// onLoadMore or the last-page check may have turned off.
		currentPage = 1;
		isLoadMore = false;
		lvSign.setPullLoadEnable(true);
		getSignList();
		// This stops the pull indicators right after the request is sent, not when its result
		// arrives.
		onLoad();
	}

	private void onLoad() {
		if (lvSign != null) {
			lvSign.stopRefresh();
			lvSign.stopLoadMore();
			lvSign.setRefreshTime(
					getResources().getString(R.string.xlistview_refresh_time_just_now));
		}
	}

	@Override
	public void onLoadMore() {
		// With fewer than 10 records loaded, for example 7, load-more is switched off and no
		// request is sent.
		if (signList != null && signList.size() < 10) {
			lvSign.setPullLoadEnable(false);
			return;
		}
		lvSign.setPullLoadEnable(true);
		currentPage++;
		isLoadMore = true;
		getSignList();
		onLoad();
	}

	private void initGPS(){
		LocationManager locationManager = (LocationManager) this
				.getSystemService(Context.LOCATION_SERVICE);
		// 判断GPS是否正常启动
		if (!locationManager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("请打开GPS定位");
			// 返回开启GPS
			builder.setPositiveButton("确定", new android.content.DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					Intent intent =
							new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					// Opens the system location settings; after coming back, the user has to tap
					// add again to sign in.
					startActivityForResult(intent, 0);
				}
			});
			builder.setNeutralButton("取消", new android.content.DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
				}
			});
			builder.show();
		}else if (latitude == 0 && longitude == 0) {
			// 尚未定位成功
			Toast.makeText(context, "正在定位，请稍后再签到", Toast.LENGTH_SHORT).show();
		}else{
			addSign();
		}
	}




	private MapView mMapView = null;
    private MyLocationStyle myLocationStyle = new MyLocationStyle();
	/**
	 * 初始化定位
	 *
	 */
	private void initLocation() {
				//初始化定位
				myLocationStyle.myLocationType(4);
				myLocationStyle.interval(20000);
				//初始化定位
				mlocationClient = new AMapLocationClient(this);
				//初始化定位参数
				mLocationOption = new AMapLocationClientOption();
				//设置定位监听
				mlocationClient.setLocationListener(new AMapLocationListener() {
					@Override
					public void onLocationChanged(AMapLocation amapLocation) {
						if (amapLocation != null) {
							// Only error code 0 updates the shared fields. On failure the previous
							// fix, or zeros, stay in place for the next sign-in.
							if (amapLocation.getErrorCode() == 0) {
								//定位成功回调信息，设置相关消息
								amapLocation.getLocationType();//获取当前定位结果来源
								latitude = amapLocation.getLatitude();//获取纬度
								longitude = amapLocation.getLongitude();//获取经度
								address = amapLocation.getAddress();
								// Street name and number are joined with no separator, for example
								// "Main Rd" and "12" become "Main Rd12".
								street = amapLocation.getStreet()+amapLocation.getStreetNum();
								amapLocation.getAccuracy();//获取精度信息
								SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
								Date date = new Date(amapLocation.getTime());
								df.format(date);//定位时间
								//当定位结果为0时候，获取定位成功，不为0定位不成功
							} else {
								//定位失败
								Log.e("AmapError","location Error, ErrCode:"
										+ amapLocation.getErrorCode() + ", errInfo:"
										+ amapLocation.getErrorInfo());
							}
						}
					}
				});
				mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
				// While running, a high-accuracy fix is requested every 2000 ms, and
				// setNeedAddress(true) is needed for getAddress and getStreet to carry values.
				mLocationOption.setInterval(2000);
				mLocationOption.setNeedAddress(true);
				//设置定位参数
				mlocationClient.setLocationOption(mLocationOption);
				// 每隔固定时间发起一次定位请求，在onPause中调用stopLocation()取消
				mlocationClient.startLocation();

	}
	AMapLocationClient mlocationClient;
	/**
	 * 声明AMapLocationClientOption对象
	 */
	public AMapLocationClientOption mLocationOption = null;
	//纬度
	private double latitude;
	//经度
	private double longitude;
	//地址
	private String address;
	//街道
	private String street;

	/**
	 * Builds a Sign from the latest fix fields, the school id and the global token, and sends it
	 * as JSON in the single form field "key". The progress dialog closes on a network error or on
	 * any non-null response.
	 */
	private void addSign() {
		final ProgressDialog pd = ProgressDialog.show(context,
				getResources().getString(R.string.add_sign), getResources()
						.getString(R.string.wait), true,
				true);
		AbstractVolleyErrorListener volleyErrorListener = new AbstractVolleyErrorListener(
				context) {

			@Override
			public void onError() {
				pd.dismiss();
				Log.e(NET_TAG, "onError");
			}

		};
		Sign sign = new Sign();
		sign.setSchoolId(schoolId);
		sign.setLongitude(longitude);
		sign.setLatitude(latitude);
		sign.setPlaceName(address);
		sign.setStreet(street);
		sign.setToken(ConstantUtils.token);
		Map<String, String> param = new HashMap<String, String>();
		param.put("key", JSONUtils.getStringFromObject(sign));
		NetService netService = new NetService(NET_TAG, volleyErrorListener);
		netService.addSign(new Response.Listener<BaseResponse>() {
			@Override
			public void onResponse(BaseResponse json) {
				if (json != null) {
					pd.dismiss();
					// A positive code means success; the list then reloads from page 1 in replace
					// mode, so the new record shows up.
					if (json.getCode() > 0) {
						Toast.makeText(context, "签到成功", Toast.LENGTH_LONG).show();
						currentPage = 1;
						isLoadMore = false;
						getSignList();
					} else {
						pd.dismiss();
						Toast.makeText(context, json.getMsg(), Toast.LENGTH_LONG)
								.show();
					}
				}
			}
		}, param);
	}

	/**
	 * 获取签到列表
	 *
	 */
	private void getSignList() {
		// The token, school id, a fixed page size of 50 and the page number go into the path; for
		// example, page 2 ends in "-pagesize-50-current_page-2.html".
		String url = String
				.format("https://supervisor.example/Api-Index-signList-token-%s-school_id-%s-pagesize-%s-current_page-%s.html",
						ConstantUtils.token, schoolId, 50, currentPage);
		new GetRequestAsyncJob(context, getResources().getString(R.string.get_sign_list)) {

			@Override
			public void getResult(String result) {
				// An empty result is ignored: the list stays as it was and no message is shown.
				if (StringUtils.isNotEmpty(result)) {
					SignListResponse base = new Gson().fromJson(
							result, SignListResponse.class);
					if (base.getCode() > 0) {
						List<Sign> list = base.getSignList();
						if (isLoadMore) {
							signList.addAll(list);
							// A page size of -1 in the reply marks the last page: the user is told
							// and load-more is turned off.
							if (base.getPageSize().intValue() == -1) {
								Toast.makeText(context, "已经加载全部数据", Toast.LENGTH_SHORT)
										.show();
								lvSign.setPullLoadEnable(false);
							}
						} else {
							if (signList != null) {
								signList.clear();
							}
							// The field now points at the server's list. The row-click handler
							// reads this field, and update is passed the same reference, so both
							// stay in step.
							signList = list;
						}
						if (signList != null) {
							signListAdapter.update(signList);
						}
					} else {
						// A not-logged-in message starts a re-login. On success the same page is
						// requested again in the same mode, and the return skips the error toast.
						if (base.getMsg().contains("用户未登录")) {
							ReLoginListener reLoginListener = new ReLoginListener(context);
							reLoginListener.reLogin();
							reLoginListener.setReCallInterfaceBack(new CallBack<String, Boolean>() {
								@Override
								public void execute(String s, Boolean value) {
									if (value) {
										getSignList();
									} else {
										Toast.makeText(context, getResources().getString(R.string.server_error), Toast.LENGTH_SHORT).show();
									}
								}
							});

							return;
						}
						Toast.makeText(SignListActivity.this.context, base.getMsg(), Toast.LENGTH_SHORT)
								.show();
					}

				}

			}
		}.execute(url);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		//销毁定位客户端，同时销毁本地定位服务。
		mlocationClient.onDestroy();
		mlocationClient = null;
		mLocationOption = null;
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Restarts the periodic fixes that onPause stopped; on the first resume, the client
		// started by initLocation is started a second time.
		mlocationClient.startLocation();
	}
	@Override
	protected void onPause() {
		super.onPause();
		mlocationClient.stopLocation();
	}
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
}
