/*
 * Feeds a ListView that mixes the user's own contacts with the results of a global search. In mode
 * 1000 the rows run in this order: a local header, the filtered contacts in chatUsers, a global
 * search header, then the search results in searchContacts. In mode 1001 only chatUsers is shown.
 * setChatUsers keeps the full list in oldContacts, and filterChatUserList narrows it by name on
 * App.tm and swaps the shown list in on the UI thread. updateGlobalSearchContacts merges server
 * results and moves any result that matches a shown contact into that contact's row. Row taps open
 * a chat or the contact info screen, while long clicks and the favorite and delete buttons animate
 * the row through StateController.
 */
package mobi.evvato.voice.adapters;

import android.animation.Animator;
import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;

import mobi.evvato.voice.AcChat;
import mobi.evvato.voice.AcContactInfo;
import mobi.evvato.voice.App;
import mobi.evvato.voice.BaseActivity;
import mobi.evvato.voice.Bus;
import mobi.evvato.voice.events.GetUserInfoRequest;
import mobi.evvato.voice.model.ChatUser;
import mobi.evvato.voice.tool.ActionExecutor;
import mobi.evvato.voice.tool.StateController;
import mobi.evvato.voice.tool.Tool;
import mobi.evvato.voice.tool.UserHolder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.linphone.R;

public class ComboGlobalSearchAdapter extends BaseAdapter {
    public static final String TAG = ComboGlobalSearchAdapter.class.getSimpleName();

    private BaseActivity activity;
    private int listId;
    /**
     * Rows shown between the two headers: after filtering it is either oldContacts itself (empty
     * filter) or a new list of matches.
     */
    private List<UserHolder> chatUsers = new ArrayList<>();
    private SparseArray<ComboGroup> groups;
    private StateController controller;
    private LayoutInflater mLayoutInflater;
    private ActionExecutor actionExecutor;
    /**
     * Full sorted list given to setChatUsers; every filter pass starts from it.
     */
    private List<UserHolder> oldContacts = new ArrayList<>();
    /**
     * Global search results with entries already shown in chatUsers removed; cleared whenever the
     * filter is shorter than three characters.
     */
    private List<UserHolder> searchContacts = new ArrayList<>();
    /**
     * Last filter text, reused by setChatUsers to filter again and passed on to the contact info
     * screen.
     */
    private String mFilterText = "";
    private boolean isGlobalSearchHeaderEnabled = false;
    /**
     * Caption of the global search header, chosen by filterRedundantCompanies from whether any
     * search results remain.
     */
    private String stringToPrint;
    private String globalSearchFound;
    private String globalSearchNotFound;

    /**
     * Static, so the mode is shared by every instance of this adapter: init and
     * updateGlobalSearchContacts set it for all of them. 1000 shows headers and search results,
     * 1001 only chatUsers, and any other value makes the counting methods throw.
     */
    private static int CURRENT_INFLATION_MODE = 1000;
    private final int VIEW_LOCAL_FOUND = 0;
    private final int VIEW_CHAT_OR_COMPANY = 1;
    private final int VIEW_GLOBAL_SEARCH_FOUND = 2;
    private final int VIEW_GLOBAL_SEARCH_NOT_FOUND = 3;

    public ComboGlobalSearchAdapter(BaseActivity act, int id) {
        init(act, id, 1000);
    }

    private void init(BaseActivity act, int id, int curMode) {
        CURRENT_INFLATION_MODE =  curMode;

        activity = act;
        listId = id;
        // The controller is built with 112 dp converted to pixels for this screen and is asked for
        // each row's state by position in getViewItem.
        controller = new StateController(Tool.convertDpToPixel(112, act));
        mLayoutInflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        actionExecutor = new ActionExecutor(act);

        globalSearchFound = activity.getString(R.string.contacts_new_contact_global_search) ;
        // Both header captions start as the same string resource.
        globalSearchNotFound = globalSearchFound;
    }

    /**
     * Maps a position to one of the four row types. In mode 1000 with three contacts, 0 is
     * VIEW_LOCAL_FOUND, 1 to 3 are VIEW_CHAT_OR_COMPANY, 4 (size + 1) is VIEW_GLOBAL_SEARCH_FOUND,
     * and 5 onward are VIEW_GLOBAL_SEARCH_NOT_FOUND, which hold the search results. Mode 1001
     * makes every row VIEW_CHAT_OR_COMPANY.
     */
    @Override
    public int getItemViewType(int position) {
        int ret = VIEW_CHAT_OR_COMPANY;

        if (CURRENT_INFLATION_MODE == 1000) {
            if (position == 0) {
                ret = VIEW_LOCAL_FOUND;
            } else if (position == (chatUsers.size() + 1)) {
                ret = VIEW_GLOBAL_SEARCH_FOUND;
            } else if (position >= (chatUsers.size() + 1)) {
                ret = VIEW_GLOBAL_SEARCH_NOT_FOUND;
            }
        } else if (CURRENT_INFLATION_MODE == 1001){
            return ret;
        } else {
            throw new RuntimeException("int getItemViewType(int) unknown workingMode");
        }

        return ret;
    }

    /**
     * Must cover every value getItemViewType returns, 0 to 3, so that ListView keeps a separate
     * recycle pool for each row type.
     */
    @Override
    public int getViewTypeCount() {
        return 4;
    }

    /**
     * Returns the UserHolder behind a row, or null for a header row. Contacts are offset by the
     * local header (position - 1). Search results are offset by the contacts plus both headers, so
     * with three contacts position 5 gives searchContacts index 0.
     */
    @Override
    public UserHolder getItem(int position) {
        UserHolder ret = null;

        try {
            if (CURRENT_INFLATION_MODE == 1000) {

                int type = getItemViewType(position);
                if (type == VIEW_CHAT_OR_COMPANY) {
                    ret = chatUsers.get(position - 1);
                } else if (type == VIEW_GLOBAL_SEARCH_NOT_FOUND) {
                    ret = searchContacts.get((position - (chatUsers.size() + 2)));
                }

            } else if (CURRENT_INFLATION_MODE == 1001){
                ret = chatUsers.get(position);
            } else {
                throw new RuntimeException("ChatUser getItemViewType(int) unknown workingMode");
            }
        } catch (IndexOutOfBoundsException e) {
            App.track(e);
        }

        return ret;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Mode 1000 counts both headers even with no contacts or results, so it returns at least 2.
     * Three contacts and two results give 3 + 1 + 1 + 2 = 7.
     */
    @Override
    public int getCount() {
        int ret;

        if (CURRENT_INFLATION_MODE == 1000) {
            int n = 0;
            n += chatUsers.size() + 1; // + 1 for VIEW_LOCAL_FOUND
            n += 1; // + 1 for VIEW_GLOBAL_SEARCH_FOUND
            n += searchContacts.size();
            ret = n;
        } else if (CURRENT_INFLATION_MODE == 1001) {
            ret = chatUsers.size();
        } else {
            throw new RuntimeException("int getCount() unknown workingMode");
        }

        return ret;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        View ret = null;
        int viewType = getItemViewType(position);

        if (viewType == VIEW_LOCAL_FOUND || viewType == VIEW_GLOBAL_SEARCH_FOUND) {
            // Header rows are inflated fresh on every call instead of reusing the recycled view.
            view = mLayoutInflater.inflate(R.layout.history_cell, parent, false);
            if (viewType == VIEW_LOCAL_FOUND) {
                ((TextView) view.findViewById(R.id.caption)).setText(activity.getString(R.string.contacts_new_contact_local_search));
            } else {
                // The global header stays hidden until the filter has three or more characters;
                // see filterChatUserList.
                if (!isGlobalSearchHeaderEnabled)
                    view.setVisibility(View.GONE);
                else
                    view.setVisibility(View.VISIBLE);

                ((TextView) view.findViewById(R.id.caption)).setText(stringToPrint);
            }
            // Headers do not react to taps.
            view.setOnClickListener(null);
            ret = view;
        } else if (viewType == VIEW_CHAT_OR_COMPANY || viewType == VIEW_GLOBAL_SEARCH_NOT_FOUND) {
            ret = getViewItem(position, view, parent);
        } else {
            throw new RuntimeException("View getView(int,View,ViewGroup) unknown workingMode");
        }

        return ret;
    }

    /**
     * Builds a contact or search result row and reuses the recycled view only when it carries an
     * ItemHolder tag from an earlier call. Every listener is set again here because the position
     * and the UserHolder they capture change when a view is recycled.
     */
    private View getViewItem(final int position, View view, ViewGroup parent) {
        final int viewType = getItemViewType(position);

        ItemHolder tempHolder;

        if (view != null) {
            tempHolder = (ItemHolder) view.getTag();
            if (tempHolder == null) {
                view = LayoutInflater.from(activity).inflate(R.layout.contact_control_row, parent, false);
                tempHolder = new ItemHolder(view);
            }
        } else {
            view = LayoutInflater.from(activity).inflate(R.layout.contact_control_row, parent, false);
            tempHolder = new ItemHolder(view);
        }

        final ItemHolder holder = tempHolder;

        final UserHolder uh = getItem(position);

        // Covers header positions and any index getItem could not resolve.
        if (uh == null) {
            return new View(activity);
        }

        holder.ivFavorite.setVisibility(uh.isFavorite() ? View.VISIBLE : View.GONE);
        holder.ivOperator.setVisibility(uh.isOperator() ? View.VISIBLE : View.GONE);

        // A recycled row still holds the action views of the user it showed before; they are
        // rebuilt below from this user's actions.
        holder.actionsContainer.removeAllViews();

        holder.ivAddFavorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                App.sendEvent("OnClick", v.getId());
                // The favorite flag flips before the animation starts, but the lists are sorted
                // again only when it ends, so the row moves to its new place after animating.
                uh.switchFavorite();
                controller.favorite(position, holder.root, new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        sortChatUsers();
                        // Removes this listener so later animations on the same recycled root do
                        // not sort again.
                        holder.root.animate().setListener(null);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
            }
        });
        // Only contact rows get the long click that toggles the delete state.
        if (viewType == VIEW_CHAT_OR_COMPANY) {
            holder.root.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    App.sendEvent("OnLongClick", v.getId());
                    // The long click flips the row between DEFAULT and DEL and stores the new
                    // state in the holder before the controller animates it. The timer task closes
                    // the row again later and posts that close to the UI thread, because it
                    // touches views.
                    controller.longClick(position, (holder.state = (holder.state == holder.DEL ? holder.DEFAULT : holder.DEL)), holder.root, new TimerTask() {
                        @Override
                        public void run() {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    controller.close(position, (holder.state = holder.DEFAULT), holder.root, true);
                                }
                            });
                        }
                    });

                    return true;
                }
            });
        }

        holder.ivDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                App.sendEvent("OnClick", v.getId());
                // Delete first resets the row to DEFAULT and removes the user only once the
                // animation ends.
                controller.delete(position, (holder.state = holder.DEFAULT), holder.root, new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        uh.delete();
                        holder.root.animate().setListener(null);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
            }
        });

        holder.tvUserName.setText(uh.getName());
        holder.tvDesc.setText(uh.getDescription());
        holder.tvUnreadMsg.setText(String.valueOf(uh.getUnreadCount()));
        // The unread badge is hidden when the count is zero.
        holder.tvUnreadMsg.setVisibility(uh.getUnreadCount() > 0 ? View.VISIBLE : View.GONE);
        holder.ivGroup.setVisibility(uh.isFavoriteGroup() ? View.VISIBLE : View.GONE);
        holder.ivBusiness.setVisibility(uh.isFavoriteCompany() ? View.VISIBLE : View.GONE);
        // Action buttons come only from a user that has an actions array; a dialog-only holder
        // shows none.
        if (uh.getUser() != null && uh.getUser().getActions() != null) {
            holder.buildActions(uh.getUser().getActions());
        }
        Tool.loadImage(activity, uh.getIconUrl(), uh.getName(), holder.ivAvatar, 44, 0);
        // Restores the state the controller keeps for this position, so a recycled view does not
        // show the open or closed state of the row it held before.
        controller.close(position, (holder.state = controller.getState(position)), holder.root, false);
        holder.root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                App.sendEvent("OnClick", v.getId());
                // A tap on an open row only closes it. Otherwise a holder with no messages and a
                // known user opens the contact info screen, after requesting fresh user info and
                // calling getP2PchatId, and passes the filter text along. Any other holder opens
                // its chat.
                if (holder.state == holder.DEL) {
                    controller.close(position, (holder.state = holder.DEFAULT), holder.root, true);
                } else if (!uh.hasMessages() && uh.getUser() != null) {
                    ChatUser cu = uh.getUser();
                    Bus.getInstance().post(new GetUserInfoRequest(cu.getUserId()));

                    Tool.getP2PchatId(cu, true);

                    Intent intent = new Intent(activity, AcContactInfo.class);
                    intent.putExtra("user_id", cu.getUserId());
                    intent.putExtra("local_id", cu.getLocalId());
                    intent.putExtra("GLOBAL_SEARCH_STRING", mFilterText);
                    activity.startActivity(intent);
                } else {
                    enterChat(uh);
                }
            }
        });

        view.setOnClickListener(null);
        // The tag lets the next call recognise this view as a reusable contact row.
        view.setTag(holder);

        return view;
    }

    /**
     * One action button built from a user's actions JSON. A missing oper, photo or name becomes an
     * empty string through optString.
     */
    protected class Action {
        private JSONObject src;
        private String oper;

        public String getOper() {
            return oper;
        }

        public Map<String, Object> getParams() {
            return params;
        }

        private Map<String, Object> params;
        private String photo;
        private String name;

        public String getPhoto() {
            return photo;
        }

        public String getName() {
            return name;
        }

        public Action(JSONObject json) {
            src = json;
            oper = json.optString("oper");
            photo = json.optString("photo");
            name = json.optString("name");
            String key;

            Iterator<String> keys = json.keys();
            params = new HashMap<>();

            // Every key except oper, in any letter case, becomes a string parameter, so photo and
            // name are passed on as well. A key whose value getString rejects is printed and left
            // out.
            while (keys.hasNext()) {
                key = keys.next();
                if ("oper".equalsIgnoreCase(key))
                    continue;
                try {
                    params.put(key, json.getString(key));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Added last, so it replaces any fromMainActivity value that came from the JSON.
            params.put("fromMainActivity", "rez");
        }
    }

    /**
     * Builds one Action per array element, in array order.
     */
    private Action[] parseActions(JSONArray arr) {
        Action[] actions = new Action[arr.length()];
        for (int i = 0; i < arr.length(); i++) {
            actions[i] = new Action(arr.optJSONObject(i));
        }
        return actions;
    }

    /**
     * Row holder stored as the row view's tag. Only its fields are used here, not RecyclerView's
     * recycling.
     */
    class ItemHolder extends RecyclerView.ViewHolder {

        private final int DEFAULT = 0;
        private final int DEL = 1;

        /**
         * DEFAULT or DEL. It mirrors the controller's state for the row's position and is set
         * again each time the row is bound.
         */
        int state;
        View root;
        TextView tvUserName;
        TextView tvUnreadMsg;
        ImageView ivAvatar;
        ImageView ivFavorite;
        ImageView ivOperator;
        ImageView ivGroup;
        ImageView ivBusiness;
        TextView tvDesc;
        ImageView ivAddFavorite;
        ImageView ivDelete;
        LinearLayout actionsContainer;

        ItemHolder(View itemView) {
            super(itemView);

            state = DEFAULT;

            root = itemView.findViewById(R.id.contact_item);
            tvUserName = (TextView) itemView.findViewById(R.id.tvCusUserName);
            tvUnreadMsg = (TextView) itemView.findViewById(R.id.tvUnreadMsg);
            ivAvatar = (ImageView) itemView.findViewById(R.id.ivAvatar);
            ivFavorite = (ImageView) itemView.findViewById(R.id.ivFavorite);
            ivOperator = (ImageView) itemView.findViewById(R.id.ivOperator);
            ivGroup = (ImageView) itemView.findViewById(R.id.ivGroup);
            ivBusiness = (ImageView) itemView.findViewById(R.id.ivBusiness);
            tvDesc = (TextView) itemView.findViewById(R.id.tvDesc);
            ivAddFavorite = (ImageView) itemView.findViewById(R.id.ivAddFavorite);
            ivDelete = (ImageView) itemView.findViewById(R.id.ivDelete);
            actionsContainer = (LinearLayout) itemView.findViewById(R.id.actions);
        }

        public void buildActions(JSONArray acts) {
            for (Action a : parseActions(acts)) {
                actionsContainer.addView(getActionView(a));
            }
        }

        /**
         * Each button shows the action's photo and name. When tapped, it runs the action's oper
         * with its params through the adapter's ActionExecutor.
         */
        private View getActionView(final Action a) {
            View v = LayoutInflater.from(activity).inflate(R.layout.chatlist, actionsContainer, false);

            Tool.loadImage(activity, a.getPhoto(), a.getName(), ((ImageView) v.findViewById(R.id.offers_image)), 60, 0);
            ((TextView) v.findViewById(R.id.title)).setText(a.getName());

            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    actionExecutor.exec(a.getOper(), a.getParams());
                }
            });
            return v;
        }

    }

    private void enterChat(UserHolder uh) {
        Intent intent = new Intent(activity, AcChat.class);
        // Passes true to getChatId; the chat screen reads the id from extra_chat_id.
        intent.putExtra("extra_chat_id", uh.getChatId(true));
        activity.startActivity(intent);
    }


    /**
     * Sorts both the shown list and the full list in place; when the filter is empty they are the
     * same list. The refresh is posted to the UI thread, so this can be called from an animation
     * callback or from any thread.
     */
    public void sortChatUsers() {
        UserHolder.sortGlobal(chatUsers);
        UserHolder.sortGlobal(oldContacts);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ComboGlobalSearchAdapter.this.notifyDataSetChanged();
            }
        });
    }

    /**
     * Filters oldContacts on App.tm and hands the result to the UI thread. Matching is a
     * case-insensitive substring test on the name, and it skips holders with no name or that are
     * not valid, so the filter "an" keeps "Anna" and "Ivan". An empty filter shows oldContacts
     * itself, not a copy.
     */
    public void filterChatUserList(final String part) {
        App.tm.exec(new Runnable() {
            @Override
            public void run() {

                // Stored before filtering, so setChatUsers and the contact info screen see the
                // newest text.
                mFilterText = part;
                final List<UserHolder> shown;

                // if filter text is empty than show full contact list
                if (part.isEmpty()) {
                    shown = oldContacts;
                } else {
                    List<UserHolder> nContacts = new ArrayList<UserHolder>();
                    for (UserHolder c : oldContacts) {
                        if (c.getName() != null && c.getName().toUpperCase().contains(part.toUpperCase()) && c.isValid()) {
                            nContacts.add(c);
                        }
                    }
                    shown = nContacts;
                }

                // The lists the ListView counts change on the UI thread only, right before it is
                // told. Global search only counts from 3 characters. Shorter filters drop earlier
                // search results so they are not shown.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        chatUsers = shown;
                        // With "ab" the header hides and earlier results are cleared. With "abc"
                        // the header shows, and its caption comes from the next
                        // filterRedundantCompanies call.
                        isGlobalSearchHeaderEnabled = part.length() >= 3;
                        if (part.length() < 3) {
                            searchContacts.clear();
                        }
                        ComboGlobalSearchAdapter.this.notifyDataSetChanged();
                    }
                });
            }
        });
    }

    /**
     * Replaces searchContacts with a copy of results. For each result that same() matches a shown
     * contact, the result goes into that contact's slot in chatUsers and is dropped from
     * searchContacts, so a person appears only once. When the filter is empty, chatUsers is
     * oldContacts, so the replacement reaches the full list too.
     */
    public void filterRedundantCompanies(final List<UserHolder> results) {
        // Runs on the UI thread, where the lists the ListView counts may change.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                ArrayList<UserHolder> listToRemove = new ArrayList<>();
                searchContacts = new ArrayList<>(results);

                for (UserHolder uh : searchContacts) {
                    for (UserHolder user : chatUsers) {
                        if (user.same(uh)) {
                            // indexOf finds the first element equal to user.
                            chatUsers.set(chatUsers.indexOf(user), uh);
                            listToRemove.add(uh);
                        }
                    }
                }

                for (UserHolder uh : listToRemove) {
                    searchContacts.remove(uh);
                }
                // The caption depends on whether any results remain after the duplicates are
                // removed.
                stringToPrint = searchContacts.size() == 0 ? globalSearchNotFound : globalSearchFound ;
                ComboGlobalSearchAdapter.this.notifyDataSetChanged();
            }
        });
    }

    /**
     * Keeps the groups and asks for a redraw on the UI thread.
     */
    public void setGroups(SparseArray<ComboGroup> groups) {
        this.groups = groups;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ComboGlobalSearchAdapter.this.notifyDataSetChanged();
            }
        });
    }

    /**
     * Sorts the given list in place and keeps it as the full list. The current filter is then
     * applied again, which shows it.
     */
    public void setChatUsers(List<UserHolder> chatUsers) {
        UserHolder.sortGlobal(chatUsers);
        // Keeps the caller's list itself, so later sorts and the replacements in
        // filterRedundantCompanies change it.
        oldContacts = chatUsers;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ComboGlobalSearchAdapter.this.notifyDataSetChanged();
            }
        });
        // Applies the current filter again on App.tm. That pass sets chatUsers on the UI thread,
        // so the new rows appear only after it runs.
        filterChatUserList(mFilterText);
    }

    public void updateGlobalSearchContacts(ArrayList<ChatUser> list) {
        // Forces mode 1000 for every instance, since the mode is static, so the search headers and
        // results are counted.
        CURRENT_INFLATION_MODE = 1000;
        filterRedundantCompanies(UserHolder.fromList(list));
    }
}
