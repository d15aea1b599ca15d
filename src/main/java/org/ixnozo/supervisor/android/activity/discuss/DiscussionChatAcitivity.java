/*
 * Chat screen for one group conversation of the Easemob chat library, identified by the "groupId"
 * extra. Messages come from the local EMConversation and are reread in full by refreshMessages on
 * resume, after each successful send and when the "action.receiver.unread.hxmsg.update" broadcast
 * arrives. Group name, members and ownership are fetched from the server on background threads in
 * getGroupTask and applied on the UI thread by setupGroupData, which also decides whether the exit
 * button dissolves or leaves the group. New members come back through onActivityResult with result
 * code 100, and sender names are looked up lazily and cached in realNames.
 */
package org.ixnozo.supervisor.android.activity.discuss;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMGroup;
import com.easemob.chat.EMGroupManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.easemob.exceptions.EaseMobException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.ixnozo.supervisor.android.R;
import org.ixnozo.supervisor.android.activity.BaseActivity;
import org.ixnozo.supervisor.android.adapter.HXMembersAdapter;
import org.ixnozo.supervisor.android.model.response.HXAvartarResponse;
import org.ixnozo.supervisor.android.netservice.NetService;
import org.ixnozo.supervisor.android.utils.StringUtils;
import org.ixnozo.supervisor.android.view.TitleView;

/**
 * 自定义讨论组（环信群组）聊天：消息列表、发送文字、成员（群主可添加成员）、改名、退出或解散
 */
public class DiscussionChatAcitivity extends BaseActivity {

	/**
	 * Easemob group id from the starting intent; it serves as the conversation id and as the
	 * receiver of every sent message.
	 */
	private String groupId;
	private TitleView titleView;
	private LinearLayout llGroupInfo;			//成员及退出按钮
	private Button btnExitDiscussion;
	private ListView lvChatMessages;
	private EditText etChatContent;

	private HXMembersAdapter membersAdapter;
	private ChatAdapter chatAdapter;
	private EMConversation conversation;
	/**
	 * Snapshot of the conversation shown by ChatAdapter; refreshMessages refills it in place so
	 * the adapter keeps reading the same list object.
	 */
	private List<EMMessage> messageList = new ArrayList<EMMessage>();
	/**
	 * Replaced with a new list on every group fetch and handed to the grid adapter through
	 * updateHXMembersAdapter.
	 */
	private ArrayList<String> members = new ArrayList<String>();	//成员环信id
	/**
	 * False until the first group fetch completes, so until then the exit dialog offers leaving
	 * and the grid is built as for a non-owner.
	 */
	private boolean ifOwner = false;								//当前用户是否群主
	/**
	 * An empty string marks a name that was requested but not answered yet, which keeps the same
	 * id from being requested twice.
	 */
	private Map<String, String> realNames = new HashMap<String, String>();	//环信id -> 真实姓名

	@Override
	protected void doOnCreate() {
		setContentView(R.layout.discussion_chat_activity);
		// The starting intent must carry extras containing "groupId".
		groupId = getIntent().getExtras().getString("groupId");
		conversation = EMChatManager.getInstance().getConversation(groupId);
		setupTitleView();
		setupGroupInfoView();
		setupChatView();
		// Unregistered in doDestroy.
		registerReceiverNewMessage();
	}

	@Override
	protected void doOnResume() {
		// 改名、添加成员后重新读取群信息；进入即把会话标为已读
		getGroupTask();
		refreshMessages();
	}

	private void setupTitleView() {
		titleView = (TitleView) findViewById(R.id.title_view);
		titleView.setLeftBtnImage(R.mipmap.btn_back);
		titleView.setRightBtnText(getResources().getString(R.string.discussion_members));
		titleView.setRightBtnText2(getResources().getString(R.string.rename_discussion));
		titleView.setLeftLayoutOnClicker(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		//显示或隐藏成员
		titleView.setRightTextOnClicker(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				llGroupInfo.setVisibility(llGroupInfo.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
			}
		});
		//修改群名
		titleView.setRightText2OnClicker(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, ChangeDiscussionName.class);
				intent.putExtra("groupId", groupId);
				startActivity(intent);
			}
		});
	}

	private void setupGroupInfoView() {
		llGroupInfo = (LinearLayout) findViewById(R.id.ll_groupInfo);
		GridView gvMembers = (GridView) findViewById(R.id.gv_members);
		// ifOwner is still false at this point; setupGroupData passes the real value once the
		// group has loaded.
		membersAdapter = new HXMembersAdapter(this, members, ifOwner);
		gvMembers.setAdapter(membersAdapter);

		btnExitDiscussion = (Button) findViewById(R.id.btn_exitDiscussion);
		btnExitDiscussion.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setMessage(ifOwner ? "确定要解散该讨论组吗？" : "确定要退出该讨论组吗？");
				builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// ifOwner is read at click time, so dissolving or leaving follows the most
						// recent group fetch.
						exitDiscussionTask(ifOwner);
					}
				});
				builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.create().show();
			}
		});
	}

	private void setupChatView() {
		lvChatMessages = (ListView) findViewById(R.id.lv_chatMessages);
		chatAdapter = new ChatAdapter();
		lvChatMessages.setAdapter(chatAdapter);
		etChatContent = (EditText) findViewById(R.id.et_chatContent);
		Button btnSend = (Button) findViewById(R.id.btn_send);
		btnSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String content = etChatContent.getText().toString().trim();
				if (StringUtils.isNotEmpty(content)) {
					sendTextMessage(content);
				}
			}
		});
	}

	//重新读取会话消息，并标为已读
	private void refreshMessages() {
		messageList.clear();
		messageList.addAll(conversation.getAllMessages());
		// Marking everything read on each refresh means that opening the screen, or any new
		// message arriving while it is open, clears the unread count.
		conversation.markAllMessagesAsRead();
		chatAdapter.notifyDataSetChanged();
		// Scrolls to the newest message.
		lvChatMessages.setSelection(messageList.size() - 1);
	}

	private void sendTextMessage(String content) {
		EMMessage message = EMMessage.createSendMessage(EMMessage.Type.TXT);
		message.setChatType(EMMessage.ChatType.GroupChat);
		// For a group chat the receiver is the group id.
		message.setReceipt(groupId);
		message.addBody(new TextMessageBody(content));
		// On success the input is cleared and the list is reread, which picks up the sent message
		// from the conversation; on error the typed text stays in the box.
		EMChatManager.getInstance().sendMessage(message, new EMCallBack() {
			@Override
			public void onSuccess() {
				etChatContent.setText("");
				refreshMessages();
			}

			@Override
			public void onError(int code, String error) {
				Toast.makeText(context, "发送失败！", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onProgress(int progress, String status) {
			}
		});
	}

	//获取群信息（群名、成员、群主） 需要网络通信，开辟一个线程
	private void getGroupTask() {
		// getGroupFromServer blocks on the network, so it runs on a new thread and hands the
		// result back through runOnUiThread before any view is touched.
		new Thread(new Runnable() {
			public void run() {
				try {
					final EMGroup group = EMGroupManager.getInstance().getGroupFromServer(groupId);
					runOnUiThread(new Runnable() {
						public void run() {
							setupGroupData(group);
						}
					});
				} catch (EaseMobException e) {
					e.printStackTrace();
					runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(context, "获取讨论组信息失败！", Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		}).start();
	}

	private void setupGroupData(EMGroup group) {
		titleView.setMiddleText(group.getGroupName());
		members = new ArrayList<String>(group.getMembers());
		// Ownership means the group's owner id equals the logged-in chat user id; it switches the
		// button label and the exit dialog between dissolving and leaving.
		ifOwner = group.getOwner().equals(EMChatManager.getInstance().getCurrentUser());
		btnExitDiscussion.setText(getResources().getString(ifOwner ? R.string.dissolve_discussion : R.string.exit_discussion));
		membersAdapter.updateHXMembersAdapter(members, ifOwner);
	}

	/**
	 * 选择联系人返回（结果码100），acceptUserName中含已有成员，只添加新成员
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only names that are not already members and not already queued are kept. For example,
		// members [a, b] and a returned list [a, c, c] give newMembers [c].
		if (resultCode == 100 && data != null && data.getExtras() != null) {
			ArrayList<String> acceptUserName = data.getStringArrayListExtra("acceptUserName");
			List<String> newMembers = new ArrayList<String>();
			if (acceptUserName != null) {
				for (String name : acceptUserName) {
					if (!members.contains(name) && !newMembers.contains(name)) {
						newMembers.add(name);
					}
				}
			}
			// No server call is made when every returned name is already a member.
			if (newMembers.size() > 0) {
				addMembersTask(newMembers.toArray(new String[newMembers.size()]));
			}
		}
	}

	//添加成员 需要网络通信，开辟一个线程
	private void addMembersTask(final String[] newMembers) {
		new Thread(new Runnable() {
			public void run() {
				try {
					EMGroupManager.getInstance().addUsersToGroup(groupId, newMembers);
					runOnUiThread(new Runnable() {
						public void run() {
							// 讨论区列表的成员数随之更新
							sendBroadcast(new Intent("action.receiver.custom.discussion.updated"));
							Toast.makeText(context, "添加成功！", Toast.LENGTH_SHORT).show();
							// The group is fetched again so the member grid shows the added users.
							getGroupTask();
						}
					});
				} catch (EaseMobException e) {
					e.printStackTrace();
					runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(context, "添加失败！", Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		}).start();
	}

	//退出讨论组（群主则解散） 需要网络通信，开辟一个线程
	private void exitDiscussionTask(final boolean dissolve) {
		new Thread(new Runnable() {
			public void run() {
				try {
					if (dissolve) {
						// An owner deletes the whole group; anyone else only leaves it.
						EMGroupManager.getInstance().exitAndDeleteGroup(groupId);
					} else {
						EMGroupManager.getInstance().exitFromGroup(groupId);
					}
					runOnUiThread(new Runnable() {
						public void run() {
							// The broadcast goes out before finish so that other screens can drop
							// or refresh this group.
							sendBroadcast(new Intent("action.receiver.dissolve.discussion.updated"));
							Toast.makeText(getApplicationContext(), dissolve ? "解散成功！" : "退出成功！",
									Toast.LENGTH_SHORT).show();
							finish();
						}
					});
				} catch (EaseMobException e) {
					e.printStackTrace();
					runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(context, dissolve ? "解散失败！" : "退出失败！", Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		}).start();
	}

	//新消息到达（MainActivity收到环信消息后发出此广播）
	private void registerReceiverNewMessage() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("action.receiver.unread.hxmsg.update");
		registerReceiver(receiverNewMessage, intentFilter);
	}

	private BroadcastReceiver receiverNewMessage = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			refreshMessages();
		}
	};

	//发送者的真实姓名，未取得前显示空
	private String getRealName(final String hxName) {
		// The first call for an id stores an empty name and starts one request, and later calls
		// return the cached value, which stays empty until the reply arrives.
		if (!realNames.containsKey(hxName)) {
			realNames.put(hxName, "");
			JSONObject dataJson = new JSONObject();
			try {
				dataJson.put("username", hxName);
				dataJson.put("type", 2);
			} catch (JSONException e) {
			}
			Map<String, String> map = new HashMap<String, String>();
			map.put("key", dataJson.toString());
			new NetService("HXMember", null).getHXAvartar(new Response.Listener<HXAvartarResponse>() {
				@Override
				public void onResponse(HXAvartarResponse response) {
					// A reply with a code above zero fills in the name and redraws the list so
					// sender lines update; any other reply leaves the empty name, and that id is
					// not requested again.
					if (response != null && response.getCode() > 0) {
						realNames.put(hxName, response.getRealName());
						chatAdapter.notifyDataSetChanged();
					}
				}
			}, map);
		}
		return realNames.get(hxName);
	}

	@Override
	protected void doDestroy() {
		// Pairs with registerReceiverNewMessage in doOnCreate.
		unregisterReceiver(receiverNewMessage);
	}

	/**
	 * 聊天消息列表：发送者、时间、文字
	 */
	private class ChatAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return messageList.size();
		}

		@Override
		public Object getItem(int position) {
			return messageList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are reused when convertView is given, and every field is set again below so no
			// content from the previous row remains.
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.discussion_chat_item, parent, false);
			}
			EMMessage message = messageList.get(position);
			TextView tvFrom = (TextView) convertView.findViewById(R.id.tv_chatFrom);
			TextView tvTime = (TextView) convertView.findViewById(R.id.tv_chatTime);
			TextView tvContent = (TextView) convertView.findViewById(R.id.tv_chatContent);
			// The first time a sender is seen, this may start a name request and show an empty
			// string.
			tvFrom.setText(getRealName(message.getFrom()));
			tvTime.setText(DateFormat.format("yyyy-MM-dd HH:mm", message.getMsgTime()));
			// Messages whose body is not text show an empty content line.
			tvContent.setText(message.getBody() instanceof TextMessageBody
					? ((TextMessageBody) message.getBody()).getMessage() : "");
			return convertView;
		}
	}
}
