/*
 * Shows one contact, either a person or a company, and lets the user call, message, edit,
 * favorite, block or remove it. onCreate resolves the contact from the intent extras. If no stored
 * record is found, it builds a placeholder marked as a company and posts a GetUserInfoRequest.
 * While the screen is resumed, it listens on the Bus for contact updates and company form
 * responses, redraws through updateInfo, and swaps in rendered company forms. User changes are
 * saved through DbHelper and then announced with ChangeContactRequest or RemoveContactRequest. A
 * rightward swipe or the back button closes the screen with a custom transition.
 */
package mobi.evvato.voice;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Map;

import mobi.evvato.voice.connectors.DbHelper;
import mobi.evvato.voice.events.CallCompanyRequest;
import mobi.evvato.voice.events.CallCompanyResponseEvent;
import mobi.evvato.voice.events.ChangeContactRequest;
import mobi.evvato.voice.events.GetUserInfoRequest;
import mobi.evvato.voice.events.RemoveContactRequest;
import mobi.evvato.voice.events.SendFormRequest;
import mobi.evvato.voice.events.SetContactEvent;
import mobi.evvato.voice.events.UserStateRequest;
import mobi.evvato.voice.model.ChatUser;
import mobi.evvato.voice.model.Contact;
import mobi.evvato.voice.model.FMessage;
import mobi.evvato.voice.model.SendBar;
import mobi.evvato.voice.tool.ActionExecutor;
import mobi.evvato.voice.tool.FMLRenderer;
import mobi.evvato.voice.tool.SendBarRenderer;
import mobi.evvato.voice.tool.Tool;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Contact details activity. Shows a user or company account, found by its UserID or local id, and lets the user
 * edit, block, remove or favorite it.
 */
public class AcContactInfo extends BaseActivity implements Bus.Subscriber {
	/**
	 * Touch position at the last ACTION_DOWN, compared with the ACTION_UP position in
	 * dispatchTouchEvent to detect a swipe.
	 */
	private float lastX;
	private float lastY;
	private ImageView ivAvatar;
	private TextView tvUserName;
	private TextView tvInfo;
	private TextView tvPhoneNumber;
	private EditText etUserName;
	private EditText etPhoneNumber;
	private LinearLayout btnWrapper;
	private AlertDialog menuDialog;
	/**
	 * Contact being shown. It is set in onCreate and replaced whenever a SetContactEvent with the
	 * same UserID arrives, so handlers read it fresh each time.
	 */
	private ChatUser cu;
	/**
	 * True while the edit fields are shown. The edit buttons and acceptChanges toggle it, and
	 * updateInfo reads it so a refresh does not show the phone label during editing.
	 */
	private boolean isEditable;
	private View.OnClickListener listener;
	private LinearLayout llPanelSendMsg;
	private SharedPreferences pref;
	/**
	 * Value of the last phone-type contact that updateInfo found. It stays null until then, and
	 * the call buttons do nothing while it is null.
	 */
	private String phone;
	/**
	 * Local id from the intent, or -1 when the extra is absent.
	 */
	private int mLocalId;
	private String mUserId;
	/**
	 * Lets the first company form swap happen without delay; every later swap waits 300 ms first.
	 */
	private boolean isFirstRun = true;

	/**
	 * For an own company contact, switches to the company layout and requests the company's form.
	 */
	private void recallCompany() {
		// Runs on every onResume, so each return to this screen asks for the company form again.
		if (cu.isOwn() && cu.isCompany()) {
			switchUi();
			Bus.getInstance()
					.post(new CallCompanyRequest(Tool.getP2PchatId(cu), cu.getUserId(),
							getIntent().getStringExtra("GLOBAL_SEARCH_STRING")));
		}
	}

	// Layout used for a company account.
	private void switchUi() {
		findViewById(R.id.btnFav).setVisibility(View.GONE);
		findViewById(2131427443).setVisibility(View.GONE);
		findViewById(R.id.wrapperForm).setVisibility(View.VISIBLE);
		if (phone != null) {
			// onResume calls updateInfo before this method, so a phone the contact has is already
			// known here.
			findViewById(R.id.btCallPhone).setVisibility(View.VISIBLE);
		}
		findViewById(R.id.btMenu).setVisibility(View.VISIBLE);
		findViewById(2131427436).setVisibility(View.VISIBLE);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(org.linphone.R.layout.assistant_login);
		pref = PreferenceManager.getDefaultSharedPreferences(this);
		// The local id is used for lookup only when it is positive, so the -1 default skips it.
		mLocalId = getIntent().getIntExtra("local_id", -1);
		mUserId = getIntent().getStringExtra("user_id");
		DbHelper base = DbHelper.getInstance();

		// Lookup order: by UserID first, then by local id when it is positive, otherwise by the
		// UserID again with the other flag. A null UserID reaches that last call as the text
		// "null" through String.valueOf. Exceptions in the fallback are tracked and leave cu null.
		if (!Tool.isEmptyString(mUserId)) {
			cu = base.findChatUserById(mUserId, true, 103);
		}
		if (cu == null) {
			try {
				if (mLocalId > 0) {
					cu = base.findChatUserById(String.valueOf(mLocalId), false, 102);
				} else {
					cu = base.findChatUserById(String.valueOf(mUserId), false, 103);
				}
			} catch (Exception e) {
				App.track(e);
			}
		}

		// With no stored record, a placeholder holding only the UserID keeps cu non-null, so
		// onResume does not close the screen. onEvent adopts the real data if it later arrives as
		// a SetContactEvent for the same UserID.
		if (cu == null) {
			cu = new ChatUser();
			cu.setUserId(mUserId);
			cu.setCompany(true);
			Bus.getInstance().post(new GetUserInfoRequest(mUserId));
		}

		llPanelSendMsg = (LinearLayout) findViewById(R.id.messageWrapper);
		// Companies and persons use different name and avatar views. The choice is made once here
		// and is not redone if a later event changes isCompany.
		if (cu.isCompany()) {
			tvUserName = (TextView) findViewById(2131427438);
			ivAvatar = (ImageView) findViewById(R.id.ivAvatar);
		} else {
			tvUserName = (TextView) findViewById(R.id.tvName);
			ivAvatar = (ImageView) findViewById(R.id.ivAvatar1);
		}

		tvInfo = (TextView) findViewById(R.id.tvInfo);
		tvPhoneNumber = (TextView) findViewById(R.id.tvPhoneNumber);
		etUserName = (EditText) findViewById(R.id.etUserName);
		etPhoneNumber = (EditText) findViewById(R.id.etPhone);
		btnWrapper = (LinearLayout) findViewById(R.id.btnWrapper);
		// Starts in view mode; changeStatus needs the label and edit views found just above.
		isEditable = false;
		changeStatus(isEditable);

		// One listener serves every button wired below and dispatches on the view id. Each click
		// is logged through App.sendEvent before it is handled.
		listener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				App.sendEvent("OnClick", v.getId());
				switch (v.getId()) {
				case R.id.btCallPhone:
				case R.id.ivCall:
					if (phone != null) {
						callWith(cu, phone);
					}
					break;
				case R.id.btBack:
					onBackPressed();
					break;
				// Toggles edit mode and copies the shown values into the fields. When entering
				// edit mode, changeStatus has already done the same copy.
				case R.id.ivEdit:
					isEditable = !isEditable;
					changeStatus(isEditable);
					etPhoneNumber.setText(tvPhoneNumber.getText());
					etUserName.setText(tvUserName.getText());
					break;
				case R.id.btAcceptChanges:
					acceptChanges();
					break;
				case R.id.btEditCont:
					isEditable = !isEditable;
					changeStatus(isEditable);
					break;
				case R.id.btAddContact:
					// The add button hides itself at once, so a second tap cannot post the request
					// again.
					v.setVisibility(View.GONE);
					addContact();
					break;
				case R.id.btnRemove:
					removeUserDialog();
					break;
				case R.id.btnBlock:
					blockUserDialog();
					break;
				case R.id.btnFav:
					updateFavorite();
					break;
				case R.id.btMenu:
					openMenu();
					break;
				default:
					break;
				}
			}
		};

		findViewById(R.id.ivCall).setOnClickListener(listener);
		findViewById(R.id.btBack).setOnClickListener(listener);
		findViewById(R.id.ivEdit).setOnClickListener(listener);
		findViewById(R.id.btAcceptChanges).setOnClickListener(listener);
		findViewById(R.id.btEditCont).setOnClickListener(listener);
		findViewById(R.id.btAddContact).setOnClickListener(listener);
		findViewById(R.id.btnRemove).setOnClickListener(listener);
		findViewById(R.id.btnBlock).setOnClickListener(listener);
		findViewById(R.id.btnFav).setOnClickListener(listener);
		findViewById(R.id.btCallPhone).setOnClickListener(listener);
		findViewById(R.id.btMenu).setOnClickListener(listener);
		llPanelSendMsg.setVisibility(View.VISIBLE);

		// Only updateInfo sets phone, so it is still null here and the call button starts hidden;
		// switchUi shows it again for a company once a phone is known.
		if (phone == null || phone.equals("")) {
			findViewById(R.id.btCallPhone).setVisibility(View.GONE);
		}
	}

	// Toggles the favorite flag, saves it and updates the star icon.
	private void updateFavorite() {
		cu.setFavorite(!cu.isFavorite());
		DbHelper.getInstance().saveChatUser(cu);
		Bus.getInstance().post(new ChangeContactRequest(cu.getUserId()));
		((ImageView) findViewById(R.id.btnFav)).setImageDrawable(getResources().getDrawable(
				cu.isFavorite() ? R.drawable._star2 : R.drawable._star));
	}

	// Shows a menu to favorite, block or delete the contact.
	private void openMenu() {
		ListView listView = new ListView(this);
		// The item order must match onItemClick, which maps positions 0, 1 and 2 to favorite,
		// block and delete.
		listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new String[] {
				getString(cu.isFavorite() ? R.string.remove_from_favorites : R.string.add_to_favorites),
				getString(cu.isBlocked() ? R.string.unblock : R.string.block), getString(R.string.delete) }));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Dismissed first, since block and delete each open a dialog of their own.
				menuDialog.dismiss();
				if (position == 0) {
					updateFavorite();
				} else if (position == 1) {
					blockUserDialog();
				} else if (position == 2) {
					removeUserDialog();
				}
			}
		});
		menuDialog = new AlertDialog.Builder(this).setView(listView).create();
		menuDialog.show();
	}

	// Sends the contact's name and phone to be added to the contacts.
	private void addContact() {
		// A new ChatUser holding only the name, phone and UserID is posted instead of cu itself; a
		// null phone is passed to addContact unchanged.
		ChatUser contactInfo = new ChatUser();
		contactInfo.setName(cu.getName());
		String phone = cu.getPhone();
		contactInfo.addContact(phone, "phone");
		contactInfo.setUserId(cu.getUserId());
		Bus.getInstance().post(new ChangeContactRequest(contactInfo));
	}

	/**
	 * Rebuilds the message bar from cu on every updateInfo, clearing the old bar first so
	 * refreshes do not stack bars. A forwarded action opens AcChat for the chat id that
	 * Tool.getP2PchatId derives from cu, passes the action id and data as extras, and closes this
	 * screen.
	 */
	private void initializeUserSendBar() {
		((LinearLayout) findViewById(R.id.messageWrapper)).removeAllViews();
		((LinearLayout) findViewById(R.id.messageWrapper)).addView(new SendBarRenderer(this,
				SendBar.toJson(cu), new SendBarRenderer.ForwardActionListener() {

					@Override
					public void onForward(String actionId, JSONArray actionData) {
						Intent show = new Intent(AcContactInfo.this, AcChat.class);
						show.putExtra("extra_chat_id", Tool.getP2PchatId(cu));
						show.putExtra("extra_action_id", actionId);
						show.putExtra("extra_action", actionData.toString());
						startActivity(show);
						finish();
					}
				}, null).init());
	}

	/**
	 * Redraws everything from cu and posts a UserStateRequest on each call; onResume and each
	 * matching SetContactEvent trigger it.
	 */
	private void updateInfo() {
		if (cu != null) {
			initializeUserSendBar();
			Bus.getInstance().post(new UserStateRequest("co", "c", null, cu.getUserId(), null));
			((ImageView) findViewById(R.id.btnFav)).setImageDrawable(getResources().getDrawable(
					cu.isFavorite() ? R.drawable._star2 : R.drawable._star));
			((TextView) findViewById(R.id.tvBlock)).setText(getString(cu.isBlocked() ? R.string.unblock
					: R.string.block));
			tvUserName.setText(cu.getName());

			// A contact without a UserID cannot be messaged or favorited, so the star, the action
			// buttons and the message bar are hidden.
			if (Tool.isEmptyString(cu.getUserId())) {
				findViewById(R.id.btnFav).setVisibility(View.GONE);
				btnWrapper.setVisibility(View.GONE);
				llPanelSendMsg.setVisibility(View.GONE);
			} else {
				// Companies keep the visibility that switchUi set. For persons, a contact that is
				// not own gets the action buttons, and an own contact gets the star.
				if (!cu.isCompany()) {
					if (!cu.isOwn()) {
						btnWrapper.setVisibility(View.VISIBLE);
						findViewById(R.id.btnFav).setVisibility(View.GONE);
					} else {
						btnWrapper.setVisibility(View.GONE);
						findViewById(R.id.btnFav).setVisibility(View.VISIBLE);
					}
				}
				llPanelSendMsg.setVisibility(View.VISIBLE);
			}

			findViewById(2131427452).setVisibility(cu.isOwn() ? View.VISIBLE : View.GONE);
			if (cu.getContacts() == null || cu.getContacts().size() == 0) {
				tvPhoneNumber.setVisibility(View.GONE);
			} else {
				// While editing, the phone label stays hidden behind its edit field.
				if (!isEditable) {
					tvPhoneNumber.setVisibility(View.VISIBLE);
				}

				// When several phone-type entries exist, the last one sets both the label and
				// phone.
				for (Contact c : cu.getContacts()) {
					if ("phone".equalsIgnoreCase(c.getType())) {
						tvPhoneNumber.setText(c.getValue());
						phone = c.getValue();
					}
				}
			}
			if (Tool.isEmptyString(cu.getDescription())) {
				if (tvInfo != null) {
					tvInfo.setVisibility(View.GONE);
				}
			} else {
				if (tvInfo != null) {
					tvInfo.setText(cu.getDescription());
				}
			}

			Tool.loadImage(this, cu.getIconUrl(), null, ivAvatar,
					getResources().getDimension(org.linphone.R.string.pref_disable_account_key),
					R.drawable.contact_info_add_photo);
		}
	}

	/**
	 * Entering edit mode copies the labels into the fields and focuses the name. Leaving it hides
	 * the keyboard but copies nothing back; acceptChanges sets the labels itself.
	 */
	private synchronized void changeStatus(boolean isEditable) {
		if (isEditable) {
			findViewById(R.id.wrapperEdit).setVisibility(View.VISIBLE);
			findViewById(2131427434).setVisibility(View.GONE);
			tvUserName.setVisibility(View.GONE);
			etUserName.setVisibility(View.VISIBLE);
			etUserName.requestFocus();

			tvPhoneNumber.setVisibility(View.GONE);
			etPhoneNumber.setVisibility(View.VISIBLE);

			etPhoneNumber.setText(tvPhoneNumber.getText());
			etUserName.setText(tvUserName.getText());
		} else {
			findViewById(R.id.wrapperEdit).setVisibility(View.GONE);
			findViewById(2131427434).setVisibility(View.VISIBLE);
			Tool.hideSoftKeyboard(this);
			tvUserName.setVisibility(View.VISIBLE);
			etUserName.setVisibility(View.GONE);

			tvPhoneNumber.setVisibility(View.VISIBLE);
			etPhoneNumber.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// If there is no contact, a toast is shown and the screen closes.
		if (cu == null) {
			App.getInstance().showToast(R.string.contact_not_exists);
			finish();
		} else {
			// Subscribes by the event class's simple name; onPause unregisters, so events are
			// handled only while the screen is resumed.
			Bus.getInstance().register(this, SetContactEvent.class.getSimpleName());
			Bus.getInstance().register(this, CallCompanyResponseEvent.class.getSimpleName());
			// updateInfo must run before recallCompany, so that phone is set when switchUi decides
			// whether to show the call button.
			updateInfo();
			recallCompany();
		}
	}

	@Override
	public void onEvent(Bus.Event evt) {
		if (evt instanceof SetContactEvent) {
			if (cu.getUserId() != null && cu.getUserId().equals(((SetContactEvent) evt).getContact().getUserId())) {
				// An update without a send bar is ignored while the current contact has one, so it
				// cannot wipe the bar. For example, if cu has a bar and the event's contact has
				// none, the method returns with cu unchanged.
				if (!((SetContactEvent) evt).getContact().containsBar() && cu.containsBar()) {
					return;
				}
				cu = ((SetContactEvent) evt).getContact();
				// The toast appears only for a contact that is newly added and not own.
				if (!((SetContactEvent) evt).getContact().isOwn() && ((SetContactEvent) evt).isAdded()) {
					App.getInstance()
							.showToast(
									getString(R.string.new_contact_added, ((SetContactEvent) evt).getContact()
											.getName()));
				}

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						updateInfo();
					}
				});
			}
		} else if (evt instanceof CallCompanyResponseEvent) {
			onEvent((CallCompanyResponseEvent) evt);
		}
	}

	public void onEvent(CallCompanyResponseEvent evt) {
		final FMessage fm = evt.getMsg();

		// Only forms for this contact's chat are shown, matched against the chat id that
		// recallCompany sent.
		if (fm.getChatId().equals(Tool.getP2PchatId(cu))) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					final RelativeLayout view = (RelativeLayout) findViewById(R.id.wrapperForm1);
					// The new form goes in at index 0, which pushes the previous form to index 1;
					// removing index 1 afterwards swaps old for new. For example, [old] becomes
					// [new, old] and then [new]. A form that fails to render leaves the old one.
					final View form = getRenderedView(fm);
					if (form == null) {
						return;
					}
					view.addView(form, 0);
					// A worker thread waits 300 ms, except on the first swap, then returns to the
					// UI thread to remove the old form.
					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								if (!isFirstRun) {
									Thread.sleep(300);
								}
								isFirstRun = false;
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									view.removeViewAt(1);
								}
							});
						}
					})
							.start();
				}
			});
		}
	}

	/**
	 * Renders the message's view markup with FMLRenderer. Any exception is tracked and null is
	 * returned, so the caller keeps the old form.
	 */
	private View getRenderedView(final FMessage msg) {
		View view = null;
		try {
			view = new FMLRenderer(this).makeView(msg.getView(), new FMLRenderer.SendListener() {
				@Override
				public void doSend(JSONObject data) {
					// A submitted form goes to the chat derived from cu, together with the
					// message's form class and process id.
					Bus.getInstance().post(
							new SendFormRequest(data, msg.getFormClass(), Tool.getP2PchatId(cu), msg
									.getProcId()));
				}

				@Override
				public void doAction(String oper, JSONObject data, Map<String, Object> params,
						FMLRenderer.ActionProcessListener processListener) {
					// The message is always put into the parameters. An existing class entry is
					// kept; otherwise the message's form class fills it.
					params.put("message", msg);
					if (!params.keySet().contains("class")) {
						params.put("class", msg.getFormClass());
					}

					new ActionExecutor(AcContactInfo.this).exec(data, oper, params);
				}
			});
		} catch (Exception e) {
			App.track(e);
		}

		return view;
	}

	// Asks to confirm blocking or unblocking the user.
	private void blockUserDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.ban_confirm1,
				getString(cu.isBlocked() ? R.string.unblock : R.string.block).toLowerCase()));
		builder.setTitle(getString(R.string.ban_confirm, getString(!cu.isBlocked() ? R.string.block
				: R.string.unblock), cu.getName()));
		builder.setNegativeButton(getString(R.string.dialog_fail_cancel), null);
		builder.setPositiveButton(getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				App.sendEvent("OnClick", "BUTTON_POSITIVE");

				// Flips the flag, saves and announces the change; the toast and the label then
				// read the new state.
				cu.setBlocked(!cu.isBlocked());
				DbHelper.getInstance().saveChatUser(cu);
				Bus.getInstance().post(new ChangeContactRequest(cu.getUserId()));

				Tool.showToast(AcContactInfo.this, getString(cu.isBlocked() ? R.string.ToastBlockUser
						: R.string.ToastUnBlockUser, cu.getName()));
				((TextView) findViewById(R.id.tvBlock)).setText(getString(cu.isBlocked() ? R.string.unblock
						: R.string.block));
			}
		});

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	// Asks to confirm removing the contact from the local book.
	private void removeUserDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.delete_except));
		builder.setTitle(getString(R.string.delete_confirm, cu.getName()));
		builder.setNegativeButton(getString(R.string.dialog_fail_cancel), null);
		builder.setPositiveButton(getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				App.sendEvent("OnClick", "BUTTON_POSITIVE");
				// Removes the local record before posting RemoveContactRequest, then closes the
				// screen through onBackPressed.
				DbHelper.getInstance().removeChatUserByServerId(cu);
				Bus.getInstance().post(new RemoveContactRequest(cu));
				Tool.showToast(AcContactInfo.this, getString(R.string.ToastRemoveUser, cu.getName()));
				onBackPressed();
			}
		});

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	// Saves the edited name and phone and sends the change.
	private void acceptChanges() {
		// Edit mode is left before validation. With an empty name or phone, only a toast follows,
		// and the next entry into edit mode overwrites the typed text with the labels.
		isEditable = !isEditable;
		changeStatus(isEditable);

		String name = etUserName.getText().toString();
		String phone = etPhoneNumber.getText().toString();

		if (Tool.isEmptyString(name) || Tool.isEmptyString(phone)) {
			Tool.showToast(this, getString(R.string.please_enter_data));
		} else {
			tvPhoneNumber.setText(phone);
			tvUserName.setText(name);
			cu.setName(name);
			// Only existing phone-type entries get the new number; no entry is created here.
			if (cu.getContacts() != null && cu.getContacts().size() != 0) {
				for (Contact c : cu.getContacts()) {
					if ("phone".equalsIgnoreCase(c.getType())) {
						c.setValue(phone);
					}
				}
			}
			DbHelper.getInstance().saveChatUser(cu);
			Bus.getInstance().post(new ChangeContactRequest(cu.getUserId()));
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		Bus.getInstance().unregister(this);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			lastX = ev.getX();
			lastY = ev.getY();
		}
		if (MotionEvent.ACTION_UP == ev.getAction()) {
			float currX = ev.getX();
			float currY = ev.getY();
			// A swipe counts when horizontal travel exceeds 200 px and vertical travel stays under
			// 100. For example, down at (50,400) and up at (300,450) gives dx 250 and dy 50,
			// moving rightward, so the screen closes. A leftward swipe of the same size does
			// nothing, and the event is passed on in either case.
			if (Math.abs(lastX - currX) > 200 && Math.abs(lastY - currY) < 100) {
				if (currX > lastX) {
					onBackPressed();
				}
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public void onBackPressed() {
		// Back, swipe and remove all close through here, so they share the fade and slide-down
		// transition.
		finish();
		overridePendingTransition(R.anim.fade_in, R.anim.slide_out_down);
	}
}
