/*
 * Builds a contacts screen of five tabbed groups (favorites, sender users, companies, group
 * dialogs, operators), plus a search list and two floating buttons. onCreate inflates and wires
 * the views once, so it must run before onResume, which uses those views. onResume registers for
 * bus events and shows either the loader or the content; onPause unregisters them. Most data
 * events end in syncContactsEvent: it rebuilds the shared groups array with createData, then on
 * the UI thread creates the tabs and updates tab visibility and unread badges. The groups array is
 * also handed to the pager adapter and the search adapter, which read it.
 */
package mobi.evvato.voice.modules;

import android.animation.LayoutTransition;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import mobi.evvato.voice.AcChat;
import mobi.evvato.voice.App;
import mobi.evvato.voice.BaseActivity;
import mobi.evvato.voice.Bus;
import mobi.evvato.voice.adapters.ComboGlobalSearchAdapter;
import mobi.evvato.voice.adapters.ComboGroup;
import mobi.evvato.voice.adapters.ModComboPagerAdapter;
import mobi.evvato.voice.connectors.DbHelper;
import mobi.evvato.voice.events.ChangeContactRequest;
import mobi.evvato.voice.events.ChatInfoResponseEvent;
import mobi.evvato.voice.events.DialogsUpdateEvent;
import mobi.evvato.voice.events.FindCtByPhoneRequest;
import mobi.evvato.voice.events.FindCtByPhoneResponseEvent;
import mobi.evvato.voice.events.FormReceiveEvent;
import mobi.evvato.voice.events.GlobalSearchRequestEvent;
import mobi.evvato.voice.events.GlobalSearchResponseEvent;
import mobi.evvato.voice.events.MsgUpdatedEvent;
import mobi.evvato.voice.events.OpenModMenuEvent;
import mobi.evvato.voice.events.RefreshPagerAdapterEvent;
import mobi.evvato.voice.events.RemoveContactEvent;
import mobi.evvato.voice.events.SendFormRequest;
import mobi.evvato.voice.events.SetContactEvent;
import mobi.evvato.voice.events.ShowPreloaderEvent;
import mobi.evvato.voice.events.ShowTipEvent;
import mobi.evvato.voice.events.SyncContactsRequest;
import mobi.evvato.voice.events.SyncContactsResponseEvent;
import mobi.evvato.voice.events.UserStateRequest;
import mobi.evvato.voice.model.ChatUser;
import mobi.evvato.voice.model.Dialog;
import mobi.evvato.voice.tool.Notificator;
import mobi.evvato.voice.tool.Tool;
import mobi.evvato.voice.tool.UserHolder;
import mobi.evvato.voice.widgets.ListSearchHeader;
import mobi.evvato.voice.widgets.ModComboViewPager;
import mobi.evvato.voice.widgets.floatingactionbutton.FloatingActionButton;
import mobi.evvato.voice.widgets.floatingactionbutton.FloatingActionsMenu;
import mobi.evvato.voice.widgets.windows.AddUserWindow;

import org.linphone.R;

public class ModCombo extends Module
{
	private FloatingActionsMenu fam;
	private ListView lvSearch;
	private DbHelper base;
	private ModComboViewPager viewPager;
	private SharedPreferences pref;
	private ComboGlobalSearchAdapter mSearchAdapter;
	/**
	 * Keys 0 to 4 are filled by createData in tab order, so tab index i, pager item i and group
	 * key i all name the same group.
	 */
	private SparseArray<ComboGroup> groups;
	private TabHost tabHost;
	private ListSearchHeader header;
	private ImageView ivOpenModMenu;
	private LinearLayout headerHolder;
	private LinearLayout loader;
	private Handler mHandler;
	/**
	 * Index of the tab selected before the current change; the tab listener dims it at the next
	 * change.
	 */
	private int previousTab;
	/**
	 * Set by onResume and cleared after the next UI refresh in syncContactsEvent, so only that
	 * first refresh calls reFilter.
	 */
	private boolean fromResume = false;
	/**
	 * Set by the pager listener just before it selects a tab, so the tab listener does not move
	 * the pager back to the page it is already on.
	 */
	private boolean selectTabFromPager = false;

	public ModCombo(BaseActivity act)
	{
		super(act);
	}

	@Override
	public void onResume()
	{
		if (canResume())
		{
			super.onResume();
			fromResume = true;
			// убраем все всплывашки
			Notificator.getInstance(act).removeNotifications();
			Bus.getInstance().register(this, MsgUpdatedEvent.class.getSimpleName());
			Bus.getInstance().register(this, DialogsUpdateEvent.class.getSimpleName());
			Bus.getInstance().register(this, FormReceiveEvent.class.getSimpleName());
			Bus.getInstance().register(this, ChatInfoResponseEvent.class.getSimpleName());
			Bus.getInstance().register(this, SyncContactsResponseEvent.class.getSimpleName());
			// показываем процесс загрузки
			Bus.getInstance().register(this, ShowPreloaderEvent.class.getSimpleName());
			// изменение контакта
			Bus.getInstance().register(this, SetContactEvent.class.getSimpleName());
			// обновляем данные в pagerAdapter
			Bus.getInstance().register(this, RefreshPagerAdapterEvent.class.getSimpleName());
			// удаляем контакт
			Bus.getInstance().register(this, RemoveContactEvent.class.getSimpleName());
			// отображаем значения из глобального поиска контактов
			Bus.getInstance().register(this, GlobalSearchResponseEvent.class.getSimpleName());
			// добавляем контакты
			Bus.getInstance().register(this, FindCtByPhoneResponseEvent.class.getSimpleName());
			// Posted on every resume, before the loader state is chosen.
			Bus.getInstance().post(new UserStateRequest("co", "", null));
			loader = (LinearLayout) curView.findViewById(R.id.loading_modules);
			// либо идет синхронизация, либо еще не синхронизировались вообще
			if (loader != null && groups.size() <= 1)
			{
				loader.setVisibility(View.VISIBLE);
				ivOpenModMenu.setVisibility(View.INVISIBLE);
				tabHost.setVisibility(View.GONE);
				headerHolder.setVisibility(View.GONE);
			}
			// показываем все, что синхронизировалось
			else
			{
				loader.setVisibility(View.INVISIBLE);
				ivOpenModMenu.setVisibility(View.VISIBLE);
				syncContactsEvent(true);
			}
			// на всякий случай, если до этого сам не синхронизировался
			if (groups.size() < 1)
				Bus.getInstance().post(new SyncContactsRequest());
		}
	}

	@Override
	public ListSearchHeader getHeader()
	{
		if (curView != null && header != null)
			return header;
		return null;
	}

	@Override
	public View onCreate()
	{
		// Only the first call builds the view and listeners; later calls return the same curView.
		if (curView == null)
		{
			base = DbHelper.getInstance();
			mHandler = new Handler();
			pref = PreferenceManager.getDefaultSharedPreferences(act);
			mSearchAdapter = new ComboGlobalSearchAdapter(act, -1);
			groups = new SparseArray<>();
			curView = LayoutInflater.from(act).inflate(R.layout.toast, null);
			lvSearch = (ListView) curView.findViewById(R.id.list_common);
			fam = (FloatingActionsMenu) curView.findViewById(R.id.fam);
			fam.attachToListView(lvSearch);
			fam.hide(false);
			FloatingActionButton fabA = (FloatingActionButton) curView.findViewById(R.id.fabA);
			fabA.setIcon(mobi.evvato.voice.R.drawable._send_b);
			FloatingActionButton fabB = (FloatingActionButton) curView.findViewById(R.id.fabB);
			fabB.setIcon(mobi.evvato.voice.R.drawable._top_up_b);
			fabA.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// fabA opens the money-sending form and fabB the mobile payment form; both go
					// through openChat.
					openChat(false);
				}
			});
			fabB.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					openChat(true);
				}
			});
			lvSearch.setAdapter(mSearchAdapter);
			lvSearch.setDivider(null);
			lvSearch.setDividerHeight(0);
			viewPager = (ModComboViewPager) curView.findViewById(R.id.pager);
			ModComboPagerAdapter pagerAdapter = new ModComboPagerAdapter(groups, act);
			// groups is still empty here, so the limit comes from its current size of zero.
			viewPager.setOffscreenPageLimit(groups.size());
			viewPager.setAdapter(pagerAdapter);
			viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
			{
				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels){}

				@Override
				public void onPageSelected(int position)
				{
					// Pager swipes drive the tab bar; the flag stops onTabChanged from driving the
					// pager back.
					selectTabFromPager = true;
					tabHost.setCurrentTab(position);
				}

				@Override
				public void onPageScrollStateChanged(int state){}
			});
			tabHost = (TabHost) curView.findViewById(android.R.id.tabhost);
			tabHost.setAlwaysDrawnWithCacheEnabled(true);
			tabHost.setup();
			tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener()
			{
				@Override
				public void onTabChanged(String tabId)
				{
					// делаем предыдущую полупрозрачной
					if (tabHost.getTabWidget().getChildTabViewAt(previousTab) != null)
					{
						tabHost.getTabWidget().getChildTabViewAt(previousTab).findViewById(R.id.icon).setAlpha(0.5f);
						tabHost.getTabWidget().getChildTabViewAt(previousTab).setBackgroundResource(R.id.assistant_apply);
					}
					// делаем текущую непрозрачной
					if (tabHost.getTabWidget().getChildTabViewAt(tabHost.getCurrentTab()) != null)
						tabHost.getTabWidget().getChildTabViewAt(tabHost.getCurrentTab()).findViewById(R.id.icon).setAlpha(1.0f);
					tabHost.getTabWidget().getChildTabViewAt(tabHost.getCurrentTab()).setBackgroundResource(R.id.menu);
					previousTab = tabHost.getCurrentTab();
					int i = 0;
					// The tab id is the icon resource id as a string (see createTab), and it is
					// mapped back to the pager item in createTabs order. For example, tapping the
					// company tab parses company_b and selects pager item 2, the business group.
					// An unmatched id leaves i at 0.
					switch (Integer.parseInt(tabId))
					{
						case mobi.evvato.voice.R.drawable.chat_b:
							i = 3;
							break;
						case mobi.evvato.voice.R.drawable.company_b:
							i = 2;
							break;
						case mobi.evvato.voice.R.drawable.favorite_b:
							i = 0;
							break;
						case mobi.evvato.voice.R.drawable.p2p_b:
							i = 1;
							break;
						case R.drawable.time_b:
							i = 4;
							break;
					}
					// A tab tap moves the pager, while a change that came from the pager does not;
					// the flag is cleared either way so the next tap works.
					if (!selectTabFromPager)
						viewPager.setCurrentItem(i);
					selectTabFromPager = false;
				}
			});
			// проверяем, нужно ли проводить синхронизацию ?
			Bus.getInstance().post(new SyncContactsRequest());
			ivOpenModMenu = (ImageView) curView.findViewById(R.id.ivShowMenu);
			ivOpenModMenu.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Bus.getInstance().post(new OpenModMenuEvent());
				}
			});
			headerHolder = (LinearLayout) curView.findViewById(R.id.headerHolder);
			headerHolder.addView(header = new ListSearchHeader(act, new ListSearchHeader.HListener()
			{
				@Override
				public void onSearch(String searchStr)
				{
					ivOpenModMenu.setVisibility(View.GONE);
					// An empty query shows the tab pages again and any other text shows the search
					// list.
					if (searchStr.equals(""))
					{
						lvSearch.setVisibility(View.GONE);
						tabHost.setVisibility(View.VISIBLE);
					}
					else
					{
						lvSearch.setVisibility(View.VISIBLE);
						tabHost.setVisibility(View.GONE);
					}
					// Local filtering runs on every keystroke, but the server search runs only
					// from three characters on. "an" filters locally only, while "ann" also posts
					// GlobalSearchRequestEvent, whose response reaches
					// updateGlobalSearchResponseList.
					if (searchStr.length() >= 3)
						Bus.getInstance().post(new GlobalSearchRequestEvent(searchStr));
					mSearchAdapter.filterChatUserList(searchStr);
					refreshCurrentTab();
				}

				@Override
				public void onSearchCanceled()
				{
					ivOpenModMenu.setVisibility(View.VISIBLE);
					mSearchAdapter.filterChatUserList("");
					lvSearch.setVisibility(View.GONE);
					tabHost.setVisibility(View.VISIBLE);
					refreshCurrentTab();
				}

				@Override
				public void showKeyboard()
				{
					ivOpenModMenu.setVisibility(View.GONE);
				}

				@Override
				public void hideKeyboard()
				{
					ivOpenModMenu.setVisibility(View.VISIBLE);
				}
			}, headerHolder, true, new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// The add button on the header logs the click and opens the find-by-phone
					// dialog.
					App.sendEvent("OnClick", v.getId());
					showAddUserDialog();
				}
			}, false));
			setCreated(true);
		}
		return curView;
	}

	/**
	 * Collapses the button menu and opens the chat with the "sender" robot with a preloader
	 * action. The form request is posted before the activity starts: refill false asks for the
	 * send-money form and true for the mobile payment form.
	 */
	private void openChat(boolean refill)
	{
		fam.collapseImmediately();
		Intent intent = new Intent(act, AcChat.class);
		intent.putExtra("extra_chat_id", Tool.getP2PchatId(ChatUser.getRobot("sender")));
		intent.putExtra("extra_action", "extra_action_preloader");
		if (!refill)
			Bus.getInstance().post(new SendFormRequest(null, ".sendMoney.sender", "sender"));
		else
			Bus.getInstance().post(new SendFormRequest(null, ".payMobile.sender", "sender"));
		act.startActivity(intent);
	}

	private void createTab(int res)
	{
		// The tag is the icon resource id, which onTabChanged parses back with Integer.parseInt.
		// Each tab's content is an empty view because the pager shows the pages.
		tabHost.addTab(tabHost.newTabSpec(String.valueOf(res)).setIndicator(getTabIndicator(res)).setContent(tabFactory));
	}

	/**
	 * Shows a dialog that asks for a phone number and posts FindCtByPhoneRequest; the result comes
	 * back as FindCtByPhoneResponseEvent in onEvent.
	 */
	private void showAddUserDialog()
	{
		LayoutInflater inflater = act.getLayoutInflater();
		final XmlResourceParser layout = act.getResources().getLayout(R.layout.dialog);
		final View dialogView = inflater.inflate(layout, null);
		final AlertDialog mDialog = new AlertDialog.Builder(act).setTitle(R.string.find_contact).setView(dialogView).
				setNegativeButton(act.getResources().getString(R.string.cancel), null).
				setPositiveButton(act.getResources().getString(R.string.add), new DialogInterface.OnClickListener()
				{
					// Empty on purpose; the real handler is attached in onShow.
					@Override
					public void onClick(DialogInterface dialog, int which)
					{}
				}).create();
		mDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface dialog)
			{
				// Hides the keyboard 100 ms after the dialog closes, whether it was cancelled or
				// confirmed.
				mHandler.postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						Tool.hideSoftKeyboard(act);
					}
				}, 100);
			}
		});
		mDialog.setOnShowListener(new DialogInterface.OnShowListener()
		{
			@Override
			public void onShow(DialogInterface dialog)
			{
				// своя обработка, чтобы диалог не закрывался при неверном номере
				Button positiveButton = mDialog.getButton(AlertDialog.BUTTON_POSITIVE);
				// Replacing the button's own click listener keeps the dialog open after a rejected
				// number.
				positiveButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						EditText phoneEdit = (EditText) dialogView.findViewById(R.id.ed_mobile);
						String phone = phoneEdit.getText().toString();
						// Accepts only a non-empty number that starts with "+". A number typed
						// without the country prefix shows the check-country-code toast and leaves
						// the dialog open.
						if (phone.length() > 0 && phone.startsWith("+"))
						{
							Bus.getInstance().post(new FindCtByPhoneRequest(phone));
							Tool.hideSoftKeyboard(act, phoneEdit);
							mDialog.dismiss();
						}
						else
						{
							Toast.makeText(act, act.getString(R.string.check_country_code), Toast.LENGTH_LONG).show();
						}
					}
				});
			}
		});
		mDialog.show();
	}

	private View getTabIndicator(int resId)
	{
		// Every indicator starts at half alpha; onTabChanged raises the selected one to full
		// alpha.
		FrameLayout view = (FrameLayout) LayoutInflater.from(act).inflate(R.layout.tab_mod_contacts, null);
		ImageView icon = (ImageView) view.findViewById(R.id.icon);
		icon.setImageDrawable(act.getResources().getDrawable(resId));
		icon.setAlpha(0.5f);
		return view;
	}

	TabHost.TabContentFactory tabFactory = new TabHost.TabContentFactory()
	{
		@Override
		public View createTabContent(String tag)
		{
			return new View(act);
		}
	};

	// One rebuild at a time, so the last one reads the latest data.
	private synchronized void createData()
	{
		// данные берем из базы по группам
		// все mf в favorite
		ComboGroup group = new ComboGroup(act.getResources().getString(R.string.favorite), base.getFavoriteContacts(), base.getFavoriteDialogs());
		// Each put replaces the group at that key, so repeated rebuilds keep exactly keys 0 to 4.
		groups.put(0, group);
		// пользователи sender
		group = new ComboGroup(act.getResources().getString(R.string.users_p2p), base.getSenderContacts(), base.getSenderDialogs());
		groups.put(1, group);
		// все компании
		group = new ComboGroup(act.getResources().getString(R.string.business), base.getCompanyContacts(), getCompanyDialogs());
		groups.put(2, group);
		// групповые диалоги
		group = new ComboGroup(act.getResources().getString(R.string.comm_group),new ArrayList<ChatUser>(), base.getGroupDialogs());
		groups.put(3, group);
		// операторы
		group = new ComboGroup(act.getResources().getString(R.string.more_users), base.getOperatorChats(), base.getOperatorDialogs(null));
		groups.put(4, group);
		updateSearchList();
	}

	private List<Dialog> getCompanyDialogs()
	{
		return base.getCompanyDialogs();
	}

	private void updateSearchList()
	{
		// Collects holders into a temporary list and copies it into a plain ArrayList for the
		// adapter; the adapter also gets the groups array itself.
		CopyOnWriteArrayList<UserHolder> list = new CopyOnWriteArrayList<>();
		// сначала добавляем все кроме mf
		for (int i = 1; i < groups.size(); i++)
			list.addAll(groups.get(i).getHolders());
		// далее добавляем остальных из book
		ComboGroup group = new ComboGroup("nameless", base.getNotSenderContacts(), new ArrayList<Dialog>());
		list.addAll(group.getHolders());
		mSearchAdapter.setChatUsers(new ArrayList<UserHolder>(list));
		mSearchAdapter.setGroups(groups);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Removes every registration made in onResume, so events are handled only between resume
		// and pause.
		Bus.getInstance().unregister(this);
	}

	@Override
	public void onEvent(Bus.Event evt)
	{
		// Events that arrive without an activity are dropped.
		if (act == null) return;
		if (evt instanceof RefreshPagerAdapterEvent)
		{
			act.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					if (viewPager.getAdapter() != null)
						viewPager.getAdapter().notifyDataSetChanged();
				}
			});
		}
		else if (evt instanceof SyncContactsResponseEvent ||
				evt instanceof DialogsUpdateEvent ||
				evt instanceof FormReceiveEvent ||
				evt instanceof ChatInfoResponseEvent ||
				evt instanceof MsgUpdatedEvent ||
				evt instanceof SetContactEvent ||
				evt instanceof RemoveContactEvent)
		{
			// Every data-changing event rebuilds the groups. Only a sync response also hides the
			// preloader.
			syncContactsEvent(evt instanceof SyncContactsResponseEvent);
			// A contact set with an empty user id gets an offer to invite that person by SMS.
			if (evt instanceof SetContactEvent && ((SetContactEvent) evt).getContact().getUserId().isEmpty())
			{
				showInviteDialog(((SetContactEvent) evt).getContact());
			}
			// A form marked forceOpen (the offer a scanned code brings) opens its chat, as in AcChat.
			if (evt instanceof FormReceiveEvent && ((FormReceiveEvent) evt).getFm().getModel().optBoolean("forceOpen"))
				act.startActivity(new Intent(act, AcChat.class).putExtra("extra_chat_id", ((FormReceiveEvent) evt).getFm().getChatId()));
		}
		else if (evt instanceof GlobalSearchResponseEvent)
			updateGlobalSearchResponseList((GlobalSearchResponseEvent) evt);
		else if (evt instanceof FindCtByPhoneResponseEvent)
		{
			FindCtByPhoneResponseEvent event = (FindCtByPhoneResponseEvent)evt;
			List<ChatUser> users = event.getUsers();
			// Lookup results are handled in three ways. No users gives the not-found toast. Users
			// already marked own are filtered out, and if none remain the found-own toast shows.
			// One remaining user is marked own and saved through ChangeContactRequest; more than
			// one opens AddUserWindow to choose. For example, three results of which two are own
			// leave one user, who is added directly.
			if (users.size() == 0)
				act.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						Toast.makeText(act, act.getString(R.string.find_contact_not_found), Toast.LENGTH_LONG).show();
					}
				});
			else
			{
				final List<ChatUser> newUsers = new ArrayList<>();
				for(ChatUser u:users)
					if(!u.isOwn())
						newUsers.add(u);
				if(newUsers.size() == 0)
				{
					act.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							Toast.makeText(act, act.getString(R.string.find_contact_found_own), Toast.LENGTH_LONG).show();
						}
					});
				}
				else if(newUsers.size() == 1)
				{
					final ChatUser cUser = newUsers.get(0);
					cUser.setOwn(true);
					Bus.getInstance().post(new ChangeContactRequest(cUser));
					act.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							Toast.makeText(act, act.getString(R.string.find_contact_found_add), Toast.LENGTH_LONG).show();
						}
					});
				}
				else
				{
					act.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							new AddUserWindow(act, newUsers).show();
						}
					});
				}
			}
		}
	}

	private void showInviteDialog(final ChatUser cu)
	{
		// The builder is prepared on the calling thread and only created and shown through
		// runOnUiThread.
		final AlertDialog.Builder builder = new AlertDialog.Builder(act);
		builder.setMessage(act.getString(R.string.invite_dialog_body, cu.getName()));
		builder.setTitle(act.getString(R.string.invite_dialog_title));
		builder.setNegativeButton(act.getString(R.string.invite_dialog_negative_btn), null);
		builder.setPositiveButton(act.getString(R.string.invite_dialog_positive_btn), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				App.sendEvent("OnClick", "BUTTON_POSITIVE");
				// Opens the SMS composer with the contact's phone and the invite text. If no
				// activity can handle the intent, a toast is shown instead.
				Intent smsIntent = new Intent(Intent.ACTION_VIEW);
				smsIntent.setData(Uri.parse("smsto:"));
				smsIntent.setType("vnd.android-dir/mms-sms");
				smsIntent.putExtra("address", cu.getPhone());
				smsIntent.putExtra("sms_body", act.getResources().getString(R.string.invite_sms_text));
				if (smsIntent.resolveActivity(act.getPackageManager()) != null)
					act.startActivity(smsIntent);
				else
					App.getInstance().showToast(R.string.toast_no_sms_apps);
			}
		});
		act.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				builder.create().show();
			}
		});
	}

	private void updateGlobalSearchResponseList(GlobalSearchResponseEvent responseEvent)
	{
		// Hands the server results to the search adapter, which shows them next to the local
		// matches.
		mSearchAdapter.updateGlobalSearchContacts(responseEvent.getServerResponseList());
	}

	private void syncContactsEvent(final boolean hidePreloader)
	{
		// createData runs inside the runnable passed to App.tm.exec, and the view updates that
		// follow are posted with runOnUiThread.
		App.tm.exec(new Runnable()
		{
			@Override
			public void run()
			{
				createData();
				act.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						headerHolder.setVisibility(View.VISIBLE);
						// While a search is active the tab pages stay hidden behind the search
						// list.
						if (header != null && !header.isSearching())
							tabHost.setVisibility(View.VISIBLE);
						if (hidePreloader && loader != null)
						{
							loader.setVisibility(View.GONE);
							ivOpenModMenu.setVisibility(View.VISIBLE);
							Bus.getInstance().post(new ShowTipEvent());
						}
						// создаем табы один раз
						createTabs();
						if (fromResume)
							reFilter();
						if (!fam.isVisible())
							fam.show();
						// Cleared only after reFilter has had its chance, so later refreshes skip
						// it.
						fromResume = false;
						updateTabsVisibility();
						updateTabNotifications();
					}
				});
			}
		});
	}

	/**
	 * Only the favorites (0) and operators (4) tabs can be hidden when they are empty; tabs 1 to 3
	 * are left as they are.
	 */
	private void updateTabsVisibility()
	{
		updateTabVisibility(0);
		updateTabVisibility(4);
	}

	private void updateTabNotifications()
	{
		// Tab view i is matched to group key i. The badge shows when the group has unread items
		// and always carries its unread count as text.
		if(tabHost.getTabWidget().getVisibility() != View.GONE)
			for(int i = 0; i < tabHost.getTabWidget().getChildCount(); i++)
			{
				View tab = tabHost.getTabWidget().getChildTabViewAt(i);
				if(tab != null)
				{
					int visibility = groups.get(i).hasUnread() ? View.VISIBLE : View.GONE;
					tab.findViewById(R.id.tv_bell).setVisibility(visibility);
					((TextView) tab.findViewById(R.id.tv_bell)).setText(String.valueOf(groups.get(i).getUnreadCount()));
				}
			}
	}

	private void createTabs()
	{
		if (tabHost != null)
		{
			// только один раз
			if (tabHost.getTabWidget().getChildCount() < groups.size())
			{
				createTab(mobi.evvato.voice.R.drawable.favorite_b);
				createTab(mobi.evvato.voice.R.drawable.p2p_b);
				createTab(mobi.evvato.voice.R.drawable.company_b);
				createTab(mobi.evvato.voice.R.drawable.chat_b);
				createTab(R.drawable.time_b);
				resetCurrentTab();
				// The transition is set 500 ms later, so the initial five tabs appear without
				// animation while later hiding and showing is animated.
				mHandler.postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						// анимация только при добавлении
						LayoutTransition layoutTransition = new LayoutTransition();
						tabHost.getTabWidget().setLayoutTransition(layoutTransition);
					}
				}, 500);
			}
			else
				refreshCurrentTab();
		}
	}

	/**
	 * Acts only while tab 0 is selected. It picks favorites if they are not empty, else sender
	 * users if they are not empty, else companies. For example, 0 favorites and 3 sender users
	 * select tab 1.
	 */
	private void resetCurrentTab()
	{
		if(tabHost.getCurrentTab() == 0)
			tabHost.setCurrentTab((groups.get(0).getCount() != 0) ? 0 : groups.get(1).getCount() != 0 ? 1 : 2);
	}

	private void updateTabVisibility(final int tab)
	{
		act.runOnUiThread(new Runnable()
		{

			@Override
			public void run()
			{
				if (tabHost != null && tabHost.getTabWidget().getChildTabViewAt(tab) != null)
				{
					// An empty group hides its tab and moves the selection off it if needed. A
					// non-empty group makes its tab visible again.
					if (groups.get(tab).getCount() == 0)
					{
						if (tabHost.getTabWidget().getChildTabViewAt(tab).getVisibility() == View.VISIBLE)
						{
							tabHost.getTabWidget().getChildTabViewAt(tab).setVisibility(View.GONE);
							resetCurrentTab();
						}
					}
					else
						tabHost.getTabWidget().getChildTabViewAt(tab).setVisibility(View.VISIBLE);
				}
			}
		});

	}

	private void refreshCurrentTab()
	{
		// The adapter is read on the calling thread, and the page at the pager's current item is
		// refreshed on the UI thread.
		final ModComboPagerAdapter adapter = (ModComboPagerAdapter) viewPager.getAdapter();
		act.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				adapter.refreshPage(viewPager.getCurrentItem());
			}
		});

	}



}
