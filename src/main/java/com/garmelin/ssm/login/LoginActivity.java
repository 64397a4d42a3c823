/*
 * Runs the login screen: it loads the last used server and its saved credentials from the local
 * database, lets the user switch or add a server through other activities, and then drives a chain
 * of network calls on login. The click handler starts a status check. Every reply comes back
 * through LoginHandler to handleResponse, which starts the next request: a session, the user
 * group, federation sites, the device server list, then server info and a connection test for each
 * server. Per-server progress is kept in serverConnected and checked under lock. When every server
 * has settled, enterNextScreen saves the ID and password choices and opens a screen chosen by the
 * user's permission bits.
 */
package com.garmelin.ssm.login;

import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import app.util.CryptoUtil;
import app.util.Logger;
import app.base.BaseActivity;
import app.result.ServiceResult;
import app.net.HttpRequestThread;
import app.net.RequestManager;
import app.net.VersionCheckThread;
import app.api.ApiEndpoint;
import app.db.DbFacade;

import com.garmelin.ssm.common.AppFlags;
import com.garmelin.ssm.common.AppSession;
import com.garmelin.ssm.common.ContentInfo;
import com.garmelin.ssm.common.ServerInfo;
import com.garmelin.ssm.live.LiveListActivity;
import com.garmelin.ssm.net.reqModel.MGStatusModel;
import com.garmelin.ssm.net.resModel.AddSessionModel;
import com.garmelin.ssm.net.resModel.DeviceServerModel;
import com.garmelin.ssm.net.resModel.FederationSitesModel;
import com.garmelin.ssm.net.resModel.NetManagerErrorModel;
import com.garmelin.ssm.net.resModel.ServerInfoModel;
import com.garmelin.ssm.net.resModel.UserGroupModel;
import com.garmelin.ssm.net.resModel.UserModel;
import com.garmelin.ssm.search.SearchListActivity;
import com.garmelin.ssm.server.ServerAddActivity;
import com.garmelin.ssm.server.ServerListActivity;
import com.garmelin.ssm.setup.AboutActivity;
import com.garmelin.ssm.setup.SetupActivity;
import com.garmelin.ssm21.R;
import com.garmelin.ssm21.TheApp;
import com.samsung.techwin.ssm.control.ResultCode;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 로그인 Activity
 */
public class LoginActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener {
	
	private static final String TAG = "LoginActivity";
	
	/**
	 * Locale in effect when the labels were last set; onConfigurationChanged compares against it
	 * to decide whether to reload the texts.
	 */
	private Locale locale;
	
	/**
	 * Server being logged into. The click handler copies the typed ID and password into it, and
	 * the response chain and enterNextScreen read it back.
	 */
	private ServerInfo currentServer;
	private TextView titleText;
	private Button loginButton, logoutButton, infoButton;
	private TextView serverNameText;
	private TextView idLabel;
	private EditText idEditText;
	private TextView passwordLabel;
	private EditText passwordEditText;
	private CheckBox saveIdCheckBox;
	private CheckBox autoLoginCheckBox;
	
	/**
	 * One flag per entry of AppSession.getServers(), indexed by list position; an entry turns true
	 * once that server has connected or its attempts have failed, and all-true triggers
	 * enterNextScreen.
	 */
	private boolean[] serverConnected;

	/**
	 * Chooses which address is tried first in the connection test: WAN when true, HTTP when false;
	 * the other one is the fallback.
	 */
	private boolean isWanPreferred = false;
	
	/**
	 * Federation Site 정보를 보관하는 자료구조
	 */
	private class SiteEntry {
		/**
		 * Domain GUID, matched against ServerInfoModel.domainGuid when choosing per-server
		 * credentials.
		 */
		String guid;
		String userName;	// 사용자명
		String password;	// 비밀번호
		int status;			// 상태
		
		/**
		 * 생성자
		 * @param guid	도메인 GUID
		 * @param userName	사용자명
		 * @param password	비밀번호
		 * @param status	상태
		 */
		public SiteEntry(String guid, String userName, String password, int status) {
			// Fields are copied straight from a FederationSitesModel entry; the password stays in
			// its stored form until it is decrypted at use.
			this.guid = guid;
			this.userName = userName;
			this.password = password;
			this.status = status;
		}
	}
	
	/**
	 * Federation Site 정보를 보관하는 리스트
	 */
	private ArrayList<SiteEntry> federationSites = new ArrayList<LoginActivity.SiteEntry>();

	/**
	 * Activity Handler
	 */
	private final LoginHandler loginHandler = new LoginHandler(this);

	/**
	 * Activity Handler
	 */
	private static class LoginHandler extends Handler {
		/**
		 * Weak reference, so a pending message does not keep a finished activity in memory;
		 * messages that arrive after collection are dropped.
		 */
		private final WeakReference<LoginActivity> activityRef;

		public LoginHandler(LoginActivity activity) {
			activityRef = new WeakReference<LoginActivity>(activity);
		}
		
		@Override
		public void handleMessage(Message msg) {
			LoginActivity activity = activityRef.get();
			if (activity != null) {
				// Every network reply goes to handleResponse on the handler's thread, so the
				// response chain runs one message at a time.
				activity.handleResponse(msg);
			}
		}
	}
	
	/**
	 * Activity 생성
	 * @param savedInstanceState	저장된 상태
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Orientation is applied before setContentView so the layout is inflated for the chosen
		// orientation.
		TheApp.applyOrientation(this);
		
		Logger.log(TAG, "############ onCreate()");
		
		setContentView(R.layout.login);

		// finish() does not return from onCreate, so the view setup below still runs; it only
		// stops NullPointerExceptions in later callbacks.
		if (AppFlags.exitRequested) {
			AppFlags.exitRequested = false;
			finish();
		}
		
		TheApp.chooseLocale();
		locale = TheApp.locale;
		
		titleText = (TextView) findViewById(R.id.left_text);
		titleText.setText(R.string.Login);
		
		Button connectButton = (Button) findViewById(R.id.connect_other_server_button);
		connectButton.setOnClickListener(clickListener);
		
		loginButton = (Button) findViewById(R.id.server_login_button);
		loginButton.setOnClickListener(clickListener);
		
		logoutButton = (Button) findViewById(R.id.server_logout_button);
		logoutButton.setOnClickListener(clickListener);
		
		infoButton = (Button) findViewById(R.id.app_Information);
		infoButton.setOnClickListener(clickListener);
		
		// With instanceCount 0 the info and logout buttons are hidden.
		if (TheApp.instanceCount == 0) {
			infoButton.setVisibility(View.GONE);
			logoutButton.setVisibility(View.GONE);
		}
		
		serverNameText = (TextView) findViewById(R.id.server_login_name_textView);
		idLabel = (TextView) findViewById(R.id.server_login_id_textView);
		idEditText = (EditText) findViewById(R.id.server_login_id_editText);
		passwordLabel = (TextView) findViewById(R.id.server_login_password_textView);
		passwordEditText = (EditText) findViewById(R.id.server_login_password_editText);
		saveIdCheckBox = (CheckBox) findViewById(R.id.server_login_save_id_checkbox);
		autoLoginCheckBox = (CheckBox) findViewById(R.id.server_login_auto_login_checkbox);
		
		// Both check boxes share onCheckedChanged, which keeps auto-login from being checked while
		// save-ID is off.
		saveIdCheckBox.setOnCheckedChangeListener(this);
		autoLoginCheckBox.setOnCheckedChangeListener(this);
		
		// With no stored server the user is sent to ServerAddActivity with request code 77;
		// onActivityResult fills the fields when it returns OK.
		if (getServerCount() == 0) {
			Intent intent = new Intent(LoginActivity.this, ServerAddActivity.class);
			intent.putExtra("Login", true);
			startActivityForResult(intent, 77);
		} else {
			// May be null if the last-login query yields no row; the fields then stay empty.
			currentServer = loadLastServer();
		
			if (currentServer != null) {
				serverNameText.setText(currentServer.getName());
				idEditText.setText(currentServer.getUserId());
				passwordEditText.setText(currentServer.getPassword());
				saveIdCheckBox.setChecked(currentServer.isSaveId());
				autoLoginCheckBox.setChecked(currentServer.isAutoLogin());
			}
		}
	}
	
	/**
	 * Activity가 파괴될 때 호출됨
	 */
	@Override
	protected void onDestroy() {
		Logger.log(TAG, "############ onResume() ");
		super.onDestroy();
	}
	
	/**
	 * 다른 Activity의 작업이 끝나고 복귀할 때 호출됨
	 * @param requestCode	요청 시 사용된 코드
	 * @param resultCode	작업 결과. RESULT_OK는 성공, 그 밖에는 실패
	 * @param data	다른 Activity에서 전달한 Intent
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Logger.log(TAG, "############ onActivityResult() requestCode : " + requestCode +", resultCode : " + resultCode);
		// Code 11 is the ServerListActivity result started by the connect button. On OK the chosen
		// rowId is loaded; on any other result the current server is reloaded in case it was
		// edited or deleted.
		if (requestCode == 11) {
			if (resultCode == RESULT_OK) {
				// A missing extra gives -1, which loadServerById resolves to null unless such a
				// row exists, and the method then returns leaving the fields unchanged.
				int rowId = data.getIntExtra("rowId", -1);
				currentServer = loadServerById(rowId);
				if (currentServer == null) {
					super.onActivityResult(requestCode, resultCode, data);
					return;
				}
				
				serverNameText.setText(currentServer.getName());
			} else {
				// Falls back from the current row to the most recent login, and if neither exists
				// the user is forced back to the add-server screen.
				if (currentServer != null) {
					currentServer = loadServerById(currentServer.getServerId());
				}

				if (currentServer == null) {
					currentServer = loadLastServer();
				}

				if (currentServer == null) {
					Intent intent = new Intent(LoginActivity.this, ServerAddActivity.class);
					intent.putExtra("Login", true);
					startActivityForResult(intent, 77);
					super.onActivityResult(requestCode, resultCode, data);
					return;
				}

				serverNameText.setText(currentServer.getName());
			}
		} else if (requestCode == 77) {
			// A cancelled add-server screen leaves the fields unchanged.
			if (resultCode != RESULT_OK) {
				super.onActivityResult(requestCode, resultCode, data);
				return;
			}
			
			currentServer = loadLastServer();
			serverNameText.setText(currentServer.getName());
		} else {
			super.onActivityResult(requestCode, resultCode, data);
			return;
		}
		
		// Shared tail for both handled request codes: the fields mirror the stored server, so a
		// server with save-ID off shows whatever ID was stored for it, which enterNextScreen sets
		// to an empty string.
		idEditText.setText(currentServer.getUserId());
		passwordEditText.setText(currentServer.getPassword());
		saveIdCheckBox.setChecked(currentServer.isSaveId());
		autoLoginCheckBox.setChecked(currentServer.isAutoLogin());

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 설정(로케일 등)이 변경될 때 호출됨
	 * @param newConfig	변경된 설정
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// Labels are reloaded only on a real locale change; equal locales just log, and a null
		// locale never triggers a reload.
		if (locale != null && !locale.equals(newConfig.locale)) {
			locale = newConfig.locale;
			Logger.log(TAG, "############ onConfigurationChanged() Local Change : " + locale);
			
			titleText.setText(R.string.Login);
			idLabel.setText(R.string.Login_Id);
			passwordLabel.setText(R.string.Password);
			saveIdCheckBox.setText(R.string.Save_Login_Id);
			autoLoginCheckBox.setText(R.string.Auto_Login);
			loginButton.setText(R.string.Login);
		} else {
			Logger.log(TAG, "############ onConfigurationChanged() Same Local : " + locale);
		}
	}

	/**
	 * 액티비티가 일시정지될 때 호출됨
	 */
	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * 액티비티가 재시작될 때 호출됨
	 */
	@Override
	protected void onResume() {
		Logger.log(TAG, "############ onResume() ");

		super.onResume();

		// Registers this activity's handler again on each resume so that replies reach
		// handleResponse.
		setHandler(loginHandler);
		
		if (AppFlags.exitRequested) {
			AppFlags.exitRequested = false;
			finish();
		}
		
		// Labels are reset after chooseLocale so that text picks up a locale chosen while the
		// activity was in the background.
		TheApp.chooseLocale();
		
		titleText.setText(R.string.Login);
		idLabel.setText(R.string.Login_Id);
		passwordLabel.setText(R.string.Password);
		saveIdCheckBox.setText(R.string.Save_Login_Id);
		autoLoginCheckBox.setText(R.string.Auto_Login);
		loginButton.setText(R.string.Login);
		
		// The pending auto-login is consumed only once a server is loaded; while currentServer is
		// null it stays pending for a later resume. callOnClick runs the same validation and login
		// path as a tap.
		if (AppFlags.autoLoginPending) {
			if (currentServer != null) {
				AppFlags.autoLoginPending = false;
				if (currentServer.isAutoLogin()) {
					loginButton.callOnClick();
				}				
			}
		}
	}
	
	/**
	 * BACK 키 입력 시 Activity를 종료한다.
	 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// BACK finishes the activity and returns true so the event is consumed; every other key
		// goes to the default handling.
		case KeyEvent.KEYCODE_BACK:
			break;
		default:
			return super.onKeyDown(keyCode, event);
		}
		finish();
		return true;
	}
   
	/**
	 * 체크박스 상태가 변할 때 호출됨
	 * @param buttonView CheckBox 위젯의 참조
	 * @param isChecked 체크 상태
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		int id = buttonView.getId();
		switch (id) {
		// Turning save-ID off also clears auto-login, and turning auto-login on also sets save-ID.
		// The setChecked call fires this method again, but with a value that makes no further
		// change, so it does not loop.
		case R.id.server_login_save_id_checkbox :
			if(!isChecked) {
				autoLoginCheckBox.setChecked(false);
			}                
			break;
		case R.id.server_login_auto_login_checkbox :
			if(isChecked) {
				saveIdCheckBox.setChecked(true);
			}
			break;
		}		
	}
    
    /**
     * 버튼 위젯의 클릭 이벤트 리스너 
     */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		/**
		 * 버튼 위젯이 클릭되었을 때 호출됨
		 * @param v 클릭된 버튼 위젯의 레퍼런스
		 */
		@Override
		public void onClick(View v) {
			Intent intent;
			switch (v.getId()) {
			// Request code 11 ties this launch to the matching branch of onActivityResult.
			case R.id.connect_other_server_button:
				intent = new Intent(LoginActivity.this, ServerListActivity.class);
				startActivityForResult(intent, 11);
				break;
			case R.id.server_login_button:
				// validateInputs returns true on error, so this branch runs only when both fields
				// are filled. The typed values override the stored credentials before the server
				// is published to AppSession and RequestManager.
				if (!validateInputs()) {
					currentServer.setUserId(idEditText.getText().toString());
					currentServer.setPassword(passwordEditText.getText().toString());

					AppSession.setServerInfo(currentServer);
					AppSession.setLoggedIn(true);
					
					RequestManager.getInstance().setServerSettings(currentServer);
					showProgress();
					
					// First step of the login chain; its reply, success or failure, arrives in
					// handleResponse under ApiEndpoint.CheckStatus.
					new VersionCheckThread(loginHandler, AppSession.getServerInfo(), ApiEndpoint.CheckStatus).start();
				}
				break;
			case R.id.app_Information:
				intent = new Intent(LoginActivity.this, AboutActivity.class);
				startActivity(intent);
				break;
			}
		}
	};

	/**
	 * 입력 데이터를 점검한다.
	 * @return 점검 오류가 없으면 false, 있으면 true를 리턴한다.
	 */
	private boolean validateInputs() {
		// Starts as an error and is cleared only when both checks pass. The ID is checked first,
		// so with both fields empty only the ID message is shown and the ID field gets focus.
		boolean hasError = true;
		EditText focusView = null;

		if (TextUtils.isEmpty(idEditText.getText().toString())) {
			showResourceMessage(R.string.Enter_ID);
			focusView = idEditText;
		} else if (TextUtils.isEmpty(passwordEditText.getText().toString())) {
			showResourceMessage(R.string.Enter_password);
			focusView = passwordEditText;
		} else {
			hasError = false;
		}

		if (hasError) {
			if (focusView != null) {
				focusView.requestFocus();
			}
			return true;
		}

		return false;
	}

	/**
	 * Activity Handler로부터 호출됨
	 * 
	 * @param msg
	 *            Message 객체
	 */
	private void handleResponse(Message msg) {
		// arg1 carries the outcome: 0 is treated as failure and 1 as success, and any other value
		// is ignored. result.target names the request the reply belongs to.
		ServiceResult result = (ServiceResult) msg.obj;
		final int status = msg.arg1;

		String message = "";
		Object data;
		
		switch (status) {
		case 0:	// FAILURE
			data = result.data;

			// A failed status check still proceeds to AddSession. Unlike the success path, the ID
			// always goes in plain text and no secure port is stored.
			if (result.target.equals(ApiEndpoint.CheckStatus)) {

				String id = currentServer.getUserId();
				String password = CryptoUtil.encrypt("0X8uQZepssMSsdJYRKWjpw==", currentServer.getPassword());
				String ip = CryptoUtil.encode(Logger.getLocalAddress(this));

				JSONObject jsonObject = new JSONObject();
				try {
					jsonObject.put("id", id);
					jsonObject.put("password", password);
					jsonObject.put("ip", ip);
					jsonObject.put("service", "8");
					jsonObject.put("clientversion", "MV/1.30");
				} catch (JSONException e) {
					e.printStackTrace();
				}

				String body = jsonObject.toString();
				startTaggedRequest(ApiEndpoint.AddSession, body, 0);
			} else if (result.target.equals(ApiEndpoint.GetServerInfo)) {
				synchronized (lock) {    				
					// For GetServerInfo the tag is the server's list position. A failure marks the
					// server as settled but disabled, so it no longer holds up the screen change.
					int index = result.code;
					serverConnected[index] = true;
					
					List<ContentInfo> contents = AppSession.getServers();
					ContentInfo content = contents.get(index);
					
					content.setEnabled(false);

					boolean isDone = true;
					for (boolean b: serverConnected) {
						if (b == false) {
							isDone = false;
							break;
						}
					}

					if (isDone) {
						enterNextScreen();
					}
				}
			} else if (result.target.equals(ApiEndpoint.MGConnectTest)) {
				synchronized (lock) {
					// The connection-test tag packs index*10 plus an attempt digit. For example,
					// tag 30 is the first try of server 3 and tag 31 is its fallback: 31 % 10 = 1
					// means not primary, and 31 / 10 = 3.
					boolean isPrimary = ((result.code % 10) == 0);
					int index = result.code / 10;
					
					List<ContentInfo> contents = AppSession.getServers();
					
					// A failed first attempt retries the other address with tag +1, and the server
					// stays unsettled. A failed fallback settles it as disabled.
					if (isPrimary) {
						// 첫 번째 주소로 실패하면 다른 주소로 다시 시험한다.
						if (isWanPreferred) {
							new HttpRequestThread(loginHandler, ApiEndpoint.MGConnectTest, new MGStatusModel(), 
									contents.get(index).getUserName(), contents.get(index).getPassword(), 
									contents.get(index).getHttpAddress(), contents.get(index).getHttpPort(), index * 10 + 1).start();
						} else {
							new HttpRequestThread(loginHandler, ApiEndpoint.MGConnectTest, new MGStatusModel(), 
									contents.get(index).getUserName(), contents.get(index).getPassword(), 
									contents.get(index).getWanAddress(), contents.get(index).getWanPort(), index * 10 + 1).start();
						}
					} else {
						serverConnected[index] = true;
						
						ContentInfo content = contents.get(index);
						content.setEnabled(false);
					}
					
					// Repeated here because a failed fallback can be the last outstanding server.
					// After a primary failure the flag is still false, so this cannot complete.
					boolean isDone = true;
					for (boolean b: serverConnected) {
						if (b == false) {
							isDone = false;
							break;
						}
					}
	
					if (isDone) {
						enterNextScreen();
					}
				}
			} else {
				if (data instanceof NetManagerErrorModel) {
					hideProgress();
					
					// The error code is matched against each ResultCode tag in declaration order.
					// The first match wins, and DEVICE_NG is used when none matches.
					NetManagerErrorModel ee = (NetManagerErrorModel) data;

					ResultCode err = ResultCode.DEVICE_NG;
					int sz = ResultCode.values().length;
					for (int i = 0; i < sz; i++) {
						if (ResultCode.values()[i].matchesTag(ee.code)) {
							err = ResultCode
									.values()[i];
							break;
						}
					}
					
					message = getString(err.getMessageId());
					
					if (ResultCode.USER_ALREADY_LOCKED.matchesTag(ee.code) || ResultCode.USER_LOCK.matchesTag(ee.code)) {
						/*
						 * 사용자가 로그인 또는 패스워드 오류로 계정 잠금시 
						 * 몇초 동안 머물러야 하는지 서버에서 Time을 전달 받기 때문에
						 * 받은 extra 를 가지고  ui 에 추가해야 함
						 * 
						 * extra 값이 Null, "null" 또는 "" 이면 0 초로 표시 함
						 */
						int retryLockTime = 0;
						
						// The lock time comes from result.extra as whole seconds and is appended
						// with the Login_Try_Again format; for example, an extra of "30" gives the
						// error text followed by the formatted retry notice with 30.
						if (result.extra !=null && !result.extra.equals("null") && !result.extra.equals("")) {
							retryLockTime = Integer.parseInt(result.extra);
						}
						
						message += " " + String.format(getString(R.string.Login_Try_Again), retryLockTime);
					}
				} else if (data instanceof ResultCode) {
					hideProgress();

					// A ResultCode payload uses showResourceMessageAlt and returns at once, so the
					// showMessageText call below is skipped.
					showResourceMessageAlt(((ResultCode)data).getMessageId());
					
					return;
				} else {
					message = "FAIL : " + result.target.name();
					hideProgress();
				}
				
				showMessageText(message);
			}
			break;
		case 1: // SUCCESS
			if (result.target.equals(ApiEndpoint.CheckStatus)) {
				// Stores the SSL port the status check reports on the current server before the
				// session request.
				currentServer.setSecurePort(Integer.parseInt(result.sslPort));
				
				String id = "";

				// The ID is encrypted only when the reply flags a newer server version; the
				// password is always encrypted.
				if(result.serverVersionNewer){
					id = CryptoUtil.encrypt("0X8uQZepssMSsdJYRKWjpw==", currentServer.getUserId());
				}   
				else
				{
					id = currentServer.getUserId();
				}
				String password = CryptoUtil.encrypt("0X8uQZepssMSsdJYRKWjpw==", currentServer.getPassword());
				String ip = CryptoUtil.encode(Logger.getLocalAddress(this));

				JSONObject jsonObject = new JSONObject();
				try {
					jsonObject.put("id", id);
					jsonObject.put("password", password);
					jsonObject.put("ip", ip);
					jsonObject.put("service", "8");
					jsonObject.put("clientversion", "MV/1.30");
				} catch (JSONException e) {
					e.printStackTrace();
				}

				String body = jsonObject.toString();
				// Tag 0 is passed for the single session request.
				startTaggedRequest(ApiEndpoint.AddSession, body, 0);
			} else if (result.target.equals(ApiEndpoint.AddSession)) {
				AddSessionModel session = (AddSessionModel) result.data;
				// The session IDs are stored before GetUserGroup, whose request takes the group
				// UID from this reply.
				AppSession.setSession(session.UID, session.UserGroupUID, 0, session.SessionId);

				String[] params = new String[] { session.UserGroupUID };
				startRequests(ApiEndpoint.GetUserGroup, params);
			} else if (result.target.equals(ApiEndpoint.GetUserGroup)) {
				UserGroupModel userGroups = (UserGroupModel) result.data;
				// Only the first entry of the group list is taken as the logged-in user; its
				// fields feed the permission checks in enterNextScreen.
				UserModel user = userGroups.USERGROUP.get(0);
				
				AppSession.setUserInfo(
					user.AuthorityLevel,
					user.Description,
					user.GroupType,
					user.Name,
					user.NameExt,
					user.ParentUID,
					user.Permission,
					user.Type,
					user.UID);

				startPlainRequest(ApiEndpoint.GetFederationSites);
			} else if (result.target.equals(ApiEndpoint.GetFederationSites)) {
				@SuppressWarnings("unchecked")
				ArrayList<FederationSitesModel> sites = (ArrayList<FederationSitesModel>) result.data;
				// Sites are kept in federationSites for the GetServerInfo step, which picks
				// credentials per domain; the server list is requested only after this so the
				// sites are there when it is needed.
				for (FederationSitesModel site : sites) {
					SiteEntry entry = new SiteEntry(site.guid, site.userName, site.password, site.status);
					federationSites.add(entry);
				}
				
				startPlainRequest(ApiEndpoint.GetServers);
			} else if (result.target.equals(ApiEndpoint.GetServers)) {
				@SuppressWarnings("unchecked")
				ArrayList<DeviceServerModel> servers = (ArrayList<DeviceServerModel>) result.data;
				ArrayList<ContentInfo> content = new ArrayList<ContentInfo>();
				for (DeviceServerModel server : servers) {
					// Only servers whose type equals 4097 enter the list; all others are dropped
					// before sorting and tagging.
					int type = server.type;
					if (type == 4097) {
						ContentInfo info = new ContentInfo(server.createTime, server.guid, type, server.name);
						content.add(info);
					}
				}

				// Sorts ascending by getSortKey(). The list position after sorting becomes the
				// tag for GetServerInfo, so changing this order changes which flag each response
				// sets.
				Collections.sort(content, new Comparator<ContentInfo>() {
					@Override
					public int compare(ContentInfo lhs, ContentInfo rhs) {
						int ret = 0;
						// Uses comparisons rather than subtraction, giving -1, 0 or 1, so large
						// key gaps cannot overflow.
						if (lhs.getSortKey() < rhs.getSortKey()) {
							ret = -1;
						} else if (lhs.getSortKey() > rhs.getSortKey()) {
							ret = 1;
						}
						return ret;
					}
				});

				// The sorted list is published before the requests go out, because later replies
				// find their entry by position in AppSession.getServers().
				AppSession.setServers(content);

				Logger.setActive(this, true);
				
				serverConnected = new boolean[content.size()];

				for (int i = 0; i < content.size(); ++i) {
					serverConnected[i] = false;
					String[] params = new String[] { content.get(i).getGuid() };
					// The loop index is the tag, so each reply comes back with result.code equal
					// to the server's list position.
					startBatchRequest(ApiEndpoint.GetServerInfo, params, i);
				}

				// With no server of type 4097 no request is sent, so no response would settle the
				// list and enter the next screen.
				if (content.isEmpty()) {
					enterNextScreen();
				}
			} else if (result.target.equals(ApiEndpoint.GetServerInfo)) {
				synchronized (lock) {    				
					int index = result.code;
					ServerInfoModel serverInfo = (ServerInfoModel) result.data;

					String username;
					String password;

					List<ContentInfo> contents = AppSession.getServers();
					
					// Defaults to the login credentials. The first federation site whose GUID
					// equals the server's domain GUID and whose status is 1 replaces them, with
					// its stored password decrypted.
					username = currentServer.getUserId();
					password = currentServer.getPassword();
					
					for (SiteEntry site : federationSites) {
						if (site.guid.equals(serverInfo.domainGuid) && site.status == 1) {
							username = site.userName;
							password = CryptoUtil.decrypt(site.password);
							break;
						}
					}

					// All addresses and ports from the server info are stored on the entry, so the
					// connection test and its fallback can read them back from it.
					contents.get(index).setFields(username, password, 
							serverInfo.networkInfo.addressList.tcp,
							serverInfo.networkInfo.addressList.http,
							serverInfo.networkInfo.addressList.https,
							serverInfo.networkInfo.addressList.rtsp,
							serverInfo.networkInfo.addressList.wan,
							serverInfo.networkInfo.portList.tcpPort,
							serverInfo.networkInfo.portList.httpPort,
							serverInfo.networkInfo.portList.httpsPort,
							serverInfo.networkInfo.portList.rtspPort,
							serverInfo.networkInfo.portList.wanPort);
					
					HttpRequestThread thread = null;
					
					// First connection attempt, tagged index*10; on failure the MGConnectTest
					// failure branch tries the other address with index*10 + 1.
					if (isWanPreferred) {
						thread = new HttpRequestThread(loginHandler, ApiEndpoint.MGConnectTest, new MGStatusModel(), 
								contents.get(index).getUserName(), contents.get(index).getPassword(), 
								contents.get(index).getWanAddress(), contents.get(index).getWanPort(), index * 10);
					} else {
						thread = new HttpRequestThread(loginHandler, ApiEndpoint.MGConnectTest, new MGStatusModel(), 
								contents.get(index).getUserName(), contents.get(index).getPassword(), 
								contents.get(index).getHttpAddress(), contents.get(index).getHttpPort(), index * 10);
					}
					
					thread.start();
				}
			} else if (result.target.equals(ApiEndpoint.MGConnectTest)) {
				synchronized (lock) {
					// A success settles the server as enabled. The digit after the division says
					// whether the first or fallback address answered.
					boolean isPrimary = ((result.code % 10) == 0);

					int index = result.code / 10;					
					serverConnected[index] = true;
					
					List<ContentInfo> contents = AppSession.getServers();
					
					// With WAN preferred, the alternate flag is false for a first-try success and
					// true for a fallback success; with WAN not preferred the mapping is reversed.
					if (isWanPreferred) {
						if (isPrimary) {
							contents.get(index).setAlternate(false);
						} else {
							contents.get(index).setAlternate(true);
						}
					} else {
						if (isPrimary) {
							contents.get(index).setAlternate(true);
						} else {
							contents.get(index).setAlternate(false);
						}
					}
					
					contents.get(index).setEnabled(true);

					boolean isDone = true;
					for (boolean b: serverConnected) {
						if (b == false) {
							isDone = false;
							break;
						}
					}
	
					if (isDone) {
						enterNextScreen();
					}					
				}
			}
			
			break;
		}
	}
	
	/**
	 * 로컬 DB에서 가장 최근에 접속한 서버의 정보를 읽어온다.
	 * @return 읽은 서버의 정보	
	 */
	private ServerInfo loadLastServer() {
		// Reads the first row only. A null cursor or an empty result gives null, and the cursor is
		// closed on every path that received one.
		Cursor cursor = DbFacade.queryLastLoginServer();
		if (cursor == null) {
			return null;
		}

		ServerInfo server = null;
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			
			int cRowId = cursor.getColumnIndex("rowid");
			int cServerName = cursor.getColumnIndex("name");
			int cAddressType = cursor.getColumnIndex("address_type");
			int cHost = cursor.getColumnIndex("host");
			int cPort = cursor.getColumnIndex("port");
			int cDdnsId = cursor.getColumnIndex("ddns_id");
			int cId = cursor.getColumnIndex("id");
			int cPassword = cursor.getColumnIndex("password");
			int cSaveId = cursor.getColumnIndex("save_id");
			int cAutoLogin = cursor.getColumnIndex("auto_login");
			
			// The stored ID and password are decrypted with TheApp.randomToken before they reach
			// ServerInfo; both flag columns count as true only when they hold 1.
			String id = CryptoUtil.decrypt(TheApp.randomToken, cursor.getString(cId));
			String password = CryptoUtil.decrypt(TheApp.randomToken, cursor.getString(cPassword));
			
			server = new ServerInfo(
					cursor.getInt(cRowId),
					cursor.getString(cServerName),
					cursor.getInt(cAddressType),
					cursor.getString(cHost),
					cursor.getInt(cPort),
					cursor.getString(cDdnsId),
					id, password, 
					(cursor.getInt(cSaveId) == 1),
					(cursor.getInt(cAutoLogin) == 1)
					);
		}
		cursor.close();
		
		return server;
	}
	
	/**
	 * 등록된 서버의 갯수를 리턴한다.
	 * @return 서버 갯수
	 */
	private int getServerCount() {
		// Counts the rows of the server query; a null cursor counts as zero, which sends onCreate
		// to the add-server screen.
		Cursor cursor = DbFacade.queryServersByName();
		if (cursor == null) {
			return 0;
		}
		
		int count = cursor.getCount();
		cursor.close();
		
		return count;
	}

	/**
	 * rowId가 지정된 서버의 정보를 읽어온다.
	 * @param rowId	읽을 대상 서버의 rowId
	 * @return 읽은 서버의 정보	
	 */
	private ServerInfo loadServerById(int rowId) {
		// Same column mapping and decryption as loadLastServer, but for one row. An unknown rowId
		// gives null, which onActivityResult handles with its fallbacks.
		Cursor cursor = DbFacade.queryServerById(rowId);
		if (cursor == null) {
			return null;
		}

		ServerInfo server = null; 
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			
			int cRowId = cursor.getColumnIndex("rowid");
			int cServerName = cursor.getColumnIndex("name");
			int cAddressType = cursor.getColumnIndex("address_type");
			int cHost = cursor.getColumnIndex("host");
			int cPort = cursor.getColumnIndex("port");
			int cDdnsId = cursor.getColumnIndex("ddns_id");
			int cId = cursor.getColumnIndex("id");
			int cPassword = cursor.getColumnIndex("password");
			int cSaveId = cursor.getColumnIndex("save_id");
			int cAutoLogin = cursor.getColumnIndex("auto_login");
			
			String id = CryptoUtil.decrypt(TheApp.randomToken, cursor.getString(cId));
			String password = CryptoUtil.decrypt(TheApp.randomToken, cursor.getString(cPassword));

			server = new ServerInfo(
					cursor.getInt(cRowId),
					cursor.getString(cServerName),
					cursor.getInt(cAddressType),
					cursor.getString(cHost),
					cursor.getInt(cPort),
					cursor.getString(cDdnsId),
					id, password,
					(cursor.getInt(cSaveId) == 1),
					(cursor.getInt(cAutoLogin) == 1)
					);
		}
		cursor.close();
		
		return server;
	}
	
	/**
	 * 다음 화면으로 진입한다.
	 */
	private void enterNextScreen() {
		// Runs once every server has settled, or straight away when the filtered list is empty;
		// the login time is written first.
		hideProgress();
		
		final int rowId = currentServer.getServerId();
		DbFacade.updateServerLoginTime(currentServer.getServerId(), System.currentTimeMillis());
		final boolean saveId = saveIdCheckBox.isChecked();
		final boolean autoLogin = autoLoginCheckBox.isChecked();

		// With save-ID off the stored ID becomes an empty string and the field is cleared; with
		// auto-login off the stored password is emptied in the same way. This is what
		// loadLastServer later restores.
		if (saveId) {
			DbFacade.updateServerId(rowId, currentServer.getUserId());
			DbFacade.updateServerSaveId(rowId, saveId);
		} else {
			DbFacade.updateServerId(rowId, "");
			DbFacade.updateServerSaveId(rowId, saveId);
			idEditText.getText().clear();
		}

		if (autoLogin) {
			DbFacade.updateServerPassword(rowId, currentServer.getPassword());
			DbFacade.updateServerAutoLogin(rowId, autoLogin);
		} else {
			DbFacade.updateServerPassword(rowId, "");
			DbFacade.updateServerAutoLogin(rowId, autoLogin);
			passwordEditText.getText().clear();
		}

		Intent intent = null;

		// The permission bits are checked in order: 65536 opens LiveListActivity, otherwise 131072
		// opens SearchListActivity, and a user with neither goes to SetupActivity.
		boolean isLiveSetupFlowEnabled = AppSession.getUserInfo().hasPermission(65536);
		boolean isSearchSetupFlowEnabled = AppSession.getUserInfo().hasPermission(131072);

		if (isLiveSetupFlowEnabled) {
			intent = new Intent(LoginActivity.this, LiveListActivity.class);
		} else if (isSearchSetupFlowEnabled) {
			intent = new Intent(LoginActivity.this, SearchListActivity.class);
		} else {
			intent = new Intent(LoginActivity.this, SetupActivity.class);
		}
		
		// The login activity is not finished here, so it stays on the back stack under the next
		// screen.
		startActivity(intent);
	}
}
