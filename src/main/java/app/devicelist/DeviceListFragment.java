/*
 * Runs a three-step browse from servers to components to channels. The int field level is the
 * state that onResume, both click listeners, refreshList and onComplete branch on. A click, back
 * step or resume first calls resetList, which swaps in an empty list and a new adapter, then
 * starts a request through the base class. The reply reaches handleResponse through the weakly
 * held MessageHandler, which rebuilds the matching filtered and sorted list and calls refreshList
 * to add rows. Picking a channel inside a LiveListActivity fetches that channel's details, builds
 * one ItemData and posts message 10002 back to the same handler so the result reaches
 * callback.onSelectionResult.
 */
package app.devicelist;

import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.garmelin.ssm.common.AppSession;
import com.garmelin.ssm.common.ChannelInfo;
import com.garmelin.ssm.common.CompletionCallback;
import com.garmelin.ssm.common.ComponentInfo;
import com.garmelin.ssm.common.ContentInfo;
import com.garmelin.ssm.common.ItemData;
import com.garmelin.ssm.common.RowItem;
import com.garmelin.ssm.common.SelectableAdapter;
import com.garmelin.ssm.common.SiteItem;
import com.garmelin.ssm.live.LiveListActivity;
import com.garmelin.ssm.net.resModel.ChannelModel;
import com.garmelin.ssm.net.resModel.ComponentChannelModel;
import com.garmelin.ssm.net.resModel.ContentModel;
import com.garmelin.ssm.net.resModel.DeviceModel;
import com.garmelin.ssm.net.resModel.DeviceServerModel;
import com.garmelin.ssm.net.resModel.NetManagerErrorModel;
import com.garmelin.ssm.net.resModel.ServerInfoModel;
import com.garmelin.ssm.net.resModel.SimpleContentModel;
import com.garmelin.ssm.search.SearchListActivity;
import com.garmelin.ssm21.R;
import com.garmelin.ssm21.TheApp;
import com.samsung.techwin.ssm.control.ResultCode;
import app.util.Logger;
import app.common.CommonUtils;
import app.api.ApiEndpoint;
import app.base.BaseFragment;
import app.result.ServiceResult;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Drill-down list with three levels: servers, then components of the chosen server, then channels
 * of the chosen component. Each step clears the list, sets the title and starts a request. Replies
 * come back through the handler into handleResponse.
 */
public class DeviceListFragment extends BaseFragment implements CompletionCallback {
	private static final String TAG = DeviceListFragment.class.getName();
	private ListView listView = null;
	private TextView emptyView;
	private BaseAdapter adapter = null;
	/**
	 * Backing list for the current adapter. resetList replaces it on every level change, so the
	 * rows that refreshList appends belong only to the level that asked for them.
	 */
	private ArrayList<Object> items = null;
	/**
	 * These three lists are rebuilt from scratch on each matching reply, and refreshList reads the
	 * one that matches level.
	 */
	private ArrayList<ContentInfo> servers = null;
	private ArrayList<ComponentInfo> components = null;
	private ArrayList<ChannelInfo> channels = null;
	/**
	 * Remembered picks let onResume and onComplete send the request for the current level again,
	 * so selectedServer must be set before level reaches 2, and selectedComponent before it
	 * reaches 3.
	 */
	private ContentInfo selectedServer = null;
	private ComponentInfo selectedComponent = null;
	private ChannelInfo selectedChannel = null;

	private View rootView;
	/**
	 * One entry per saved server index, set when that server's info reply arrives; read and
	 * written only inside loadedFlagsLock.
	 */
	private boolean[] loadedFlags;
	private Object loadedFlagsLock = new Object();

	/**
	 * Holds the single camera built from the latest channel-info reply; handed to callback when
	 * message 10002 is handled.
	 */
	private ArrayList<ItemData> cameras = null;
	private DeviceListCallback callback;
	/**
	 * Only the two click listeners and onComplete change it; refreshList does nothing for values
	 * other than 1 to 3, and onResume starts no request for them.
	 */
	private int level = 1; //1:server, 2:component, 3:channel
	/**
	 * Created once per fragment and registered through setHandler on each resume, ahead of the
	 * request that onResume starts.
	 */
	private final MessageHandler handler = new MessageHandler(this);
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initViews();
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Logger.log(TAG, "onCreate()");
		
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
	@Override
	public void onResume() {
		super.onResume();
		setHandler(handler);

		// Reloads the current level on every resume, so returning to the fragment fetches fresh
		// data from the network instead of reusing the last lists.
		if (level == 1) {
			resetList(getString(R.string.Site_List));
			startPlainRequest(ApiEndpoint.GetServers);
		} else if (level == 2) {
			resetList(selectedServer.getName());
			String[] extra = {selectedServer.getGuid()};
			startBatch(ApiEndpoint.GetComponents, extra);
		} else if (level == 3) {
			resetList(selectedComponent.getName());
			String[] extra = {selectedComponent.getGuid()};
			startBatch(ApiEndpoint.GetChannels, extra);
		}
	}
	
	/**
	 * Called from onActivityCreated, after onCreateView has set rootView, so the lookups below
	 * have a view to search. The empty-list label starts hidden, and refreshList switches it on
	 * and off.
	 */
	private void initViews() {		
		TheApp.applyOrientation(getActivity());

		Logger.log(TAG, "############ onCreate()");
		emptyView = (TextView) rootView.findViewById(R.id.txEmptyList);
		emptyView.setText(R.string.EmptyCameraList);
		emptyView.setVisibility(View.GONE);
		listView = (ListView) rootView.findViewById(R.id.DeviceListView);
	}

	/**
	 * Given to each SelectableAdapter. It reads the row's payload from the clicked view's tag and
	 * moves one level deeper; at level 3 a click does nothing.
	 */
	View.OnClickListener itemTagClickListener = new View.OnClickListener() {
		public void onClick(View clickedView) {
			clickedView.getTag();

            if (level == 1) {
	            // The tag is cast by level, a ContentInfo at level 1 and a ComponentInfo at level
	            // 2; a tag of any other type throws ClassCastException.
	            selectedServer = (ContentInfo) clickedView.getTag();
	            level = 2;
            	
				resetList(selectedServer.getName());

	            String[] extra = {selectedServer.getGuid()};
	            startBatch(ApiEndpoint.GetComponents, extra);
            } else if (level == 2) {
            	selectedComponent = (ComponentInfo) clickedView.getTag();
	            // level is raised before the request starts, so handleResponse and refreshList
	            // treat the coming reply as level 3.
	            level = 3;
            
				resetList(selectedComponent.getName());
				
				// The channel request carries two values in this order: the component guid, then
				// the user guid from AppSession.
				String[] extra = {selectedComponent.getGuid(), AppSession.getInstance().getUserGuid()};
	            startBatch(ApiEndpoint.GetChannelsComponent, extra);
            }
		}
	};
	
	/**
	 * Sets the title through callback, then replaces items and the adapter with fresh ones. Rows
	 * from the previous level vanish at once, and refreshList can append new rows when the reply
	 * comes. Single-choice mode and itemClickListener are attached again on every call.
	 */
	private void resetList(String title) {
		callback.setTitle(title);

		adapter = null;
		listView.removeAllViewsInLayout();
		items = new ArrayList<>();
		adapter = new SelectableAdapter(getActivity(), R.layout.devicelist_row, items, itemTagClickListener);

		listView.setAdapter(adapter);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.setOnItemClickListener(itemClickListener);
	}
	
	/**
	 * Dispatches on msg.what. 10002 is the message posted at the end of the channel-info branch,
	 * with the type in arg1 and the model name in obj. Any other message carries a ServiceResult
	 * in obj, where arg1 of 1 means success and 0 means failure, and result.target picks the
	 * branch.
	 */
	private void handleResponse(android.os.Message msg) {
		if (msg.what == 10002) {
			int type = msg.arg1;
			String modelName = (String) msg.obj;
			
			callback.onSelectionResult(cameras, type, modelName);
		}		
		else {
			ServiceResult result = (ServiceResult) msg.obj;
			
			if (msg.arg1 == 1) {
				// Unknown targets match no branch and the reply is ignored.
				if (result.target.equals(ApiEndpoint.GetServers)) {
					ArrayList<DeviceServerModel> serverModels = (ArrayList<DeviceServerModel>) result.data;
					
					if(servers != null) {
						servers.clear();
						servers = null;
					}
					servers = new ArrayList<>();
					
					for (DeviceServerModel s : serverModels) {
						// Only models whose type is 4097 become entries; all others are skipped.
						if (s.type == 4097) {							
							ContentInfo item = new ContentInfo(s.createTime, s.guid, s.type, s.name);
							servers.add(item);
						}
					}

					// Sorts ascending by getSortKey using explicit comparisons rather than
					// subtraction, so large keys cannot overflow into the wrong sign. Because
					// Collections.sort is stable, equal keys keep their reply order.
					Collections.sort(servers, new Comparator<ContentInfo>() {
			            @Override
			            public int compare(ContentInfo e1, ContentInfo e2) {
							if(e1.getSortKey() < e2.getSortKey()) {
								return -1;
							} else if(e1.getSortKey() > e2.getSortKey()) {
								return 1;
							}

			                return 0;
			            }
			        });
			        
					// Listed in the sorted order of the login's AppSession servers, whose positions
					// ItemData.setIndex refers to; that list keeps their addresses and availability.
					refreshList();
				} else if (result.target.equals(ApiEndpoint.GetComponents)) {
					// Same rebuild as the server branch, keeping only models of type 4104.
					ArrayList<DeviceModel> deviceModels = (ArrayList<DeviceModel>) result.data;
					
					if(components != null) {
						components.clear();
						components = null;
					}
					components = new ArrayList<>();

					for (DeviceModel d : deviceModels) {
						if (d.type == 4104) {
			
							ComponentInfo component = new ComponentInfo(d.createTime, d.guid, d.type, d.name);
							components.add(component);
						}
					}

					Collections.sort(components, new Comparator<ComponentInfo>() {
						@Override
						public int compare(ComponentInfo t1, ComponentInfo t2) {
							if(t1.getSortKey() < t2.getSortKey()) {
								return -1;
							} else if(t1.getSortKey() > t2.getSortKey()) {
								return 1;
							}

							return 0;
						}
					});
					refreshList();
				} else if (result.target.equals(ApiEndpoint.GetChannels)) {
					// This reply is a plain list of ChannelModel, while the GetChannelsComponent
					// reply below wraps its entries in the content field.
					ArrayList<ChannelModel> channelModels = (ArrayList<ChannelModel>) result.data;
					
					if(channels != null) {
						channels.clear();
						channels = null;
					}
					channels = new ArrayList<>();

					for (ChannelModel c : channelModels) {
						if (c.type == 8192) {							
							// ChannelInfo takes the name first and the creation time last, a
							// different argument order from ContentInfo and ComponentInfo.
							ChannelInfo channel = new ChannelInfo(c.name, c.type, c.guid, c.createTime);
							channels.add(channel);
						}
					}

					Collections.sort(channels, new Comparator<ChannelInfo>() {
						@Override
						public int compare(ChannelInfo t1, ChannelInfo t2) {
							if(t1.getSortKey() < t2.getSortKey()) {
								return -1;
							} else if(t1.getSortKey() > t2.getSortKey()) {
								return 1;
							}
							return 0;
						}
					});
					refreshList();
				} else if (result.target.equals(ApiEndpoint.GetChannelsComponent)) {
					ComponentChannelModel componentChannels = (ComponentChannelModel) result.data;
					
					if(channels != null) {
						channels.clear();
						channels = null;
					}
					channels = new ArrayList<>();

					for (SimpleContentModel c : componentChannels.content) {
						if (c.type == 8192) {							
							ChannelInfo channel = new ChannelInfo(c.name, c.type, c.guid, c.createTime);
							channels.add(channel);
						}
					}

					Collections.sort(channels, new Comparator<ChannelInfo>() {
						@Override
						public int compare(ChannelInfo t1, ChannelInfo t2) {
							if(t1.getSortKey() < t2.getSortKey()) {
								return -1;
							} else if(t1.getSortKey() > t2.getSortKey()) {
								return 1;
							}

							return 0;
						}
					});				
					refreshList();
				} else if (result.target.equals(ApiEndpoint.GetServerInfo)) {
					// loadedFlagsLock guards loadedFlags. msg.arg2 is a server index and must be within
					// both loadedFlags and the saved server list.
					synchronized (loadedFlagsLock) {
						// The current index is marked before the scan below, so the scan counts
						// this reply.
						loadedFlags[msg.arg2] = true;
						ServerInfoModel si = (ServerInfoModel) result.data;
						ContentInfo item = AppSession.getServers().get(msg.arg2);

						boolean successAll = true;
						
						// Stops at the first entry that is still false, so successAll stays true
						// only when every index has been marked.
						for(int i = 0, length = loadedFlags.length ; i < length ; ++i) {
							
							if(!loadedFlags[i]) {
								successAll = false;
								break;
							}
						}
					}
				} else if (result.target.equals(ApiEndpoint.GetChannelInfo)) {
					// Copies every field of the reply, including the nested networkInfo,
					// addressList, portList and profile objects; any of these being null makes
					// this call throw NullPointerException.
					ContentModel info = (ContentModel) result.data;
					
					ItemData item = new ItemData(
						info.name,
						info.type,
						info.guid,
						info.createTime,
						CommonUtils.toFlags(info.capability),
						info.name2,
						info.ordering,
						info.disable,
						info.audioOn,
						info.covert,
						info.videoOn,
						info.ptzCap,
						info.recorderType,
						info.networkInfo.addressType,
						info.networkInfo.ddnsID,

						info.networkInfo.addressList.http,
						info.networkInfo.addressList.tcp,
						info.networkInfo.addressList.wan,

						info.networkInfo.portList.httpPort,
						info.networkInfo.portList.tcpPort,
						info.networkInfo.portList.wanPort,

						info.profile.high,
						info.profile.medium,
						info.profile.low,
						info.componentGuid,
						info.networkInfo.modelName,
						info.serverGuid);

					item.splitFlags(1);
					
					boolean found = false;
					
					// Finds the position of the camera's server by matching the server guid against
					// each server guid. -1 means no server matched.
					for(int i = 0 ; i < AppSession.getServers().size() ; ++i) {
						if(item.getServerGuid().equals(AppSession.getServers().get(i).getGuid())) {
							item.setIndex(i);
							found = true;
							break;
						}
					}
					if(!found) {
						item.setIndex(-1);
					}
					
					// A new list is made each time, so only the most recently picked camera is
					// reported.
					cameras = new ArrayList<>();
					cameras.add(item);
					
					// Posts the result through the same handler instead of calling callback
					// directly, so handleResponse then takes the 10002 branch. A new Message is
					// built because msg is still being dispatched. The 3 in arg1 arrives as type 3
					// in onSelectionResult.
					msg = new Message();
					msg.what = 10002;
					msg.arg1 = 3;
					msg.obj = info.networkInfo.modelName;
					handler.sendMessage(msg);
					return;
				}
			} else if (msg.arg1 == 0) {
				// DEVICE_NG is kept when no ResultCode tag matches the error code.
				ResultCode code = ResultCode.DEVICE_NG;
				String message = "";

				if (result.data instanceof NetManagerErrorModel) {
					NetManagerErrorModel err = (NetManagerErrorModel) result.data;

					// Checks the ResultCode values in order, and the first whose matchesTag
					// accepts err.code wins.
					for (ResultCode item : ResultCode.values()) {
						if (item.matchesTag(err.code)) {
							code = item;
							break;
						}
					}

					message = getString(code.getMessageId());
				} else if (result.data instanceof ResultCode) {
					code = (ResultCode) result.data;    // SSM 자체 에러
					showResourceMessage(code.getMessageId());
					return;
				} else {
					// Any other failure payload gets a text naming the endpoint, for example FAIL
					// : GetServers.
					message = "FAIL : " + result.target.name();
				}
				
				showMessage(message);
			}
		}
	}
	
	/**
	 * Holds the fragment only weakly, so queued messages do not keep a destroyed fragment alive;
	 * once it has been collected, messages are dropped without effect.
	 */
	private static class MessageHandler extends android.os.Handler {
		private final WeakReference<DeviceListFragment> fragmentRef;

		public MessageHandler(DeviceListFragment fragment) {
			fragmentRef = new WeakReference<>(fragment);
		}
		
		@Override
		public void handleMessage(android.os.Message msg) {
			DeviceListFragment fragment = fragmentRef.get();
			
			if (fragment != null) {
				fragment.handleResponse(msg);
			}
		}
	}	

	/**
	 * Appends one RowItem to items for each entry of the list that matches level, with the info
	 * object as payload so the click handlers can get it back. Rows at levels 1 and 2 are
	 * clickable, and channel rows at level 3 are not. Afterwards the empty label is shown exactly
	 * when items is empty.
	 */
	private void refreshList() {
		if (level == 1) {
			if (servers != null && servers.size() > 0) {
				for (ContentInfo server : servers) {
					RowItem row = new RowItem();
					row.setChecked(false);
					row.setText(server.getName());
					row.setPayload(server);
					row.setIconRes(R.drawable.icon_server);
					row.setTextColor(R.color.white_default);
					row.setClickable(true);
					items.add(row);
					adapter.notifyDataSetChanged();
				}
			}
		} else if (level == 2) {
			if (components != null && components.size() > 0) {
				for (ComponentInfo component : components) {
					RowItem row = new RowItem();
					row.setChecked(false);
					row.setText(component.getName());
					row.setPayload(component);
					row.setIconRes(R.drawable.icon_dvr);
					row.setTextColor(R.color.white_default);
					row.setClickable(true);
					items.add(row);
					adapter.notifyDataSetChanged();
				}
			}
		} else if (level == 3) {
			if (channels != null && channels.size() > 0) {
				for (ChannelInfo channel : channels) {
					RowItem row = new RowItem();
					row.setChecked(false);
					row.setText(channel.getName());
					row.setPayload(channel);
					row.setIconRes(R.drawable.icon_cam);
					row.setTextColor(R.color.white_default);
					row.setClickable(false);
					items.add(row);
					adapter.notifyDataSetChanged();
				}
			}
		}
		
		if (items.size() <= 0) {
			emptyView.setVisibility(View.VISIBLE);
		} else {
			emptyView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Behaves by the hosting activity. In SearchListActivity a tap drills down the same way
	 * itemTagClickListener does. In LiveListActivity only a ChannelInfo payload starts a
	 * GetChannelInfo request keyed by its getKey value, and other hosts ignore taps.
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if(getActivity().getClass() == SearchListActivity.class) {
				// position indexes items directly, which holds because the adapter is built over
				// that same list.
				Object item = ((RowItem) items.get(position)).getPayload();
				
				if (level == 1) {
					selectedServer = (ContentInfo) item;
		            level = 2;
	            	
					resetList(selectedServer.getName());
	
		            String[] extra = {selectedServer.getGuid()};
		            startBatch(ApiEndpoint.GetComponents, extra);
	            } else if (level == 2) {
	            	selectedComponent = (ComponentInfo) item;
		            level = 3;
	            
					resetList(selectedComponent.getName());
					
					String[] extra = {selectedComponent.getGuid(), AppSession.getInstance().getUserGuid()};
		            startBatch(ApiEndpoint.GetChannelsComponent, extra);
	            }
			} else if(getActivity().getClass() == LiveListActivity.class) {
				Object item = ((RowItem) items.get(position)).getPayload();
				
				if(!(item instanceof SiteItem)) {
					if(item instanceof ChannelInfo) {
						selectedChannel = (ChannelInfo) item;
						
            			String[] extra = {selectedChannel.getKey()};
                        startBatch(ApiEndpoint.GetChannelInfo, extra);
					}
				}
			}            
		}
	};

	@Override
	public void onComplete() {
		Logger.log(TAG, "onBackPressed()");

        if (level == 1) {
            callback.goBack();
        } else if (level == 2) {
        	resetList(getString(R.string.Site_List));
        	level = 1;
            startPlainRequest(ApiEndpoint.GetServers);
        } else if (level == 3) {
        	resetList(selectedServer.getName());
			level = 2;
            String[] extra = {selectedServer.getGuid()};
            startBatch(ApiEndpoint.GetComponents, extra);
        }
	}
	
	/**
	 * The host supplies this through setCallback before the fragment resumes, since onResume
	 * reaches callback.setTitle through resetList.
	 */
	public interface DeviceListCallback {
		void goBack();
		void setTitle(String title);
		void onSelectionResult(ArrayList<ItemData> cameras, int type, String modelName);
	}
	
	public void setCallback(final DeviceListCallback callback) {
		this.callback = callback;
	}
}
