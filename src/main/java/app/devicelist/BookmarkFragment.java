/*
 * Lists the bookmarks saved for the current server, and from a tapped bookmark opens recorded
 * playback for that camera and time. In normal mode a tap starts a chain of requests: channel info
 * for the bookmarked camera, then component detail, then calendar info for the current month. Each
 * reply arrives in handleResponse, which fills the shared cameraInfo and starts the next request.
 * Calendar info either asks for camera passwords and retries from onActivityResult, or launches
 * the player. The Edit and Delete buttons switch the adapter between normal, edit and delete
 * modes; only normal mode starts playback.
 */
package app.devicelist;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garmelin.ssm.bookmark.BookmarkAdapter;
import com.garmelin.ssm.bookmark.BookmarkItem;
import com.garmelin.ssm.common.AppSession;
import com.garmelin.ssm.common.CompletionCallback;
import com.garmelin.ssm.common.DebouncedItemClickListener;
import com.garmelin.ssm.common.DialogHelper;
import com.garmelin.ssm.common.ItemData;
import com.garmelin.ssm.common.RowItem;
import com.garmelin.ssm.common.ServerInfo;
import com.garmelin.ssm.net.reqModel.CalendarReq;
import com.garmelin.ssm.net.resModel.CalendarModel;
import com.garmelin.ssm.net.resModel.ComponentInfoModel;
import com.garmelin.ssm.net.resModel.ContentModel;
import com.garmelin.ssm.search.MultiPasswordActivity;
import com.garmelin.ssm.search.SearchSinglePlayerActivity;
import com.garmelin.ssm.search.WeekSchedule;
import com.garmelin.ssm21.R;
import com.garmelin.ssm21.TheApp;
import com.samsung.techwin.ssm.control.ResultCode;

import app.api.ApiEndpoint;
import app.base.BaseFragment;
import app.db.DbFacade;
import app.result.ServiceResult;
import app.util.AppUtils;

import app.util.Logger;
import app.common.CommonUtils;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class BookmarkFragment extends BaseFragment implements CompletionCallback {

  /**
   * Row models shown by the list, built in bookmarks order, so a row's position is also its index
   * in bookmarks.
   */
  private ArrayList<Object> displayItems = null;
  private BookmarkAdapter adapter;
  private Button leftButton;
  private Button rightButton;
  private ListView listView;
  private TextView emptyText;
  /**
   * Only ever set to false, when a bookmark is tapped.
   */
  private boolean pendingLoad;
  private View rootView;

  private ArrayList<BookmarkItem> bookmarks = new ArrayList<BookmarkItem>();
  private ServerInfo serverInfo;
  /**
   * The bookmark whose playback chain is running; later replies read its camera uid, name, time,
   * dst offset, overlap and device name.
   */
  private BookmarkItem selectedBookmark;
  /**
   * Built from the channel-info reply, then filled by component detail and the password dialog
   * before being passed to the player. Reset to null on each new tap.
   */
  private ItemData cameraInfo;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    rootView = inflater.inflate(R.layout.bookmark_list, container, false);

    initViews();

    // Registers the weak handler with the base class before the view is returned.
    setHandler(handler);
    return rootView;
  }

  private final WeakHandler handler = new WeakHandler(this);

  @SuppressLint("HandlerLeak")
  private static class WeakHandler extends Handler {
    private final WeakReference<BookmarkFragment> fragmentRef;

    public WeakHandler(BookmarkFragment fragment) {
      fragmentRef = new WeakReference<BookmarkFragment>(fragment);
    }

    @Override
    public void handleMessage(Message msg) {
      BookmarkFragment fragment = fragmentRef.get();
      if (fragment != null) {
        fragment.handleResponse(msg);
      }
    }
  }

  /**
   * arg1 1 carries a successful ServiceResult, whose target says which step of the chain answered.
   * arg1 0 carries an error, either a ResultCode or a ServiceResult whose data is one. Any other
   * arg1 is ignored. Branches that return skip the final hideProgress, so the progress indicator
   * stays up while the next request in the chain runs.
   */
  private void handleResponse(Message msg) {
    Intent intent;
    switch (msg.arg1) {
      case 1:
        ServiceResult result = (ServiceResult) msg.obj;
        if (result.target.equals(ApiEndpoint.GetChannelsInfo)) {
          @SuppressWarnings("unchecked")
          ArrayList<ContentModel> content = (ArrayList<ContentModel>) result.data;
          // Only the first channel is used. An empty list ends the chain with a toast and hides
          // the progress indicator.
          if (content.size() > 0) {
            ContentModel m = content.get(0);
            cameraInfo = new ItemData();
            cameraInfo.setKey(selectedBookmark.cameraUid);
            cameraInfo.setName(selectedBookmark.cameraName);
            cameraInfo.setFlags(CommonUtils.toFlags(m.capability));
            // Connection fields are copied only when the capability flags make the item visible.
            // Count starts at 1 here and becomes 3 if the password dialog is needed later.
            if (cameraInfo.isVisible()) {
              cameraInfo.setFields(CommonUtils.toFlags(m.capability), m.name2, m.ordering,
                  m.disable, m.audioOn, m.covert, m.videoOn, m.ptzCap,
                  m.recorderType, m.networkInfo.addressType, m.networkInfo.ddnsID,
                  m.networkInfo.addressList.http, m.networkInfo.addressList.tcp,
                  m.networkInfo.addressList.wan, m.networkInfo.portList.httpPort,
                  m.networkInfo.portList.tcpPort, m.networkInfo.portList.wanPort,
                  m.profile.high, m.profile.medium, m.profile.low,
                  m.componentGuid, m.networkInfo.modelName, m.serverGuid);
              cameraInfo.setCount(1);
            }
            String[] guid = new String[1];
            guid[0] = m.componentGuid;
            // The next step asks for the component that owns this channel.
            startBatch(ApiEndpoint.GetComponentDetail, guid);
            return;
          }
          hideProgress();
          result.data = ResultCode.EMPTYCAMERALIST;
          DialogHelper.showShortToast(getActivity(), ResultCode.EMPTYCAMERALIST.getMessageId());
          return;
        } else if (result.target.equals(ApiEndpoint.GetChannelInfo)) {
          ContentModel m = (ContentModel) result.data;
          cameraInfo = new ItemData();
          cameraInfo.setKey(selectedBookmark.cameraUid);
          cameraInfo.setName(selectedBookmark.cameraName);
          cameraInfo.setFlags(CommonUtils.toFlags(m.capability));
          if (cameraInfo.isVisible()) {
            cameraInfo.setFields(CommonUtils.toFlags(m.capability), m.name2, m.ordering,
                m.disable, m.audioOn, m.covert, m.videoOn, m.ptzCap,
                m.recorderType, m.networkInfo.addressType, m.networkInfo.ddnsID,
                m.networkInfo.addressList.http, m.networkInfo.addressList.tcp,
                m.networkInfo.addressList.wan, m.networkInfo.portList.httpPort,
                m.networkInfo.portList.tcpPort, m.networkInfo.portList.wanPort,
                m.profile.high, m.profile.medium, m.profile.low,
                m.componentGuid, m.networkInfo.modelName, m.serverGuid);
            cameraInfo.setCount(1);
          }

          String[] guid = new String[1];
          guid[0] = m.componentGuid;
          startBatch(ApiEndpoint.GetComponentDetail, guid);
          return;

        } else if (result.target.equals(ApiEndpoint.GetComponentDetail)) {
          ComponentInfoModel detail = (ComponentInfoModel) result.data;
          // With no time zone in the detail, no WeekSchedule is attached and the player gets
          // cameraInfo without one.
          if (detail.timeZone != null) {
            WeekSchedule searchResult = new WeekSchedule(detail.timeZone.useDst, detail.timeZone.startDst, detail.timeZone.endDst, detail.timeZone.gmt);
            cameraInfo.setSearchResult(searchResult);
          }

          // The index is the position of the session entry whose guid equals the component's
          // server GUID, or -1 when none matches.
          boolean found = false;
          for (int i = 0; i < AppSession.getServers().size(); i++) {
            if (detail.serverGuid.equals(AppSession.getServers().get(i).getGuid())) {
              cameraInfo.setIndex(i);
              found = true;
              break;
            }
          }
          if (!found) {
            cameraInfo.setIndex(-1);
          }
          GregorianCalendar calendar = new GregorianCalendar();
          // Calendar months are zero-based, so MONTH + 1 is sent. For March, get returns 2 and "3"
          // is sent.
          CalendarReq params = new CalendarReq(cameraInfo.getComponentGuid(), cameraInfo.getKey(),
              String.valueOf(calendar.get(Calendar.YEAR)), String.valueOf(calendar.get(Calendar.MONTH) + 1));
          // For pinned items the camera key is also sent as componentuuid.
          if (cameraInfo.isPinned()) params.componentuuid = cameraInfo.getKey();

          // Uses the host, port and credentials that setFields copied into cameraInfo.
          startRequest(ApiEndpoint.GetCalendarInfo, params,
              cameraInfo.getUserName(), cameraInfo.getPassword(), cameraInfo.getHost(), cameraInfo.getPort());
          return;

        } else if (result.target.equals(ApiEndpoint.GetCalendarInfo)) {
          CalendarModel calendar = (CalendarModel)result.data;

          int code = calendar.ResCode;
          //http인증 [휴대폰==>채널(카메라)]
          if (code == ResultCode.MULTIPASSWORD_OLD.getCode() || code == ResultCode.MULTIPASSWORD.getCode()) {
            // The count of 3 is passed to MultiPasswordActivity. Its reply comes back in
            // onActivityResult under the request code maxPasswordCount.
            cameraInfo.setCount(3);
            intent = new Intent(getActivity(), MultiPasswordActivity.class);
            intent.putExtra("MultiPasswordIndex", cameraInfo.getCount());
            startActivityForResult(intent, MultiPasswordActivity.maxPasswordCount);
            break;
          }
          else if (code == 0) {
            // Playback covers one hour from the bookmark time. A bookmark at 10:15:30 gives a
            // start ending in T101530 and an end ending in T111530. The bookmark's dst text is
            // then appended to the start string only.
            SimpleDateFormat date = new SimpleDateFormat("yyyyMMdd'T'HHmmss");
            Date startTime = new Date(selectedBookmark.time);

            GregorianCalendar startEventTime = new GregorianCalendar();
            startEventTime.setTime(startTime);
            String startPlTime = date.format(startEventTime.getTime());
            startEventTime.add(GregorianCalendar.HOUR_OF_DAY, +1);
            String endPlTime = date.format(startEventTime.getTime());
            startEventTime.add(GregorianCalendar.HOUR_OF_DAY, -1);// 시간 원상태로 복구.

            startPlTime = startPlTime + selectedBookmark.dst;

            // The top of the visible window frame is stored as the status bar height before the
            // player starts.
            Rect visibleFrame = new Rect();
            getActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(visibleFrame);
            TheApp.setStatusBarHeight(visibleFrame.top);

            intent = new Intent(getActivity(), SearchSinglePlayerActivity.class);
            intent.putExtra("CameraInfo", cameraInfo);
            // After the minus one hour step, this is the bookmark time again, in milliseconds.
            intent.putExtra("Time", startEventTime.getTimeInMillis());
            intent.putExtra("StartTime", startPlTime);
            intent.putExtra("EndTime", endPlTime);
            intent.putExtra("Overlap", selectedBookmark.overlap);
            intent.putExtra("ParentName", selectedBookmark.deviceName);
            startActivity(intent);
            break;
          }
        } else {
          // An unrecognised target returns without hiding the progress indicator.
          return;
        }
        // Also reached when calendar info returns a code that is neither a password request nor 0.
        // The progress is hidden and nothing opens.
        break;
      case 0:
        if (msg.obj instanceof ResultCode) {
          DialogHelper.showShortToast(getActivity(), ((ResultCode) msg.obj).getMessageId());
        } else if (msg.obj instanceof ServiceResult) {
          ResultCode code = (ResultCode) ((ServiceResult) msg.obj).data;
          DialogHelper.showShortToast(getActivity(), code.getMessageId());
        }
        break;
      default:
        return;
    }
    hideProgress();
  }

  /**
   * Rebuilds everything from the database for the current server id. The same displayItems object
   * given to the adapter in initViews is cleared and refilled rather than replaced, then the
   * adapter is notified. Rows are added in bookmarks order, so list positions index bookmarks
   * directly.
   */
  private void refreshList() {
    bookmarks.clear();
    bookmarks.addAll(DbFacade.getBookmarkList(serverInfo.getServerId()));
    displayItems.clear();
    for (BookmarkItem item : bookmarks) {
      RowItem rowItem = new RowItem();
      // Each stored thumbnail is decoded from its byte array on every refresh.
      rowItem.setBitmap(BitmapFactory.decodeByteArray(item.thumbnail, 0, item.thumbnail.length));
      rowItem.setText(item.comment);
      rowItem.setExtraText(AppUtils.formatTimestamp(item.time));
      rowItem.setSubText(item.cameraName);
      rowItem.setFooterText(item.deviceName);
      // Text is white while the session is logged in and gray otherwise, matching the click
      // handler, which only starts playback when logged in.
      rowItem.setTextColor(AppSession.getInstance().isLoggedIn() ? R.color.white_default : R.color.gray_default);
      rowItem.setPayload(item);
      rowItem.setChecked(false);
      displayItems.add(rowItem);
    }
    adapter.notifyDataSetChanged();
    if (displayItems.size() > 0) emptyText.setVisibility(View.GONE);
    else emptyText.setVisibility(View.VISIBLE);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    switch (requestCode) {
      case MultiPasswordActivity.maxPasswordCount:
        String[] passwords;
        if (getActivity().RESULT_OK == resultCode) {
          passwords = data.getStringArrayExtra("MultiPassword");
          cameraInfo.setValues(passwords);

          final GregorianCalendar calendar = new GregorianCalendar();
          CalendarReq params = new CalendarReq(cameraInfo.getComponentGuid(), cameraInfo.getKey(),
              String.valueOf(calendar.get(Calendar.YEAR)), String.valueOf(calendar.get(Calendar.MONTH) + 1),
              cameraInfo.getDecodedValues()[0], cameraInfo.getDecodedValues()[1], cameraInfo.getDecodedValues()[2]);
          if (cameraInfo.isPinned()) params.componentuuid = cameraInfo.getKey();

          startRequest(ApiEndpoint.GetCalendarInfo, params, cameraInfo.getUserName(),
              cameraInfo.getPassword(), cameraInfo.getHost(), cameraInfo.getPort());
        }
        break;
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // Relies on initViews having set serverInfo, displayItems and adapter, since onCreateView
    // runs before onResume.
    refreshList();
  }

  @Override
  public void onPause() {
    super.onPause();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  /**
   * Wires both buttons to one click listener and starts them as Edit and Delete. It creates the
   * adapter over an empty displayItems list and reads the current server info. The empty-list text
   * stays hidden until refreshList finds no rows.
   */
  private void initViews() {
    leftButton = (Button) rootView.findViewById(R.id.btnLeft);
    rightButton = (Button) rootView.findViewById(R.id.btnRight);

    leftButton.setOnClickListener(buttonClickListener);
    rightButton.setOnClickListener(buttonClickListener);
    leftButton.setText(R.string.Edit);
    rightButton.setText(R.string.Delete);

    listView = (ListView) rootView.findViewById(R.id.BookmarkListView);
    listView.setOnItemClickListener(listClickListener);

    // Multiple choice mode lets delete mode mark several rows.
    listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

    emptyText = (TextView) rootView.findViewById(R.id.txEmptyList);
    emptyText.setText(R.string.EmptyBookmarkList);
    emptyText.setVisibility(View.GONE);
    displayItems = new ArrayList<Object>();
    adapter = new BookmarkAdapter(getActivity(), displayItems);
    listView.setAdapter(adapter);

    serverInfo = AppSession.getServerInfo();
  }

  /**
   * Behaviour depends on the adapter mode. Normal mode starts playback, edit mode opens a comment
   * dialog, and delete mode toggles the row's selection.
   */
  AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
      Logger.info("FragBookmark", "BookmarkItemClick()");
      if (adapter.getMode() == BookmarkAdapter.MODE_NORMAL) {
        // When not logged in, a tap in normal mode does nothing.
        if (AppSession.getInstance().isLoggedIn()) {
          showProgress();
          BookmarkItem item = bookmarks.get(position);
          selectedBookmark = item;
          pendingLoad = false;
          cameraInfo = null;
          // The channel request body is a JSON array holding the single camera uid, sent through
          // the tagged request call.
          String body = "[\"" + item.cameraUid + "\"]";
          Logger.debug("FragBookmark", "data = " + body);
          startRequestTagged(ApiEndpoint.GetChannelsInfo, body);
        }
      } else if (adapter.getMode() == BookmarkAdapter.MODE_EDIT) {
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity(), R.style.MyAlertDialogStyle);
        final BookmarkItem item = (BookmarkItem) adapter.getItem(position);
        LayoutInflater factory = LayoutInflater.from(getActivity());
        final View bookmarkAddView = factory.inflate(R.layout.bookmark_add, null);
        final EditText memoEdit = (EditText) bookmarkAddView.findViewById(R.id.Memo_EditText);
        // The memo field starts empty rather than showing the current comment. OK writes the text
        // both to the database row and to the adapter row at the same position.
        memoEdit.setText("");

        final int bookmarkId = item.rowId;
        AlertDialog dialog;
        alert.setView(bookmarkAddView);
        alert.setTitle(R.string.Edit_Bookmark);
        alert.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            DbFacade.updateBookmarkComment(bookmarkId, memoEdit.getText().toString());
            adapter.setComment(position, memoEdit.getText().toString());
          }
        });

        alert.setNegativeButton(R.string.Cancel, null);

        memoEdit.requestFocus();
        dialog = alert.show();
        // Keeps the soft keyboard shown while the comment dialog is open.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
      } else if (adapter.getMode() == BookmarkAdapter.MODE_DELETE) {
        adapter.toggleSelection(position);
        // Confirm is enabled only while at least one row is selected.
        leftButton.setEnabled(!adapter.isSelectionEmpty());
      }
    }
  };

  /**
   * The list registers this wrapper, not itemClickListener directly.
   */
  AdapterView.OnItemClickListener listClickListener = new DebouncedItemClickListener(itemClickListener);

  /**
   * Normal mode asks the listener to refresh. Edit and delete modes are reset to normal with
   * default titles and buttons. The listener must have been set through setListener.
   */
  @Override
  public void onComplete() {
    if (adapter.getMode() == BookmarkAdapter.MODE_NORMAL) {
      listener.onRefresh();
    } else if (adapter.getMode() == BookmarkAdapter.MODE_EDIT || adapter.getMode() == BookmarkAdapter.MODE_DELETE) {
      listener.showTitle(getString(R.string.Bookmark_List));
      leftButton.setText(R.string.Edit);
      rightButton.setText(R.string.Delete);
      leftButton.setEnabled(true);
      rightButton.setVisibility(View.VISIBLE);

      adapter.setMode(BookmarkAdapter.MODE_NORMAL);
    }
  }

  /**
   * Left button: in normal mode it enters edit mode, in edit mode it returns to normal, and in
   * delete mode it asks for confirmation. Right button: in normal mode it enters delete mode, in
   * any other mode it returns to normal. The right button is hidden in edit mode.
   */
  View.OnClickListener buttonClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      switch (v.getId()) {
        case R.id.btnLeft:
          if (adapter.getMode() == BookmarkAdapter.MODE_NORMAL) {
            listener.showTitle(getString(R.string.Change_Bookmark_List));
            rightButton.setVisibility(View.GONE);
            leftButton.setText(R.string.OK);

            adapter.setMode(BookmarkAdapter.MODE_EDIT);
            leftButton.setEnabled(true);
          } else if (adapter.getMode() == BookmarkAdapter.MODE_EDIT) {
            listener.showTitle(getString(R.string.Bookmark_List));
            rightButton.setVisibility(View.VISIBLE);
            leftButton.setText(R.string.Edit);
            rightButton.setText(R.string.Delete);
            adapter.setMode(BookmarkAdapter.MODE_NORMAL);
          } else if (adapter.getMode() == BookmarkAdapter.MODE_DELETE) {
            Logger.info("FragBookmark", "Delete Bookmark()");
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MyAlertDialogStyle);
            builder.setIcon(android.R.drawable.ic_menu_delete);
            builder.setTitle(R.string.Delete_Bookmark);
            builder.setMessage(R.string.Select_Delete_List);

            builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(final DialogInterface dialog, final int whichButton) {
                // Deletes by the rowId of each selected position. This relies on positions still
                // matching bookmarks, which refreshList then rebuilds from the database.
                for (int i : adapter.getSelectedPositions()) {
                  DbFacade.deleteBookmark(bookmarks.get(i).rowId);
                }

                leftButton.setText(R.string.Edit);
                rightButton.setText(R.string.Delete);
                adapter.setMode(BookmarkAdapter.MODE_NORMAL);
                listener.showTitle(getString(R.string.Bookmark_List));
                refreshList();
              }
            });
            builder.setNegativeButton(R.string.Cancel, null).create();
            builder.show();
          }
          break;
        case R.id.btnRight:
          if (adapter.getMode() == BookmarkAdapter.MODE_NORMAL) {
            listener.showTitle(getString(R.string.Delete_Bookmark));
            leftButton.setText(R.string.OK);
            rightButton.setText(R.string.Cancel);
            // Delete mode starts with confirm disabled. It stays disabled for an empty list, and
            // for several bookmarks until a row is tapped.
            adapter.setSelectionEnabled(false);
            adapter.setMode(BookmarkAdapter.MODE_DELETE);
            leftButton.setEnabled(false);

            if (bookmarks.size() == 0) {
              leftButton.setEnabled(false);
              break;
            }
            // a single bookmark is preselected for deletion
            switch (bookmarks.size()) {
              case 1:
                adapter.toggleSelection(0);
                leftButton.setEnabled(true);
                break;
            }
            break;
          } else {
            listener.showTitle(getString(R.string.Bookmark_List));
            leftButton.setText(R.string.Edit);
            rightButton.setText(R.string.Delete);
            leftButton.setEnabled(true);
          }
          // Reached only from the else branch, which returns the adapter to normal mode.
          adapter.setMode(BookmarkAdapter.MODE_NORMAL);
          break;
      }
    }
  };

  /**
   * Receives refresh requests and title changes. Both button handlers and onComplete call it
   * without a null check, so it must be set before they run.
   */
  private Listener listener;

  public void setListener(Listener listener) {
    this.listener = listener;
  }

  public interface Listener {
    void onRefresh();

    void showTitle(String title);
  }
}
