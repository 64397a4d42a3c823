/*
 * Form screen for one server entry: it reads optional extras, fills the fields in edit mode, and
 * on save checks name, address and port before writing a new or updated row through DbFacade. A
 * search button runs a DeviceDiscovery whose results fill a list; picking one switches to IP mode
 * and copies the address, the port and, if still empty, the name. Discovery is stopped on save,
 * cancel and destroy, so no search outlives the screen.
 */
package com.garmelin.ssm.server;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import app.base.BaseActivity;
import app.db.DbFacade;
import app.util.Logger;

import c.c.a.a.discovery.DeviceDiscovery;
import c.c.a.a.discovery.DiscoveryListener;
import c.c.a.a.discovery.DiscoveryResult;

import com.garmelin.ssm.common.ServerInfo;
import com.garmelin.ssm21.R;
import com.garmelin.ssm21.TheApp;

/**
 * 서버 추가/편집 화면
 * Extras: "Login" (boolean) when opened from the login screen because no server exists; "Data"
 * (ServerInfo) to edit that server instead of adding one. Saving returns RESULT_OK.
 * The server is stored as name, address type (0 = IP, 1 = DDNS), host, port, DDNS id, login id
 * and password; DbProvider encrypts the login id and password.
 */
public class ServerAddActivity extends BaseActivity {

	private static final String TAG = "ServerAddActivity";

	private EditText nameEditText;
	private RadioGroup typeGroup;
	private EditText hostEditText;
	private EditText portEditText;
	private EditText ddnsEditText;
	private EditText idEditText;
	private EditText passwordEditText;

	private IpListAdapter ipAdapter;
	/**
	 * Non-null only while a search runs; stopDiscovery clears it.
	 */
	private DeviceDiscovery discovery = null;

	/**
	 * Set from the Login extra and read only by cancel.
	 */
	private boolean fromLogin = false;
	/**
	 * Null in add mode; otherwise the server being edited, whose id and save-id and auto-login
	 * flags are carried over on save.
	 */
	private ServerInfo editServer = null;

	/**
	 * 검색된 장치를 목록에 추가
	 */
	private DiscoveryListener discoveryListener = new DiscoveryListener() {
		@Override
		public void onDiscovered(DiscoveryResult result) {
			// The list is re-sorted by IP after every arrival, so the shown order does not depend
			// on reply order.
			ipAdapter.addItem(result);
			ipAdapter.sortByIp(true);
		}
	};

	/**
	 * 검색된 장치를 선택하면 IP 주소와 포트를 채운다.
	 */
	private AdapterView.OnItemClickListener ipItemListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			DiscoveryResult item = (DiscoveryResult) ipAdapter.getItem(position);
			// Checking the IP radio fires typeListener, which shows the host and port fields that
			// are filled next.
			typeGroup.check(R.id.server_add_ip_radio);
			hostEditText.setText(item.getAddress());
			portEditText.setText(String.valueOf(item.getPort()));
			// A name the user already typed is kept.
			if (TextUtils.isEmpty(nameEditText.getText().toString())) {
				nameEditText.setText(item.getName());
			}
		}
	};

	private RadioGroup.OnCheckedChangeListener typeListener = new RadioGroup.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			// Any id other than the DDNS button, including -1 when the group is cleared, shows the
			// IP fields.
			showAddressFields(checkedId == R.id.server_add_ddns_radio);
		}
	};

	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.server_add_save_button:
				saveServer();
				break;
			case R.id.server_add_cancel_button:
				cancel();
				break;
			case R.id.server_add_search_button:
				startDiscovery();
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		TheApp.applyOrientation(this);

		Logger.log(TAG, "############ onCreate()");

		setContentView(R.layout.server_add);

		Intent intent = getIntent();
		if (intent != null) {
			fromLogin = intent.getBooleanExtra("Login", false);
			// getSerializableExtra returns null when Data is absent, which selects add mode.
			editServer = (ServerInfo) intent.getSerializableExtra("Data");
		}

		TextView titleText = (TextView) findViewById(R.id.left_text);
		titleText.setText(editServer == null ? R.string.Add_Server : R.string.Edit_Server);

		nameEditText = (EditText) findViewById(R.id.server_add_name_editText);
		typeGroup = (RadioGroup) findViewById(R.id.server_add_type_radioGroup);
		hostEditText = (EditText) findViewById(R.id.server_add_host_editText);
		portEditText = (EditText) findViewById(R.id.server_add_port_editText);
		ddnsEditText = (EditText) findViewById(R.id.server_add_ddns_editText);
		idEditText = (EditText) findViewById(R.id.server_add_id_editText);
		passwordEditText = (EditText) findViewById(R.id.server_add_password_editText);

		typeGroup.setOnCheckedChangeListener(typeListener);

		Button saveButton = (Button) findViewById(R.id.server_add_save_button);
		saveButton.setOnClickListener(clickListener);
		Button cancelButton = (Button) findViewById(R.id.server_add_cancel_button);
		cancelButton.setOnClickListener(clickListener);
		Button searchButton = (Button) findViewById(R.id.server_add_search_button);
		searchButton.setOnClickListener(clickListener);

		ipAdapter = new IpListAdapter(this);
		ListView ipListView = (ListView) findViewById(R.id.server_add_ip_listView);
		ipListView.setAdapter(ipAdapter);
		ipListView.setOnItemClickListener(ipItemListener);

		// Edit mode fills the form with the server's values.
		if (editServer != null) {
			nameEditText.setText(editServer.getName());
			typeGroup.check(editServer.getAddressType() == 1 ? R.id.server_add_ddns_radio : R.id.server_add_ip_radio);
			hostEditText.setText(editServer.getHost());
			portEditText.setText(String.valueOf(editServer.getEffectivePort(false)));
			ddnsEditText.setText(editServer.getDdnsId());
			idEditText.setText(editServer.getUserId());
			passwordEditText.setText(editServer.getPassword());
		} else {
			typeGroup.check(R.id.server_add_ip_radio);
		}
		// Applies the field visibility for the type chosen above without relying on the listener
		// having fired.
		showAddressFields(typeGroup.getCheckedRadioButtonId() == R.id.server_add_ddns_radio);
	}

	@Override
	protected void onDestroy() {
		// Detaches the listener and stops any search when the screen is destroyed without a save
		// or cancel.
		stopDiscovery();
		super.onDestroy();
	}

	/**
	 * BACK 키는 취소와 같다.
	 */
	@Override
	public void onBackPressed() {
		cancel();
	}

	/**
	 * IP는 호스트와 포트, DDNS는 DDNS ID를 입력받는다.
	 */
	private void showAddressFields(boolean isDdns) {
		hostEditText.setVisibility(isDdns ? View.GONE : View.VISIBLE);
		portEditText.setVisibility(isDdns ? View.GONE : View.VISIBLE);
		ddnsEditText.setVisibility(isDdns ? View.VISIBLE : View.GONE);
	}

	/**
	 * Opened from login there is no server yet, so leaving without one closes the app.
	 */
	private void cancel() {
		stopDiscovery();
		setResult(RESULT_CANCELED);
		if (fromLogin) {
			ActivityCompat.finishAffinity(this);
		} else {
			finish();
		}
	}

	/**
	 * 한 번 멈춘 DeviceDiscovery는 다시 쓸 수 없으므로 검색할 때마다 새로 만든다.
	 */
	private void startDiscovery() {
		// A search in progress is stopped and old results are cleared before a new one starts, so
		// results of two searches never mix.
		stopDiscovery();
		ipAdapter.clear();
		discovery = new DeviceDiscovery();
		discovery.setListener(discoveryListener);
		discovery.start();
	}

	private void stopDiscovery() {
		if (discovery != null) {
			// The reference is dropped, so a second call does nothing and startDiscovery creates a
			// new instance.
			discovery.setListener(null);
			discovery.stop();
			discovery = null;
		}
	}

	/**
	 * 입력을 점검하고 server 테이블에 저장한다.
	 */
	private void saveServer() {
		// Name, host and DDNS id are trimmed; login id and password are kept exactly as typed,
		// spaces included.
		String name = nameEditText.getText().toString().trim();
		boolean isDdns = typeGroup.getCheckedRadioButtonId() == R.id.server_add_ddns_radio;
		int addressType = isDdns ? 1 : 0;
		String host = hostEditText.getText().toString().trim();
		String ddnsId = ddnsEditText.getText().toString().trim();
		String id = idEditText.getText().toString();
		String password = passwordEditText.getText().toString();
		int port = 0;

		// An empty or non-numeric port becomes 0, which the range check below rejects in IP mode.
		try {
			port = Integer.parseInt(portEditText.getText().toString().trim());
		} catch (NumberFormatException e) {
			port = 0;
		}

		if (TextUtils.isEmpty(name)) {
			showResourceMessage(R.string.Enter_Server_Name);
			nameEditText.requestFocus();
			return;
		}

		// Servers are deleted by name, so a name is kept only once.
		if ((editServer == null || !name.equals(editServer.getName())) && DbFacade.isServerNameExists(name)) {
			showResourceMessage(R.string.Server_Name_Exists);
			nameEditText.requestFocus();
			return;
		}

		// In DDNS mode host and port are not checked but are still saved as typed, the port
		// possibly 0.
		if (isDdns) {
			if (TextUtils.isEmpty(ddnsId)) {
				showResourceMessage(R.string.Enter_DDNS_ID);
				ddnsEditText.requestFocus();
				return;
			}
		} else {
			if (TextUtils.isEmpty(host)) {
				showResourceMessage(R.string.Enter_Host);
				hostEditText.requestFocus();
				return;
			}
			// Valid TCP ports are 1 to 65535; e.g. 70000 or 0 fails here.
			if (port < 1 || port > 65535) {
				showResourceMessage(R.string.Enter_Port);
				portEditText.requestFocus();
				return;
			}
		}

		// A new server starts with save-id and auto-login off; an edit keeps the flags the server
		// already had.
		if (editServer == null) {
			DbFacade.insertServer(name, addressType, host, port, ddnsId, id, password, false, false);
		} else {
			DbFacade.updateServer(editServer.getServerId(), name, addressType, host, port, ddnsId, id, password,
					editServer.isSaveId(), editServer.isAutoLogin());
		}

		// Only after a successful write does the screen stop discovery and return RESULT_OK; any
		// failed check above returns early with the screen still open.
		stopDiscovery();
		setResult(RESULT_OK);
		finish();
	}
}
