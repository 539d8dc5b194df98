/*
 * Builds a two-tab TabHost of operator chat messages from the combo group with key 4. create
 * collects one OperatorMessage per dialog for each operator holder in UserHolder.sort order,
 * keeping a flat list for the tab tagged 1 and a per-operator list of lists for the tab tagged 0.
 * Each tab's content is produced by a factory when TabHost asks for it, and shows a text message
 * instead when the group reports no dialogs or no holders. create must run first, because it sets
 * the activity, the groups and the lists that the tab views and titles read. The selected tab gets
 * a highlight color on its title and underline; the others get a plain title color and a
 * transparent line.
 */
package mobi.evvato.voice.widgets;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import mobi.evvato.voice.BaseActivity;
import mobi.evvato.voice.adapters.ComboGroup;
import mobi.evvato.voice.adapters.ComboOperatorsChatListAdapter;
import mobi.evvato.voice.adapters.CompanyMsgAdapter;
import mobi.evvato.voice.connectors.DbHelper;
import mobi.evvato.voice.model.Dialog;
import mobi.evvato.voice.model.OperatorMessage;
import mobi.evvato.voice.tool.UserHolder;

import org.linphone.R;

public class OperatorTab {

    private TabHost tabHost;
    private String TAB_TAG_MY, TAB_TAG_ALL;
    private SparseArray<ComboGroup> groups;
    /**
     * Static, so every instance uses the activity from the latest create call.
     */
    private static BaseActivity act;
    private List<OperatorMessage> myMessages;
    private List<List<OperatorMessage>> allMessages;
    /**
     * Total number of collected messages, shown in the title of tab 1.
     */
    private int operMsgSize;

    public View create(BaseActivity activity, SparseArray<ComboGroup> comboGroups) {
        act = activity;
        groups = comboGroups;
        TAB_TAG_ALL = String.valueOf(0);
        TAB_TAG_MY = String.valueOf(1);

        myMessages = new ArrayList<>();
        allMessages = new ArrayList<>();
        List<UserHolder> userHolders = groups.get(4).getHolders(false);
        UserHolder.sort(userHolders);
        for (UserHolder uh : userHolders) {
            List<OperatorMessage> lastMsgs = new ArrayList<>();
            for (Dialog d : groups.get(4).getOperatorsDialogs(uh.getUserId())) {
                String userId = d.getCompanyClientId();
                // Each dialog's company client id is looked up through the DbHelper singleton to
                // attach the client user to the message.
                lastMsgs.add(new OperatorMessage(d, uh.getName(), DbHelper.getInstance().getClientUser(userId)));
            }
            // myMessages receives the elements, while allMessages keeps the per-operator list
            // itself, so both tabs show the same messages in the same sorted order.
            myMessages.addAll(lastMsgs);
            allMessages.add(lastMsgs);
        }
        // Computed before the tabs are built, because the indicator of tab 1 reads it.
        operMsgSize = myMessages.size();

        return getOperatorsChatTab();
    }

    private View getOperatorsChatTab() {
        LayoutInflater tabsInflater = (LayoutInflater) act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        tabHost = (TabHost) tabsInflater.inflate(2130968642, null);
        // setup must be called before addTab on a TabHost that is inflated directly rather than
        // hosted by a TabActivity.
        tabHost.setup();

        addTab(0);
        addTab(1);

        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String s) {
                focusCurrentTab(tabHost, tabHost.getCurrentTab());
            }
        });

        // The tabs are added before the listener is set, so the initial selection of tab 0 never
        // reaches the listener and is highlighted here.
        focusCurrentTab(tabHost, 0);
        return tabHost;
    }

    private void focusCurrentTab(TabHost tabHost, int currentTab) {
        TabWidget widget = tabHost.getTabWidget();
        for (int i = 0; i < widget.getTabCount(); i++) {
            View tabView = widget.getChildTabViewAt(i);
            TextView title = (TextView) tabView.findViewById(R.id.tab_title);
            View tabLine = tabView.findViewById(R.id.tab_line);
            if (currentTab == i) {
                title.setTextColor(act.getResources().getColor(R.id.transport_tls));
                tabLine.setBackgroundColor(act.getResources().getColor(R.id.transport_tls));
            } else {
                title.setTextColor(act.getResources().getColor(R.id.assistant_display_name));
                tabLine.setBackgroundColor(act.getResources().getColor(android.R.color.transparent));
            }
        }
    }

    private void addTab(int index) {
        TabHost.TabSpec tab = getTabSpec(index);
        tabHost.addTab(tab);
    }

    private TabHost.TabSpec getTabSpec(int index) {
        TabHost.TabContentFactory tabFactory = new TabHost.TabContentFactory() {

            @Override
            public View createTabContent(String tag) {
                LayoutInflater tabsInflater = (LayoutInflater) act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // The tags are "0" and "1", so contains(TAB_TAG_MY) holds only for tag "1", which
                // shows the flat list; tag "0" shows the grouped list. Each tab falls back to a
                // text row when the group reports no dialogs or no holders, respectively.
                return tag.contains(TAB_TAG_MY) ? (groups.get(4).dialogsIsNull() ?
                        getTextMessage(2131231166, tabsInflater) :
                        getTabViewMy(tabsInflater)) :
                        (groups.get(4).holdersIsNull() ? getTextMessage(2131231165, tabsInflater) :
                                getTabViewAll(tabsInflater));
            }

        };
        return tabHost.newTabSpec(String.valueOf(index))
                .setIndicator(getTabIndicator(index))
                .setContent(tabFactory);
    }

    private View getTextMessage(int stringResId, LayoutInflater tabsInflater) {
        TextView tv = (TextView) tabsInflater.inflate(R.layout.conf_call_control_row, null);
        tv.setText(stringResId);
        return tv;
    }

    private ListView getTabViewMy(LayoutInflater tabsInflater) {
        ListView lv = (ListView) tabsInflater.inflate(R.layout.settings, null);
        lv.setAdapter(new CompanyMsgAdapter(myMessages, act));
        // A divider height of 0 leaves no gap between rows.
        lv.setDividerHeight(0);

        return lv;
    }

    private RecyclerView getTabViewAll(LayoutInflater tabsInflater) {
        final RecyclerView rv = (RecyclerView) tabsInflater.inflate(2130968636, null);
        // The adapter receives the groups and the grouped messages and is refreshed before it is
        // attached.
        final ComboOperatorsChatListAdapter adapter = new ComboOperatorsChatListAdapter(act, 4);
        adapter.setGroups(groups);
        adapter.setMessages(allMessages);
        adapter.refresh();
        rv.setLayoutManager(new LinearLayoutManager(act, LinearLayoutManager.VERTICAL, false));

        // Called on the UI thread, runOnUiThread runs the block at once, so the adapter is already
        // set when the view is returned.
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                rv.setAdapter(adapter);
            }
        });

        return rv;
    }

    private View getTabIndicator(int index) {
        LayoutInflater tabsInflater = LayoutInflater.from(act);
        LinearLayout ll = (LinearLayout) tabsInflater.inflate(2130968641, null);
        TextView title = (TextView) ll.findViewById(R.id.tab_title);

        // Index 1 shows the total message count; index 0 shows the group's user count.
        if (index == 1) {
            title.setText(act.getString(2131231126, operMsgSize));
        } else {
            title.setText(act.getString(2131231125, groups.get(4).usersCount(false)));
        }

        return ll;
    }

}
