/*
 * Shows the settings list for a logged-in session and turns taps on its logout, about and help
 * entries into action strings for a host-supplied listener. onActivityCreated calls
 * setupPreferences, which loads the preference XML, finds the three entries by key, attaches one
 * shared click listener and writes the current user id into the logout summary. The host must call
 * setListener before any of those entries is tapped.
 */
package app.devicelist;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garmelin.ssm.common.AppSession;
import com.garmelin.ssm.common.ServerInfo;
import com.garmelin.ssm21.R;
import com.garmelin.ssm21.TheApp;

public class SettingsFragment extends PreferenceFragment {
    PreferenceScreen logoutPref;
    PreferenceScreen aboutPref;
    PreferenceScreen helpPref;

    /* onCreate layout for this Frag */
    private View rootView;
    private OnActionListener listener;

    /**
     * Matches the tapped preference by reference against the three stored screens. Returning true
     * marks the click handled; returning false for anything else leaves it to default handling.
     */
    Preference.OnPreferenceClickListener clickListener = new Preference.OnPreferenceClickListener() {

        @Override
        public boolean onPreferenceClick(Preference preference) {
            if (preference == logoutPref) {
                listener.onAction("logout");
                return true;
            } else if (preference == aboutPref) {
                listener.onAction("about");
                return true;
            } else if (preference == helpPref) {
                listener.onAction("help");
                return true;
            }

            return false;
        }
    };

    public void setupPreferences() {
        // the debug settings screen is used only when instanceCount is 900504
        addPreferencesFromResource(TheApp.instanceCount != 900504?R.xml.setup:R.xml.setup_debug);

        // The keys "logout", "about" and "help" must exist in whichever XML was loaded. A missing
        // key yields null here, and the setOnPreferenceClickListener calls below then throw.
        logoutPref = (PreferenceScreen) findPreference("logout");

        aboutPref = (PreferenceScreen) findPreference("about");

        helpPref = (PreferenceScreen) findPreference("help");

        logoutPref.setOnPreferenceClickListener(clickListener);
        aboutPref.setOnPreferenceClickListener(clickListener);
        helpPref.setOnPreferenceClickListener(clickListener);

        // getServerInfo must not return null here, because its login id is read at once.
        ServerInfo currentServerInfo = AppSession.getServerInfo();
        logoutPref.setSummary("ID : " + currentServerInfo.getUserId());


    }

    public void setListener(OnActionListener listener) {
        this.listener = listener;
    }

    @Override

    public void onActivityCreated(Bundle savedInstanceState)

    {
        super.onActivityCreated(savedInstanceState);
        setupPreferences();

    }

    @Override

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }


    @Override

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.list, container, false);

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

    @Override

    public void onResume() {
        super.onResume();


    }

    /**
     * Receives "logout", "about" or "help", the only three strings the click listener sends.
     */
    public interface OnActionListener {
        public void onAction(String action);
    }

}
