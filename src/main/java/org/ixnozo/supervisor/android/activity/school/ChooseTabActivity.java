/*
 * Fetches the list of labels from the server, shows their names in a list, and returns the tapped
 * one to the calling screen. onCreate sets up the title bar and starts the request. The request
 * callback fills two parallel lists of names and ids and then binds the list view. A tap sends
 * back result code 102 with the label's name and id and closes the screen. If the reply cannot be
 * parsed, the user is logged in again and the fetch is retried.
 */
package org.ixnozo.supervisor.android.activity.school;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.ixnozo.supervisor.android.R;
import org.ixnozo.supervisor.android.listener.ReLoginListener;
import org.ixnozo.supervisor.android.model.Label;
import org.ixnozo.supervisor.android.model.response.LabelResponse;
import org.ixnozo.supervisor.android.network.GetRequestAsyncJob;
import org.ixnozo.supervisor.android.utils.CallBack;
import org.ixnozo.supervisor.android.utils.StringUtils;
import org.ixnozo.supervisor.android.view.TitleView;

public class ChooseTabActivity extends Activity {
	
	private Context mContext;
	/**
	 * tabName and tabId are parallel lists: index i of each comes from the same Label, so one list
	 * position selects both the name and the id.
	 */
	private List<String> tabName = new ArrayList<String>();
	private List<Integer> tabId = new ArrayList<Integer>();
	private ListView lvTab;
	private String chooseTab;
	private int chooseTabId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.choose_tab_activity);
		
		mContext = this;
		
		setupTitleView();
		getTabTask();
		lvTab = (ListView) findViewById(R.id.lv_tab);
	}
	
	private void setupTitleView() {
		TitleView titleView = (TitleView) findViewById(R.id.title_view);

		titleView.setLeftBtnImage(R.mipmap.btn_back);
		titleView.setMiddleText(getResources().getString(R.string.choose_tab));

		titleView.setLeftLayoutOnClicker(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

	}
	
	private void setListView() {
		// The adapter shows tabName directly, so a row position is also a valid index into tabId.
		lvTab.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_expandable_list_item_1, tabName));
		lvTab.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				chooseTab = tabName.get(position);
				chooseTabId = tabId.get(position);
				
				Intent intent = new Intent();
				intent.putExtra("tab", chooseTab);
				intent.putExtra("tabId", chooseTabId);
				// The caller has to check for result code 102 and read the "tab" and "tabId"
				// extras.
				setResult(102, intent);
		        finish();
			}
			
		});
	}
	
	private void getTabTask() {

		final GetRequestAsyncJob getTabJob = new GetRequestAsyncJob(mContext, getResources().getString(R.string.get_tab)) {
			@Override
			public void getResult(String result) {
				// An empty result does nothing, so the list is never bound and no error is shown.
				if(StringUtils.isNotEmpty(result)) {
					LabelResponse labelResponse = new Gson().fromJson(result, LabelResponse.class);
					// A null parse is treated as a lost session: the user is logged in again, and
					// on success the whole fetch runs again; otherwise a server-error toast is
					// shown.
					if(labelResponse != null) {
						List<Label> label = labelResponse.getLabel();
						// Names and ids are appended together, which keeps both lists the same
						// length.
						for (int i = 0; i < label.size(); i++) {
							tabName.add(label.get(i).getName());
							tabId.add(label.get(i).getId());
						}
						setListView();
						
					} else {
						ReLoginListener reLoginListener = new ReLoginListener(mContext);
						reLoginListener.reLogin();
						reLoginListener.setReCallInterfaceBack(new CallBack<String, Boolean>() {
						
							@Override
							public void execute(String t1, Boolean flag) {
								if(flag) {
									getTabTask();
								} else {
									Toast.makeText(mContext, getResources().getString(R.string.server_error), Toast.LENGTH_SHORT).show();
								}
							}
						});
					}
				}
				
			}
		};
		getTabJob.execute("https://supervisor.example/Api-Index-readLabel.html");
	}
}
