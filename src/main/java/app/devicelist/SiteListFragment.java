/*
 * Shows a drill-down list of sites and their channels, loads each level from the server, and turns
 * taps into channel selections passed to a SiteListCallback. Every reply comes back as a Message
 * on MessageHandler and goes to onResponse, which starts the next request for that endpoint:
 * GetChildSiteList, then GetChannelsForSite, then GetChannelsInfo, and in mode 2 also
 * GetComponentDetail. Each chain ends in populateList, a listener call or an error message. depth
 * and siteHistory record the path into the tree, and onResume and onComplete use them to reload
 * the current or parent level. loadState separates browsing one level (0) from collecting every
 * channel below a tapped site (1), where GetAllSiteList expands the site into its subtree and each
 * site's reply is tracked in responded and channelMap.
 */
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

    /**
     * Must be set with setListener before the fragment resumes, because showSiteList and the
     * selection paths call it without a null check.
     */
    private SiteListCallback listener;
    private View rootView;
    private ListView listView = null;

    /**
     * The list view's adapter, rebuilt by showSiteList around a fresh items list each time a level
     * is shown.
     */
    private BaseAdapter adapter = null;
    /**
     * Child sites of the level being shown, keeping only models of type 1, sorted by name.
     */
    private ArrayList<SiteItem> siteList = null;
    /**
     * Channels of the current site while browsing (loadState 0), sorted by name and later filtered
     * by GetChannelsInfo.
     */
    private ArrayList<ItemData> channelList = null;
    /**
     * Channel lists per site while collecting, keyed by the site's position in rootSites written
     * as a decimal string, e.g. "0", "1", "2".
     */
    private HashMap<String, ArrayList<ItemData>> channelMap = null;
    /**
     * While collecting, the tapped site first, followed by its descendants once GetAllSiteList has
     * answered.
     */
    private ArrayList<SiteItem> rootSites = null;
    /**
     * While collecting, the channel lists from channelMap joined in key order, then filtered by
     * GetChannelsInfo.
     */
    private ArrayList<ItemData> allChannels = null;
    /**
     * Backing rows of SelectableAdapter; populateList adds RowItems here, and itemClickListener
     * reads the payload by list position.
     */
    private ArrayList<Object> items = null;
    private TextView emptyText;
    /**
     * Number of levels entered below the root site. siteHistory holds the same number of entries,
     * so siteHistory.get(depth - 1) is the site being shown.
     */
    private int depth = 0;
    private ArrayList<SiteItem> siteHistory = new ArrayList();
    /**
     * List handed to onChannelsSelected in mode 1; itemClickListener clears it and replaces it on
     * each permitted tap.
     */
    private ArrayList<ItemData> selectedChannels = null;
    // 0: browsing the site tree, 1 or more: collecting every channel below a selected site
    private int loadState = 0;
    /**
     * 1 or 2, chosen in onCreate; selects which permission is checked and what a tap on a row
     * does.
     */
    private int mode = 1;
    // One flag per outstanding request, set once its response has arrived
    private boolean[] responded;
    /**
     * One instance per fragment, registered through setHandler in onResume so replies are
     * dispatched to onResponse.
     */
    private final MessageHandler handler = new MessageHandler(this);

    static {
        TAG = SiteListFragment.class.getName();
    }

    public void setListener(SiteListCallback listener) {
        this.listener = listener;
    }

    /**
     * Given to SelectableAdapter; a view whose tag is a SiteItem descends into that site in the
     * same way as a site tap in mode 2, and any other tag is ignored.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Object obj = v.getTag();
            if (obj instanceof SiteItem) {
                SiteItem selectedItem = (SiteItem) obj;
                depth += 1;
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
            if (root.getGuid().equals(items.get(i).getParentGuid())) {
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
            // SetMode 1 gives mode 1, and any other value, including a missing key that defaults
            // to 0, gives mode 2. Without an arguments bundle, mode keeps its initial value 1.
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
        // The handler is registered before any request below is started, so their replies reach
        // onResponse.
        setHandler(handler);
        // Resuming always returns to browsing, so a collection cut short by a pause does not go on
        // under the reloaded level.
        this.loadState = 0;
        // At the root, the children of the user's root site are requested and the history is
        // emptied; deeper down, the current site's children are requested again from siteHistory.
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

    /**
     * Mode 1 with permission 65536: a site tap collects its whole subtree, and a channel tap
     * selects that one channel with type 3. Mode 2: a site tap descends into it, and a channel tap
     * with permission 131072 selects it with type -1. Any other case ignores the tap.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Object payload = ((RowItem) items.get(position)).getPayload();
            if (mode == 1 && AppSession.getUserInfo().hasPermission(65536)) {
                // The previous list is emptied before it is replaced, which also empties it for
                // any receiver still holding it from an earlier onChannelsSelected call.
                if (selectedChannels != null) {
                    selectedChannels.clear();
                    selectedChannels = null;
                }
                selectedChannels = new ArrayList();
                if (payload instanceof SiteItem) {
                    showProgress();
                    // Every collection buffer is recreated, so nothing from an earlier collection
                    // reaches the new one.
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
                    // rootSites starts with the tapped site alone; the GetAllSiteList reply reads
                    // index 0 to build the subtree. loadState 1 makes the later replies fill
                    // channelMap instead of channelList.
                    rootSites.add((SiteItem) payload);
                    loadState = 1;
                    String[] param = new String[1];
                    param[0] = ((SiteItem) payload).getGuid();
                    startBatch(ApiEndpoint.GetAllSiteList, param);
                } else if (payload instanceof ItemData) {
                    ItemData thisItem = (ItemData) payload;
                    // The index is -1 when GetChannelsInfo found no server with the channel's
                    // guid, so only channels with a known, enabled server are selected.
                    if (thisItem.getIndex() != -1) {
                        if (AppSession.getServers().get(thisItem.getIndex()).isEnabled()) {
                            selectedChannels.add(thisItem);
                            // Channel rows are only listed when depth > 0, which makes depth - 1 a
                            // valid siteHistory index here; the name passed is that of the level
                            // being shown.
                            listener.onChannelsSelected(selectedChannels, 3, siteHistory.get(depth - 1).getName());
                        }
                    }
                }
            } else if (mode == 2) {
                // Descends one level: depth and siteHistory grow together, and the child list
                // request uses the tapped site's guid.
                if (payload instanceof SiteItem) {
                    showProgress();
                    SiteItem selectedItem = (SiteItem) payload;
                    depth += 1;
                    siteHistory.add(selectedItem);
                    showSiteList(selectedItem.getName());
                    String[] param = new String[1];
                    param[0] = selectedItem.getGuid();
                    startBatch(ApiEndpoint.GetChildSiteList, param);
                } else if (payload instanceof ItemData && AppSession.getUserInfo().hasPermission(131072)) {
                    ItemData thisItem = (ItemData) payload;
                    if (thisItem.getIndex() != -1) {
                        if (AppSession.getServers().get(thisItem.getIndex()).isEnabled()) {
                            // A new single-element list is sent each time, leaving
                            // selectedChannels untouched in mode 2.
                            ArrayList<ItemData> list = new ArrayList();
                            list.add(thisItem);
                            listener.onChannelsSelected(list, -1, siteHistory.get(depth - 1).getName());
                        }
                    }
                }
            }
        }
    };

    /**
     * onTopLevelBack comes from onComplete at depth 0 and onTitleChanged from showSiteList.
     * onChannelsSelected receives type 1 for a whole subtree, 3 for one channel in mode 1, and -1
     * for one channel in mode 2.
     */
    public interface SiteListCallback {
        void onTopLevelBack();

        void onTitleChanged(String title);

        void onChannelsSelected(ArrayList<ItemData> channels, int type, String siteName);
    }

    private static class MessageHandler extends Handler {
        /**
         * A weak reference does not keep the fragment reachable, so once the fragment has been
         * collected, messages still arriving are dropped by the null check.
         */
        private final WeakReference<SiteListFragment> fragmentRef;

        public MessageHandler(SiteListFragment fragment) {
            fragmentRef = new WeakReference(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            SiteListFragment fragment = fragmentRef.get();
            if (fragment != null) {
                fragment.onResponse(msg);
            }
        }
    }

    /**
     * arg1 1 marks a successful reply and arg1 0 a failed one. Within each case the branch follows
     * response.target, and for indexed requests response.code is the tag given when the request
     * was started.
     */
    private void onResponse(Message msg) {
        boolean complete;
        String params;
        String params0;
        int i;
        ServiceResult response = (ServiceResult) msg.obj;
        if (msg.arg1 == 1) {
            if (response.target.equals(ApiEndpoint.GetAllSiteList)) {
                ArrayList<SiteItem> siteItems = new ArrayList();
                // Only models of type 1 are kept, the same filter as for the child site list.
                for (SiteModel siteModel : (ArrayList<SiteModel>) response.data) {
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
                // rootSites.get(0) is still the tapped site stored by itemClickListener, and
                // collectChildSites keeps it first. Example: a subtree of three sites gives
                // responded of length 3 and three requests tagged 0, 1 and 2.
                this.rootSites = collectChildSites(siteItems, this.rootSites.get(0));
                this.responded = new boolean[this.rootSites.size()];
                for (i = 0; i < this.rootSites.size(); i++) {
                    this.responded[i] = false;
                    String[] param = new String[]{this.rootSites.get(i).getGuid(), AppSession.getUserInfo().getUserGuid()};
                    // The loop index is the tag, so each reply can find its site in rootSites and
                    // its slot in responded.
                    new HttpRequestThread(this.handler, AppSession.getServerInfo(), ApiEndpoint.GetChannelsForSite, param, i).start();
                }
            } else if (response.target.equals(ApiEndpoint.GetChildSiteList)) {
                ArrayList<SiteModel> resSiteList = (ArrayList<SiteModel>) response.data;
                // The old list is emptied before it is replaced, then rebuilt from type 1 models
                // and sorted by name.
                if (this.siteList != null) {
                    this.siteList.clear();
                    this.siteList = null;
                }
                this.siteList = new ArrayList();
                for (SiteModel model : resSiteList) {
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
                // Only while browsing: at the root only sites are listed, because no channels are
                // loaded there. Deeper down, the current site's channels are requested with a
                // single response slot tagged 0.
                if (this.loadState == 0) {
                    i = this.depth;
                    if (i == 0) {
                        populateList();
                    } else if (i > 0) {
                        this.responded = new boolean[1];
                        this.responded[0] = false;
                        params = this.siteHistory.get(i - 1).getGuid();
                        params0 = AppSession.getUserInfo().getUserGuid();
                        String[] param = new String[2];
                        param[0] = params;
                        param[1] = params0;
                        startBatchAt(ApiEndpoint.GetChannelsForSite, param, 0);
                    }
                }
            } else if (response.target.equals(ApiEndpoint.GetChannelsForSite)) {
                synchronized (this.lock) {
                    i = response.code;
                    // response.code carries the index that was passed with the request, here the
                    // position of the site in rootSites. That same index is used for responded and
                    // for the channelMap key. The flag is set before the completeness scan, so the
                    // last response to arrive, whatever its position, is the one that moves on to
                    // the next step.
                    this.responded[i] = true;
                    ComponentChannelModel componentChannel = (ComponentChannelModel) response.data;
                    // While browsing, channelList is replaced by the channels of type 8192, sorted
                    // by name.
                    if (this.loadState == 0) {
                        if (this.channelList != null) {
                            this.channelList.clear();
                            this.channelList = null;
                        }
                        this.channelList = new ArrayList();
                        for (SimpleContentModel con : componentChannel.content) {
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
                        // While collecting, the site's channels are sorted by name and stored
                        // under the site's index, so the key walk below restores the tree order.
                        ArrayList<ItemData> tempList = new ArrayList();
                        for (SimpleContentModel con : componentChannel.content) {
                            if (con.type == 8192) {
                                tempList.add(new ItemData(con.name, con.type, con.guid, con.createTime));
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
                    complete = true;
                    for (boolean done : this.responded) {
                        if (!done) {
                            complete = false;
                            break;
                        }
                    }
                    if (complete) {
                        StringBuilder sb;
                        if (this.loadState == 0) {
                            // A site with no channels shows only its child sites.
                            if (this.channelList.size() <= 0) {
                                populateList();
                                hideProgress();
                                return;
                            }
                            // Builds a JSON string array of the channel keys, e.g. keys a and b
                            // give ["a","b"]; the list is known to be non-empty, so deleteCharAt
                            // removes the last comma.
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
                            // This walks keys "0" up to size-1, one per site in rootSites (a
                            // failed site holds an empty list), so allChannels ends up grouped by
                            // site in tree order. allChannels is only added to by this walk, so
                            // its contents depend on it being fresh from the tap.
                            for (i = 0; i < this.channelMap.size(); i++) {
                                this.allChannels.addAll(this.channelMap.get("" + i));
                            }
                            // If the whole subtree holds no channels, collection ends: loadState
                            // returns to 0 and EMPTYCAMERALIST is reported.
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
                    this.responded[i] = true;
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
                        // Returns -1, 0 or 1 from the two comparisons, e.g. orderings 3 and 5 give
                        // -1 + 0 = -1, and equal orderings give 0.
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
                        for (ChannelOrderingModel item : channelOrderList) {
                            tempList.add(new ItemData(item.component_id, item.ordering_num));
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
                    complete = true;
                    for (boolean done : this.responded) {
                        if (!done) {
                            complete = false;
                            break;
                        }
                    }
                    if (complete) {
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
                    // Indexes the reply by guid so each channel is found by its key; if a guid
                    // repeats, the later model wins.
                    ArrayList<ContentModel> contentModels = (ArrayList) response.data;
                    HashMap<String, ContentModel> channelInfo = new HashMap();
                    for (ContentModel content : contentModels) {
                        channelInfo.put(content.guid, content);
                    }
                    if (channelInfo.size() > 0) {
                        ArrayList<ItemData> targetChannels;
                        // The info request was built from channelList while browsing and from
                        // allChannels while collecting, so the same list is filtered here.
                        if (this.loadState == 0) {
                            targetChannels = this.channelList;
                        } else {
                            targetChannels = this.allChannels;
                        }
                        ArrayList<ItemData> deleteList = new ArrayList();
                        for (ItemData channel : targetChannels) {
                            ContentModel channelItem = channelInfo.get(channel.getKey());
                            // Channels to drop are gathered first and removed after the loop,
                            // because removing from targetChannels while iterating it would throw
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
                                    // Copies the channel's display, stream, network and profile
                                    // fields from the info model.
                                    channel.setAll(CommonUtils.toFlags(channelItem.capability), channelItem.type, channelItem.name, channelItem.name2, channelItem.ordering, channelItem.disable, channelItem.audioOn, channelItem.covert, channelItem.videoOn, channelItem.ptzCap, channelItem.recorderType, channelItem.networkInfo.addressType, channelItem.networkInfo.ddnsID, channelItem.networkInfo.addressList.http, channelItem.networkInfo.addressList.tcp, channelItem.networkInfo.addressList.wan, channelItem.networkInfo.portList.httpPort, channelItem.networkInfo.portList.tcpPort, channelItem.networkInfo.portList.wanPort, channelItem.profile.high, channelItem.profile.medium, channelItem.profile.low, channelItem.componentGuid, channelItem.networkInfo.modelName, channelItem.createTime, channelItem.serverGuid);
                                    channel.splitFlags(1);
                                    // Link the channel to the index of its server, or -1 if unknown
                                    int serverIndex = 0;
                                    boolean found = false;
                                    while (serverIndex < AppSession.getServers().size()) {
                                        if (channel.getServerGuid().equals(AppSession.getServers().get(serverIndex).getGuid())) {
                                            channel.setIndex(serverIndex);
                                            found = true;
                                            // The first server with a matching guid wins, and the
                                            // index stored is its position in
                                            // AppSession.getServers().
                                            break;
                                        }
                                        serverIndex++;
                                    }
                                    if (!found) {
                                        channel.setIndex(-1);
                                    }
                                } else {
                                    deleteList.add(channel);
                                }
                            }
                        }
                        // remove(Object) takes out the first element equal to each entry in
                        // deleteList.
                        i = 0;
                        while (i < deleteList.size()) {
                            targetChannels.remove(deleteList.get(i));
                            i++;
                        }
                        // In mode 2 one GetComponentDetail request is made, for the component of
                        // the first remaining channel, tagged 0. responded is reset to a single
                        // slot so the completeness check waits only for that reply. With no
                        // channel left, only the child sites are listed.
                        if (this.mode == 2 && this.channelList.size() > 0) {
                            this.responded = new boolean[1];
                            this.responded[0] = false;
                            params = this.channelList.get(0).getComponentGuid();
                            String[] param = new String[1];
                            param[0] = params;
                            startBatchAt(ApiEndpoint.GetComponentDetail, param, 0);
                        } else if (this.loadState == 0) {
                            populateList();
                        } else {
                            this.selectedChannels.addAll(this.allChannels);
                            params = this.rootSites.get(0).getName();
                            hideProgress();
                            this.listener.onChannelsSelected(this.selectedChannels, 1, params);
                        }
                    } else {
                        // An empty info reply counts as having no cameras, in either state.
                        response.data = ResultCode.EMPTYCAMERALIST;
                        showError(response);
                    }
                }
            } else if (response.target.equals(ApiEndpoint.GetComponentDetail)) {
                synchronized (this.lock) {
                    i = response.code;
                    this.responded[i] = true;
                    ComponentInfoModel componentInfo = (ComponentInfoModel) response.data;
                    // The tag is the position in channelList; startBatchAt in the GetChannelsInfo
                    // branch tags it 0, so the first channel receives the schedule built from the
                    // component's time zone.
                    ItemData channel = this.channelList.get(i);
                    if (componentInfo.timeZone != null) {
                        channel.setSearchResult(new WeekSchedule(componentInfo.timeZone.useDst, componentInfo.timeZone.startDst, componentInfo.timeZone.endDst, componentInfo.timeZone.gmt));
                    }
                    complete = true;
                    for (boolean done : this.responded) {
                        if (!done) {
                            complete = false;
                            break;
                        }
                    }
                    // With the single slot filled, the level is shown with sites and channels.
                    if (complete) {
                        populateList();
                    }
                }
            }
        } else if (msg.arg1 == 0) {
            ResultCode responseCode = ResultCode.DEVICE_NG;
            // A failed child site request hides the progress and reports DEVICE_NG.
            if (response.target.equals(ApiEndpoint.GetChildSiteList)) {
                hideProgress();
                response.data = ResultCode.DEVICE_NG;
                showError(response);
            }
            if (response.target.equals(ApiEndpoint.GetChannelsForSite)) {
                int siteIndex = response.code;
                this.responded[siteIndex] = true;
                // While browsing, a failed channel request hides the progress and shows DEVICE_NG.
                // While collecting, a failure marks its slot and gives its site no channels, and
                // once all slots are done the channels of the sites that answered are sent to
                // GetChannelsInfo with tag 0. If there are none, loadState returns to 0 and
                // DEVICE_NG is shown.
                if (this.loadState != 0) {
                    if (this.loadState < 1) {
                        return;
                    }
                    // An empty list is stored for the failed site, so each key from "0" to size -
                    // 1 is present when the lists are joined.
                    this.channelMap.put("" + siteIndex, new ArrayList<ItemData>());
                    boolean siteListComplete = true;
                    for (boolean done : this.responded) {
                        if (!done) {
                            siteListComplete = false;
                            break;
                        }
                    }
                    if (siteListComplete) {
                        for (i = 0; i < this.channelMap.size(); i++) {
                            this.allChannels.addAll(this.channelMap.get("" + i));
                        }
                        if (this.allChannels.size() > 0) {
                            // Builds the same JSON key array as the success path; substring
                            // removes the trailing comma, which exists because allChannels is
                            // non-empty here.
                            params0 = "[";
                            for (i = 0; i < this.allChannels.size(); i++) {
                                params0 = new StringBuilder(String.valueOf(params0)).append("\"").append(this.allChannels.get(i).getKey()).append("\",").toString();
                            }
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
                // A failed detail request marks the channel's server index as -1, which makes
                // populateList gray it out and the tap handlers ignore it.
                synchronized (this.lock) {
                    boolean report;
                    i = response.code;
                    this.responded[i] = true;
                    ItemData item = this.loadState == 0 ? this.channelList.get(i) : this.allChannels.get(i);
                    item.setIndex(-1);
                    complete = true;
                    for (boolean done : this.responded) {
                        if (!done) {
                            complete = false;
                            break;
                        }
                    }
                    // While browsing, DEVICE_NG is shown once every slot has answered. While
                    // collecting, the channel is still added to selectedChannels, and in mode 1
                    // the listener receives them once all slots are done.
                    if (this.loadState == 0) {
                        if (complete) {
                            report = true;
                            response.data = ResultCode.DEVICE_NG;
                        } else {
                            report = false;
                        }
                        if (report) {
                            showError(response);
                        }
                    } else {
                        this.selectedChannels.add(item);
                        if (complete && this.mode == 1) {
                            report = true;
                        } else {
                            report = false;
                        }
                        if (report) {
                            params = this.rootSites.get(0).getName();
                            hideProgress();
                            this.listener.onChannelsSelected(this.selectedChannels, 1, params);
                        }
                    }
                    // Returns so the shared showError at the end is not reached for this endpoint.
                    return;
                }
            }
            // Reached for failures of the remaining endpoints and for GetChannelsForSite failures
            // that did not return earlier, with response.data holding whatever the branches above
            // set.
            showError(response);
        }
    }

    /**
     * A NetManagerErrorModel is mapped to the first ResultCode whose matchesTag accepts its code,
     * and DEVICE_NG when none does. A ResultCode shows its own message resource. Any other body
     * shows "FAIL : " followed by the endpoint's name, e.g. "FAIL : GetChildSiteList".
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
     * level never mix with the new ones.
     */
    private void showSiteList(String title) {
        // The title changes before the rows arrive, so it already names the level being loaded
        // while progress is shown.
        this.listener.onTitleChanged(title);
        this.adapter = null;
        this.listView.removeAllViewsInLayout();
        this.items = new ArrayList();
        this.adapter = new SelectableAdapter(getActivity(), R.layout.devicelist_row, this.items, this.clickListener);
        this.listView.setAdapter(this.adapter);
        this.listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        this.listView.setOnItemClickListener(this.itemClickListener);
    }

    /**
     * The empty text starts hidden; populateList decides whether to show it once a level has
     * loaded.
     */
    private void initViews() {
        TheApp.applyOrientation(getActivity());
        Logger.info(TAG, "############ onCreate()");
        this.emptyText = (TextView) this.rootView.findViewById(R.id.txEmptyList);
        this.emptyText.setText(R.string.EmptyCameraList);
        this.emptyText.setVisibility(View.GONE);
        this.listView = (ListView) this.rootView.findViewById(R.id.DeviceListView);
    }

    /**
     * Adds site rows first, then channel rows, the latter only below the root. A site row is white
     * unless mode 1 lacks permission 65536. A channel row is white only when its server index is
     * known and enabled and the mode's permission (65536 for mode 1, 131072 for mode 2) is held.
     * Site rows are clickable and channel rows are not.
     */
    private void populateList() {
        int available;
        if (this.siteList != null && this.siteList.size() > 0) {
            for (SiteItem siteItem : this.siteList) {
                RowItem row = new RowItem();
                row.setChecked(false);
                row.setText(siteItem.getName());
                row.setPayload(siteItem);
                row.setIconRes(R.drawable.icon_site);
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
                RowItem row = new RowItem();
                row.setChecked(false);
                row.setText(channelInfo.getName());
                row.setPayload(channelInfo);
                row.setIconRes(R.drawable.icon_cam);
                if (channelInfo.getIndex() == -1 || !AppSession.getServers().get(channelInfo.getIndex()).isEnabled()) {
                    available = 0;
                } else {
                    available = 1;
                }
                // Rows that fail these checks are still listed, only in gray; itemClickListener
                // applies the same checks again on a tap.
                if (available != 0 && ((this.mode == 1 && AppSession.getUserInfo().hasPermission(65536)) || (this.mode == 2 && AppSession.getUserInfo().hasPermission(131072)))) {
                    row.setTextColor(R.color.white_default);
                } else {
                    row.setTextColor(R.color.gray_default);
                }
                row.setClickable(false);
                this.items.add(row);
                this.adapter.notifyDataSetChanged();
            }
        }
        // The empty text is shown only when neither sites nor channels were added, and hidden
        // otherwise.
        if (this.items.size() <= 0) {
            this.emptyText.setVisibility(View.VISIBLE);
        } else {
            this.emptyText.setVisibility(View.GONE);
        }
        hideProgress();
    }

    @Override
    public void onComplete() {
        String[] param;
        Logger.info(TAG, "onBackPressed()");
        if (this.depth <= 0) {
            this.listener.onTopLevelBack();
        } else {
            showProgress();
            if (this.depth == 1) {
                this.depth -= 1;
                showSiteList(getString(R.string.Site_List));
                param = new String[1];
                param[0] = AppSession.getUserInfo().getRootSiteGuid();
                startBatch(ApiEndpoint.GetChildSiteList, param);
                this.siteHistory.clear();
            } else {
                this.depth -= 1;
                showSiteList(this.siteHistory.get(this.depth - 1).getName());
                this.siteHistory.remove(this.depth);
                param = new String[1];
                param[0] = this.siteHistory.get(this.depth - 1).getGuid();
                startBatch(ApiEndpoint.GetChildSiteList, param);
            }
        }
    }
}
