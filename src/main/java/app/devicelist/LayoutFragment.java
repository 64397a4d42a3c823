/*
 * Shows a drill-down list of layouts, fetched one breadcrumb level at a time, and turns a tapped
 * layout into a camera list for the host. Each GetLayout request carries the current depth, and
 * replies reach handleResponse through MessageHandler, which drops replies for a depth no longer
 * shown, then filters, sorts and relists the layouts. Tapping a layout tag on a row pushes it onto
 * breadcrumb and refetches; onComplete pops a level, or calls ListHost.onBack at the root. Tapping
 * the row itself sends the layout's camera keys to GetChannelsInfo, and the reply is merged into
 * selectedCameras and passed to ListHost.onSelected or shown as an error.
 */
package app.devicelist;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.garmelin.ssm.common.AppSession;
import com.garmelin.ssm.common.CompletionCallback;
import com.garmelin.ssm.common.ItemData;
import com.garmelin.ssm.common.ItemGroup;
import com.garmelin.ssm.common.RowItem;
import com.garmelin.ssm.common.SelectableAdapter;
import com.garmelin.ssm.net.resModel.ContentModel;
import com.garmelin.ssm.net.resModel.LayoutCamModel;
import com.garmelin.ssm.net.resModel.LayoutInfoListModel;
import com.garmelin.ssm.net.resModel.LayoutInfoModel;
import com.garmelin.ssm.net.resModel.NetManagerErrorModel;
import com.garmelin.ssm21.R;
import com.garmelin.ssm21.TheApp;
import com.samsung.techwin.ssm.control.ResultCode;
import app.util.Logger;
import app.common.CommonUtils;
import app.base.BaseFragment;
import app.api.ApiEndpoint;
import app.result.ServiceResult;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class LayoutFragment extends BaseFragment implements CompletionCallback {
	private static final String TAG = LayoutFragment.class.getName();
	/**
	 * Registered in onResume through setHandler, so replies to the requests started here reach
	 * handleResponse.
	 */
	private final MessageHandler handler = new MessageHandler(this);

	/**
	 * Forwards each message to handleResponse while the fragment is still reachable; after it has
	 * been collected, messages are dropped.
	 */
	private static class MessageHandler extends Handler {
		// 프래그먼트 누수를 막기 위해 약한 참조로 보관한다
		private final WeakReference<LayoutFragment> fragmentRef;
		public MessageHandler(LayoutFragment fragment) {
			fragmentRef = new WeakReference<LayoutFragment>(fragment);
		}
		@Override
		public void handleMessage(Message msg) {
			LayoutFragment fragment = fragmentRef.get();
			if (fragment != null) {
				fragment.handleResponse(msg);
			}
		}
	}

	private View rootView;
	private ListHost listener;
	private ListView listView = null;
	private SelectableAdapter adapter = null;

	/**
	 * Row models behind the adapter: rebuildAdapter replaces the list and rebuildRows fills it, so
	 * a list position indexes into it.
	 */
	ArrayList<Object> rows = null;
	/**
	 * Layouts of the level currently shown, rebuilt from each accepted GetLayout reply.
	 */
	ArrayList<ItemGroup> layouts = null;
	private TextView emptyText;
	/**
	 * Current drill level, with 0 as the root. It stays equal to breadcrumb.size(), because each
	 * increment adds one entry and each decrement removes one.
	 */
	private int depth;
	private ArrayList<ItemGroup> breadcrumb = new ArrayList<ItemGroup>();
	/**
	 * Cameras gathered from the GetChannelsInfo reply for the selected layout; reset on every row
	 * tap before the request goes out.
	 */
	private ArrayList<ItemData> selectedCameras = null;
	String selectedLayoutName;
	private ItemGroup selectedLayout;
	/**
	 * Passed to each SelectableAdapter. When the clicked view's tag is an ItemGroup, it goes one
	 * level into that layout and reloads at the new depth.
	 */
	View.OnClickListener rowClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Object item = v.getTag();
			if (item instanceof ItemGroup) {
				depth += 1;
				breadcrumb.add((ItemGroup) item);
				// The list is emptied before the fetch, so rows of the old level are not shown
				// while the reply is pending.
				rebuildAdapter();
				String[] args = new String[]{ AppSession.getInstance().getUserGuid() };
				startBatchAt(ApiEndpoint.GetLayout, args, depth);
			}
		}
	};

	/**
	 * Acts only while logged in. A layout with at least one camera sends its camera keys to
	 * GetChannelsInfo; an empty layout reports EMPTYCAMERALIST at once.
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> l, View v, int position, long id) {
			Object data = ((RowItem) rows.get(position)).getPayload();

			if (! AppSession.getInstance().isLoggedIn())
				return;

			if (data instanceof ItemGroup) {
				ItemGroup checkedItem = (ItemGroup) data;
				if (checkedItem.getItems().size() > 0) {
					selectedLayoutName = checkedItem.getName();
					selectedLayout = checkedItem;
					if(selectedCameras != null)
					{
						selectedCameras.clear();
						selectedCameras = null;
					}
					selectedCameras = new ArrayList<ItemData>();
					// Builds a JSON-style array of quoted keys: keys k1 and k2 first give
					// ["k1","k2", and deleteCharAt then drops the final comma. The loop runs at
					// least once here, so there is always a comma to remove.
					StringBuilder keys = new StringBuilder();
					keys.append("[");
					for(int i=0; i < checkedItem.getItems().size(); i++)
					{
						keys.append("\"");
						keys.append(checkedItem.getItems().get(i).getKey());
						keys.append("\",");
					}
					keys.deleteCharAt(keys.length() - 1).append("]");
					String sendData = keys.toString();
					Logger.debug(TAG, "data = " + sendData);
					// The row position goes out as the tag. The reply reads the tapped layout from
					// selectedLayout, since rows may be rebuilt before it arrives.
					startRequestTaggedWith(ApiEndpoint.GetChannelsInfo, sendData, position);
				}
				else {
					ServiceResult svcResp = new ServiceResult();
					svcResp.data = ResultCode.EMPTYCAMERALIST;
					showError(svcResp);
				}
			}
		}
	};

	/**
	 * msg.arg1 1 carries a reply to unpack, and 0 goes straight to showError. A reply that ends in
	 * an error code falls through from case 1 into case 0, so one showError call handles both.
	 */
	private void handleResponse(Message msg) {
		ServiceResult svcResp = (ServiceResult) msg.obj;

		switch (msg.arg1) {
			case 1:
				if (svcResp.target.equals(ApiEndpoint.GetLayout)) {
					LayoutInfoListModel layoutInfos = (LayoutInfoListModel) svcResp.data;
					// This local is the depth sent with the request. A reply for another level than
					// the one shown is stale and dropped, so the breadcrumb lookup below matches it.
					int depth = svcResp.code;
					if (depth != this.depth) {
						return;
					}

					// The previous list is replaced as a whole. A reply with no layouts leaves the
					// level empty, and rebuildRows then shows the empty text.
					if (layouts != null) {
						layouts.clear();
						layouts = null;
					}
					layouts = new ArrayList<ItemGroup>();
					if(layoutInfos != null)
					{
						if(layoutInfos.LAYOUTINFO != null && layoutInfos.LAYOUTINFO.size()>0)
						{
							for(LayoutInfoModel layoutInfo : layoutInfos.LAYOUTINFO)
							{
								// Only layouts with ScreenMode 1 are listed.
								if(layoutInfo.LAYOUT.ScreenMode == 1)
								{
									// At the root, only layouts whose parent is the session uid
									// are kept. Deeper down, the parent must equal the uid of
									// the last breadcrumb entry.
									if((depth == 0 && layoutInfo.LAYOUT.ParentUID.equals(AppSession.getInstance().getUserId())) ||
											(depth > 0 && layoutInfo.LAYOUT.ParentUID.equals(breadcrumb.get(this.depth-1).getUid()))
									)
									{
										ArrayList<ItemData> cameras = new ArrayList<ItemData>();
										if (layoutInfo.LAYOUT.LAYOUTCAM != null && layoutInfo.LAYOUT.LAYOUTCAM.size() > 0) {
											// Cameras are ordered by Channel ascending before
											// being copied into ItemData; channels 3, 1, 2 become
											// 1, 2, 3.
											Collections.sort(layoutInfo.LAYOUT.LAYOUTCAM, new Comparator<LayoutCamModel>() {
												@Override
												public int compare(LayoutCamModel iteminfo1, LayoutCamModel iteminfo2) {
													if (iteminfo1.Channel < iteminfo2.Channel) {
														return -1;
													} else if (iteminfo1.Channel > iteminfo2.Channel) {
														return 1;
													} else {
														return 0;
													}
												}
											});
											for (LayoutCamModel camera : layoutInfo.LAYOUT.LAYOUTCAM) {
												cameras.add(new ItemData(camera.profile, camera.Channel, camera.CamUID));
											}
										}
										layouts.add(new ItemGroup(layoutInfo.LAYOUT.createTime, layoutInfo.LAYOUT.UID
												, layoutInfo.LAYOUT.Type, layoutInfo.LAYOUT.ParentUID, layoutInfo.LAYOUT.Name, layoutInfo.LAYOUT.LayoutType, layoutInfo.LAYOUT.ScreenMode, layoutInfo.LAYOUT.OwnerShip, cameras));
									}
								}
							}

							// Names are ordered ignoring case. Names equal apart from case use the
							// reversed case-sensitive comparison, so "abc" comes before "ABC",
							// because 'A' sorts below 'a'.
							Collections.sort(layouts, new Comparator<ItemGroup>() {
								@Override
								public int compare(ItemGroup iteminfo1, ItemGroup iteminfo2) {
									String iteminfoCode1 = iteminfo1.getName().toLowerCase();
									String iteminfoCode2 = iteminfo2.getName().toLowerCase();
									if (iteminfoCode1.equals(iteminfoCode2)) {
										return iteminfo2.getName().compareTo(iteminfo1.getName());
									} else {
										return iteminfoCode1.compareTo(iteminfoCode2);
									}
								}
							});
						}
					}

					// rebuildRows appends to rows, which rebuildAdapter emptied when this level's
					// request was started.
					rebuildRows();
					return;
				}
				else if (svcResp.target.equals(ApiEndpoint.GetChannelsInfo)){
					// Indexes the returned channels by guid, so each camera key of the selected
					// layout is looked up once.
					ArrayList<ContentModel> models = (ArrayList<ContentModel>) svcResp.data;
					HashMap<String,ContentModel> hashMap = new HashMap<>();
					for(ContentModel data : models)
						hashMap.put(data.guid, data);

					Object item = selectedLayout;
					if(item instanceof ItemGroup) {
						ItemGroup checkedItem = (ItemGroup) item;
						// A layout with no cameras, or a reply with no channels, is reported as
						// DEVICE_NG.
						if (checkedItem.getItems().size() <= 0 || models.size() <= 0) {
							svcResp.data = ResultCode.DEVICE_NG;
							showError(svcResp);
							return;
						}
						else {
							for (ItemData itemData : checkedItem.getItems()) {
								ContentModel contentData = hashMap.get(itemData.getKey());
								if(contentData != null)
								{
									// The flags are stored on the layout's own ItemData first, and
									// isVisible is then read from that item.
									itemData.setFlags(CommonUtils.toFlags(contentData.capability));
									if(itemData.isVisible())
									{
										ItemData contentInfo = new ItemData(contentData.name, contentData.type, contentData.guid, contentData.createTime
												, CommonUtils.toFlags(contentData.capability), contentData.name2, contentData.ordering
												, contentData.disable, contentData.audioOn, contentData.covert, contentData.videoOn, contentData.ptzCap, contentData.recorderType
												, contentData.networkInfo.addressType, contentData.networkInfo.ddnsID
												, contentData.networkInfo.addressList.http, contentData.networkInfo.addressList.tcp, contentData.networkInfo.addressList.wan
												, contentData.networkInfo.portList.httpPort, contentData.networkInfo.portList.tcpPort, contentData.networkInfo.portList.wanPort
												, contentData.profile.high, contentData.profile.medium, contentData.profile.low, contentData.componentGuid, contentData.networkInfo.modelName, contentData.serverGuid);
										contentInfo.splitFlags(1);
										// The index is the position of the matching server guid in
										// AppSession.getServers(), or -1 when no server matches.
										boolean found = false;
										// 순서를 표시하기 위한 인덱스를 찾는다.
										for (int i=0; i< AppSession.getServers().size(); i++) {
											if (contentInfo.getServerGuid().equals(AppSession.getServers().get(i).getGuid())) {

												contentInfo.setIndex(i);
												found = true;
												break;
											}
										}
										if (!found)
											contentInfo.setIndex(-1);
										selectedCameras.add(contentInfo);
									}
								}
							}

							// On success the cameras and layout name go to the host. With none
							// visible the code becomes EMPTYCAMERALIST and falls through to the
							// error display.
							if(selectedCameras.size()>0) {
								hideProgress();
								listener.onSelected(selectedCameras, selectedLayoutName);
								return;
							}
							else {
								svcResp.data = ResultCode.EMPTYCAMERALIST;
							}
						}
					}
					else {
						svcResp.data = ResultCode.DEVICE_NG;
					}
				}
				else {
					// Replies for any other endpoint are ignored.
					return;
				}
				// 오류 결과는 아래에서 표시한다
			case 0:
				showError(svcResp);
				break;
		}
	}

	/**
	 * Hides progress, then picks the message from the type of svcResp.data. A server error code is
	 * matched against each ResultCode tag, with DEVICE_NG when none matches; a ResultCode shows
	 * its own message; anything else shows the endpoint name.
	 */
	private void showError(ServiceResult svcResp) {
		hideProgress();
		ResultCode resultCode = ResultCode.DEVICE_NG;
		if (svcResp.data instanceof NetManagerErrorModel) {
			String errorCode = ((NetManagerErrorModel) svcResp.data).code;
			for (ResultCode code : ResultCode.values()) {
				if (code.matchesTag(errorCode)) {
					resultCode = code;
					break;
				}
			}
			showMessage(getString(resultCode.getMessageId()));
		}
		else if (svcResp.data instanceof ResultCode) {
			showResourceMessage(((ResultCode)svcResp.data).getMessageId());
		}
		else {
			showMessage("FAIL : " + svcResp.target.name());
		}
	}

	/**
	 * Installs a new empty rows list and adapter and rebinds the item listener. listView must
	 * already be set by initViews, and rebuildRows must refill rows afterwards.
	 */
	private void rebuildAdapter() {
		listView.removeAllViewsInLayout();
		rows = new ArrayList<Object>();
		adapter = new SelectableAdapter(getActivity(), R.layout.devicelist_row, rows, rowClickListener);
		listView.setAdapter(adapter);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.setOnItemClickListener(itemClickListener);
	}

	/**
	 * Called from onActivityCreated, so the views exist before onResume first calls
	 * rebuildAdapter.
	 */
	private void initViews() {
		TheApp.applyOrientation(getActivity());

		Logger.info(TAG, "############ onCreate()");

		emptyText = (TextView) rootView.findViewById(R.id.txEmptyList);
		emptyText.setText(R.string.EmptyLayoutList);
		emptyText.setVisibility(View.GONE);

		listView = (ListView) rootView.findViewById(R.id.DeviceListView);
	}

	/**
	 * Adds one clickable row per layout, each carrying its ItemGroup as payload. Text is gray when
	 * logged out, and row taps do nothing in that state.
	 */
	private void rebuildRows() {
		for (ItemGroup layout : layouts) {
			RowItem row = new RowItem();
			row.setChecked(false);
			row.setText(layout.getName());
			row.setPayload(layout);
			row.setIconRes(R.drawable.icon_layout);
			row.setTextColor(AppSession.getInstance().isLoggedIn() ? R.color.white_default : R.color.gray_default);
			row.setClickable(true);
			rows.add(row);
		}
		adapter.notifyDataSetChanged();
		if (rows.size() <= 0) {
			emptyText.setVisibility(View.VISIBLE);
		}
		else {
			emptyText.setVisibility(View.GONE);
		}
	}

	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
		initViews();
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.devicelist, container, false);
        return rootView;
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

	/**
	 * Every resume registers the handler, clears the list and refetches the current depth, so the
	 * level that was open is reloaded.
	 */
	@Override
	public void onResume() {
		super.onResume();

		setHandler(handler);

		rebuildAdapter();
		String[] args = new String[]{ AppSession.getInstance().getUserGuid() };
		startBatchAt(ApiEndpoint.GetLayout, args, depth);
	}

	/**
	 * Back handling clears the current layouts, then either leaves at the root through
	 * ListHost.onBack or pops one level and refetches it. Removing at the decremented depth drops
	 * the last entry: depth 2 with two entries removes index 1.
	 */
	@Override
	public void onComplete() {
		Logger.info(TAG, "onBackPressed()");

		if (layouts != null) {
			layouts.clear();
			layouts = null;
		}
		if (this.depth <= 0) {
			listener.onBack();
		}
		else {
			this.depth -= 1;
			this.breadcrumb.remove(this.depth);
			rebuildAdapter();
			String[] args = new String[]{ AppSession.getInstance().getUserGuid() };
			startBatchAt(ApiEndpoint.GetLayout, args, this.depth);
		}
	}

	/**
	 * The host gets onBack when backing out of the root level, and onSelected with the visible
	 * cameras of a tapped layout and its name.
	 */
	public interface ListHost {
		void onBack();
		void onSelected(ArrayList<ItemData> cameras, String layoutName);
	}

	/**
	 * Must be set before onComplete or a successful channel reply, since both call the listener
	 * without a null check.
	 */
	public void setListener(ListHost listener) {
		this.listener = listener;
	}
}
