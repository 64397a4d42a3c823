/*
 * Maps each server request the app can make to its URL path, the class its response is modelled
 * by, whether it needs an authenticated session, and a numeric code. The enum implements Endpoint,
 * so code written against that interface reads these four values through the getters without
 * naming a constant. Several constants share one path, so the code, not the path, tells them
 * apart; every code in the list is distinct.
 */
package app.api;

import app.net.Endpoint;
import app.result.Payload;

import com.garmelin.ssm.net.resModel.AddSessionModel;
import com.garmelin.ssm.net.resModel.CalendarModel;
import com.garmelin.ssm.net.resModel.ChannelModel;
import com.garmelin.ssm.net.resModel.ChannelOrderingModel;
import com.garmelin.ssm.net.resModel.ComponentChannelModel;
import com.garmelin.ssm.net.resModel.ComponentInfoModel;
import com.garmelin.ssm.net.resModel.ContentModel;
import com.garmelin.ssm.net.resModel.DeviceModel;
import com.garmelin.ssm.net.resModel.DeviceServerModel;
import com.garmelin.ssm.net.resModel.FederationSitesModel;
import com.garmelin.ssm.net.resModel.LayoutInfoListModel;
import com.garmelin.ssm.net.resModel.OverlapCountModel;
import com.garmelin.ssm.net.resModel.PlaybackInfoModel;
import com.garmelin.ssm.net.resModel.PresetListModel;
import com.garmelin.ssm.net.resModel.ProfileListModel;
import com.garmelin.ssm.net.resModel.ServerInfoModel;
import com.garmelin.ssm.net.resModel.SiteModel;
import com.garmelin.ssm.net.resModel.TimelineModel;
import com.garmelin.ssm.net.resModel.UserGroupModel;

/*
 * ApiCode 및 각각의 ApiPath
 */
public enum ApiEndpoint implements Endpoint {
    /**
     * AddSession, PutSession and DeleteSession all use "/V1/Session", so only their codes, and
     * AddSession's model class, set them apart.
     */
    AddSession("/V1/Session", AddSessionModel.class, true, 1),
    PutSession("/V1/Session", Payload.class, true, 2),
    DeleteSession("/V1/Session", Payload.class, true, 3),
    GetUserGroup("/V1/Domain/UserGroup/%s", UserGroupModel.class, true, 4),
    GetServers ("/v3/servers", DeviceServerModel.class, true, 5),
    GetServerInfo ("/v3/servers/%s", ServerInfoModel.class, true, 6),
    GetFederationSites ("/v2/federation/sites", FederationSitesModel.class, true, 7),
    // Sites 관련
    GetAllSiteList        ("/V1/Domain/Site", SiteModel.class, true,  11),
    /**
     * Paths containing %s are templates that getPath returns unfilled. GetChildSiteList takes one
     * argument. GetChannelsForSite and GetChannelsComponent take two: site or component first,
     * user group second.
     */
    GetChildSiteList      ("/v3.1/sites?parent=%s", SiteModel.class, true, 12),
    GetChannelsForSite    ("/v3.1/channels?site=%s&usergroup=%s", ComponentChannelModel.class, true, 13),
    /**
     * Codes need not follow declaration order: among the site entries the codes run 11, 12, 13,
     * 9007, then 14.
     */
    GetChannelsOrdering("/V1/Domain/Site/%s/ordering", ChannelOrderingModel.class, true, 9007),

    // 채널 관련
    GetChannelsInfo        ("/v3.1/channels", ContentModel.class, true, 14),
    GetChannelInfo         ("/v3/channels/%s", ContentModel.class, true, 15),
    GetComponentDetail ("/v3/components/%s", ComponentInfoModel.class, true, 16),

    GetLayout         ("/V1/Management/Preference/Layout/UserGroup/%s", LayoutInfoListModel.class, true, 17),


    GetComponents ("/v3/servers/%s/components", DeviceModel.class, true, 21),
    GetChannels ("/v3/components/%s/channels", ChannelModel.class, true, 22),

    GetChannelsComponent ("/v3.1/channels?component=%s&usergroup=%s", ComponentChannelModel.class, true, 23),

    // CGI
    MGConnectTest          ("/cgihandle.aspx", Payload.class, true, 101),
    /**
     * Every CGI entry points at the same handler page, so each is identified by its code and model
     * class.
     */
    GetProfileList         ("/cgihandle.aspx", ProfileListModel.class, true, 102),
    GetPresetList          ("/cgihandle.aspx", PresetListModel.class, true, 103),
    GetCalendarInfo        ("/cgihandle.aspx", CalendarModel.class, true, 104),
    GetTimelineInfo        ("/cgihandle.aspx", TimelineModel.class, true, 105),
    GetOverlapInfo         ("/cgihandle.aspx", OverlapCountModel.class, true, 106),
    GetPlaybackInfo        ("/cgihandle.aspx", PlaybackInfoModel.class, true, 107),

    /**
     * CheckStatus and CGICall are the only constants with authRequired false.
     */
    CheckStatus("/V1/report/status", Payload.class, false, 108),


    CGICall                ("/cgihandle.aspx", Payload.class, false, 999);




    /**
     * These fields are package-private and not final, so other classes in app.api can reassign
     * them; that changes what the getters return for every user of that constant.
     */
    String path;
    Class modelClass;
    boolean authRequired;
    int code;

    private ApiEndpoint(String path, Class modelClass, boolean authRequired, int code) {
        this.path = path;
        this.modelClass = modelClass;
        this.authRequired = authRequired;
        this.code = code;
    }

    @Override
    public int getCode() {
        return code;
    }

    @Override
    public boolean isAuthRequired() {
        return authRequired;
    }

    @Override
    public Class getModelClass() {
        return modelClass;
    }

    @Override
    public String getPath() {
        return path;
    }
}
