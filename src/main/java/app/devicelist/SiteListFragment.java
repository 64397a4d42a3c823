package app.devicelist;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import app.api.ApiEndpoint;
import app.base.BaseFragment;
import app.net.HttpRequestThread;
import app.result.ServiceResult;

import com.garmelin.ssm.common.AppSession;
import com.garmelin.ssm.common.CompletionCallback;
import com.garmelin.ssm.common.ContentInfo;
import com.garmelin.ssm.common.ItemData;
import com.garmelin.ssm.common.RowItem;
import com.garmelin.ssm.common.SelectableAdapter;
import com.garmelin.ssm.common.SiteItem;
import com.garmelin.ssm.net.resModel.ChannelOrderingModel;
import com.garmelin.ssm.net.resModel.ComponentChannelModel;
import com.garmelin.ssm.net.resModel.ComponentInfoModel;
import com.garmelin.ssm.net.resModel.ContentModel;
import com.garmelin.ssm.net.resModel.NetManagerErrorModel;
import com.garmelin.ssm.net.resModel.SimpleContentModel;
import com.garmelin.ssm.net.resModel.SiteModel;
import com.garmelin.ssm.search.WeekSchedule;
import com.garmelin.ssm21.R;
import com.garmelin.ssm21.TheApp;
import com.samsung.techwin.ssm.control.ResultCode;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import app.util.Logger;
import app.common.CommonUtils;

public class SiteListFragment extends BaseFragment implements CompletionCallback {
    private static final String TAG;

    private SiteListCallback listener;
    private View rootView;
    private ListView listView = null;

    private BaseAdapter adapter = null;
    private ArrayList<SiteItem> siteList = null;
    private ArrayList<ItemData> channelList = null;
    private HashMap<String, ArrayList<ItemData>> channelMap = null;
    private ArrayList<SiteItem> rootSites = null;
    private ArrayList<ItemData> allChannels = null;
    private ArrayList<Object> items = null;
    private TextView emptyText;
    private int depth = 0;
    /**
     * This holds one entry per level descended, so its size stays equal to depth. Entry depth-1 is
     * the site currently shown.
     */
    private ArrayList<SiteItem> siteHistory = new ArrayList();
    private ArrayList<ItemData> selectedChannels = null;
    // 0: browsing the site tree, 1 or more: collecting every channel below a selected site
    private int loadState = 0;
    private int mode = 1;
    // One flag per outstanding request, set once its response has arrived
    private boolean[] pending2;
    private final MessageHandler handler7 = new MessageHandler(this);

    static {
        TAG = SiteListFragment.class.getName();
    }

    public void setListener(SiteListCallback listener) {
        this.listener = listener;
    }

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Object obj = v.getTag();
            if (obj instanceof SiteItem) {
                SiteItem selectedItem = (SiteItem) obj;
                // The adapter's click listener descends into a site whatever the mode or
                // permissions, and grows depth and siteHistory together.
                int i = depth;
                depth = i + 1;
                siteHistory.add(selectedItem);
                showSiteList(selectedItem.getName());
                showProgress();
                String[] param = new String[1];
                param[0] = selectedItem.getGuid();
                startBatch(ApiEndpoint.GetChildSiteList, param);
            }
        }
    };

    // Returns the given root site followed by all of its descendants
    private ArrayList<SiteItem> collectChildSites(ArrayList<SiteItem> items, SiteItem root) {
        ArrayList<SiteItem> list = new ArrayList();
        list.add(root);
        for (int i = 0; i < items.size(); i++) {
            if (root.getGuid().equals(((SiteItem) items.get(i)).getParentGuid())) {
                list.addAll(collectChildSites(items, items.get(i)));
            }
        }
        return list;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initViews();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.info(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // A SetMode of 1 gives mode 1. Any other value, including a missing key read as 0,
            // gives mode 2. Without arguments, mode stays 1.
            this.mode = args.getInt("SetMode", 0) != 1 ? 2 : 1;
        }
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
        // The handler is registered again on every resume so responses reach this fragment.
        // loadState is reset so that any replies from an unfinished subtree collection are treated
        // as browsing.
        setHandler(handler7);
        this.loadState = 0;
        // Depth 0 reloads from the account's root site and empties the history. A deeper level
        // reloads the last visited site, siteHistory[depth-1], keeping the history.
        if (this.depth == 0) {
            showProgress();
            showSiteList(getString(R.string.Site_List));
            String[] param = new String[1];
            param[0] = AppSession.getUserInfo().getRootSiteGuid();
            startBatch(ApiEndpoint.GetChildSiteList, param);
            this.siteHistory.clear();
        } else if (this.depth > 0) {
            showProgress();
            showSiteList(siteHistory.get(depth - 1).getName());
            String[] param = new String[1];
            param[0] = siteHistory.get(depth - 1).getGuid();
            startBatch(ApiEndpoint.GetChildSiteList, param);
        }
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Object selItem = ((RowItem) items.get(position)).getPayload();
            int i;
            // In mode 1 without live permission, taps on rows do nothing. Such site rows are drawn
            // gray by populateList.
            if (mode == 1 && AppSession.getUserInfo().hasPermission(65536)) {
                if (selectedChannels != null) {
                    selectedChannels.clear();
                    selectedChannels = null;
                }
                selectedChannels = new ArrayList();
                if (selItem instanceof SiteItem) {
                    showProgress();
                    if (rootSites != null) {
                        rootSites.clear();
                        rootSites = null;
                    }
                    rootSites = new ArrayList();
                    if (allChannels != null) {
                        allChannels.clear();
                        allChannels = null;
                    }
                    allChannels = new ArrayList();
                    if (channelMap != null) {
                        channelMap.clear();
                        channelMap = null;
                    }
                    channelMap = new HashMap();
                    // The tapped site becomes rootSites[0], the seed for collectChildSites once
                    // the full site list arrives.
                    rootSites.add((SiteItem) selItem);
                    loadState = 1;
                    String[] param = new String[1];
                    param[0] = ((SiteItem) selItem).getGuid();
                    startBatch(ApiEndpoint.GetAllSiteList, param);
                } else if (selItem instanceof ItemData) {
                    ItemData thisItem = (ItemData) selItem;
                    // A server index of -1 means no known server, so the tap is ignored. The
                    // channel is also ignored while its server is unavailable.
                    if (thisItem.getIndex() != -1) {
                        if (((ContentInfo) AppSession.getServers().get(thisItem.getIndex()))
                                .isEnabled()) {
                            selectedChannels.add(thisItem);
                            listener.onChannelsSelected(selectedChannels, 3, ((SiteItem) siteHistory.get(depth - 1))
                                    .getName());
                        }
                    }
                }
            } else if (mode == 2) {
                if (selItem instanceof SiteItem) {
                    showProgress();
                    SiteItem selectedItem = (SiteItem) selItem;
                    // Mode 2 descends on a site tap, keeping depth and siteHistory in step like
                    // the click listener does.
                    i = depth;
                    depth = i + 1;
                    siteHistory.add(selectedItem);
                    showSiteList(selectedItem.getName());
                    String[] param = new String[1];
                    param[0] = selectedItem.getGuid();
                    startBatch(ApiEndpoint.GetChildSiteList, param);
                } else if (selItem instanceof ItemData && AppSession.getUserInfo().hasPermission(131072)) {
                    ItemData thisItem = (ItemData) selItem;
                    if (thisItem.getIndex() != -1) {
                        if (((ContentInfo) AppSession.getServers().get(thisItem.getIndex()))
                                .isEnabled()) {
                            ArrayList<ItemData> list = new ArrayList();
                            list.add(thisItem);
                            listener.onChannelsSelected(list, -1, ((SiteItem) siteHistory.get(depth - 1))
                                    .getName());
                        }
                    }
                }
            }
        }
    };

    public interface SiteListCallback {
        void onTopLevelBack();

        void onTitleChanged(String title);

        void onChannelsSelected(ArrayList<ItemData> channels, int type, String siteName);
    }

    /**
     * The weak reference keeps queued messages from holding the fragment in memory. Messages that
     * arrive after it has been collected are dropped.
     */
    private static class MessageHandler extends Handler {
        private final WeakReference<SiteListFragment> fragment;

        public MessageHandler(SiteListFragment fragment) {
            this.fragment = new WeakReference(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            SiteListFragment fragment = (SiteListFragment) this.fragment.get();
            if (fragment != null) {
                fragment.onResponse(msg);
            }
        }
    }

    private void onResponse(Message msg) {
        boolean bComplete;
        String params;
        String params0;
        int i;
        ServiceResult response = (ServiceResult) msg.obj;
        if (msg.arg1 == 1) {
            if (response.target.equals(ApiEndpoint.GetAllSiteList)) {
                ArrayList<SiteItem> siteItems = new ArrayList();
                for (SiteModel siteModel : (ArrayList<SiteModel>) response.data) {
                    // Only site models of type 1 are kept for the subtree walk.
                    if (siteModel.type == 1) {
                        siteItems.add(new SiteItem(siteModel.createTime, siteModel.guid, siteModel.type, siteModel.parentGuid, siteModel.domainGuid, siteModel.name));
                    }
                }
                Collections.sort(siteItems, new Comparator<SiteItem>() {
                    @Override
                    public int compare(SiteItem arg0, SiteItem arg1) {
                        return arg0.getName().compareTo(arg1.getName());
                    }
                });
                // Before this, rootSites holds only the tapped site at index 0, set by the item
                // click. Afterwards it holds that site and all its type 1 descendants, with the
                // tapped site still at index 0, whose name is later passed to the listener.
                this.rootSites = collectChildSites(siteItems, this.rootSites.get(0));
                // There is one flag and one GetChannelsForSite request per site in the subtree.
                // The loop index goes out as the request tag and comes back as response.code. A
                // site with two children gives three requests, tagged 0, 1 and 2.
                this.pending2 = new boolean[this.rootSites.size()];
                for (i = 0; i < this.rootSites.size(); i++) {
                    this.pending2[i] = false;
                    // Each request carries the site guid followed by the user guid.
                    String[] param = new String[]{this.rootSites.get(i).getGuid(), AppSession.getUserInfo().getUserGuid()};
                    new HttpRequestThread(this.handler7, AppSession.getServerInfo(), ApiEndpoint.GetChannelsForSite, param, i).start();
                }
            } else if (response.target.equals(ApiEndpoint.GetChildSiteList)) {
                ArrayList<SiteModel> resSiteList = (ArrayList<SiteModel>) response.data;
                if (this.siteList != null) {
                    this.siteList.clear();
                    this.siteList = null;
                }
                this.siteList = new ArrayList();
                for (SiteModel model : resSiteList) {
                    // Only type 1 site models are listed, sorted by name with String.compareTo, so
                    // the order is case-sensitive.
                    if (model.type == 1) {
                        this.siteList.add(new SiteItem(model.createTime, model.guid, model.type, model.parentGuid, model.domainGuid, model.name));
                    }
                }
                Collections.sort(this.siteList, new Comparator<SiteItem>() {
                    @Override
                    public int compare(SiteItem arg0, SiteItem arg1) {
                        return arg0.getName().compareTo(arg1.getName());
                    }
                });
                // At depth 0 only child sites are listed. Deeper levels also request the channels
                // of the current site, siteHistory[depth-1], with tag 0 and a single pending slot.
                // While collecting, this reply changes siteList but starts nothing.
                if (this.loadState == 0) {
                    i = this.depth;
                    if (i == 0) {
                        populateList();
                    } else if (i > 0) {
                        this.pending2 = new boolean[1];
                        this.pending2[0] = false;
                        params = this.siteHistory.get(i - 1).getGuid();
                        params0 = AppSession.getUserInfo().getUserGuid();
                        String[] s = new String[2];
                        s[0] = params;
                        s[1] = params0;
                        startBatchAt(ApiEndpoint.GetChannelsForSite, s, 0);
                    }
                }
            } else if (response.target.equals(ApiEndpoint.GetChannelsForSite)) {
                synchronized (this.lock) {
                    i = response.code;
                    // response.code carries the index that was passed with the request, here the
                    // position of the site in rootSites. That same index is used for pending2 and
                    // for the channelMap key. The flag is set before the completeness scan, so the
                    // last response to arrive, whatever its position, is the one that moves on to
                    // the next step.
                    this.pending2[i] = true;
                    ComponentChannelModel componentChannel = (ComponentChannelModel) response.data;
                    if (this.loadState == 0) {
                        if (this.channelList != null) {
                            this.channelList.clear();
                            this.channelList = null;
                        }
                        this.channelList = new ArrayList();
                        for (SimpleContentModel con : componentChannel.content) {
                            // Only content entries of type 8192 are kept. The rest of the reply is
                            // ignored.
                            if (con.type == 8192) {
                                this.channelList.add(new ItemData(con.name, con.type, con.guid, con.createTime));
                            }
                        }
                        Collections.sort(this.channelList, new Comparator<ItemData>() {
                            @Override
                            public int compare(ItemData lhs, ItemData rhs) {
                                return lhs.getName().compareTo(rhs.getName());
                            }
                        });
                    } else if (this.loadState >= 1) {
                        ArrayList<ItemData> tempList = new ArrayList();
                        for (SimpleContentModel con2 : componentChannel.content) {
                            if (con2.type == 8192) {
                                tempList.add(new ItemData(con2.name, con2.type, con2.guid, con2.createTime));
                            }
                        }
                        Collections.sort(tempList, new Comparator<ItemData>() {
                            @Override
                            public int compare(ItemData lhs, ItemData rhs) {
                                return lhs.getName().compareTo(rhs.getName());
                            }
                        });
                        Logger.debug(TAG, new StringBuilder(String.valueOf(this.rootSites.get(i)
                                .getName())).append(" : ").append(this.rootSites.get(i).getGuid()).toString());
                        this.channelMap.put("" + i, tempList);
                    }
                    bComplete = true;
                    for (boolean done : this.pending2) {
                        if (!done) {
                            bComplete = false;
                            break;
                        }
                    }
                    if (bComplete) {
                        StringBuilder sb;
                        if (this.loadState == 0) {
                            // With no channels at this site, only the child sites are listed, and
                            // GetChannelsInfo is not requested.
                            if (this.channelList.size() <= 0) {
                                populateList();
                                hideProgress();
                                return;
                            }
                            sb = new StringBuilder("[");
                            for (i = 0; i < this.channelList.size(); i++) {
                                sb.append("\"");
                                sb.append(this.channelList.get(i).getKey());
                                sb.append("\",");
                            }
                            // The size check above guarantees at least one entry, so deleteCharAt
                            // only ever strips the trailing comma and never the opening bracket.
                            // Two guids a and b give ["a","b"].
                            params = sb.deleteCharAt(sb.length() - 1).append("]").toString();
                            Logger.debug(TAG, new StringBuilder("data = ").append(params).toString());
                            startRequestTagged(ApiEndpoint.GetChannelsInfo, params);
                        } else if (this.loadState < 1) {
                            return;
                        } else {
                            // This walks keys "0" up to size-1, one per site in rootSites (a
                            // failed site holds an empty list), so allChannels ends up grouped by
                            // site in tree order. allChannels is only added to by this walk, so
                            // its contents depend on it being fresh from the tap.
                            for (i = 0; i < this.channelMap.size(); i++) {
                                this.allChannels.addAll(this.channelMap.get("" + i));
                            }
                            // If the whole subtree has no channels, loadState drops back to 0 so
                            // that later responses are handled as browsing, and the empty camera
                            // list message is shown instead of calling the listener.
                            if (this.allChannels.size() <= 0) {
                                this.loadState = 0;
                                response.data = ResultCode.EMPTYCAMERALIST;
                                showError(response);
                                return;
                            }
                            sb = new StringBuilder("[");
                            for (i = 0; i < this.allChannels.size(); i++) {
                                sb.append("\"");
                                sb.append(this.allChannels.get(i).getKey());
                                sb.append("\",");
                            }
                            params = sb.deleteCharAt(sb.length() - 1).append("]").toString();
                            Logger.debug(TAG, new StringBuilder("data = ").append(params).toString());
                            startRequestTagged(ApiEndpoint.GetChannelsInfo, params);
                        }
                    }
                }
            } else if (response.target.equals(ApiEndpoint.GetChannelsOrdering)) {
                synchronized (this.lock) {
                    i = response.code;
                    this.pending2[i] = true;
                    ArrayList<ChannelOrderingModel> channelOrderList = (ArrayList) response.data;
                    if (this.loadState == 0) {
                        if (this.channelList != null) {
                            this.channelList.clear();
                            this.channelList = null;
                        }
                        this.channelList = new ArrayList();
                        for (ChannelOrderingModel item : channelOrderList) {
                            this.channelList.add(new ItemData(item.component_id, item.ordering_num));
                        }
                        // This sorts ascending by ordering number, returning -1, 0 or 1. Comparing
                        // instead of subtracting keeps the sign correct even when the two numbers
                        // are far apart.
                        Collections.sort(this.channelList, new Comparator<ItemData>() {
                            @Override
                            public int compare(ItemData lhs, ItemData rhs) {
                                int i;
                                int i2 = 0;
                                if (lhs.getOrdering() < rhs.getOrdering()) {
                                    i = -1;
                                } else {
                                    i = 0;
                                }
                                if (lhs.getOrdering() > rhs.getOrdering()) {
                                    i2 = 1;
                                }
                                return i + i2;
                            }
                        });
                    } else if (this.loadState >= 1) {
                        ArrayList<ItemData> tempList = new ArrayList();
                        for (ChannelOrderingModel item2 : channelOrderList) {
                            tempList.add(new ItemData(item2.component_id, item2.ordering_num));
                        }
                        Collections.sort(tempList, new Comparator<ItemData>() {
                            @Override
                            public int compare(ItemData lhs, ItemData rhs) {
                                int i;
                                int i2 = 0;
                                if (lhs.getOrdering() < rhs.getOrdering()) {
                                    i = -1;
                                } else {
                                    i = 0;
                                }
                                if (lhs.getOrdering() > rhs.getOrdering()) {
                                    i2 = 1;
                                }
                                return i + i2;
                            }
                        });
                        Logger.debug(TAG, new StringBuilder(String.valueOf(this.rootSites.get(i)
                                .getName())).append(" : ").append(this.rootSites.get(i).getGuid()).toString());
                        this.channelMap.put("" + i, tempList);
                    }
                    bComplete = true;
                    for (boolean done : this.pending2) {
                        if (!done) {
                            bComplete = false;
                            break;
                        }
                    }
                    if (bComplete) {
                        StringBuilder sb;
                        if (this.loadState == 0) {
                            if (this.channelList.size() <= 0) {
                                populateList();
                                hideProgress();
                                return;
                            }
                            sb = new StringBuilder("[");
                            for (i = 0; i < this.channelList.size(); i++) {
                                sb.append("\"");
                                sb.append(this.channelList.get(i).getKey());
                                sb.append("\",");
                            }
                            params = sb.deleteCharAt(sb.length() - 1).append("]").toString();
                            Logger.debug(TAG, new StringBuilder("data = ").append(params).toString());
                            startRequestTagged(ApiEndpoint.GetChannelsInfo, params);
                        } else if (this.loadState < 1) {
                            return;
                        } else {
                            for (i = 0; i < this.channelMap.size(); i++) {
                                this.allChannels.addAll(this.channelMap.get("" + i));
                            }
                            if (this.allChannels.size() <= 0) {
                                this.loadState = 0;
                                response.data = ResultCode.EMPTYCAMERALIST;
                                showError(response);
                                return;
                            }
                            sb = new StringBuilder("[");
                            for (i = 0; i < this.allChannels.size(); i++) {
                                sb.append("\"");
                                sb.append(this.allChannels.get(i).getKey());
                                sb.append("\",");
                            }
                            params = sb.deleteCharAt(sb.length() - 1).append("]").toString();
                            Logger.debug(TAG, new StringBuilder("data = ").append(params).toString());
                            startRequestTagged(ApiEndpoint.GetChannelsInfo, params);
                        }
                    }
                }
            } else if (response.target.equals(ApiEndpoint.GetChannelsInfo)) {
                synchronized (this.lock) {
                    ArrayList<ContentModel> channelListTemp = (ArrayList) response.data;
                    HashMap<String, ContentModel> channelInfo = new HashMap();
                    for (ContentModel content : channelListTemp) {
                        channelInfo.put(content.guid, content);
                    }
                    // An info reply with no entries at all is reported as an empty camera list,
                    // and nothing is removed from the lists.
                    if (channelInfo.size() > 0) {
                        ArrayList<ItemData> tmpChannelList2;
                        if (this.loadState == 0) {
                            tmpChannelList2 = this.channelList;
                        } else {
                            tmpChannelList2 = this.allChannels;
                        }
                        ArrayList<ItemData> deleteList = new ArrayList();
                        for (ItemData channel : tmpChannelList2) {
                            ContentModel channelItem = (ContentModel) channelInfo.get(channel.getKey());
                            // Channels to drop are gathered first and removed after the loop,
                            // because removing from tmpChannelList2 while iterating it would throw
                            // ConcurrentModificationException. A channel is dropped when the info
                            // reply lacks its guid, reports a type other than 8192, or is rejected
                            // by isVisible.
                            if (channelItem == null || channelItem.type != 8192) {
                                deleteList.add(channel);
                            } else {
                                // The capability flags are applied before isVisible is asked.
                                // Only channels that pass get the full field set, state 1 and a
                                // server index.
                                channel.setFlags(CommonUtils.toFlags(channelItem.capability));
                                if (channel.isVisible()) {
                                    channel.setAll(CommonUtils.toFlags(channelItem.capability), channelItem.type, channelItem.name, channelItem.name2, channelItem.ordering, channelItem.disable, channelItem.audioOn, channelItem.covert, channelItem.videoOn, channelItem.ptzCap, channelItem.recorderType, channelItem.networkInfo.addressType, channelItem.networkInfo.ddnsID, channelItem.networkInfo.addressList.http, channelItem.networkInfo.addressList.tcp, channelItem.networkInfo.addressList.wan, channelItem.networkInfo.portList.httpPort, channelItem.networkInfo.portList.tcpPort, channelItem.networkInfo.portList.wanPort, channelItem.profile.high, channelItem.profile.medium, channelItem.profile.low, channelItem.componentGuid, channelItem.networkInfo.modelName, channelItem.createTime, channelItem.serverGuid);
                                    channel.splitFlags(1);
                                    // Link the channel to the index of its server, or -1 if unknown
                                    int i3 = 0;
                                    boolean bContains = false;
                                    while (i3 < AppSession.getServers().size()) {
                                        if (channel.getServerGuid().equals(((ContentInfo) AppSession.getServers().get(i3)).getGuid())) {
                                            channel.setIndex(i3);
                                            bContains = true;
                                            // The first server with a matching guid wins, and the
                                            // index stored is its position in
                                            // AppSession.getServers().
                                            break;
                                        }
                                        i3++;
                                    }
                                    if (!bContains) {
                                        channel.setIndex(-1);
                                    }
                                } else {
                                    deleteList.add(channel);
                                }
                            }
                        }
                        i = 0;
                        while (i < deleteList.size()) {
                            tmpChannelList2.remove(deleteList.get(i));
                            i++;
                        }
                        // In mode 2 one GetComponentDetail request is made, for the component of
                        // the first remaining channel, tagged 0. pending2 is reset to a single
                        // slot so the completeness check waits only for that reply. With no
                        // channel left, only the child sites are listed.
                        if (this.mode == 2 && this.channelList.size() > 0) {
                            this.pending2 = new boolean[1];
                            this.pending2[0] = false;
                            params = this.channelList.get(0).getComponentGuid();
                            String[] s2 = new String[1];
                            s2[0] = params;
                            startBatchAt(ApiEndpoint.GetComponentDetail, s2, 0);
                        } else if (this.loadState == 0) {
                            populateList();
                        } else {
                            // In live mode, tapping a site hands every supported channel of the
                            // whole subtree to the listener as type 1, labelled with the tapped
                            // site's name.
                            this.selectedChannels.addAll(this.allChannels);
                            params = this.rootSites.get(0).getName();
                            hideProgress();
                            this.listener.onChannelsSelected(this.selectedChannels, 1, params);
                        }
                    } else {
                        response.data = ResultCode.EMPTYCAMERALIST;
                        showError(response);
                    }
                }
            } else if (response.target.equals(ApiEndpoint.GetComponentDetail)) {
                synchronized (this.lock) {
                    i = response.code;
                    this.pending2[i] = true;
                    ComponentInfoModel componentInfo = (ComponentInfoModel) response.data;
                    // Only index 0 is ever requested, so this is the first channel in channelList.
                    ItemData channelItem2 = this.channelList.get(i);
                    // A reply without a time zone leaves the channel's existing time zone
                    // untouched, and the list is still populated once every slot is done.
                    if (componentInfo.timeZone != null) {
                        channelItem2.setSearchResult(new WeekSchedule(componentInfo.timeZone.useDst, componentInfo.timeZone.startDst, componentInfo.timeZone.endDst, componentInfo.timeZone.gmt));
                    }
                    bComplete = true;
                    for (boolean done : this.pending2) {
                        if (!done) {
                            bComplete = false;
                            break;
                        }
                    }
                    if (bComplete) {
                        populateList();
                    }
                }
            }
        } else if (msg.arg1 == 0) {
            ResultCode responseCode = ResultCode.DEVICE_NG;
            Object o = response.data;
            if (response.target.equals(ApiEndpoint.GetChildSiteList)) {
                hideProgress();
                response.data = ResultCode.DEVICE_NG;
                showError(response);
            }
            if (response.target.equals(ApiEndpoint.GetChannelsForSite)) {
                int arrId = response.code;
                this.pending2[arrId] = true;
                // While browsing, a failed channel request hides the progress and shows DEVICE_NG.
                // While collecting, a failure marks its slot and gives its site no channels, and
                // once all slots are done the channels of the sites that answered are sent to
                // GetChannelsInfo with tag 0. If there are none, loadState returns to 0 and
                // DEVICE_NG is shown.
                if (this.loadState != 0) {
                    if (this.loadState < 1) {
                        return;
                    }
                    this.channelMap.put("" + arrId, new ArrayList<ItemData>());
                    boolean bComplete2 = true;
                    for (boolean done : this.pending2) {
                        if (!done) {
                            bComplete2 = false;
                            break;
                        }
                    }
                    StringBuilder sb1;
                    if (bComplete2) {
                        for (i = 0; i < this.channelMap.size(); i++) {
                            this.allChannels.addAll(this.channelMap.get("" + i));
                        }
                        if (this.allChannels.size() > 0) {
                            sb1 = new StringBuilder("[");
                            params0 = "[";
                            for (i = 0; i < this.allChannels.size(); i++) {
                                sb1.append("\"");
                                sb1.append(this.allChannels.get(i).getKey());
                                sb1.append("\",");
                                params0 = new StringBuilder(String.valueOf(params0)).append("\"").append(this.allChannels.get(i).getKey()).append("\",").toString();
                            }
                            sb1.deleteCharAt(sb1.length() - 1).append("]").toString();
                            params0 = new StringBuilder(String.valueOf(params0.substring(0, params0.length() - 1))).append("]").toString();
                            startRequestTaggedWith(ApiEndpoint.GetChannelsInfo, params0, 0);
                            return;
                        }
                        this.loadState = 0;
                        response.data = ResultCode.DEVICE_NG;
                    } else {
                        return;
                    }
                } else {
                    hideProgress();
                    response.data = ResultCode.DEVICE_NG;
                }
            } else if (response.target.equals(ApiEndpoint.GetComponentDetail)) {
                synchronized (this.lock) {
                    boolean bComplete3;
                    i = response.code;
                    this.pending2[i] = true;
                    // When a component detail request fails, the channel gets server index -1. It
                    // is then drawn gray in populateList and ignored when tapped, since both check
                    // for -1.
                    ItemData item = this.loadState == 0 ? (ItemData) this.channelList.get(i) : (ItemData) this.allChannels.get(i);
                    item.setIndex(-1);
                    bComplete = true;
                    for (boolean done : this.pending2) {
                        if (!done) {
                            bComplete = false;
                            break;
                        }
                    }
                    // While browsing, the error is shown only once every outstanding slot has
                    // reported. While collecting in mode 1, the channel is still added to the
                    // selection and the listener is called once all slots are done.
                    if (this.loadState == 0) {
                        if (bComplete) {
                            bComplete3 = true;
                            response.data = ResultCode.DEVICE_NG;
                        } else {
                            bComplete3 = false;
                        }
                        if (bComplete3) {
                            showError(response);
                        }
                    } else {
                        this.selectedChannels.add(item);
                        if (bComplete && this.mode == 1) {
                            bComplete3 = true;
                        } else {
                            bComplete3 = false;
                        }
                        if (bComplete3) {
                            params = this.rootSites.get(0).getName();
                            hideProgress();
                            this.listener.onChannelsSelected(this.selectedChannels, 1, params);
                        }
                    }
                    return;
                }
            }
            // Failures that did not return early above end here.
            showError(response);
        }
    }

    /**
     * A NetManagerErrorModel is mapped to the first ResultCode whose tag matches its code, falling
     * back to DEVICE_NG. A ResultCode body shows its own message resource. Anything else shows
     * "FAIL : " followed by the endpoint name.
     */
    private void showError(ServiceResult response) {
        hideProgress();
        String errorMsg = "";
        ResultCode errorCode = ResultCode.DEVICE_NG;
        Object body = response.data;
        if (body instanceof NetManagerErrorModel) {
            NetManagerErrorModel errorModel = (NetManagerErrorModel) body;
            for (ResultCode result : ResultCode.values()) {
                if (result.matchesTag(errorModel.code)) {
                    errorCode = result;
                    break;
                }
            }
            errorMsg = getString(errorCode.getMessageId());
        } else if (body instanceof ResultCode) {
            showResourceMessage(((ResultCode) body).getMessageId());
            return;
        } else {
            errorMsg = new StringBuilder("FAIL : ").append(response.target.name()).toString();
        }
        showMessage(errorMsg);
    }

    /**
     * The list is replaced with a new empty adapter before each request, so rows from the previous
     * level never mix with the new ones. Choice mode 1 is single choice.
     */
    private void showSiteList(String title) {
        this.listener.onTitleChanged(title);
        this.adapter = null;
        this.listView.removeAllViewsInLayout();
        this.items = new ArrayList();
        this.adapter = new SelectableAdapter(getActivity(), R.layout.devicelist_row, this.items, this.clickListener);
        this.listView.setAdapter(this.adapter);
        this.listView.setChoiceMode(1);
        this.listView.setOnItemClickListener(this.itemClickListener);
    }

    private void initViews() {
        TheApp.applyOrientation(getActivity());
        Logger.info(TAG, "############ onCreate()");
        this.emptyText = (TextView) this.rootView.findViewById(R.id.txEmptyList);
        this.emptyText.setText(R.string.EmptyCameraList);
        this.emptyText.setVisibility(8);
        this.listView = (ListView) this.rootView.findViewById(R.id.DeviceListView);
    }

    private void populateList() {
        int i;
        // Sites are listed first, then channels, and channels only below the top level. The
        // adapter is notified after every added row.
        if (this.siteList != null && this.siteList.size() > 0) {
            for (SiteItem siteItem : this.siteList) {
                RowItem row = new RowItem();
                row.setChecked(false);
                row.setText(siteItem.getName());
                row.setPayload(siteItem);
                row.setIconRes(R.drawable.icon_site);
                // Site rows are gray only in mode 1 without live permission.
                if (this.mode != 1 || (this.mode == 1 && AppSession.getUserInfo().hasPermission(65536))) {
                    row.setTextColor(R.color.white_default);
                } else {
                    row.setTextColor(R.color.gray_default);
                }
                row.setClickable(true);
                this.items.add(row);
                this.adapter.notifyDataSetChanged();
            }
        }
        if (this.depth > 0 && this.channelList != null && this.channelList.size() > 0) {
            for (ItemData channelInfo : this.channelList) {
                RowItem row2 = new RowItem();
                row2.setChecked(false);
                row2.setText(channelInfo.getName());
                row2.setPayload(channelInfo);
                row2.setIconRes(R.drawable.icon_cam);
                if (channelInfo.getIndex() == -1 || !((ContentInfo) AppSession.getServers().get(channelInfo.getIndex()))
                        .isEnabled()) {
                    i = 0;
                } else {
                    i = 1;
                }
                // A channel row is white only when its server is known and available and the
                // account has the permission for the current mode: live in mode 1, search in mode
                // 2.
                if (i != 0 && ((this.mode == 1 && AppSession.getUserInfo().hasPermission(65536)) || (this.mode == 2 && AppSession.getUserInfo().hasPermission(131072)))) {
                    row2.setTextColor(R.color.white_default);
                } else {
                    row2.setTextColor(R.color.gray_default);
                }
                row2.setClickable(false);
                this.items.add(row2);
                this.adapter.notifyDataSetChanged();
            }
        }
        // The empty text is shown (0, VISIBLE) only when neither sites nor channels were added,
        // and hidden (8, GONE) otherwise.
        if (this.items.size() <= 0) {
            this.emptyText.setVisibility(0);
        } else {
            this.emptyText.setVisibility(8);
        }
        hideProgress();
    }

    @Override
    public void onComplete() {
        String[] param;
        Logger.info(TAG, "onBackPressed()");
        // At the top level, back is passed to the listener. Otherwise the view moves up one level
        // and that level's child sites are requested again.
        if (this.depth <= 0) {
            this.listener.onTopLevelBack();
        } else {
            showProgress();
            // Going up from depth 1 returns to the account's root site, so the whole history is
            // cleared.
            if (this.depth == 1) {
                int i = this.depth;
                this.depth = i - 1;
                showSiteList(getString(R.string.Site_List));
                param = new String[1];
                param[0] = AppSession.getUserInfo().getRootSiteGuid();
                startBatch(ApiEndpoint.GetChildSiteList, param);
                this.siteHistory.clear();
            } else {
                int i2 = this.depth;
                this.depth = i2 - 1;
                showSiteList(this.siteHistory.get(this.depth - 1).getName());
                // After the decrement, index depth is the site being left, and depth-1 is its
                // parent, which is shown next. For example, depth 3 with history [A, B, C] becomes
                // depth 2: the title is B, C is removed, and B's children are requested.
                this.siteHistory.remove(this.depth);
                param = new String[1];
                param[0] = this.siteHistory.get(this.depth - 1).getGuid();
                startBatch(ApiEndpoint.GetChildSiteList, param);
            }
        }
    }
}
