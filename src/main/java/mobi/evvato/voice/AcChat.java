/*
 * Shows one chat: a message list, a side panel of members and a send bar, all fed from the local
 * database and from events on the app's Bus. The dialog comes from the database when present;
 * otherwise a ChatInfoRequest is posted and onEvent(ChatInfoResponseEvent) finishes the setup
 * through updateMembersList. That method rebuilds the member map keyed by userId.hashCode(), which
 * both adapters and the typing handler read. Setup waits for the first onResume and runs on the
 * App.tm worker, so view changes go through runOnUiThread. Bus subscriptions end in onPause and
 * are renewed in onResume and onActivityResult. Results from other activities send media, location
 * or QR data, or set the chat avatar.
 */
package mobi.evvato.voice;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import mobi.evvato.voice.adapters.MembersChatAdapter;
import mobi.evvato.voice.adapters.MsgListAdapter;
import mobi.evvato.voice.connectors.DbHelper;
import mobi.evvato.voice.connectors.media.SenderMediaController;
import mobi.evvato.voice.events.ChangeChatInfoRequest;
import mobi.evvato.voice.events.ChatCtRemoveRequest;
import mobi.evvato.voice.events.ChatInfoRequest;
import mobi.evvato.voice.events.ChatInfoResponseEvent;
import mobi.evvato.voice.events.CheckUserStatusInContactsRequest;
import mobi.evvato.voice.events.CheckUserStatusInContactsResponseEvent;
import mobi.evvato.voice.events.DelDialogEvent;
import mobi.evvato.voice.events.ErrorEvent;
import mobi.evvato.voice.events.FileUpload2ServerRequest;
import mobi.evvato.voice.events.FormReceiveEvent;
import mobi.evvato.voice.events.GetHistoryRequest;
import mobi.evvato.voice.events.GetHistoryResponceEvent;
import mobi.evvato.voice.events.GetUserInfoRequest;
import mobi.evvato.voice.events.MsgSendRequest;
import mobi.evvato.voice.events.MsgUpdatedEvent;
import mobi.evvato.voice.events.SendQRRequest;
import mobi.evvato.voice.events.SetChatProfileRequest;
import mobi.evvato.voice.events.SetContactEvent;
import mobi.evvato.voice.events.SetMsgReadRequest;
import mobi.evvato.voice.events.ShareLocationRequest;
import mobi.evvato.voice.events.ShowPreloaderEvent;
import mobi.evvato.voice.events.UserStateRequest;
import mobi.evvato.voice.events.UserTypingMsgReceiveEvent;
import mobi.evvato.voice.events.UserTypingMsgRequest;
import mobi.evvato.voice.model.ChatMember;
import mobi.evvato.voice.model.ChatUser;
import mobi.evvato.voice.model.Contact;
import mobi.evvato.voice.model.Dialog;
import mobi.evvato.voice.model.FMessage;
import mobi.evvato.voice.model.SendBar;
import mobi.evvato.voice.model.TypingFactory;
import mobi.evvato.voice.model.TypingUser;
import mobi.evvato.voice.tool.ActionExecutor;
import mobi.evvato.voice.tool.Notificator;
import mobi.evvato.voice.tool.SendBarRenderer;
import mobi.evvato.voice.tool.Tool;
import mobi.evvato.voice.widgets.ExtendedLayout;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles header and list clicks and Bus events itself. The protected hooks isOperatorChat,
 * getDialogIconUrl and getDialogName let a subclass change call-button, avatar and title
 * behaviour.
 */
public class AcChat extends BaseActivity implements View.OnClickListener, View.OnFocusChangeListener, Bus.Subscriber {


    private ImageView ivChatAvatar;
    private ImageView ivBackground;
    private TextView mTvTyping;
    private RecyclerView rvChat;
    /**
     * Chat users keyed by userId.hashCode(). updateMembersList rebuilds this map and then hands it
     * to both adapters; the typing handler reads it too. Ids with equal hash codes share one slot,
     * and the first user stored for a key is the one kept.
     */
    private SparseArray<ChatUser> mHmChatUsers = new SparseArray<>();
    private List<ChatMember> mChatMembers = new ArrayList<>();
    /**
     * Set from the extra_chat_id extra in init and replaced by request code 1001. Most handlers
     * compare incoming events against it, some of them ignoring case.
     */
    private String mChatId = null;
    /**
     * Non-null only for a one-to-one chat whose other party was found in the database. isCUNotNull
     * reads it to tell one-to-one chats from groups throughout the class.
     */
    private ChatUser mP2pChatUser;
    /**
     * Text from the message extra. putMessages sends it once and then sets it back to null, so
     * later reloads do not send it again.
     */
    private String mInitMessage = null;

    private AudioManager audio;
    /**
     * Value of the collocutor's last phone-type contact, found in updateMembersList; it decides
     * whether the call button is shown.
     */
    private String phone=null;
    private LinearLayout llNewMsgs;
    private ImageView ivArrow;
    private MembersChatAdapter mAdapterContacts;
    private LinearLayoutManager llmRecyclerManager;
    private MsgListAdapter msgListAdapter;
    private ActionExecutor actionExecutor;
    private SendBarRenderer render;
    private ExtendedLayout mElLRoot;
    protected DbHelper db;
    /**
     * Holds the auto-hide timer from the most recent scheduleTimer call; stopTimer cancels it
     * through this field.
     */
    private Timer timer;
    private TimerTask timerTask;
    private SharedPreferences pref;

    /**
     * False until init has run once. onResume reads it to choose between the full init and the
     * lighter refresh.
     */
    private boolean initialized;

    /**
     * Schedules hidePreloader 10 s (10 * 1000 ms) later, so a preloader whose answer never arrives
     * still goes away. A TimerTask runs on the Timer's own thread, which is why the hide is posted
     * to the UI thread.
     */
    private void scheduleTimer() {
        timer = new Timer();
        timerTask = new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        hidePreloader();
                    }
                });
            }
        };
        timer.schedule(timerTask, 10 * 1000);
    }

    /**
     * Cancels the timer held in the field so a pending auto-hide does not fire. The field is not
     * cleared, and calling cancel again on a Timer that is already cancelled has no effect.
     */
    public void stopTimer() {
        if (timer != null) {
            timer.cancel();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the layout, preferences, database and action executor are set up here. Views are
        // looked up in init, which onResume runs on a worker thread the first time.
        setContentView(org.linphone.R.layout.assistant_linphone_login);
        pref = PreferenceManager.getDefaultSharedPreferences(this);
        pref.edit().putInt("load_page", 1).apply();
        db = DbHelper.getInstance();
        actionExecutor = new ActionExecutor(this);
    }

    /**
     * Runs on the App.tm worker thread, started from onResume. For that reason, every view change
     * below that must happen on the UI thread is wrapped in runOnUiThread.
     */
    private void init() {
        mChatId = getIntent().getStringExtra("extra_chat_id");
        mInitMessage = getIntent().getStringExtra("message");

        audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        llNewMsgs = (LinearLayout) findViewById(R.id.llNewMsgs);
        llNewMsgs.setOnClickListener(this);
        ivArrow = (ImageView) findViewById(R.id.ivArrow);
        // Stays hidden while the list is at the bottom; the scroll listener shows it once the user
        // scrolls away.
        ivArrow.setVisibility(View.INVISIBLE);
        rvChat = (RecyclerView) findViewById(R.id.rvChat);
        rvChat.setHasFixedSize(false);
        rvChat.setItemViewCacheSize(40);
        // Consumes every touch, so nothing behind the page loader reacts while it is visible.
        findViewById(R.id.rlPageLoader).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        // A tap on the preloader hides it at once, without waiting for the 10 s timer.
        findViewById(R.id.rlPreLoader).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.setVisibility(View.GONE);
                return true;
            }
        });

        ivBackground = (ImageView) findViewById(R.id.ivBackground);
        ivChatAvatar = (ImageView) findViewById(R.id.ivChatAvatar);
        llmRecyclerManager = new LinearLayoutManager(this);
        llmRecyclerManager.setOrientation(LinearLayoutManager.VERTICAL);
        // Stacks items from the bottom, so the newest messages sit next to the send bar even when
        // the list is shorter than the screen.
        llmRecyclerManager.setStackFromEnd(true);
        mElLRoot = (ExtendedLayout) findViewById(R.id.elLRoot);
        mAdapterContacts = new MembersChatAdapter(this, mP2pChatUser);
        msgListAdapter = new MsgListAdapter(this, mChatId, actionExecutor, isOperatorChat());
        final RecyclerView mLvContacts = (RecyclerView) findViewById(R.id.lvContacts);
        // Adapters are attached on the UI thread because this method runs on a worker.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mLvContacts.setLayoutManager(new LinearLayoutManager(AcChat.this, LinearLayoutManager.VERTICAL, false));
                mLvContacts.setAdapter(mAdapterContacts);

                rvChat.setLayoutManager(llmRecyclerManager);
                rvChat.setAdapter(msgListAdapter);
            }
        });
        rvChat.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Example with 50 items: the banner hides once position 48 or later is the last
                // visible one. The arrow shows while the last visible position is below 48.
                if (llNewMsgs.getVisibility() == View.VISIBLE && llmRecyclerManager.findLastVisibleItemPosition() >= msgListAdapter.getItemCount() - 2) {
                    llNewMsgs.setVisibility(View.GONE);
                }
                if (llmRecyclerManager.findLastVisibleItemPosition() < msgListAdapter.getItemCount() - 2) {
                    ivArrow.setVisibility(View.VISIBLE);
                } else {
                    ivArrow.setVisibility(View.INVISIBLE);
                }

                // load older messages when scrolled close to the top
                if (llmRecyclerManager.findFirstCompletelyVisibleItemPosition() < 4) {
                    // Passes the adapter's earliest message time to the database query and merges
                    // the result through addMessages.
                    msgListAdapter.addMessages(db.getMessages(mChatId, msgListAdapter.getFirstMessageTime()));
                }
            }

        });
        mElLRoot.setGlobalGesture(true);

        mTvTyping = (TextView) findViewById(R.id.tvTyping);
        findViewById(R.id.tvChatTitle).setOnClickListener(this);
        // Subscribes before refreshMembers, so the ChatInfoResponseEvent that answers the request
        // refreshMembers may post is not missed.
        registerEvents();
        refreshMembers();

        // Both of these numeric ids reach the same onClick branch, which minimizes the send bar
        // and toggles the side menu.
        findViewById(2131427417).setOnClickListener(this);
        findViewById(R.id.ibBack).setOnClickListener(this);
        findViewById(2131427427).setOnClickListener(this);

        rvChat.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (render != null) {
                        render.minimize();
                    }
                    // Start point of a possible swipe. The item touch listener below records it as
                    // well.
                    dx = event.getX();
                    dy = event.getY();
                }

                // horizontal swipe: right goes back or closes the menu, left opens the menu
                if (MotionEvent.ACTION_UP == event.getAction()) {
                    // After these lines dx and dy hold start minus end. For example, down at x=100
                    // and up at x=300 gives dx = -200, a rightward swipe that calls moveRight.
                    dx -= event.getX();
                    dy -= event.getY();
                    // A swipe needs more than 120 px of horizontal travel and less than 80 px of
                    // vertical travel, so ordinary vertical scrolling is not taken as a swipe.
                    if (Math.abs(dx) > 120 && Math.abs(dy) < 80) {
                        if (dx < 0)
                            moveRight();
                        else
                            moveLeft();
                    }
                    dx = dy = 0;
                }
                // Returning false lets the RecyclerView still scroll on the same touches.
                return false;
            }

        });
        rvChat.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {

            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                // Records the swipe start here too; returning false leaves every gesture with the
                // list.
                if (e.getAction() == MotionEvent.ACTION_DOWN) {
                    if (render != null) {
                        render.minimize();
                    }
                    dx = e.getX();
                    dy = e.getY();
                }
                return false;
            }

            @Override
            public void onTouchEvent(RecyclerView rv, MotionEvent e) {

            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

            }
        });
        // Users without the is_auth flag get no send bar area.
        if (!pref.getBoolean("is_auth", false)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    findViewById(R.id.rlChatActions).setVisibility(View.GONE);
                }
            });

        }
        // Gives the adapter a provisional chat name from the extras. The user_name extra wins;
        // otherwise the name comes from the stored user with the user_id extra, when that user
        // exists.
        if (getIntent().hasExtra("user_name")) {
            msgListAdapter.setChatNameMock(getIntent().getStringExtra("user_name"));
        } else if (getIntent().hasExtra("user_id")) {
            ChatUser cu = db.findChatUserById(getIntent().getStringExtra("user_id"), false, 103);
            if (cu != null) msgListAdapter.setChatNameMock(cu.getName());
        }
        // Once this is set, any later onResume takes the refresh branch instead of running init
        // again.
        initialized = true;
        proceedMsgUpdate();
        if (mP2pChatUser != null) {
            // Only one-to-one chats with a resolved collocutor ask for that user's info when the
            // chat opens.
            Bus.getInstance().post(new GetUserInfoRequest(mP2pChatUser.getUserId()));
        }

        // The phone field is filled by updateMembersList. An unknown or empty number hides the
        // call button.
        if (phone == null || phone.equals("")) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    findViewById(R.id.ibCall).setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Uses the stored dialog when there is one; otherwise it asks the server, and
     * onEvent(ChatInfoResponseEvent) does the rest. For a one-to-one dialog the collocutor is
     * resolved first, because updateMembersList reads it.
     */
    private void refreshMembers() {
        Dialog d = db.findDialog(mChatId, false, true);
        if (d == null) {
            requestChatInfo();
        } else {
            if (d.isP2p()) {
                mP2pChatUser = db.getCollocutor(d);
            }
            updateMembersList(d);
        }
    }


    /**
     * Shows the preloader, which hides itself after 10 s unless the chat info answer hides it
     * first.
     */
    private void requestChatInfo() {
        showPreloader();
        Bus.getInstance().post(new ChatInfoRequest(mChatId));
    }

    private void proceedMsgUpdate() {
        proceedMsgUpdate(false);
    }

    /**
     * fromHistory is true for reloads after history or contact events; the existing send bar is
     * then kept instead of being rebuilt. The one-time extra_action is handled on the UI thread
     * and removed from the intent, so later passes do not repeat it.
     */
    private void proceedMsgUpdate(boolean fromHistory) {
        hidePageLoader();
        putMessages(mChatId);
        if (!fromHistory) {
            initializeSendBar();
        }
        if (getIntent().hasExtra("extra_action")) {
            runOnUiThread(new Runnable() {
                @Override public void run() {
                    // The value extra_action_preloader only shows the preloader. Any other value
                    // is parsed as a JSON array of actions and run by the send bar under the
                    // extra_action_id extra. A parse or run failure is reported through App.track,
                    // and the extras are removed anyway.
                    if ("extra_action_preloader".equals(getIntent().getStringExtra("extra_action"))) {
                        showPreloader();
                    } else if (getIntent().hasExtra("extra_action_id")) {
                        try {
                            render.execActions(getIntent().getStringExtra("extra_action_id"), new JSONArray(getIntent().getStringExtra("extra_action")));
                        } catch (Exception e) {
                            App.track(e);
                        }
                        getIntent().removeExtra("extra_action_id");
                    }
                    getIntent().removeExtra("extra_action");
                }
            });
        }

        Bus.getInstance().post(new UserStateRequest("ch", "c", null, null, mChatId));
        try {
            // A failure while removing this chat's notifications is only tracked, so it never
            // stops the reload.
            Notificator.getInstance(this).removeNotifications(mChatId);
        } catch (Exception e) {
            App.track(e);
        }

        // Passes the database's count of unread messages to the unread icon update.
        int count = db.getCountUnreadMessanges();
        Tool.updateIconDialogUnreadCount(count, getApplicationContext());
    }

    /**
     * Hold the swipe start, then start minus end. Both touch listeners in init share them, and
     * they are reset to 0 after each swipe check.
     */
    private float dx;
    private float dy;

    /**
     * Applies a dialog on the App.tm worker and ignores null dialogs and dialogs for another chat.
     * It rebuilds the member map, then updates both adapters, the title, the call button, the
     * background and the send bar. Database lookups stay on the worker; every view change is
     * posted to the UI thread.
     */
    private void updateMembersList(final Dialog dialog) {
        App.tm.exec(new Runnable() {
            @Override
            public void run() {
                if (dialog != null && dialog.getChatId() != null && dialog.getChatId().equals(mChatId)) {
                    App.log("dialog received: " + dialog);
                    // A fresh map, so members who left are dropped. The adapters receive it only
                    // near the end of this task.
                    mHmChatUsers = new SparseArray<>();
                    mAdapterContacts.setP2pChat(dialog.isP2p());
                    mAdapterContacts.setDeleted(dialog.isDeleted());
                    mChatMembers = dialog.getMembers();
                    mAdapterContacts.setMembers(mChatMembers);

                    //Update chat members store
                    for (ChatMember member : dialog.getMembers()) {
                        App.log(">>> chat member id = " + member.getUserId());
                        ChatUser chatUser = db.findChatUserById(member.getUserId(), false, 103);
                        // Operators get a fixed drawable icon and a name prefixed with the
                        // operator label.
                        if (chatUser != null && "operator".equalsIgnoreCase(member.getRole())) {
                            chatUser.setIconUrl("drawable://" + R.drawable.ic_operator);
                            chatUser.setName(getString(R.string.action_operator) + " " + chatUser.getName());
                            // A group chat has no collocutor; its operator keeps his own ids.
                            if (mP2pChatUser != null) {
                                chatUser.setUserId(mP2pChatUser.getUserId());
                                chatUser.setLocalId(mP2pChatUser.getLocalId());
                            }
                        }
                        // Only the first user for a given hash key is kept. Members with no stored
                        // user are left out, so the typing handler skips them.
                        if (chatUser != null && mHmChatUsers.indexOfKey(member.getUserId().hashCode()) < 0) {
                            mHmChatUsers.put(member.getUserId().hashCode(), chatUser);
                        }
                    }

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (dialog.isDeleted())
                                findViewById(R.id.rlChatActions).setVisibility(View.GONE);
                            ((TextView) findViewById(2131427413)).setText(getDialogName(dialog));
                        }
                    });

                    if (dialog.isP2p()) {
                        // A one-to-one dialog whose collocutor cannot be resolved closes the
                        // screen with a toast.
                        if (!isCUNotNull()) {
                            App.getInstance().showToast(R.string.user_left);
                            finish();
                        } else {
                            // When several phone contacts exist, the last one in the list wins.
                            for (Contact contact : mP2pChatUser.getContacts()) {
                                if ("phone".equalsIgnoreCase(contact.getType())) {
                                    phone = contact.getValue();
                                }
                            }
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Operator chats never show the call button, though they still
                                    // hide it when no phone is known.
                                    if (phone == null) {
                                        findViewById(R.id.ibCall).setVisibility(View.GONE);
                                    } else if (!isOperatorChat()) {
                                        findViewById(R.id.ibCall).setVisibility(View.VISIBLE);
                                        findViewById(R.id.ibCall).setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                App.sendEvent("OnClick", v.getId());
                                                callWith(mP2pChatUser, phone);
                                            }
                                        });
                                    }

                                    // Asks for the collocutor's status; the answer arrives as
                                    // CheckUserStatusInContactsResponseEvent and is passed on to
                                    // the contacts adapter.
                                    Bus.getInstance().post(new CheckUserStatusInContactsRequest(new String[]{mP2pChatUser.getUserId()}));

                                    if (mP2pChatUser.getIconUrl() != null) {
                                        dialog.setIconUrl(mP2pChatUser.getIconUrl());
                                    }
                                    // The blurred avatar background needs all three: the
                                    // background preference (on by default), a non-empty icon URL,
                                    // and a collocutor who is not a company.
                                    if (pref.getBoolean("background", true) && !Tool.isEmptyString(mP2pChatUser.getIconUrl()) && !mP2pChatUser.isCompany()) {
                                        Tool.loadImageBlurred(mP2pChatUser.getIconUrl(), ivBackground);
                                    }
                                }
                            });
                        }
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                findViewById(R.id.ibCall).setVisibility(View.GONE);
                                if (pref.getBoolean("background", true) && !Tool.isEmptyString(dialog.getIconUrl())) {
                                    Tool.loadImageBlurred(dialog.getIconUrl(), ivBackground);
                                }
                            }
                        });
                    }

                    // Rebuilt here because mChatMembers has just been replaced. initializeSendBar
                    // does nothing while the member list is empty.
                    initializeSendBar();

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            msgListAdapter.setCUS(mHmChatUsers);
                            msgListAdapter.setIsP2p(dialog.isP2p());
                            mAdapterContacts.setChatUsers(mHmChatUsers);
                            mAdapterContacts.notifyDataSetChanged();
                            // SparseArray keeps its keys sorted, so indexOfKey returns a sorted
                            // position. The check passes only when the local user's key is present
                            // and is not the smallest key.
                            if (mHmChatUsers.indexOfKey(ChatUser.USER_ID_MY.hashCode()) > 0 && findViewById(R.id.rlChatActions) != null) {
                                findViewById(R.id.rlChatActions).setVisibility(View.VISIBLE);
                            }
                        }
                    });
                    // companyP2p is true for a one-to-one chat with a company. With fewer than 2 members,
                    // the contacts view is then disabled.
                    boolean companyP2p = false;

                    if (dialog.isP2p() && isCUNotNull() && mP2pChatUser.isCompany()) {
                        companyP2p = true;
                    }
                    // The avatar, title and members header are set only for named dialogs; unnamed
                    // ones are just logged. The avatar placeholder differs between one-to-one and
                    // group chats.
                    if (dialog.getName() != null) {
                        final boolean finalCompanyP2p = companyP2p;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Tool.loadImage(AcChat.this, getDialogIconUrl(dialog), getDialogName(dialog), ivChatAvatar, 160, dialog.isP2p() ? R.drawable.contact_info_add_photo : R.drawable._group_placeholder);
                                ((TextView) findViewById(R.id.tvChatTitle)).setText(getDialogName(dialog));
                                mAdapterContacts.loadUserLogo(getDialogIconUrl(dialog), dialog);
                                if (finalCompanyP2p && dialog.getMembers().size() < 2)
                                    mAdapterContacts.disableView();
                            }
                        });
                    } else {
                        App.log("dialog without name: " + dialog);
                    }
                }
            }
        });
    }

    /**
     * Hook for subclasses. It returns false here, so the call button may be shown and the message
     * adapter is created with this flag off.
     */
    protected boolean isOperatorChat() {
        return false;
    }

    /**
     * Hook for subclasses to change the avatar source; this version uses the dialog's own icon
     * URL.
     */
    protected String getDialogIconUrl(Dialog dialog) {
        return dialog.getIconUrl();
    }

    /**
     * Never returns null, so the title views get an empty string for unnamed dialogs.
     */
    protected String getDialogName(Dialog dialog) {
        return dialog.getName() != null ? dialog.getName() : "";
    }

    /**
     * Builds a new send bar for the current chat; it does nothing when the member list is null or
     * empty. The bar's user is the collocutor in a one-to-one chat, otherwise the stored user of
     * the first member. If no such user is found, the previous bar stays.
     */
    private void initializeSendBar() {

        if (mChatMembers != null && mChatMembers.size() > 0) {
            ChatUser cu = null;

            if (isCUNotNull()) {
                cu = mP2pChatUser;
            } else {
                cu = db.findChatUserById(mChatMembers.get(0).getUserId(), false, 103);
            }

            if (cu != null) {
                try {
                    // This method often runs on the App.tm worker thread. Looper.prepare gives
                    // that thread a Looper for the renderer; on a thread that already has one,
                    // prepare throws, and the exception is ignored.
                    Looper.prepare();
                } catch (Exception e) {
                }
                render = new mobi.evvato.voice.tool.SendBarRenderer(this, SendBar.toJson(cu), new SendBarRenderer.BarListener() {
                    @Override
                    public void doAction(String oper, Map<String, Object> params) {
                        // Logs the action together with the params' class entry, if there is one,
                        // then hands the action to the ActionExecutor.
                        App.sendActionEvent("barAction", oper, params != null && params.get("class") != null ? params.get("class").toString() : null);
                        actionExecutor.exec(oper, params);
                    }

                    @Override
                    public void doSend(String msg) {
                        // Blank input is dropped. Smiley codes are converted before the text goes
                        // into the model, and sendMsg fills in the remaining fields.
                        if (!msg.trim().isEmpty()) {
                            App.sendActionEvent("barAction", "doSend", "text.routerobot.sender");
                            FMessage mesg = new FMessage();
                            JSONObject model = new JSONObject();
                            try {
                                model.put("text", Tool.parseSmiles(msg));
                            } catch (JSONException e) {App.track(e);}
                            mesg.setModel(model);
                            mesg.setChatId(mChatId);
                            sendMsg(mesg);
                        }
                    }

                    @Override
                    public void doTyping() {
                        Bus.getInstance().post(new UserTypingMsgRequest(mChatId));
                    }
                }, mChatId);

                // The old bar is removed before the new one is added, so repeated initialization
                // leaves exactly one bar. Encryption is switched on when this chat id is in the
                // encrypted_chats set.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((LinearLayout)findViewById(R.id.rlChatActions)).removeAllViews();
                        Set<String> set = pref.getStringSet("encrypted_chats", new HashSet<String>());
                        ((LinearLayout)findViewById(R.id.rlChatActions)).addView(render.setCryptoEnabled(set.contains(mChatId)).init());
                    }
                });
                // The adapter and executor get the new bar, the members and the chat id, so
                // actions from message forms act on this chat.
                msgListAdapter.setSendBar(render);
                actionExecutor.setChatMembers(mChatMembers);
                actionExecutor.setChatId(mChatId);
            }
        }
    }

    /**
     * The volume keys always change the media stream volume, show the system slider and are
     * consumed. Other keys take the default path.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result;
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
                result = true;
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
                result = true;
                break;
            default:
                result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    /**
     * Each call starts a new 10 s auto-hide timer before showing the overlay.
     */
    public void showPreloader() {
        scheduleTimer();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (findViewById(R.id.rlPreLoader) != null)
                    findViewById(R.id.rlPreLoader).setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * While shown, the page loader consumes every touch; proceedMsgUpdate hides it again.
     */
    public void showPageLoader() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (findViewById(R.id.rlPageLoader) != null)
                    findViewById(R.id.rlPageLoader).setVisibility(View.VISIBLE);
            }
        });
    }

    public void hidePageLoader() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (findViewById(R.id.rlPageLoader) != null)
                    findViewById(R.id.rlPageLoader).setVisibility(View.GONE);
            }
        });

    }

    /**
     * Subscriptions are keyed by the event class's simple name, and onEvent(Bus.Event) sorts out
     * the type. onPause unregisters, so onResume and onActivityResult register again.
     */
    private void registerEvents() {
        Bus.getInstance().register(this, UserTypingMsgReceiveEvent.class.getSimpleName());
        Bus.getInstance().register(this, MsgUpdatedEvent.class.getSimpleName());
        Bus.getInstance().register(this, ChatInfoResponseEvent.class.getSimpleName());
        Bus.getInstance().register(this, FormReceiveEvent.class.getSimpleName());
        Bus.getInstance().register(this, DelDialogEvent.class.getSimpleName());
        Bus.getInstance().register(this, ShowPreloaderEvent.class.getSimpleName());
        Bus.getInstance().register(this, CheckUserStatusInContactsResponseEvent.class.getSimpleName());
        Bus.getInstance().register(this, ErrorEvent.class.getSimpleName());
        Bus.getInstance().register(this, GetHistoryResponceEvent.class.getSimpleName());
        Bus.getInstance().register(this, SetContactEvent.class.getSimpleName());
    }

    /**
     * The first resume runs showPageLoader and init on the App.tm worker. Later resumes reload
     * members and messages and renew the subscriptions dropped in onPause.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (!initialized) {
            App.tm.exec(new Runnable() {
                @Override
                public void run() {
                    showPageLoader();
                    init();
                }
            });
        } else {
            refreshMembers();
            proceedMsgUpdate();
            registerEvents();
        }
    }

    /**
     * Adds the chat id and the current member count to the base class's map.
     */
    @Override
    protected HashMap<String, String> getData() {
        HashMap<String, String> map = super.getData();
        map.put("ChatId", mChatId);
        map.put("UsersCount", String.valueOf(mChatMembers.size()));
        return map;
    }

    /**
     * Stops event delivery and releases the adapter holder. It also minimizes the send bar, hides
     * the keyboard, closes the right menu, and hides the preloader, which cancels its timer.
     */
    @Override
    protected void onPause() {
        super.onPause();
        Bus.getInstance().unregister(this);
        if (msgListAdapter != null) {
            msgListAdapter.releaseHolder();
        }
        if (render != null) {
            render.minimize();
        }
        if (Tool.isOpenKeyboard(this)) {
            Tool.hideSoftKeyboard(this);
        }
        if (mElLRoot != null && mElLRoot.isOpenRightMenu()) {
            // Calling openMenu while the right menu is open is how this class closes it;
            // onBackPressed and moveRight use the same call.
            mElLRoot.openMenu(2131427425);
        }

        hidePreloader();
    }

    /**
     * Gives an outgoing message an id and creation time from the current milliseconds, the sender
     * USER_ID_MY and status 0. The message appears in the list at once, before MsgSendRequest is
     * posted.
     */
    public void sendMsg(FMessage m) {
        m.setId(System.currentTimeMillis() + "");
        m.setCreated(System.currentTimeMillis());
        m.setFormClass("text.routerobot.sender");
        m.setFrom(ChatUser.USER_ID_MY);
        m.setLinkId("");
        m.setStatus(0);
        msgListAdapter.addMessage(m);
        Bus.getInstance().post(new MsgSendRequest(m));
    }

    /**
     * Logs each click and then dispatches on the view id. The title and the camera id act only in
     * group chats, where isCUNotNull is false.
     */
    @Override
    public void onClick(View v) {
        App.sendEvent("OnClick", v.getId());
        switch (v.getId()) {
            case R.id.ibBack:
                onBackPressed();
                break;
            case 2131427417:
            case 2131427427:
                if (render != null)
                    render.minimize();
                mElLRoot.openMenu(2131427425);
                break;

            // Starts the in-app camera with request code 1006; its result is cropped and set as
            // the chat avatar.
            case 2131427644:
                if (!isCUNotNull()) {
                    Intent imageCaptureIntent = new Intent(this, AcCamera.class);
                    startActivityForResult(imageCaptureIntent, 1006);
                }
                break;

            case R.id.tvChatTitle: {
                if (!isCUNotNull()) {
                    // Posts a chat info change request and opens the side menu. In one-to-one
                    // chats a click on the title does nothing.
                    Bus.getInstance().post(new ChangeChatInfoRequest(mChatId));
                    mElLRoot.openMenu(2131427425);
                }
                break;
            }
            case R.id.llNewMsgs:
                // Jumps to the newest message; the scroll listener then hides the banner.
                rvChat.smoothScrollToPosition(msgListAdapter.getItemCount() - 1);
                break;

            case R.id.rlPreLoader : hidePreloader(); break;
        }
    }

    /**
     * Events are registered again first, because onPause unregistered them while the other
     * activity was on top. Only RESULT_OK results are handled, dispatched on the request code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        registerEvents();

        if (resultCode == Activity.RESULT_OK) {

            switch (requestCode) {
                case 1001: {
                    // Switches to the chat returned by code 1001. The collocutor is dropped, and
                    // if the new id differs ignoring case, the list is emptied and reloaded. The
                    // member map is cleared in both cases.
                    if (data != null && data.hasExtra("chat_id")) {
                        String newChat = data.getStringExtra("chat_id");
                        if (newChat != null) {
                            mP2pChatUser = null;
                            if (!mChatId.equalsIgnoreCase(newChat)) {
                                mChatId = newChat;
                                msgListAdapter.setChatId(newChat);
                                msgListAdapter.setMessages(null, rvChat);
                                msgListAdapter.notifyDataSetChanged();
                                proceedMsgUpdate();
                            }
                            mHmChatUsers.clear();
                        }
                    }
                    break;
                }
                case 1003: {
                    if (data != null) {
                        try {
                            String path = data.getStringExtra("path_to_media");
                            App.log("load file = " + path);
                            // Images go through sendFile's confirmation dialog with the image form
                            // class and without forcing a file upload.
                            sendFile(path, "image.routerobot.sender", false);
                        } catch (Exception e) {App.track(e);}
                    }
                    break;
                }
                case 1004: {
                    if (data != null) {
                        try {
                            String msgId = System.currentTimeMillis() + "";
                            FMessage fm = new FMessage();
                            fm.setId(msgId);
                            fm.setChatId(mChatId);
                            fm.setFormClass(".shareMyLocation.sender");
                            fm.setFrom(ChatUser.USER_ID_MY);
                            // The creation time is set 10000 ms after now. Missing coordinates
                            // default to 0 and are stored as strings. The message is posted and
                            // also saved to the database.
                            fm.setCreated(System.currentTimeMillis()  + 10000);
                            JSONObject model = new JSONObject();
                            model.put("lon", String.valueOf(data.getDoubleExtra("longitude", 0)));
                            model.put("lat", String.valueOf(data.getDoubleExtra("latitude", 0)));
                            model.put("textMsg", data.getStringExtra("description"));
                            fm.setModel(model);
                            Bus.getInstance().post(new ShareLocationRequest(fm));
                            db.setFMessage(fm);
                            rvChat.scrollToPosition(msgListAdapter.getItemCount() - 1);
                        } catch (Exception e) {App.track(e);}
                    }
                    break;
                }
                case 1005: {
                    if (data != null) {
                        try {
                            String path = data.getStringExtra("path");
                            App.log("load file = " + path);
                            sendFile(path, ".videoMsg.sender", false);
                        } catch (Exception e) {
                            App.track(e);
                        }
                    }
                    break;
                }

                case 1006: {
                    App.log("load file = " + data.getStringExtra("path_to_media"));
                    // Builds a crop request for the picked image. It uses a content URI made from
                    // the file path, or else the returned data string; with neither, a toast is
                    // shown and the case ends.
                    Intent intent = new Intent("com.android.camera.action.CROP");
                    String path = data.getStringExtra("path_to_media");
                    if (path != null) {
                        intent.setDataAndType(Tool.getImageContentUri(this, new File(path)), "image/*");

                    } else if (data.getDataString() != null) {
                        path = data.getDataString();
                        intent.setDataAndType(Uri.parse(path), "image/*");
                    } else {
                        Tool.showToast(this, getString(R.string.photo_error_creator));
                        break;
                    }

                    // Asks for a square 1:1 crop scaled to 400 x 400 px and returned as JPEG data;
                    // the answer comes back under request code 1007.
                    intent.putExtra("crop", true);
                    intent.putExtra("aspectX", 1);
                    intent.putExtra("aspectY", 1);
                    intent.putExtra("outputX", 400);
                    intent.putExtra("outputY", 400);
                    intent.putExtra("scale", "true");
                    intent.putExtra("return-data", "true");
                    intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());

                    // When no app handles the crop action, the uncropped image bytes are used as
                    // the avatar directly.
                    if (intent.resolveActivity(getPackageManager()) != null) {
                        startActivityForResult(intent, 1007);
                    } else {
                        try {
                            InputStream is =  getContentResolver().openInputStream(intent.getData());
                            setChatAvatar(Tool.getBytes(is));
                        } catch (Exception e) {App.track(e);}
                    }

                    break;
                }
                case 1007: {
                    try {
                        // A returned URI is read as bytes; otherwise a bitmap in the data extra is
                        // compressed to JPEG at quality 90. Either way the bytes go to
                        // setChatAvatar, and with neither a toast is shown.
                        if (data != null && data.getData() != null) {
                            InputStream is =  getContentResolver().openInputStream(data.getData());
                            setChatAvatar(Tool.getBytes(is));
                        } else if (data != null && data.getParcelableExtra("data") != null) {
                            ByteArrayOutputStream bo = new ByteArrayOutputStream();
                            ((Bitmap) data.getParcelableExtra("data")).compress(Bitmap.CompressFormat.JPEG, 90, bo);
                            setChatAvatar(bo.toByteArray());
                        } else {
                            Tool.showToast(this, getString(R.string.photo_error_creator));
                        }
                    } catch (Exception e) {App.track(e);}
                    break;
                }
                case 1008: {
                    if (data != null && data.hasExtra("path")) {
                        String path = data.getStringExtra("path");
                        App.log("File Path: " + path);
                        // Files are sent with forceFile true, unlike images and videos.
                        sendFile(path, "file.routerobot.sender", true);
                    } else {
                        Toast.makeText(this, R.string.error_file_path, Toast.LENGTH_LONG).show();
                    }
                    break;
                }

                case 1009: {
                    // The scanned text is posted as a QR request as it is.
                    String result = data.getStringExtra("SCAN_RESULT");
                    App.log("scan result: " + result);
                    Bus.getInstance().post(new SendQRRequest(result));
                    break;
                }
            }
        }
    }

    /**
     * Ignored while the layout animates. It closes an open right menu, otherwise it acts like
     * Back.
     */
    private void moveRight() {
        if (!mElLRoot.isAnimating()) {
            if (mElLRoot.isOpenRightMenu()) {
                mElLRoot.openMenu(2131427425);
            } else {
                onBackPressed();
            }
        }
    }

    /**
     * Opens the right menu only when it is closed and not animating.
     */
    private void moveLeft() {
        if (!mElLRoot.isOpenRightMenu() && !mElLRoot.isAnimating()) {
            mElLRoot.openMenu(2131427425);
        }
    }

    /**
     * Routes each Bus event to its typed handler. ShowPreloaderEvent and SetContactEvent have no
     * handler of their own; SetContactEvent reloads the messages without rebuilding the send bar.
     */
    @Override
    public void onEvent(Bus.Event evt) {
        if (evt instanceof UserTypingMsgReceiveEvent) {
            onEvent((UserTypingMsgReceiveEvent) evt);
        } else if (evt instanceof MsgUpdatedEvent) {
            onEvent((MsgUpdatedEvent) evt);
        } else if (evt instanceof ChatInfoResponseEvent) {
            onEvent((ChatInfoResponseEvent) evt);
        } else if (evt instanceof FormReceiveEvent) {
            onEvent((FormReceiveEvent) evt);
        } else if (evt instanceof DelDialogEvent) {
            onEvent((DelDialogEvent) evt);
        } else if (evt instanceof GetHistoryResponceEvent) {
            onEvent((GetHistoryResponceEvent) evt);
        } else if (evt instanceof ShowPreloaderEvent) {
            showPreloader();
        } else if (evt instanceof ErrorEvent) {
            onEvent((ErrorEvent) evt);
        } else if (evt instanceof CheckUserStatusInContactsResponseEvent) {
            onEvent((CheckUserStatusInContactsResponseEvent) evt);
        } else if (evt instanceof SetContactEvent) {
            proceedMsgUpdate(true);
        }
    }

    /**
     * Only history for this chat, compared ignoring case, reloads the list from the database; the
     * send bar is kept.
     */
    public void onEvent(final GetHistoryResponceEvent evt) {
        if (evt.getChatId().equalsIgnoreCase(mChatId)) {
            proceedMsgUpdate(true);
        }
    }

    public void onEvent(final CheckUserStatusInContactsResponseEvent evt) {
        mAdapterContacts.setChatUserStatus(evt.getUid(), evt.getStatus());
    }

    /**
     * Only upload failures are shown to the user; this handler ignores all other error types.
     */
    public void onEvent(ErrorEvent evt) {
        if ("upload_failed".equals(evt.getType())) {
            Toast.makeText(this, R.string.upload_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * For this chat only, and on the UI thread: removes the send bar area, drops the local user
     * from the members list and marks it as deleted.
     */
    public void onEvent(final DelDialogEvent event) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (event.getChatId().equals(getChatId())) {
                    findViewById(R.id.rlChatActions).setVisibility(View.GONE);
                    mAdapterContacts.deleteSelf();
                    mAdapterContacts.setDeleted(true);
                }
            }
        });
    }

    /**
     * Cancels the auto-hide timer before hiding, so no stale timer fires for an overlay that is
     * already gone.
     */
    private void hidePreloader() {
        stopTimer();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (findViewById(R.id.rlPreLoader) != null)
                    findViewById(R.id.rlPreLoader).setVisibility(View.GONE);
            }
        });
    }

    /**
     * Hides the preloader and adds forms for this chat, scrolling to the end. A
     * kickass.alert.sender form scrolls even when addMessage returns false. Each form for this
     * chat is stored locally with status 3, but a read request goes out only for forms from other
     * users.
     */
    public void onEvent(final FormReceiveEvent evt) {
        App.log("form receiver = " + evt.getFm());
        hidePreloader();
        if (evt.getFm().getChatId().equals(mChatId)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (msgListAdapter.addMessage(evt.getFm())) {
                        rvChat.smoothScrollToPosition(msgListAdapter.getItemCount() - 1);
                    } else if (evt.getFm().getFormClass().equals("kickass.alert.sender")) {
                        rvChat.smoothScrollToPosition(msgListAdapter.getItemCount() - 1);
                    }
                }
            });
            evt.getFm().setStatus(3);
            setMsgRead(evt.getFm());
            if (evt.getFm().getFrom() != null && !evt.getFm().getFrom().equals(ChatUser.USER_ID_MY)) {
                Bus.getInstance().post(new SetMsgReadRequest(evt.getFm()));
            }
        } else if (evt.getFm().getModel().has("forceOpen") && evt.getFm().getModel().optBoolean("forceOpen")) {
            // A form for another chat with forceOpen true replaces this screen with one for that
            // chat, keeping this intent's extras. Any other form for another chat becomes a
            // notification.
            Intent intent = new Intent(this, AcChat.class);
            intent.putExtras(getIntent());
            intent.putExtra("extra_chat_id", evt.getFm().getChatId());
            startActivity(intent);
            finish();
            overridePendingTransition(R.anim.exit,  R.anim.hold);
        } else {
            App.postNotification(evt.getFm());
        }
    }

    /**
     * Stores the message's current status in the database.
     */
    private void setMsgRead(FMessage m) {
        db.updateChatStatus(m);
    }

    /**
     * Loads this chat's messages synchronously with a time bound of 0, hands them to the adapter
     * and scrolls to the end. Marking a message read and requesting history run on the App.tm
     * worker. A pending initial message is sent afterwards.
     */
    private void putMessages(final String chatId) {
        final List<FMessage> messages = db.getMessages(chatId, 0);
        App.tm.exec(new Runnable() {
            @Override
            public void run() {
                if (messages.size() > 0) {
                    // mark the newest unread incoming message as read
                    boolean hasUnread = false;
                    int i;
                    // Scans from the newest message backwards, and only the first message from
                    // another user with status below 4 is marked. Example: other users' statuses
                    // [4, 2, 1] from oldest to newest stop at index 2, whose status 1 becomes 3.
                    for (i = messages.size() - 1; i >= 0; i--) {
                        if (messages.get(i).getFrom() != null && !messages.get(i).getFrom().equals(ChatUser.USER_ID_MY) && messages.get(i).getStatus() < 4) {
                            hasUnread = true;
                            break;
                        }
                    }
                    if (hasUnread) {
                        messages.get(i).setStatus(3);
                        setMsgRead(messages.get(i));
                        Bus.getInstance().post(new SetMsgReadRequest(messages.get(i)));
                        // Passes the database's count of unread dialogs to the unread icon update.
                        int count = db.getCountUnreadDialogs();
                        Tool.updateIconDialogUnreadCount(count, App.getInstance().getCurrentActivity());
                    }
                }
                // History is requested on every load; the answer arrives as
                // GetHistoryResponceEvent.
                Bus.getInstance().post(new GetHistoryRequest(chatId));
            }
        });
        msgListAdapter.setMessages(messages, rvChat);
        // With more than one item, scrolls to the last one both before and after
        // notifyDataSetChanged. An IllegalStateException from the first scroll is only tracked.
        if (msgListAdapter.getItemCount() > 1) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        rvChat.scrollToPosition(msgListAdapter.getItemCount() - 1);
                    } catch (IllegalStateException e) {
                        App.track(e);
                    }
                    msgListAdapter.notifyDataSetChanged();
                    rvChat.scrollToPosition(msgListAdapter.getItemCount() - 1);
                }
            });
        }

        if (mInitMessage != null) {
            FMessage msg = new FMessage();
            msg.setChatId(mChatId);
            try {
                msg.setModel(new JSONObject().put("text", mInitMessage));
            } catch (JSONException e) {
                App.track(e);
            }
            msg.setCreated(System.currentTimeMillis());
            sendMsg(msg);
            mInitMessage = null;
        }
    }

    /**
     * Typing names are looked up with the same hashCode key used in updateMembersList; typing of a
     * user not in that map is skipped. An empty typing text hides the label.
     */
    public void onEvent(final UserTypingMsgReceiveEvent event) {
        if (event.getChatId().equals(mChatId) && mHmChatUsers.get(event.getUserId().hashCode()) != null) {
            final String typingId = event.getUserId();

            // The listener receives the label text to show. The typing user is added under the
            // name found in the member map.
            TypingFactory.getInstance(this, new TypingFactory.onTypingListener() {
                @Override
                public void onTyping(final String s) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mTvTyping.setText(s);
                            mTvTyping.setVisibility(s.equals("") ? View.GONE : View.VISIBLE);
                        }
                    });
                }
            }).add(new TypingUser(typingId, mHmChatUsers.get(typingId.hashCode()).getName()));
        }
    }

    /**
     * Hides the preloader and handles both updates and new messages for this chat. With an old id,
     * the adapter entry with that id is replaced. An update from another user scrolls only when
     * the last visible position is exactly count - 2; an update from the local user always
     * scrolls.
     */
    public void onEvent(final MsgUpdatedEvent event) {
        App.log("MsgUpdatedEvent msg: " + event.getMsg() + " curr chat Id: " + mChatId + " oldId: " + event.getOldMsgId());
        hidePreloader();
        if (mChatId.equalsIgnoreCase(event.getMsg().getChatId()) && msgListAdapter != null) {
            if (event.getOldMsgId() != null) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        msgListAdapter.updateMessage(event.getOldMsgId(), event.getMsg());
                        msgListAdapter.notifyDataSetChanged();
                        if (!ChatUser.USER_ID_MY.equalsIgnoreCase(event.getMsg().getFrom()))  {
                            if (llmRecyclerManager.findLastVisibleItemPosition() == msgListAdapter.getItemCount() - 2) {
                                    rvChat.smoothScrollToPosition(msgListAdapter.getItemCount() - 1);
                            }
                        } else {
                            rvChat.smoothScrollToPosition(msgListAdapter.getItemCount() - 1);
                        }
                    }
                });

            } else {
                // A new message first refreshes the encryption flag. If addMessage adds it and the
                // view ends within the last three items (for example position 47 or later of 50),
                // the list scrolls; otherwise the new messages banner appears. If addMessage
                // returns false, the list scrolls anyway.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Set<String> set = pref.getStringSet("encrypted_chats", new HashSet<String>());
                        if (render != null)
                            render.setCryptoEnabled(set.contains(mChatId));
                        if (msgListAdapter.addMessage(event.getMsg())) {
                            if (llmRecyclerManager.findLastVisibleItemPosition() >= msgListAdapter.getItemCount() - 3) {
                                rvChat.smoothScrollToPosition(msgListAdapter.getItemCount() - 1);
                            } else {
                                llNewMsgs.setVisibility(View.VISIBLE);
                            }
                        } else {
                            rvChat.smoothScrollToPosition(msgListAdapter.getItemCount() - 1);
                        }
                    }
                });

                // Only messages from other users are set to status 3 and confirmed to the server.
                // Each message in this branch is then stored through setMsgRead.
                if (event.getMsg().getFrom() != null && !event.getMsg().getFrom().equals(ChatUser.USER_ID_MY)) {
                    event.getMsg().setStatus(3);
                    Bus.getInstance().post(new SetMsgReadRequest(event.getMsg()));
                }

                setMsgRead(event.getMsg());
            }
        } else if (event.getMsg().getModel().has("forceOpen") && event.getMsg().getModel().optBoolean("forceOpen")) {
            // Unlike the form handler, the new screen gets only the chat id, not this intent's
            // extras.
            Intent intent = new Intent(this, AcChat.class);
            intent.putExtra("extra_chat_id", event.getMsg().getChatId());
            startActivity(intent);
            finish();
            overridePendingTransition(R.anim.exit,  R.anim.hold);
        } else {
            App.log(">>> msg = " + event.getMsg());
            App.postNotification(event.getMsg());
        }
    }

    /**
     * Runs on the App.tm worker because the collocutor lookup reads the database.
     * updateMembersList then starts its own worker task.
     */
    public void onEvent(final ChatInfoResponseEvent event) {
        App.tm.exec(new Runnable() {
            @Override
            public void run() {
                // The collocutor of this chat is set before updateMembersList, because that method
                // reads mP2pChatUser.
                if (event.getDialog() != null && event.getDialog().isP2p() && mChatId.equals(event.getDialog().getChatId())) mP2pChatUser = db.getCollocutor(event.getDialog());
                hidePreloader();
                updateMembersList(event.getDialog());
            }
        });
    }

    /**
     * Shows a confirmation dialog that names image, video or documents, chosen by the class name.
     * On OK it builds a message whose model url is the local path, stores it, and posts the upload
     * request with forceFile. A null path only shows a toast.
     */
    private void sendFile(final String filePath, final String className, final boolean forceFile) {
        if (filePath != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.send_file
                    , getString(className.equals("image.routerobot.sender") ? R.string.image : className.equals(".videoMsg.sender")?R.string.video : R.string.documents)));

            builder.setPositiveButton(getString(R.string.buttonOK), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    App.sendEvent("OnClick", "BUTTON_POSITIVE");
                    String msgId = System.currentTimeMillis() + "";
                    FMessage fm = new FMessage();
                    fm.setId(msgId);
                    fm.setChatId(mChatId);
                    fm.setFormClass(className);
                    fm.setFrom(ChatUser.USER_ID_MY);
                    fm.setCreated(System.currentTimeMillis());
                    try {
                        JSONObject model = new JSONObject();
                        model.put("url", filePath);
                        fm.setModel(model);
                        db.setFMessage(fm);
                    } catch (JSONException e) {App.track(e);}
                    Bus.getInstance().post(new FileUpload2ServerRequest(fm, forceFile));
                }
            });

            builder.setNegativeButton(getString(R.string.buttonCancel), null);
            AlertDialog alert = builder.create();
            alert.show();

        } else {
            Tool.showToast(this, getString(R.string.error_file_path));
        }
    }

    /**
     * Back first closes an open right menu. Otherwise it starts AcDrawer when the app has no main
     * activity, then cleans up the media sender and finishes with the open and close animations.
     */
    @Override
    public void onBackPressed() {
        if (mElLRoot.isOpenRightMenu()) {
            mElLRoot.openMenu(2131427425);
        } else {
            if (App.getInstance().getMainActivity() == null) {
                startActivity(new Intent(this, AcDrawer.class));
            }
            SenderMediaController.cleanup();
            finish();
            overridePendingTransition(R.anim.open, R.anim.close);
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
    }

    @Override
    protected void onDestroy() {
        if (msgListAdapter != null) {
            msgListAdapter.clearCachedForms();
            msgListAdapter.clearRenderer();
        }
        super.onDestroy();
    }

    public String getChatId() {
        return mChatId;
    }

    /**
     * Closes the right menu first. For the local user it asks to leave and, on OK, posts the
     * removal and goes back. In a group it asks before deleting the member; in a one-to-one chat
     * it only shows a toast. A removal is posted as ChatCtRemoveRequest with a single-id list.
     */
    public void removeMember(final ChatUser cu) {
        if (mElLRoot.isOpenRightMenu()) {
            mElLRoot.openMenu(2131427425);
        }
        if (ChatUser.USER_ID_MY.equalsIgnoreCase(cu.getUserId())) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.leave_from_chat));
            builder.setPositiveButton(R.string.buttonOK, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    App.sendEvent("OnClick", "BUTTON_POSITIVE");
                    List<String> ids = new ArrayList<>();
                    ids.add(cu.getUserId());
                    Bus.getInstance().post(new ChatCtRemoveRequest(mChatId, ids));
                    onBackPressed();
                }
            });
            builder.setNegativeButton(R.string.buttonCancel, null);
            builder.setTitle(getString(R.string.action_leave));
            builder.show();
        } else if (!isCUNotNull()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.delete_chat_member, cu.getName()));
            builder.setPositiveButton(R.string.buttonOK, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    App.sendEvent("OnClick", "BUTTON_POSITIVE");
                    List<String> ids = new ArrayList<>();
                    ids.add(cu.getUserId());
                    Bus.getInstance().post(new ChatCtRemoveRequest(mChatId, ids));
                }
            });
            builder.setNegativeButton(R.string.buttonCancel, null);
            builder.setTitle(getString(R.string.action_delete_member, cu.getName()));
            builder.show();
        } else {
            Toast.makeText(this, getString(R.string.remove_from_chat_unable), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Posts the new avatar bytes for this chat as JPEG and shows them in the members header at
     * once. The preview is decoded with ARGB_4444, which uses 2 bytes per pixel instead of 4.
     */
    public void setChatAvatar(final byte[] bAvatar) {
        Bus.getInstance().post(new SetChatProfileRequest(null, bAvatar, null, "jpeg", mChatId));
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_4444;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mAdapterContacts.setUserLogoBitmap(bAvatar, options);
            }
        });
    }

    /**
     * True only for a one-to-one chat with a resolved collocutor; the rest of the class uses it as
     * the one-to-one test.
     */
    public boolean isCUNotNull() {
        return mP2pChatUser != null;
    }
}
