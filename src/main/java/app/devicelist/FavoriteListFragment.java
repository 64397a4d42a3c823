/*
 * Shows the current server's saved favorites in a RecyclerView and switches between three modes:
 * normal, where tapping a favorite asks the server for its cameras; sort, where rows are dragged
 * or renamed and the new order is written back to the database; and delete, where checked rows are
 * removed. The mode lives in editMode and is copied into the adapter through setMode, and the two
 * footer buttons change their labels with it. Server results and the refresh after a deletion
 * arrive as Messages on a handler that holds the fragment weakly and passes them to handleResult.
 * onResume registers that handler and rebuilds the list, which relies on initViews having set the
 * views in onActivityCreated.
 */
package app.devicelist;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.api.ApiEndpoint;
import app.base.BaseFragment;
import app.common.CommonUtils;
import app.db.DbFacade;
import app.result.ServiceResult;
import app.util.AppUtils;

import com.garmelin.ssm.common.AppSession;
import com.garmelin.ssm.common.CompletionCallback;
import com.garmelin.ssm.common.DialogHelper;
import com.garmelin.ssm.common.ItemData;
import com.garmelin.ssm.common.SpacingItemDecoration;
import com.garmelin.ssm.live.FavoriteAdapter;
import com.garmelin.ssm.live.FavoriteItem;
import com.garmelin.ssm.live.dragnsorthelper.DragSortCallback;
import com.garmelin.ssm.live.dragnsorthelper.DragStartListener;
import com.garmelin.ssm.net.resModel.ContentModel;
import com.garmelin.ssm.net.resModel.NetManagerErrorModel;
import com.garmelin.ssm21.R;
import com.garmelin.ssm21.TheApp;
import com.samsung.techwin.ssm.control.ResultCode;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

public class FavoriteListFragment extends BaseFragment implements CompletionCallback, DragStartListener {
	/**
	 * A local message id: handleResult tests what for this value first and sorts every other
	 * message by arg1 instead.
	 */
	private static final int MSG_REFRESH_FAVORITE_LIST = 10003;
	/**
	 * The mode values are only compared for equality here and handed to adapter.setMode.
	 */
	private static final int MODE_NORMAL = 111;
	private static final int MODE_DELETE = 222;
	private static final int MODE_SORT = 333;
	private RecyclerView recyclerView = null;
	private FavoriteAdapter adapter;
	private View rootView;
	private Button leftButton;
	private Button rightButton;
	private TextView emptyText;
	/**
	 * Replaced rather than cleared on each reloadList, which builds a new adapter over the new
	 * list, so adapter positions index this list.
	 */
	private ArrayList<FavoriteItem> favoriteItems = new ArrayList<>();
	/**
	 * Created anew for each tapped favorite and filled by handleResult from the channel reply;
	 * null until the first tap.
	 */
	private ArrayList<ItemData> cameraList;
	private ItemTouchHelper itemTouchHelper;
	private int editMode = MODE_NORMAL;
	/**
	 * Must be set before the fragment resumes, because loadFavorites, handleResult, the buttons
	 * and onComplete all call it directly.
	 */
	private ActionListener listener;
	/**
	 * Name of the tapped favorite, passed along with the camera list to listener.updateList.
	 */
	String selectedComment;

	public interface ActionListener {
		public abstract void onBack();

		public abstract void setTitle(String title);

		public abstract void updateList(ArrayList<ItemData> cameraList, String comment);

		public abstract void showEmpty();
	}

	public void setListener(ActionListener actionListener) {
		listener = actionListener;
	}

	/**
	 * A pending message does not keep a destroyed fragment reachable, and messages that arrive
	 * after it is gone are dropped.
	 */
	private static class ControlDeviceHandler extends Handler {
		private final WeakReference<FavoriteListFragment> fragmentRef;

		public ControlDeviceHandler(FavoriteListFragment fragment) {
			fragmentRef = new WeakReference<>(fragment);
		}

		@Override
		public void handleMessage(Message msg) {
			FavoriteListFragment fragment = fragmentRef.get();
			if (fragment != null) {
				fragment.handleResult(msg);
			}
		}
	}

	private final ControlDeviceHandler handler = new ControlDeviceHandler(this);

	/**
	 * For server results, arg1 of 1 reads the reply data as a channel list, 0 reports a device
	 * error for GetChannelsInfo, and any other value is ignored.
	 */
	private void handleResult(Message msg) {
		//HANDLE LOCAL MESSAGES
		if (msg.what == MSG_REFRESH_FAVORITE_LIST) {
			listener.setTitle(getString(R.string.Favorite_List));
			leftButton.setText(R.string.Edit);
			rightButton.setText(R.string.Delete);
			editMode = MODE_NORMAL;
			adapter.setMode(editMode);
			reloadList();
		} else {
			ServiceResult result = (ServiceResult) msg.obj;
			switch (msg.arg1) {
				case 1:
					if (result.target.equals(ApiEndpoint.GetChannelsInfo)) {
						// result.code is read as the favorite's list position, the same value
						// passed as the last argument of startRequestTaggedWith in
						// itemClickListener.
						int position = result.code;
						@SuppressWarnings("unchecked")
						ArrayList<ContentModel> channelList = (ArrayList<ContentModel>) result.data;
						// Keying channels by guid lets cameras be emitted in the favorite's saved
						// order rather than the reply's order; for example uids [B, A] with a
						// reply [A, B] give cameraList B then A, and uids missing from the reply
						// are skipped.
						HashMap<String, ContentModel> channelMap = new HashMap<>();
						for (ContentModel model : channelList) {
							channelMap.put(model.guid, model);
						}
						if (favoriteItems.get(position).cameraUids.length > 0 && channelList.size() > 0) {
							String[] cameraUids = favoriteItems.get(position).cameraUids;
							for (String cameraUid : cameraUids) {
								ContentModel channel = channelMap.get(cameraUid);
								if (channel != null) {
									// This ItemData is built only to test visibility from the
									// capability flags before the full item is constructed.
									ItemData data = new ItemData();
									data.setFlags(CommonUtils.toFlags(channel.capability));
									if (data.isVisible()) {
										ItemData item = new ItemData(channel.name, channel.type, channel.guid, channel.createTime,
												CommonUtils.toFlags(channel.capability), channel.name2, channel.ordering, channel.disable, channel.audioOn,
												channel.covert, channel.videoOn, channel.ptzCap, channel.recorderType, channel.networkInfo.addressType,
												channel.networkInfo.ddnsID,
												channel.networkInfo.addressList.http,
												channel.networkInfo.addressList.tcp,
												channel.networkInfo.addressList.wan,
												channel.networkInfo.portList.httpPort,
												channel.networkInfo.portList.tcpPort,
												channel.networkInfo.portList.wanPort, channel.profile.high, channel.profile.medium,
												channel.profile.low, channel.componentGuid, channel.networkInfo.modelName, channel.serverGuid);

										item.splitFlags(1);
										boolean found = false;
										// The index is the position of the first site whose
										// guid equals the item's server guid, or -1 if no site
										// matches.
										for (int i = 0; i < AppSession.getServers().size(); i++) {
											if (item.getServerGuid().equals(AppSession.getServers().get(i).getGuid())) {
												item.setIndex(i);
												found = true;
												break;
											}
										}
										if (!found) {
											item.setIndex(-1);
										}
										cameraList.add(item);
									}
								}
							}
							// Only a non-empty list reaches the listener; if every camera was
							// missing or hidden, the reply is turned into an EMPTYCAMERALIST error
							// instead.
							if (cameraList.size() > 0) {
								hideProgress();
								listener.updateList(cameraList, selectedComment);
								return;
							}
							result.data = ResultCode.EMPTYCAMERALIST;
						} else {
							// The favorite has no cameras or the server returned no channels.
							result.data = ResultCode.DEVICE_NG;
						}
					} else {
						// Successful replies for other targets show nothing.
						return;
					}
					break;
				case 0:
					if (result.target.equals(ApiEndpoint.GetChannelsInfo)) {
						result.data = ResultCode.DEVICE_NG;
					}
					break;
				default:
					return;
			}
			showCommandError(result);
		}
	}

	/**
	 * The error shown depends on the type of result.data: a NetManagerErrorModel maps to the first
	 * ResultCode whose tag matches its code, defaulting to DEVICE_NG; a ResultCode shows its own
	 * message; anything else shows the target's name.
	 */
	private void showCommandError(ServiceResult result) {
		hideProgress();
		ResultCode errorCode = ResultCode.DEVICE_NG;
		if (result.data instanceof NetManagerErrorModel) {
			NetManagerErrorModel error = (NetManagerErrorModel) result.data;
			for (ResultCode resultCode : ResultCode.values()) {
				if (resultCode.matchesTag(error.code)) {
					errorCode = resultCode;
					break;
				}
			}
			showMessage(getString(errorCode.getMessageId()));
		} else if (result.data instanceof ResultCode) {
			showResourceMessage(((ResultCode) result.data).getMessageId());
		} else {
			showMessage("FAIL : " + result.target.name());
		}
	}

	/**
	 * The left button moves normal to sort, sort back to normal after saving the order, and in
	 * delete mode asks to confirm; the right button moves normal to delete and otherwise cancels
	 * back to normal. adapter.setMode at the end runs only on the paths that break out of the
	 * switch.
	 */
	private View.OnClickListener buttonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.btnLeft:
					if (editMode == MODE_NORMAL) {
						listener.setTitle(getString(R.string.Edit_Favorite));
						leftButton.setText(R.string.OK);
						rightButton.setVisibility(View.GONE);
						editMode = MODE_SORT;
						adapter.setMode(editMode);
						leftButton.setEnabled(true);
						return;
					} else if (editMode == MODE_SORT) {
						// Each rowId maps to its index in the current dragged order; rows 7, 3, 9
						// in that order give 7→0, 3→1, 9→2.
						SparseIntArray favoriteSequences = new SparseIntArray();
						for (int i = 0, size = favoriteItems.size(); i < size; i++) {
							favoriteSequences.put(favoriteItems.get(i).rowId, i);
						}
						DbFacade.updateFavoriteSequences(favoriteSequences);
						listener.setTitle(getString(R.string.Favorite_List));
						rightButton.setVisibility(View.VISIBLE);
						leftButton.setText(R.string.Edit);
						rightButton.setText(R.string.Delete);
						editMode = MODE_NORMAL;
					} else {
						// Confirming only starts the deletion; the mode and buttons are reset
						// later by the refresh message that deleteSelected posts.
						if (editMode == MODE_DELETE) {
							DialogInterface.OnClickListener onOkButtonClick = new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									deleteSelected();
									listener.setTitle(getString(R.string.Favorite_List));
								}
							};
							DialogHelper.showConfirmDialog(getActivity(), android.R.drawable.ic_menu_delete,
									R.string.Delete_Favorite, R.string.Select_Delete_Favorite, onOkButtonClick, null);
						}
						// Returning skips setMode, so rows stay checkable until the deletion
						// finishes.
						return;
					}
					break;
				case R.id.btnRight:
					if (editMode == MODE_NORMAL) {
						listener.setTitle(getString(R.string.Delete_Favorite));
						leftButton.setText(R.string.OK);
						rightButton.setText(R.string.Cancel);
						editMode = MODE_DELETE;

						// OK stays disabled until a row is checked; itemClickListener enables it
						// again.
						leftButton.setEnabled(false);

						if (favoriteItems.size() == 0) {
							leftButton.setEnabled(false);
						} else {
							// A single favorite is pre-checked so OK can be used at once.
							if (favoriteItems.size() == 1) {
								adapter.toggleChecked(0);
								leftButton.setEnabled(true);
							}
						}
					} else {
						// The right button is hidden in sort mode, so this branch runs from delete
						// mode and drops every check mark.
						listener.setTitle(getString(R.string.Favorite_List));
						leftButton.setText(R.string.Edit);
						rightButton.setText(R.string.Delete);
						leftButton.setEnabled(true);
						adapter.setAllChecked(false);
						editMode = MODE_NORMAL;
					}
					break;
				default:
					return;
			}
			adapter.setMode(editMode);
		}
	};

	private View.OnClickListener itemClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The row's tag is read as its position in favoriteItems.
			int position = ((Integer) v.getTag()).intValue();
			// The adapter's mode is tested here; the button handlers keep it equal to editMode
			// through setMode.
			if (adapter.isSortMode()) {
				showEditCommentDialog(position);
			} else if (adapter.isDeleteMode()) {
				adapter.toggleChecked(position);
				if (adapter.isNoneChecked()) {
					rootView.findViewById(R.id.btnLeft).setEnabled(false);
				} else {
					rootView.findViewById(R.id.btnLeft).setEnabled(true);
				}
				adapter.notifyDataSetChanged();
			} else {
				// When not logged in, taps in normal mode do nothing.
				if (AppSession.getInstance().isLoggedIn()) {
					if (favoriteItems.get(position).cameraUids.length > 0) {
						selectedComment = favoriteItems.get(position).name;
						if (cameraList != null) {
							cameraList.clear();
							cameraList = null;
						}
						cameraList = new ArrayList<>();
						// Builds a JSON-style array of quoted uids, for example a and b give
						// ["a","b"]; the length check above ensures the last character removed is
						// a comma, not the opening bracket.
						StringBuilder data = new StringBuilder("[");
						for (int i = 0; i < favoriteItems.get(position).cameraUids.length; i++) {
							data.append("\"");
							data.append(favoriteItems.get(position).cameraUids[i]);
							data.append("\",");
						}
						data.deleteCharAt(data.length() - 1).append("]");
						CommonUtils.logDebug("FragFavoriteList", "data = " + data.toString());
						startRequestTaggedWith(ApiEndpoint.GetChannelsInfo, data.toString(), position);
					} else {
						ServiceResult result = new ServiceResult();
						result.data = ResultCode.EMPTYCAMERALIST;
						showCommandError(result);
					}
				}
			}

		}
	};

	/**
	 * Renames a favorite in sort mode, writing the database first and then the in-memory name. An
	 * empty entry shows a toast and opens the dialog again for the same position.
	 */
	private void showEditCommentDialog(final int position) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MyAlertDialogStyle);
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		View layout = inflater.inflate(R.layout.bookmark_add, null);
		final EditText memoEdit = (EditText) layout.findViewById(R.id.Memo_EditText);
		memoEdit.setText(favoriteItems.get(position).name);
		memoEdit.setSelection(memoEdit.getText().length());
		final int rowId = favoriteItems.get(position).rowId;
		builder.setView(layout);
		builder.setTitle(R.string.Edit_Favorite);
		builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (memoEdit.getText().toString().length() < 1) {
					DialogHelper.showLongToast(getActivity(), R.string.Enter_Favorite_Memo);
					showEditCommentDialog(position);
				} else {
					DbFacade.updateFavoriteComment(rowId, memoEdit.getText().toString());
					favoriteItems.get(position).name = memoEdit.getText().toString();
					adapter.notifyDataSetChanged();
				}
			}
		});
		builder.setNegativeButton(R.string.Cancel, null);
		memoEdit.requestFocus();
		AlertDialog alert = builder.show();
		// Keeps the soft keyboard open while the dialog is shown.
		alert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	}

	/**
	 * Database and thumbnail deletions run on a separate thread. favoriteItems is not changed
	 * until the refresh rebuilds it, so the checked positions still point at the right rows during
	 * the loop.
	 */
	private void deleteSelected() {
		Thread threadDelete = new Thread(new Runnable() {
			@Override
			public void run() {
				ArrayList<Integer> positions = adapter.getCheckedPositions();
				for (int i = 0; i < positions.size(); i++) {
					int position = positions.get(i);
					int serverId = AppSession.getServerInfo().getServerId();
					int rowId = favoriteItems.get(position).rowId;
					DbFacade.deleteFavorite(rowId);

					AppUtils.deleteThumbnailFile(getActivity(), serverId, rowId);
				}
				Message m = new Message();
				m.what = MSG_REFRESH_FAVORITE_LIST;
				// The refresh is posted to handler so the reload and the button reset run through
				// handleResult rather than on this thread.
				handler.sendMessageDelayed(m, 500);
			}
		});
		threadDelete.start();
	}

	/**
	 * Rebuilds the whole list: a new item list, layout manager, adapter and touch helper, then the
	 * rows are read again from the database.
	 */
	private void reloadList() {
		// refresh favoriteItems
		recyclerView.removeAllViewsInLayout();
		favoriteItems = null;
		favoriteItems = new ArrayList<>();

		SpacingItemDecoration dividerItemDecoration = new SpacingItemDecoration(
				(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f, getResources().getDisplayMetrics()));//메인 목록 아이템 간격 설정
		recyclerView.removeItemDecoration(dividerItemDecoration);
		recyclerView.addItemDecoration(dividerItemDecoration);
		LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());

		recyclerView.setLayoutManager(layoutManager);
		// The fragment is passed as the DragStartListener, so drag starts from the adapter reach
		// onStartDrag.
		adapter = new FavoriteAdapter(getActivity(), favoriteItems, itemClickListener, this);
		recyclerView.setAdapter(adapter);
		DragSortCallback callback = new DragSortCallback(adapter);
		// Each reload attaches a new touch helper bound to the new adapter, so drags act on the
		// current list.
		itemTouchHelper = new ItemTouchHelper(callback);
		itemTouchHelper.attachToRecyclerView(recyclerView);

		loadFavorites();
		adapter.notifyDataSetChanged();
	}

	private void initViews() {
		TheApp.applyOrientation(getActivity());
		leftButton = (Button) rootView.findViewById(R.id.btnLeft);
		rightButton = (Button) rootView.findViewById(R.id.btnRight);

		leftButton.setOnClickListener(buttonClickListener);
		rightButton.setOnClickListener(buttonClickListener);

		leftButton.setText(R.string.Edit);
		rightButton.setText(R.string.Delete);

		emptyText = (TextView) rootView.findViewById(R.id.txEmptyList);
		emptyText.setText(R.string.EmptyFavoriteList);
		emptyText.setVisibility(View.GONE);

		recyclerView = (RecyclerView) rootView.findViewById(R.id.DeviceListView);
	}

	/**
	 * Reads the current server's favorites in their saved sequence, deserializing each camera_uid
	 * blob into a uid array. A null or empty cursor calls listener.showEmpty, and the empty text
	 * is shown whenever no rows were loaded.
	 */
	private void loadFavorites() {
		Cursor cursor = DbFacade.queryFavoritesBySequence(AppSession.getServerInfo().getServerId());
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			do {
				FavoriteItem item = new FavoriteItem();
				item.rowId = cursor.getInt(cursor.getColumnIndex("rowid"));
				item.thumbnail = cursor.getBlob(cursor.getColumnIndex("thumbnail"));
				item.cameraUids = (String[]) AppUtils.deserialize(cursor.getBlob(cursor.getColumnIndex("camera_uid")));
				item.name = cursor.getString(cursor.getColumnIndex("comment"));
				cursor.getInt(cursor.getColumnIndex("sequence"));
				// profileIndex holds a color resource: white when logged in and gray otherwise,
				// the same condition under which taps in normal mode do nothing.
				item.profileIndex = AppSession.getInstance().isLoggedIn() ? R.color.white_default : R.color.gray_default;
				favoriteItems.add(item);
			} while (cursor.moveToNext());
		} else {
			listener.showEmpty();
		}
		if (cursor != null) {
			cursor.close();
		}

		if (favoriteItems.size() > 0) {
			emptyText.setVisibility(View.GONE);
		} else {
			emptyText.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.favorite_list, container, false);
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initViews();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		if (args != null) {
			args.getInt("index", 0);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		System.gc();
	}

	@Override
	public void onResume() {
		// Registers the handler with the base fragment and reloads the list on every resume, so
		// changes saved while the fragment was paused are shown.
		super.onResume();
		setHandler(handler);
		reloadList();
	}

	@Override
	public void onComplete() {
		CommonUtils.logInfo("FragFavoriteList", "onBackPressed()");
		if (editMode != MODE_NORMAL) {
			if (adapter.isSortMode()) {
				SparseIntArray favoriteSequences = new SparseIntArray();
				for (int i = 0, size = favoriteItems.size(); i < size; i++) {
					favoriteSequences.put(favoriteItems.get(i).rowId, i);
				}
				DbFacade.updateFavoriteSequences(favoriteSequences);
			}
			listener.setTitle(getString(R.string.Favorite_List));
			leftButton.setText(R.string.Edit);
			rightButton.setText(R.string.Delete);
			leftButton.setEnabled(true);
			rightButton.setVisibility(View.VISIBLE);
			adapter.setAllChecked(false);
			editMode = MODE_NORMAL;
			adapter.setMode(editMode);
		} else {
			listener.onBack();
		}
	}

	@Override
	public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
		itemTouchHelper.startDrag(viewHolder);
	}
}
