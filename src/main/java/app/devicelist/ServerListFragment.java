/*
 * Lists the stored servers from the local database and switches between three modes held in mode.
 * Mode 1 picks a server and returns its id to the calling activity, mode 2 opens a server for
 * editing, and mode 3 checks servers for deletion. buttonListener moves between the modes, and
 * setMode relabels the buttons to match. Each reload rebuilds rows from loadServers in the same
 * order as servers, so a list position indexes both.
 */
package app.devicelist;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.garmelin.ssm.common.CompletionCallback;
import com.garmelin.ssm.common.DialogHelper;
import com.garmelin.ssm.common.RowItem;
import com.garmelin.ssm.common.SelectableAdapter;
import com.garmelin.ssm.common.ServerInfo;
import com.garmelin.ssm.server.ServerAddActivity;
import com.garmelin.ssm21.R;
import com.garmelin.ssm21.TheApp;
import app.db.DbFacade;
import app.util.AppUtils;
import app.util.CryptoUtil;
import app.util.Logger;

import java.util.ArrayList;

public class ServerListFragment extends Fragment implements CompletionCallback {

	private TextView titleText;

	private View rootView;
	private Button leftButton, middleButton, rightButton;
	private TextView emptyText;

	private ListView listView = null;
	private SelectableAdapter adapter = null;

	private ArrayList<Object> rows = null;
	private ArrayList<ServerInfo> servers = null;
	
	/**
	 * 1 is the picker, 2 is edit and 3 is delete selection. setMode only updates the buttons, so
	 * callers set this field alongside it.
	 */
	private int mode = 1;

	/**
	 * In mode 1 the buttons are Add, Edit and Delete. In mode 2 only the middle one, OK, shows,
	 * and it returns to mode 1. In mode 3 left confirms the deletion and right cancels by
	 * unchecking all rows and hiding the checkboxes.
	 */
	View.OnClickListener buttonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.btnLeft:
					if (mode == 1)
						addServer();
					if (mode == 3)
						deleteServer();
					break;
				case R.id.btnMiddle:
					if (mode == 1) {
						mode = 2;
						adapter.setForceShowButton(true);
						setMode(2);
					}
					else if (mode == 2) {
						setMode(1);
						mode = 1;
						adapter.setForceShowButton(false);
					}
					break;
				case R.id.btnRight:
					if (mode == 1) {
						mode = 3;
						adapter.setCheckboxesVisible(true);
						setMode(3);
					}
					else if (mode == 3) {
						adapter.setAllChecked(false);
						adapter.setCheckboxesVisible(false);
						adapter.setForceShowButton(false);
						mode = 1;
						setMode(1);
					}
					break;
				default:
					break;
			}
		}
	};
	
	/**
	 * In delete mode a tap toggles the row's check, and OK stays enabled only while at least one
	 * row is checked. Otherwise the tap acts on the server at the same index in servers.
	 */
	AdapterView.OnItemClickListener itemListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
			if (mode == 3) {
				adapter.toggleItem(index);
				leftButton.setEnabled(!adapter.isNoneChecked());
			}
			else {
				handleServerClick(servers.get(index));
			}
		}
	};
	
	/**
	 * The clicked view's tag is cast to ServerInfo, so only views tagged with one may use this
	 * listener.
	 */
	View.OnClickListener rowClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Object item = v.getTag();
			handleServerClick((ServerInfo) item);
		}
	};

	/**
	 * Mode 1 returns the server id as rowId with RESULT_OK and closes the activity. Mode 2 opens
	 * ServerAddActivity with the server under Data. Mode 3 does nothing here.
	 */
	private void handleServerClick(ServerInfo row) {
		if (mode == 1) {
			Intent intent = new Intent();
			intent.putExtra("rowId", row.getServerId());
			getActivity().setResult(Activity.RESULT_OK, intent);
			getActivity().finish();
		}
		else if (mode == 2) {
			Intent intent = new Intent(getActivity(), ServerAddActivity.class);
			intent.putExtra("Data", row);
			startActivity(intent);
		}
	}
	
	/**
	 * Sets the title, installs a fresh rows list and adapter, and refills them. listView and
	 * titleText must already be bound by bindViews.
	 */
	private void setTitleAndReload(int textId) {
		titleText.setText(textId);
		adapter = null;
		listView.removeAllViewsInLayout();
		rows = new ArrayList<Object>();
		adapter = new SelectableAdapter(getActivity(), R.layout.devicelist_row, rows, rowClickListener);
		listView.setAdapter( adapter );
		listView.setChoiceMode( ListView.CHOICE_MODE_SINGLE );
		listView.setOnItemClickListener( itemListener );
		refreshList();
	}

	private void addServer() {
		Logger.info("FragServerList", "addServer()");
		startActivity(new Intent(getActivity(), ServerAddActivity.class));
	}

	/**
	 * Asks for confirmation first. On yes, it deletes the checked servers, returns to mode 1 with
	 * a fresh list, and closes the activity when no server remains in the database.
	 */
	private void deleteServer() {
		Logger.info("FragServerList", "deleteServer()");

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				deleteSelected();

				setMode(1);
				mode = 1;
				setTitleAndReload(R.string.Server_List);
				adapter.setCheckboxesVisible(false);

				// Queried again after the deletion, so a null or empty result closes the activity.
				Cursor cursor = DbFacade.queryServersByName();
				if (cursor == null || cursor.getCount() <= 0){
					getActivity().finish();
				}
				if (cursor != null) {
					cursor.close();
				}
			}
		};

		DialogHelper.showYesNoDialog(getActivity(), R.string.Check_Bookmark, listener, null);
	}

	/**
	 * Reads every row of the server query into a ServerInfo, in cursor order. The account id and
	 * password columns are decrypted with TheApp.randomToken, and save_id and auto_login become
	 * true only when stored as 1. A null or empty cursor yields an empty list.
	 */
	private ArrayList<ServerInfo> loadServers() {
		ArrayList<ServerInfo> servers = new ArrayList<ServerInfo>();
		Cursor cursor = DbFacade.queryServersByName();

		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			do {
				int indexId = cursor.getColumnIndex("rowid"), indexName = cursor.getColumnIndex("name"), indexAddrType = cursor.getColumnIndex("address_type"), indexHost = cursor.getColumnIndex("host"), indexPort = cursor.getColumnIndex("port"), indexDdns = cursor.getColumnIndex("ddns_id"), indexAccountId = cursor.getColumnIndex("id"), indexAccountPassword = cursor.getColumnIndex("password"), indexSaveId = cursor.getColumnIndex("save_id"), indexAutoLogin = cursor.getColumnIndex("auto_login");
				int id = cursor.getInt(indexId), addrType = cursor.getInt(indexAddrType), port = cursor.getInt(indexPort), saveId = cursor.getInt(indexSaveId), autoLogin = cursor.getInt(indexAutoLogin);
				String name = cursor.getString(indexName), host = cursor.getString(indexHost), ddns = cursor.getString(indexDdns), accountId = cursor.getString(indexAccountId), password = cursor.getString(indexAccountPassword);

				servers.add(new ServerInfo(id, name, addrType, host, port, ddns, CryptoUtil.decrypt(TheApp.randomToken, accountId), CryptoUtil.decrypt(TheApp.randomToken, password), (saveId == 1 ? true : false), (autoLogin == 1 ? true : false)));
			} while (cursor.moveToNext());
		}
		if (cursor != null) {
			cursor.close();
		}
		
		return servers;
	}

	/**
	 * Appends one row per loaded server in the same order as servers, then shows the empty text
	 * when there are no rows. rows must be empty beforehand, as setTitleAndReload leaves it.
	 */
	private void refreshList() {
		servers = loadServers();

		if (servers != null && servers.size() > 0) {
			for (ServerInfo item : servers) {
				RowItem row = new RowItem();
				row.setChecked(false);
				row.setText(item.getName());
				row.setPayload(item);
				row.setIconRes(R.drawable.icon_server);
				row.setTextColor(R.color.white_default);
				row.setClickable(false);
				rows.add(row);
				adapter.notifyDataSetChanged();
			}
		}

		if (rows.size() <= 0) {
			emptyText.setVisibility(View.VISIBLE);
		} else {
			emptyText.setVisibility(View.GONE);
		}
	}

	/**
	 * For each checked position, removes the server by name, clears its bookmarks and favorites by
	 * id, and deletes its thumbnail folder. The positions index servers, which matches the rows as
	 * long as the list has not been reloaded since the checks were made.
	 */
	private void deleteSelected() {
		ProgressDialog dialog = new ProgressDialog(getActivity());
		dialog.setMessage(getText(R.string.Deleting));
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialog.setCancelable(false);
		dialog.show();

		for (int index : adapter.getCheckedPositions()) {
			int serverId = servers.get(index).getServerId();
			
			DbFacade.deleteServerByName(servers.get(index).getName());
			
			DbFacade.clearBookmarksByServer(serverId);
			DbFacade.clearFavoritesOfServer(serverId);
			
			// 서버삭제시 서버폴더 삭제
			AppUtils.deleteThumbnailDirectory(getActivity(), serverId);
		}
		
		dialog.dismiss();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.serverlist, container, false);
		bindViews();
		return rootView;
	}

	@Override
    public void onDestroy() {
        super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Each resume returns to mode 1 and reloads, so servers added or edited in ServerAddActivity
	 * appear.
	 */
	@Override
	public void onResume() {
		super.onResume();

		mode = 1;
		setTitleAndReload(R.string.Server_List);
		setMode(1);
	}

	/**
	 * Back handling: from edit or delete mode it clears checks and checkboxes and returns to mode
	 * 1; from mode 1 it closes the activity.
	 */
	@Override
	public void onComplete() {
		if (mode != 1) {
			adapter.setAllChecked(false);
			adapter.setCheckboxesVisible(false);
			adapter.setForceShowButton(false);
			mode = 1;
			setMode(1);
		}
		else {
			getActivity().finish();
		}
	}

	/**
	 * Only relabels the buttons and shows or hides them for the given mode. Entering mode 3
	 * disables OK, except with exactly one server, which is checked at once so that OK is enabled;
	 * servers must already be loaded.
	 */
	public void setMode(int mode) {
		if (mode == 1) {
			leftButton.setEnabled(true);
			leftButton.setVisibility(View.VISIBLE);
			middleButton.setVisibility(View.VISIBLE);
			rightButton.setVisibility(View.VISIBLE);
			leftButton.setText(R.string.Add);
			middleButton.setText(R.string.Edit);
			rightButton.setText(R.string.Delete);
		}
		else if (mode == 2) {
			leftButton.setVisibility(View.GONE);
			middleButton.setVisibility(View.VISIBLE);
			rightButton.setVisibility(View.GONE);
			middleButton.setText(R.string.OK);
		}
		else if (mode == 3) {
			leftButton.setVisibility(View.VISIBLE);
			middleButton.setVisibility(View.GONE);
			rightButton.setVisibility(View.VISIBLE);
			leftButton.setText(R.string.OK);
			rightButton.setText(R.string.Cancel);
			leftButton.setEnabled(false);

			if (servers.size() == 0) {
				leftButton.setEnabled(false);
			}
			else if (servers.size() == 1) {
				adapter.toggleItem(0);		// 0번째 아이템 체크
				leftButton.setEnabled(true);
			}
		}
	}
	
	/**
	 * Called from onCreateView. Every view reference the other methods use is set here, and the
	 * buttons start with their mode 1 labels.
	 */
	public void bindViews() {
		titleText = (TextView) rootView.findViewById(R.id.left_text);
		leftButton = (Button) rootView.findViewById(R.id.btnLeft);
		middleButton = (Button) rootView.findViewById(R.id.btnMiddle);
		rightButton = (Button) rootView.findViewById(R.id.btnRight);

		leftButton.setOnClickListener(buttonListener);
		middleButton.setOnClickListener(buttonListener);
		rightButton.setOnClickListener(buttonListener);

		leftButton.setText(R.string.Add);
		middleButton.setText(R.string.Edit);
		rightButton.setText(R.string.Delete);

		emptyText = (TextView) rootView.findViewById(R.id.txEmptyList);
		emptyText.setText(R.string.EmptyDataList);
		emptyText.setVisibility(View.GONE);
		
		listView = (ListView) rootView.findViewById(R.id.ServerList);
	}
}
