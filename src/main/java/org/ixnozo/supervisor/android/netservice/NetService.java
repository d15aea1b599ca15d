/*
 * Builds one HTTP request per server action and hands it to the shared ApplicationController
 * queue. Each method forms a URL from DOMAIN plus an endpoint page, then wraps it with the
 * caller's success listener, the single error listener given at construction, and the response
 * class to parse into. It then queues the request under this instance's tag. Results arrive only
 * through those listeners, since every method is void and stores nothing. Most methods send a
 * parameter map the caller builds, while setMessageRead puts its arguments in the URL path and
 * getLogSheetList adds ConstantUtils.version to it.
 */
package org.ixnozo.supervisor.android.netservice;

import com.android.volley.Response.Listener;

import java.util.Map;

import org.ixnozo.supervisor.android.application.ApplicationController;
import org.ixnozo.supervisor.android.model.response.BaseResponse;
import org.ixnozo.supervisor.android.model.response.HXAvartarResponse;
import org.ixnozo.supervisor.android.model.response.LogSheetResponse;
import org.ixnozo.supervisor.android.model.response.ResourceResponse;
import org.ixnozo.supervisor.android.model.response.StatisticsResponse;
import org.ixnozo.supervisor.android.model.response.UserResponse;
import org.ixnozo.supervisor.android.network.AbstractVolleyErrorListener;
import org.ixnozo.supervisor.android.network.VolleyJavaBeanRequest;
import org.ixnozo.supervisor.android.utils.ConstantUtils;

public class NetService {
	/**
	 * Base prefix for every endpoint URL. Each method appends a page name directly, so this value
	 * must keep its trailing slash or the host and page would run together.
	 */
	private String DOMAIN = "https://api.service.example/";

	private ApplicationController mApplicationController;
	private AbstractVolleyErrorListener mErrorListener;
	/**
	 * Label passed with every queued request. Requests from one NetService instance therefore all
	 * share it.
	 */
	private String TAG;

	/**
	 * Stores the tag and error listener for the instance's whole life. Every request built here
	 * reports failures to this one listener, so screens that need different error handling need
	 * separate instances.
	 */
	public NetService(String tag, final AbstractVolleyErrorListener errListener) {
		TAG = tag;
		mErrorListener = errListener;
		mApplicationController = ApplicationController.getInstance();
	}

	/**
	 * The caller's map is passed unchanged into the request, and the reply is parsed into
	 * UserResponse, which is what the listener receives.
	 */
	public void login(Listener<UserResponse> listener, Map param) {
		String url = DOMAIN + "Api-Index-login.html";
		VolleyJavaBeanRequest<UserResponse> request = new VolleyJavaBeanRequest<UserResponse>(
				url, param, listener, mErrorListener, UserResponse.class);
		mApplicationController.addToRequestQueue(request, TAG);
	}

	/**
	 * Uses the request constructor without a parameter map, because both values go into the URL
	 * path instead. For example, token "abc" and messageId 7 give DOMAIN followed by
	 * "Api-Index-readMessage-token-abc-messageId-7.html", since %s prints the int in decimal.
	 */
	public void setMessageRead(Listener<BaseResponse> listener, String token,
			int messageId) {
		String url = String
				.format(
						DOMAIN + "Api-Index-readMessage-token-%s-messageId-%s.html",
						token, messageId);
		VolleyJavaBeanRequest<BaseResponse> request = new VolleyJavaBeanRequest<BaseResponse>(
				url, listener, mErrorListener, BaseResponse.class);
		mApplicationController.addToRequestQueue(request, TAG);
	}

	/**
	 * Like most methods below, it replies with BaseResponse, so the listener sees only the base
	 * fields and any extra data in the reply is not mapped.
	 */
	public void sendMessage(Listener<BaseResponse> listener,
			Map param) {
		String url = DOMAIN + "Api-Index-addMessage.html";
		VolleyJavaBeanRequest<BaseResponse> request = new VolleyJavaBeanRequest<BaseResponse>(
				url, param, listener, mErrorListener, BaseResponse.class);
		mApplicationController.addToRequestQueue(request, TAG);
	}

	public void addTopic(Listener<BaseResponse> listener,
			Map param) {
		String url = DOMAIN + "Api-Index-addTopic.html";
		VolleyJavaBeanRequest<BaseResponse> request = new VolleyJavaBeanRequest<BaseResponse>(
				url, param, listener, mErrorListener, BaseResponse.class);
		mApplicationController.addToRequestQueue(request, TAG);
	}

	public void submitCorrection(Listener<BaseResponse> listener,
			Map param) {
		String url = DOMAIN + "Api-Index-correction.html";
		VolleyJavaBeanRequest<BaseResponse> request = new VolleyJavaBeanRequest<BaseResponse>(
				url, param, listener, mErrorListener, BaseResponse.class);
		mApplicationController.addToRequestQueue(request, TAG);
	}

	public void changePassword(Listener<BaseResponse> listener,
			Map param) {
		String url = DOMAIN + "Api-Index-updatePassword.html";
		VolleyJavaBeanRequest<BaseResponse> request = new VolleyJavaBeanRequest<BaseResponse>(
				url, param, listener, mErrorListener, BaseResponse.class);
		mApplicationController.addToRequestQueue(request, TAG);
	}

	public void addSpeciality(Listener<BaseResponse> listener,
			Map param) {
		String url = DOMAIN + "Api-Index-updateSpeciality.html";
		VolleyJavaBeanRequest<BaseResponse> request = new VolleyJavaBeanRequest<BaseResponse>(
				url, param, listener, mErrorListener, BaseResponse.class);
		mApplicationController.addToRequestQueue(request, TAG);
	}


	/**
	 * The endpoint page is updatePortrait, not a page named after badges.
	 */
	public void changeBadge(Listener<BaseResponse> listener,
			Map param) {
		String url = DOMAIN + "Api-Index-updatePortrait.html";
		VolleyJavaBeanRequest<BaseResponse> request = new VolleyJavaBeanRequest<BaseResponse>(
				url, param, listener, mErrorListener, BaseResponse.class);
		mApplicationController.addToRequestQueue(request, TAG);
	}

	public void addRecord(Listener<BaseResponse> listener,
			Map param) {
		String url = DOMAIN + "Api-Index-addRecord.html";
		VolleyJavaBeanRequest<BaseResponse> request = new VolleyJavaBeanRequest<BaseResponse>(
				url, param, listener, mErrorListener, BaseResponse.class);
		mApplicationController.addToRequestQueue(request, TAG);
	}

	/**
	 * Posts to the replyResourceArea page. The method name and the endpoint name do not match, so
	 * search by URL when tracing it.
	 */
	public void submutEvaluation(Listener<BaseResponse> listener,
			Map param) {
		String url = DOMAIN + "Api-Index-replyResourceArea.html";
		VolleyJavaBeanRequest<BaseResponse> request = new VolleyJavaBeanRequest<BaseResponse>(
				url, param, listener, mErrorListener, BaseResponse.class);
		mApplicationController.addToRequestQueue(request, TAG);
	}

	/**
	 * Parses the reply into HXAvartarResponse. The map is named params here but is handled the
	 * same way as param elsewhere.
	 */
	public void getHXAvartar(Listener<HXAvartarResponse> listener, Map params){
		String url = DOMAIN + "Api-Index-portrait.html";
		VolleyJavaBeanRequest<HXAvartarResponse> request = new VolleyJavaBeanRequest<HXAvartarResponse>(
				url, params, listener, mErrorListener, HXAvartarResponse.class);
		mApplicationController.addToRequestQueue(request, TAG);
	}
	/**
	 * Replies parse into ResourceResponse, whose list comes from the capitalised ResourceArea
	 * field.
	 */
	public void searchResource(Listener<ResourceResponse> listener,
							   Map param) {
		String url = DOMAIN + "Api-Index-searchResourceArea.html";
		VolleyJavaBeanRequest<ResourceResponse> request = new VolleyJavaBeanRequest<ResourceResponse>(
				url, param, listener, mErrorListener, ResourceResponse.class);
		mApplicationController.addToRequestQueue(request, TAG);
	}

	public void addSign(Listener<BaseResponse> listener,
			Map param) {
		String url = DOMAIN + "Api-Index-sign.html";
		VolleyJavaBeanRequest<BaseResponse> request = new VolleyJavaBeanRequest<BaseResponse>(
				url, param, listener, mErrorListener, BaseResponse.class);
		mApplicationController.addToRequestQueue(request, TAG);
	}

	public void TransmitMsg(Listener<BaseResponse> listener,
							Map param) {
		String url = DOMAIN + "Api-Index-transmit.html";
		VolleyJavaBeanRequest<BaseResponse> request = new VolleyJavaBeanRequest<BaseResponse>(
				url, param, listener, mErrorListener, BaseResponse.class);
		mApplicationController.addToRequestQueue(request, TAG);
	}

	/**
	 * Sends to the message_tj page and parses the reply into StatisticsResponse.
	 */
	public void getStatisticsList(Listener<StatisticsResponse> listener,
								Map params) {
		String url = DOMAIN + "Api-Index-message_tj.html";
		VolleyJavaBeanRequest<StatisticsResponse> request = new VolleyJavaBeanRequest<StatisticsResponse>(
			url, params, listener, mErrorListener, StatisticsResponse.class);
		mApplicationController.addToRequestQueue(request, TAG);
	}

	/**
	 * The only method that builds its URL from a value outside this class. ConstantUtils.version
	 * is read each time the method is called and formatted with %s, so if it were 2 the page would
	 * be "Api-Index-supervisorRecord-version-2.html". Changing that constant changes the endpoint
	 * this method reaches.
	 */
	public void getLogSheetList(Listener<LogSheetResponse> listener,
							   Map params) {
		String url = String
				.format(
						DOMAIN + "Api-Index-supervisorRecord-version-%s.html",
						ConstantUtils.version);
		VolleyJavaBeanRequest<LogSheetResponse> request = new VolleyJavaBeanRequest<LogSheetResponse>(
				url, params, listener, mErrorListener, LogSheetResponse.class);
		mApplicationController.addToRequestQueue(request, TAG);
	}
}
