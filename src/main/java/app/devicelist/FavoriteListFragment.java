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
	private static final int MSG_REFRESH_FAVORITE_LIST = 10003;
	private static final int MODE_NORMAL = 111;
	private static final int MODE_DELETE = 222;
	private static final int MODE_SORT = 333;
	private RecyclerView m_oRecyclerView = null;
	private FavoriteAdapter m_oAdapter;
	private View m_oContentView;
	private Button m_oButtonLeft;
	private Button m_oButtonRight;
	private TextView m_oEmptyTextView;
	private ArrayList<FavoriteItem> m_oFavoriteItems = new ArrayList<>();
	private ArrayList<ItemData> m_oCameraList;
	private ItemTouchHelper m_oItemTouchHelper;
	private int m_iEditMode = MODE_NORMAL;
	private ActionListener m_oListener;
	String m_selectedComment;

	public interface ActionListener {
		public abstract void onBack();

		public abstract void setTitle(String title);

		public abstract void updateList(ArrayList<ItemData> cameraList, String comment);

		public abstract void showEmpty();
	}

	public void setListener(ActionListener actionListener) {
		m_oListener = actionListener;
	}

	private static class ControlDeviceHandler extends Handler {
		private final WeakReference<FavoriteListFragment> fragmentRef;

		public ControlDeviceHandler(FavoriteListFragment favoriteList) {
			fragmentRef = new WeakReference<>(favoriteList);
		}

		@Override
		public void handleMessage(Message msg) {
			FavoriteListFragment fragment = fragmentRef.get();
			if (fragment != null) {
				fragment.handleResult(msg);
			}
		}
	}

	private final ControlDeviceHandler handler5 = new ControlDeviceHandler(this);

	/**
	 * Runs on the handler's thread. MSG_REFRESH_FAVORITE_LIST is posted by deleteSelected; every
	 * other message is a service reply whose arg1 is 1 for success and 0 for failure.
	 */
	private void handleResult(Message msg) {
		//HANDLE LOCAL MESSAGES
		if (msg.what == MSG_REFRESH_FAVORITE_LIST) {
			m_oListener.setTitle(getString(R.string.Favorite_List));
			m_oButtonLeft.setText(R.string.Edit);
			m_oButtonRight.setText(R.string.Delete);
			m_iEditMode = MODE_NORMAL;
			m_oAdapter.setMode(m_iEditMode);
			reloadList();
		} else {
			ServiceResult result = (ServiceResult) msg.obj;
			switch (msg.arg1) {
				case 1:
					if (result.target.equals(ApiEndpoint.GetChannelsInfo)) {
						// result.code is used as the index of the tapped favorite, which
						// itemClickListener passes as the request tag. If the list was reloaded in
						// between, this index may point at a different favorite.
						int request = result.code;
						@SuppressWarnings("unchecked")
						ArrayList<ContentModel> channelList = (ArrayList<ContentModel>) result.data;
						// Channels are keyed by guid so each stored uid is a single lookup. If two
						// channels share a guid, the later one wins. The cameras come out in the
						// favorite's stored order, not the server's order.
						HashMap<String, ContentModel> channelMap = new HashMap<>();
						for (ContentModel model : channelList) {
							channelMap.put(model.guid, model);
						}
						if (m_oFavoriteItems.get(request).cameraUids.length > 0 && channelList.size() > 0) {
							String[] cameraUids = m_oFavoriteItems.get(request).cameraUids;
							for (String cameraUid : cameraUids) {
								ContentModel channel = channelMap.get(cameraUid);
								if (channel != null) {
									ItemData data = new ItemData();
									// This throwaway item only decodes the capability flags to
									// test visibility. Hidden channels are skipped before the full
									// item is built.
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
										boolean find = false;
										// The index is the position of the first site whose
										// guid equals the item's server guid, or -1 if no site
										// matches.
										for (int i = 0; i < AppSession.getServers().size(); i++) {
											if (item.getServerGuid().equals(AppSession.getServers().get(i).getGuid())) {
												item.setIndex(i);
												find = true;
												break;
											}
										}
										if (!find) {
											item.setIndex(-1);
										}
										m_oCameraList.add(item);
									}
								}
							}
							// The list is delivered only when at least one visible camera matched.
							// Otherwise this falls through to the empty-list error.
							if (m_oCameraList.size() > 0) {
								hideProgress();
								m_oListener.updateList(m_oCameraList, m_selectedComment);
								return;
							}
							result.data = ResultCode.EMPTYCAMERALIST;
						} else {
							// Used when the favorite stores no uids or the server returned no
							// channels.
							result.data = ResultCode.DEVICE_NG;
						}
					} else {
						// Successful replies for other endpoints are dropped without a message.
						return;
					}
					break;
				// A failed GetChannelsInfo is reported as DEVICE_NG. Other failures keep their own
				// data for showCommandError.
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
	 * A NetManagerErrorModel code maps to the first ResultCode whose tag matches, or to DEVICE_NG
	 * if none match. A ResultCode shows its own message. Any other data shows the endpoint name.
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

	private View.OnClickListener buttonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.btnLeft:
					if (m_iEditMode == MODE_NORMAL) {
						m_oListener.setTitle(getString(R.string.Edit_Favorite));
						m_oButtonLeft.setText(R.string.OK);
						m_oButtonRight.setVisibility(View.GONE);
						m_iEditMode = MODE_SORT;
						m_oAdapter.setMode(m_iEditMode);
						m_oButtonLeft.setEnabled(true);
						return;
					} else if (m_iEditMode == MODE_SORT) {
						// Each favorite's new sequence is its list position, keyed by rowId. For
						// example, rowIds 7, 3, 9 are saved as 7→0, 3→1, 9→2.
						SparseIntArray favoriteSequences = new SparseIntArray();
						for (int i = 0, size = m_oFavoriteItems.size(); i < size; i++) {
							favoriteSequences.put(m_oFavoriteItems.get(i).rowId, i);
						}
						DbFacade.updateFavoriteSequences(favoriteSequences);
						m_oListener.setTitle(getString(R.string.Favorite_List));
						m_oButtonRight.setVisibility(View.VISIBLE);
						m_oButtonLeft.setText(R.string.Edit);
						m_oButtonRight.setText(R.string.Delete);
						m_iEditMode = MODE_NORMAL;
					} else {
						if (m_iEditMode == MODE_DELETE) {
							DialogInterface.OnClickListener onOkButtonClick = new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface arg0, int arg1) {
									deleteSelected();
									m_oListener.setTitle(getString(R.string.Favorite_List));
								}
							};
							// Only OK deletes. Cancel leaves the fragment in delete mode with the
							// current checks.
							DialogHelper.showConfirmDialog(getActivity(), android.R.drawable.ic_menu_delete,
									R.string.Delete_Favorite, R.string.Select_Delete_Favorite, onOkButtonClick, null);
						}
						return;
					}
					break;
				case R.id.btnRight:
					if (m_iEditMode == MODE_NORMAL) {
						m_oListener.setTitle(getString(R.string.Delete_Favorite));
						m_oButtonLeft.setText(R.string.OK);
						m_oButtonRight.setText(R.string.Cancel);
						m_iEditMode = MODE_DELETE;

						// OK stays disabled until something is checked. A single favorite is
						// checked up front so it can be deleted at once.
						m_oButtonLeft.setEnabled(false);

						if (m_oFavoriteItems.size() == 0) {
							m_oButtonLeft.setEnabled(false);
						} else {
							if (m_oFavoriteItems.size() == 1) {
								m_oAdapter.toggleChecked(0);
								m_oButtonLeft.setEnabled(true);
							}
						}
					} else {
						m_oListener.setTitle(getString(R.string.Favorite_List));
						m_oButtonLeft.setText(R.string.Edit);
						m_oButtonRight.setText(R.string.Delete);
						m_oButtonLeft.setEnabled(true);
						m_oAdapter.setAllChecked(false);
						m_iEditMode = MODE_NORMAL;
					}
					break;
				default:
					return;
			}
			m_oAdapter.setMode(m_iEditMode);
		}
	};

	private View.OnClickListener itemClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The row view's tag must hold its list position as an Integer.
			int position = ((Integer) v.getTag()).intValue();
			if (m_oAdapter.isSortMode()) {
				showEditCommentDialog(position);
			} else if (m_oAdapter.isDeleteMode()) {
				m_oAdapter.toggleChecked(position);
				if (m_oAdapter.isNoneChecked()) {
					m_oContentView.findViewById(R.id.btnLeft).setEnabled(false);
				} else {
					m_oContentView.findViewById(R.id.btnLeft).setEnabled(true);
				}
				m_oAdapter.notifyDataSetChanged();
			} else {
				// While disconnected, a tap in normal mode does nothing.
				if (AppSession.getInstance().isLoggedIn()) {
					if (m_oFavoriteItems.get(position).cameraUids.length > 0) {
						m_selectedComment = m_oFavoriteItems.get(position).name;
						if (m_oCameraList != null) {
							m_oCameraList.clear();
							m_oCameraList = null;
						}
						// Each tap starts a new list, and handleResult appends the matched cameras
						// to it.
						m_oCameraList = new ArrayList<>();
						// Builds a JSON array of quoted uids. For example, uids a and b give
						// ["a","b"]. The trailing comma is dropped; this branch needs at least one
						// uid, so the "[" is never removed.
						StringBuilder data = new StringBuilder("[");
						for (int i = 0; i < m_oFavoriteItems.get(position).cameraUids.length; i++) {
							data.append("\"");
							data.append(m_oFavoriteItems.get(position).cameraUids[i]);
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
	 * rowId is captured before the dialog opens, so the database update targets the row that was
	 * tapped.
	 */
	private void showEditCommentDialog(final int position) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MyAlertDialogStyle);
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		View layout = inflater.inflate(R.layout.bookmark_add, null);
		final EditText memoEdit = (EditText) layout.findViewById(R.id.Memo_EditText);
		memoEdit.setText(m_oFavoriteItems.get(position).name);
		memoEdit.setSelection(memoEdit.getText().length());
		final int rowId = m_oFavoriteItems.get(position).rowId;
		builder.setView(layout);
		builder.setTitle(R.string.Edit_Favorite);
		builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// An empty comment is rejected. The dialog closes on OK, so it is reopened to let
				// the user retry.
				if (memoEdit.getText().toString().length() < 1) {
					DialogHelper.showLongToast(getActivity(), R.string.Enter_Favorite_Memo);
					showEditCommentDialog(position);
				} else {
					DbFacade dbHelper = null;
					dbHelper.updateFavoriteComment(rowId, memoEdit.getText().toString());
					m_oFavoriteItems.get(position).name = memoEdit.getText().toString();
					m_oAdapter.notifyDataSetChanged();
				}
			}
		});
		builder.setNegativeButton(R.string.Cancel, null);
		memoEdit.requestFocus();
		AlertDialog alert = builder.show();
		// Shows the keyboard as soon as the dialog opens.
		alert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	}

	/**
	 * Deletes run on a background thread. The list is not changed inside the loop, so the checked
	 * positions stay valid until the refresh message reloads everything.
	 */
	private void deleteSelected() {
		Thread threadDelete = new Thread(new Runnable() {
			@Override
			public void run() {
				ArrayList<Integer> positions = m_oAdapter.getCheckedPositions();
				for (int i = 0; i < positions.size(); i++) {
					int position = positions.get(i);
					int serverId = AppSession.getServerInfo().getServerId();
					int rowId = m_oFavoriteItems.get(position).rowId;
					DbFacade.deleteFavorite(rowId);

					AppUtils.deleteThumbnailFile(getActivity(), serverId, rowId);
				}
				Message m = new Message();
				m.what = MSG_REFRESH_FAVORITE_LIST;
				// The refresh is posted to handler5 so the reload and the button reset run through
				// handleResult rather than on this thread.
				handler5.sendMessageDelayed(m, 500);
			}
		});
		threadDelete.start();
	}

	/**
	 * Rebuilds the list, adapter and drag helper from the database, dropping unsaved order changes
	 * and checks.
	 */
	private void reloadList() {
		// refresh m_oFavoriteItems
		m_oRecyclerView.removeAllViewsInLayout();
		m_oFavoriteItems = null;
		m_oFavoriteItems = new ArrayList<>();

		SpacingItemDecoration dividerItemDecoration = new SpacingItemDecoration(
				(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f, getResources().getDisplayMetrics()));//메인 목록 아이템 간격 설정
		m_oRecyclerView.removeItemDecoration(dividerItemDecoration);
		m_oRecyclerView.addItemDecoration(dividerItemDecoration);
		LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());

		m_oRecyclerView.setLayoutManager(mLayoutManager);
		// The adapter holds the new list instance, which loadFavorites then fills in place.
		m_oAdapter = new FavoriteAdapter(getActivity(), m_oFavoriteItems, itemClickListener, this);
		m_oRecyclerView.setAdapter(m_oAdapter);
		DragSortCallback callback = new DragSortCallback(m_oAdapter);
		m_oItemTouchHelper = new ItemTouchHelper(callback);
		m_oItemTouchHelper.attachToRecyclerView(m_oRecyclerView);

		loadFavorites();
		m_oAdapter.notifyDataSetChanged();
	}

	private void initViews() {
		TheApp.applyOrientation(getActivity());
		m_oButtonLeft = (Button) m_oContentView.findViewById(R.id.btnLeft);
		m_oButtonRight = (Button) m_oContentView.findViewById(R.id.btnRight);

		m_oButtonLeft.setOnClickListener(buttonClickListener);
		m_oButtonRight.setOnClickListener(buttonClickListener);

		m_oButtonLeft.setText(R.string.Edit);
		m_oButtonRight.setText(R.string.Delete);

		m_oEmptyTextView = (TextView) m_oContentView.findViewById(R.id.txEmptyList);
		m_oEmptyTextView.setText(R.string.EmptyFavoriteList);
		m_oEmptyTextView.setVisibility(View.GONE);

		m_oRecyclerView = (RecyclerView) m_oContentView.findViewById(R.id.DeviceListView);
	}

	/**
	 * Favorites for the current server arrive in stored sequence order. With no rows, the listener
	 * is told to show its empty state.
	 */
	private void loadFavorites() {
		Cursor cursor = DbFacade.queryFavoritesBySequence(AppSession.getServerInfo().getServerId());
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			do {
				FavoriteItem item = new FavoriteItem();
				item.rowId = cursor.getInt(cursor.getColumnIndex("rowid"));
				item.thumbnail = cursor.getBlob(cursor.getColumnIndex("thumbnail"));
				// The camera_uid column holds a serialized String[].
				item.cameraUids = (String[]) AppUtils.deserialize(cursor.getBlob(cursor.getColumnIndex("camera_uid")));
				item.name = cursor.getString(cursor.getColumnIndex("comment"));
				// The sequence value is read but not kept; the query's ordering already reflects
				// it.
				cursor.getInt(cursor.getColumnIndex("sequence"));
				// profileIndex holds a color resource chosen by the connection state at load time.
				item.profileIndex = AppSession.getInstance().isLoggedIn() ? R.color.white_default : R.color.gray_default;
				m_oFavoriteItems.add(item);
			} while (cursor.moveToNext());
		} else {
			m_oListener.showEmpty();
		}
		if (cursor != null) {
			cursor.close();
		}

		if (m_oFavoriteItems.size() > 0) {
			m_oEmptyTextView.setVisibility(View.GONE);
		} else {
			m_oEmptyTextView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		m_oContentView = inflater.inflate(R.layout.favorite_list, container, false);
		return m_oContentView;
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
		super.onResume();
		// The handler is registered on every resume so service replies reach this fragment. The
		// list is then reloaded.
		setHandler(handler5);
		reloadList();
	}

	/**
	 * Works as back handling. Any edit mode is left first, and sort mode saves the current order.
	 * Only in normal mode is the listener's onBack called.
	 */
	@Override
	public void onComplete() {
		CommonUtils.logInfo("FragFavoriteList", "onBackPressed()");
		if (m_iEditMode != MODE_NORMAL) {
			if (m_oAdapter.isSortMode()) {
				SparseIntArray favoriteSequences = new SparseIntArray();
				for (int i = 0, size = m_oFavoriteItems.size(); i < size; i++) {
					favoriteSequences.put(m_oFavoriteItems.get(i).rowId, i);
				}
				DbFacade.updateFavoriteSequences(favoriteSequences);
			}
			m_oListener.setTitle(getString(R.string.Favorite_List));
			m_oButtonLeft.setText(R.string.Edit);
			m_oButtonRight.setText(R.string.Delete);
			m_oButtonLeft.setEnabled(true);
			m_oButtonRight.setVisibility(View.VISIBLE);
			m_oAdapter.setAllChecked(false);
			m_iEditMode = MODE_NORMAL;
			m_oAdapter.setMode(m_iEditMode);
		} else {
			m_oListener.onBack();
		}
	}

	@Override
	public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
		m_oItemTouchHelper.startDrag(viewHolder);
	}
}
