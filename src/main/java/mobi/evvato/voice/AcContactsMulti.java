/*
 * Lets the user pick several contacts, either to add them to an existing chat or, when the intent
 * carries "mode_black_list", to unblock blocked contacts. onResume loads the contact list on the
 * app's background executor and then subscribes to Add2ChatResponseEvent on the bus; onPause
 * unsubscribes. In add mode the right-hand button posts an Add2ChatRequest, and the response event
 * closes the activity with either the chat id or a cancel result. In unblock mode the button
 * updates the database directly and finishes once no blocked users remain. One progress dialog is
 * shared by the initial load and the add request.
 */
package mobi.evvato.voice;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import mobi.evvato.voice.adapters.MultiContactsListAdapter;
import mobi.evvato.voice.connectors.DbHelper;
import mobi.evvato.voice.events.Add2ChatRequest;
import mobi.evvato.voice.events.Add2ChatResponseEvent;
import mobi.evvato.voice.events.ChangeContactRequest;
import mobi.evvato.voice.model.ChatUser;
import mobi.evvato.voice.tool.Tool;
import mobi.evvato.voice.widgets.ListSearchHeader;

public class AcContactsMulti extends BaseActivity implements View.OnClickListener, Bus.Subscriber {

	/**
	 * Ids passed in as "sel_ids". In add mode this same list is handed to the adapter, and onClick
	 * treats any growth beyond enterCount as a new selection.
	 */
	private ArrayList<String> mSelIds = new ArrayList<String>();
	private ListView mLvContacts;
	private MultiContactsListAdapter mAdapterContacts;
	private TextView mTvSelect;
	/**
	 * Size of mSelIds at load time in add mode. Add is accepted only once the list is larger; for
	 * example, entering with 3 ids requires at least 4 before the request is posted.
	 */
	private int enterCount;
	private LinearLayout headerHolder;

	private String mChatId = null;

	private ProgressDialog dialog;

	/**
	 * 0 is add-to-chat mode and 1 is unblock mode; any other value makes the load and the button
	 * do nothing.
	 */
	private int mode = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(org.linphone.R.layout.assistant_remote_provisioning);

		mSelIds = getIntent().getStringArrayListExtra("sel_ids");
		mChatId = getIntent().getStringExtra("chat_id");

		// Only the presence of this extra matters, not its value.
		if (getIntent().hasExtra("mode_black_list")) {
			mode = 1;
		}

		headerHolder = (LinearLayout) findViewById(R.id.header_layout);
		// The search text filters the adapter; cancel reruns the filter with an empty pattern.
		headerHolder.addView(new ListSearchHeader(this, new ListSearchHeader.HListener() {
			@Override
			public void onSearch(String patern) {
				mAdapterContacts.filter(patern);
			}

			@Override
			public void onSearchCanceled() {
				mAdapterContacts.filter("");
			}

			@Override
			public void showKeyboard() {
				Tool.showKeyboard(AcContactsMulti.this);
			}

			@Override
			public void hideKeyboard() {
				Tool.hideSoftKeyboard(AcContactsMulti.this);
			}
		}, headerHolder, false, null, true));

		mLvContacts = (ListView) findViewById(R.id.content_list);
		mTvSelect = (TextView) findViewById(R.id.btn_right);
		mTvSelect.setOnClickListener(this);

		mAdapterContacts = new MultiContactsListAdapter(this);
		mLvContacts.setAdapter(mAdapterContacts);

		dialog = new ProgressDialog(this);
		dialog.setMessage(getResources().getString(R.string.alert_connect));
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The load runs off the UI thread, so every view change inside it is posted through
		// runOnUiThread. The empty-adapter check stops later resumes from loading the list again.
		App.tm.exec(new Runnable() {
			@Override
			public void run() {
				if (mAdapterContacts.getCount() == 0) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (dialog != null) {
								dialog.show();
							}
						}
					});

					List<ChatUser> chatUsers = null;

					if (mode == 0) {
						chatUsers = DbHelper.getInstance().getChatUsers();

						// The baseline is captured only on the first load, because later resumes
						// skip this block.
						enterCount = mSelIds.size();

						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								mTvSelect.setText(R.string.Add);
							}
						});

						mAdapterContacts.setIds(mSelIds);

					} else if (mode == 1) {
						chatUsers = DbHelper.getInstance().getBlockedChatUsers();

						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								mTvSelect.setText(R.string.unblock);
							}
						});
					}

					// The dismiss is posted before setChatUsers runs, so the dialog can close
					// slightly before the adapter receives the data.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (dialog != null) {
								dialog.dismiss();
							}
						}
					});

					mAdapterContacts.setChatUsers(chatUsers);
				}
			}
		});

		// Subscribing on every resume pairs with the unsubscribe in onPause, so responses are
		// handled only while the activity is in the foreground.
		Bus.getInstance().register(this, Add2ChatResponseEvent.class.getSimpleName());
	}

	@Override
	protected void onPause() {
		super.onPause();
		Bus.getInstance().unregister(this);
	}

	@Override
	public void onClick(View view) {
		App.sendEvent("OnClick", view.getId());

		switch (view.getId()) {

			case R.id.btn_right:
				if (mode == 0) {

					if (enterCount < mSelIds.size()) {

						if (isOneCompanyInList()) {
							dialog.show();
							// The dialog stays up until onEvent receives the response.
							Bus.getInstance().post(new Add2ChatRequest(mChatId, mSelIds));
						} else {
							Toast.makeText(this, R.string.error_many_company, Toast.LENGTH_SHORT).show();
						}

					} else {
						Toast.makeText(this, getString(R.string.error_select_user), Toast.LENGTH_SHORT).show();
					}

				} else if (mode == 1) {

					if (mAdapterContacts.getSelectedUsersList().size() > 0) {
						unblockUsers();
					} else {
						Toast.makeText(this, getString(R.string.error_select_user), Toast.LENGTH_SHORT).show();
					}
				}

				break;
		}
	}

	/**
	 * Returns false as soon as a second company is seen. Zero or one company passes, so an empty
	 * selection also returns true.
	 */
	private boolean isOneCompanyInList() {
		int counter = 0;

		for (ChatUser user : mAdapterContacts.getSelectedUsersList()) {
			if (user.isCompany()) {
				counter++;

				if (counter > 1) {
					return false;
				}
			}
		}

		return true;
	}

	private void unblockUsers() {
		// For each selected user: clear the blocked flag, persist it, drop the user from the
		// adapter and broadcast a ChangeContactRequest so other screens refresh that contact.
		for (ChatUser cu : mAdapterContacts.getSelectedUsersList()) {
			cu.setBlocked(false);
			DbHelper.getInstance().saveChatUser(cu);
			mAdapterContacts.unblockChatUser(cu);
			Bus.getInstance().post(new ChangeContactRequest(cu.getUserId()));
		}

		// Once the last blocked user is unblocked, nothing is left to show and the screen closes.
		if (mAdapterContacts.getCount() == 0) {
			finish();
		}

		mAdapterContacts.resetSelectedUsersList();
	}

	@Override
	public void onEvent(Bus.Event event) {
		if (event instanceof Add2ChatResponseEvent) {
			dialog.dismiss();
			String chatId = ((Add2ChatResponseEvent) event).getChatId();

			// A null chat id means the add failed, so the caller receives RESULT_CANCELED.
			// Otherwise the caller receives the id under "chat_id" with RESULT_OK.
			if (chatId == null) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(AcContactsMulti.this, R.string.error_contacts_multi, Toast.LENGTH_LONG).show();
						AcContactsMulti.this.setResult(RESULT_CANCELED);
						AcContactsMulti.this.finish();
					}
				});
			} else {
				Intent intent = new Intent();
				intent.putExtra("chat_id", chatId);
				setResult(RESULT_OK, intent);
				finish();
			}
		}
	}
}
