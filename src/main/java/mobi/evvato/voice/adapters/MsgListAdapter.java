/*
 * Adapts one chat's list of FMessage items to a RecyclerView, giving each item one of four row
 * kinds: form rows rendered from a JSON view model, bubbles for the user's own messages, bubbles
 * for other senders, and header rows for the chat name and day separators. Lists come in through
 * setMessages, addMessages, addMessage and updateMessage, which keep the list ordered with
 * FMessage.sort and put day headers where the calendar day changes between neighbouring messages.
 * Binding a bubble dispatches on the message's form class to a text, audio, sticker, media, file
 * or location binder, then groups runs from one sender and shows a delivery status. Form rows are
 * built by FMLRenderer, cached per position against their JSON text, and send their actions
 * through ActionExecutor or the Bus. Audio playback is coordinated with the SenderMediaController
 * singleton through activeMessageServerId and an isPlay flag stored in each message's model.
 */
package mobi.evvato.voice.adapters;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.format.Time;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import mobi.evvato.voice.AcContactInfo;
import mobi.evvato.voice.AcMap;
import mobi.evvato.voice.App;
import mobi.evvato.voice.BaseActivity;
import mobi.evvato.voice.Bus;
import mobi.evvato.voice.connectors.DbHelper;
import mobi.evvato.voice.connectors.media.SenderMediaController;
import mobi.evvato.voice.events.FileUpload2ServerRequest;
import mobi.evvato.voice.events.MsgSendRequest;
import mobi.evvato.voice.events.SendFormRequest;
import mobi.evvato.voice.events.SendStickerRequest;
import mobi.evvato.voice.events.ShareLocationRequest;
import mobi.evvato.voice.model.ChatHeader;
import mobi.evvato.voice.model.ChatUser;
import mobi.evvato.voice.model.Dialog;
import mobi.evvato.voice.model.FMessage;
import mobi.evvato.voice.runnables.SaveFileRunnable;
import mobi.evvato.voice.tool.ActionExecutor;
import mobi.evvato.voice.tool.FMLRenderer;
import mobi.evvato.voice.tool.SendBarRenderer;
import mobi.evvato.voice.tool.Tool;
import mobi.evvato.voice.widgets.windows.PicturePreviewWindow;

import org.json.JSONException;
import org.json.JSONObject;
import org.linphone.R;

/**
 * Chat MsgListAdapter For Using in Operator or P2P
 */
public class MsgListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	/**
	 * Activity used as context for inflating rows, building dialogs and starting intents, and for
	 * posting adapter notifications onto the UI thread.
	 */
	private BaseActivity act;
	private FMLRenderer render;
	/**
	 * Sender cache keyed by the hashCode of the sender id; cacheCu fills it lazily and setCUS can
	 * replace it.
	 */
	private SparseArray<ChatUser> cus;
	/**
	 * The long-tap menu currently on screen, kept here so the item click handler can dismiss it.
	 */
	private AlertDialog dialog;
	/**
	 * Server id of the message whose audio is playing; bindAudio compares against it to restore
	 * the pause icon and reattach the progress listener when a recycled row is bound again.
	 */
	private String activeMessageServerId;
	/**
	 * Null until setMessages runs; getItemCount then reports 0 and getItemViewType returns 0.
	 */
	private ArrayList<FMessage> data;
	private ActionExecutor actionExecutor;
	/**
	 * Starts true and is overwritten from the stored dialog in the constructor or through
	 * setIsP2p; when true, sender names are hidden on every bubble.
	 */
	private boolean isP2p = true;
	/**
	 * Long-press menu for text bubbles with four entries whose order fixes the index used in
	 * onItemClick: 0 copies, 1 quotes into the send bar, 2 shares, 3 deletes.
	 */
	private class LongTapListener implements View.OnLongClickListener {
		private String text;
		private int position;
		private FMessage msg;

		/**
		 * The message is captured now for the quote action; the delete branch looks the message up
		 * again by the stored position.
		 */
		public LongTapListener(int position, String text) {
			this.position = position;
			this.msg = getMessage(position);
			this.text = text;

		}

		@Override
		public boolean onLongClick(final View fView) {
			App.sendEvent("OnLongClick", fView.getId());
			// The pressed text view stays disabled while the menu is open; both the item handler
			// and the cancel listener enable it again.
			if(fView instanceof TextView) {
				fView.setEnabled(false);
			}
			ListView list = new ListView(act);
			// The menu is a plain ListView placed inside an AlertDialog rather than a dialog item
			// list, so the dialog field is needed for dismissal.
			list.setAdapter(new ArrayAdapter(act, android.R.layout.simple_list_item_1,
					new String[] {
							act.getString(2131230909), act.getString(2131230926),
							act.getString(2131230749), act.getString(2131230963) }));

			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> adapterView, View view,
										int index, long id) {
					// Re-enables the view and closes the menu before acting, so every branch
					// leaves the row usable.
					fView.setEnabled(true);
					dialog.dismiss();
					if(index == 0) {
						ClipboardManager clipboard = (ClipboardManager) act
								.getSystemService(Context.CLIPBOARD_SERVICE);
						ClipData clip = ClipData.newPlainText("Chat msg",
								text);
						clipboard.setPrimaryClip(clip);
					} else if(index == 1) {
						// A sender not stored here is quoted without a name, as the row shows it.
						ChatUser from = DbHelper.getInstance().findChatUserById(msg.getFrom(), false, 103);
						// Rows of view type 1 are the user's own, so the quote is prefixed with
						// "Me" instead of a stored name; the send bar must have been set through
						// setSendBar.
						mSendBar.setText((getItemViewType(position) == 1 ? "Me" : from != null ? from.getName() : "") + ": " + text);
					} else if(index == 2) {
						Intent sendIntent = new Intent();
						sendIntent.setAction(Intent.ACTION_SEND);
						sendIntent
								.putExtra(Intent.EXTRA_TEXT, text);
						sendIntent.setType("text/plain");
						act.startActivity(sendIntent);
					} else if(index == 3) {
						// Header rows cannot be deleted; the check is on a fresh lookup at the
						// stored position.
						if(!(getMessage(position) instanceof ChatHeader)) {
							FMessage msg = getMessage(position);
							// The list changes only when the database reports at least one deleted
							// row; otherwise an error toast is shown and nothing moves.
							if(DbHelper.getInstance().deleteMessage(msg) > 0) {
								data.remove(position);
								// When the removed item was the last one, the new last item is
								// written back through setFMessage.
								if(data.size() == position) {
									DbHelper.getInstance().setFMessage(data.get(data.size() - 1));
								}
								// Besides announcing the removal, the two rows around the gap are
								// refreshed, because grouping and status icons depend on
								// neighbours.
								notifyItemRangeRemoved(position, 1);
								notifyItemRangeChanged(position - 1, 2);
								// Drops a day header that has become the final item after the
								// deletion.
								tryRemoveHeader();
							} else {
								Tool.showToast(act, act.getString(2131230994));
							}
						}
					}
				}
			});

			// Built on every long press, so each press gets its own list and listeners.
			dialog = new AlertDialog.Builder(act).setView(list)
					.create();
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					fView.setEnabled(true);
				}
			});
			dialog.show();
			return true;
		}
	}

	/**
	 * When true, tapping an avatar does nothing.
	 */
	private boolean isOperatorChat = false;
	/**
	 * Looks up the dialog by chat id to set isP2p, defaulting to true when none is stored, and
	 * creates the sender cache, the renderer and the form view cache.
	 */
	public MsgListAdapter(BaseActivity act, String mChatId, ActionExecutor actionExecutor, boolean isOperatorChat) {

		this.act = act;
		chatId = mChatId;
		this.actionExecutor = actionExecutor;
		this.isOperatorChat = isOperatorChat;
		Dialog dialog = DbHelper.getInstance().findDialog(chatId, false, false);
		isP2p = dialog != null ? dialog.isP2p() : true;
		cus = new SparseArray<>();
		render = new FMLRenderer(act);
		cachedViews = new SparseArray<>();


	}

	/**
	 * Leaves cachedViews null, so it belongs to teardown: renderViewRobot reads the cache on every
	 * form-row bind.
	 */
	public void clearCachedForms() {
		cachedViews.clear();
		cachedViews = null;
		Runtime.getRuntime().gc();
	}

	/**
	 * Used for the dialog lookup in setMessages and as the target of SendFormRequest.
	 */
	private String chatId;

	public void setChatId(String chatId) {
		this.chatId = chatId;
	}

	/**
	 * Checks isInitialized first so detaching the progress listener never forces the controller
	 * singleton into existence.
	 */
	public void releaseHolder() {
		if(SenderMediaController.isInitialized())
			SenderMediaController.getInstance().setChangePosition(null);
	}

	public void setActiveMessageServerId(String messageId) {
		activeMessageServerId = messageId;
	}

	/**
	 * Type 3 is a ChatHeader, type 0 a message whose view JSON text is longer than five characters
	 * (a form row), type 1 the user's own message and type 2 anyone else's. Example: a view of {}
	 * has text length 2, so that message is a bubble, and a null item falls to type 2.
	 */
	@Override
	public int getItemViewType(int position) {
		if(data != null) {
			FMessage item = getMessage(position);
			return item instanceof ChatHeader ? 3
					: item == null || item.getView() == null || item.getView().toString().length() <= 5 ? item != null
					&& item.getFrom().equals(
					ChatUser.USER_ID_MY) ? 1 : 2 : 0;
		} else {
			return 0;
		}
	}

	/**
	 * Each type gets its own layout; types 1 and 2 share VHMsg with different layouts, and a type
	 * outside 0 to 3 yields a null holder.
	 */
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {

		RecyclerView.ViewHolder holder = null;
		switch(type) {
			case 0:
				holder = new VHRobot(LayoutInflater.from(act).inflate(R.layout.incall_stats, viewGroup, false));
				break;
			case 1:
				holder = new VHMsg(LayoutInflater.from(act).inflate(R.layout.numpad, viewGroup, false));
				break;
			case 2:
				holder = new VHMsg(LayoutInflater.from(act).inflate(R.layout.preference_led, viewGroup, false));
				break;
			case 3:
				holder = new VHNotification(LayoutInflater.from(act).inflate(R.layout.edit_list, viewGroup, false));
				break;
		}
		return holder;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
		// The instanceof guards skip binding when a holder of another kind is passed for the
		// position.
		int type = getItemViewType(position);
		switch(type) {
			case 0:
				if(viewHolder instanceof VHRobot) {
					renderViewRobot((VHRobot) viewHolder, position);
				}
				break;
			case 1:
			case 2:
				if(viewHolder instanceof VHMsg) {
					bindMessage((VHMsg) viewHolder, position);
				}
				break;
			case 3:
				if(viewHolder instanceof VHNotification) {
					bindHeader((VHNotification) viewHolder, position);
				}
		}
	}

	/**
	 * The bubble background is chosen by own-versus-other, and hideAll resets a recycled holder
	 * before the matching binder shows only its own parts.
	 */
	private void bindMessage(VHMsg holder, int position) {
		FMessage msg = getMessage(position);
		if(msg != null) {
			holder.vMsgBody.setBackgroundResource(getItemViewType(position) == 1 ? mobi.evvato.voice.R.drawable.bg_my_booble : mobi.evvato.voice.R.drawable.bg_opponent_booble);
			holder.hideAll();
			// Text messages and add-user notices share the text binder.
			if("text.routerobot.sender".equals(msg.getFormClass()) || "adduser_notify.chatrobot.sender".equals(msg.getFormClass())) {
				bindText(holder, position, msg);
			} else if("audio.routerobot.sender".equals(msg.getFormClass())) {
				bindAudio(holder, msg);
			} else if(".sticker.sender".equalsIgnoreCase(msg.getFormClass())) {
				bindSticker(holder, msg);
			} else if("image.routerobot.sender".equals(msg.getFormClass()) || ".videoMsg.sender".equals(msg.getFormClass())) {
				bindMedia(holder, msg);
			} else if("file.routerobot.sender".equalsIgnoreCase(msg.getFormClass())) {
				bindFile(holder, msg);
			} else if(".shareMyLocation.sender".equalsIgnoreCase(msg.getFormClass())) {
				bindLocation(holder, msg);
			} else {
				holder.parent.removeAllViews();
				return;
			}
			// Sender grouping and status run only after the content binder so they apply to every
			// known kind.
			ChatUser cu = cacheCu(msg);
			groupMessages(position, cu, holder, msg);
			bindMessageStatus(holder, msg);
		}
	}

	/**
	 * Status codes map to icons: 0 pending with the loader shown, 1 sent, 2 and 3 delivered, 4
	 * seen, 5 failed with the retry control; other values leave the icon as it was. hideRetry
	 * first clears any retry state left from a recycled row.
	 */
	private void bindMessageStatus(VHMsg holder, FMessage msg) {
		if(holder.ivStatus != null) {
			hideRetry(holder);
			if(msg.getStatus() == 0) {
				holder.ivStatus.setImageDrawable(act.getResources().getDrawable(mobi.evvato.voice.R.drawable._load));
				holder.pbLoader.setVisibility(View.VISIBLE);
			} else if(msg.getStatus() == 1) {
				holder.ivStatus.setImageDrawable(act.getResources().getDrawable(mobi.evvato.voice.R.drawable._sent));
			} else if(msg.getStatus() == 2 || msg.getStatus() == 3) {
				holder.ivStatus.setImageDrawable(act.getResources().getDrawable(mobi.evvato.voice.R.drawable._delivered));
			} else if(msg.getStatus() == 4) {
				holder.ivStatus.setImageDrawable(act.getResources().getDrawable(mobi.evvato.voice.R.drawable._seen));
			} else if(msg.getStatus() == 5) {
				holder.ivStatus.setImageDrawable(act.getResources().getDrawable(mobi.evvato.voice.R.drawable._load));
				showRetry(holder, msg);
			}
		}
	}

	/**
	 * Hides avatar and name when the previous item is a non-header from the same sender id and
	 * display name, ignoring case, created less than 60000 ms earlier. Example: a previous message
	 * at 10:00:00 and this one at 10:00:45 differ by 45000 ms, so the avatar is hidden.
	 */
	private void groupMessages(int position, ChatUser cu, VHMsg holder, FMessage msg) {
		if(position != 0 && !(getMessage(position - 1) instanceof ChatHeader) && getMessage(position - 1).getFrom().equalsIgnoreCase(msg.getFrom())
				&& getMessage(position - 1).getFromName().equalsIgnoreCase(msg.getFromName())
				&& (msg.getCreated() - getMessage(position - 1).getCreated()) < 60000) {
			holder.ivAvatar.setVisibility(View.GONE);
			holder.tvUserName.setVisibility(View.GONE);
		} else {
			holder.ivAvatar.setVisibility(View.VISIBLE);

			// Only other users get an avatar click handler; it opens their contact screen unless
			// this is an operator chat.
			if(cu != null && !ChatUser.USER_ID_MY.equalsIgnoreCase(cu.getUserId())) {
				final String userId = cu.getUserId();
				final int localId = cu.getLocalId();
				holder.ivAvatar.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (!isOperatorChat) {
							App.sendEvent("OnClick", v.getId());

							// A user with neither a server id nor a local id cannot be opened, so
							// a toast is shown instead.
							if (userId == null && localId == 0) {
								Toast.makeText(act, act.getString(2131230996), Toast.LENGTH_LONG).show();
							} else {
								Intent i = new Intent(act, AcContactInfo.class);
								i.putExtra("user_id", userId);
								i.putExtra("local_id", localId);
								act.startActivity(i);
							}
						}
					}
				});
			}
			// Names are hidden in peer-to-peer chats and on the user's own bubbles.
			holder.tvUserName.setVisibility(isP2p || getItemViewType(position) == 1 ? View.GONE : View.VISIBLE);
			// Messages without their own fromName take avatar and name from the cached ChatUser;
			// names starting with "+" are not passed to the loader as a name.
			if(Tool.isEmptyString(msg.getFromName())) {
				Tool.loadImage(act, cu != null ? cu.getIconUrl() : null,
						cu != null && !cu.getName().startsWith("+") ? cu.getName() : null,
						holder.ivAvatar, 50, mobi.evvato.voice.R.drawable.contact_placeholder);

			} else {
				// Messages carrying a fromName use their own photo, or a drawable URI when the
				// photo is empty, with an operator placeholder.
				Tool.loadImage(act, Tool.isEmptyString(msg.getFromPhoto()) ? "drawable://2130837862"
						: msg.getFromPhoto(),msg.getFromName(),holder.ivAvatar, 50, mobi.evvato.voice.R.drawable.operator_default);
			}
			holder.tvUserName.setText(getItemViewType(position) == 1 ? act.getResources().getString(2131230946) : cu != null ? cu.getName() : "");
		}
		// For rows with a status icon: when a next item exists and has a sender, the icon is
		// hidden, since that row cannot be the last; the final row shows it; a row whose next item
		// has a null sender keeps its earlier visibility.
		if(holder.ivStatus != null) {
			if(data.size() > position + 1 && getMessage(position + 1) != null) {
				if(getMessage(position + 1).getFrom() != null) {
					if(!(position == getItemCount() - 1)
							&& !(getMessage(position + 1) instanceof ChatHeader)
							&& getMessage(position + 1).getFrom().equalsIgnoreCase(msg.getFrom())
							&& (getMessage(position + 1).getCreated() - msg.getCreated()) < 60000) {
						holder.ivStatus.setVisibility(View.GONE);
					} else {
						holder.ivStatus.setVisibility(position == getItemCount() - 1 ? View.VISIBLE : View.GONE);
					}
				}
			} else if(position == getItemCount() - 1) {
				holder.ivStatus.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * The user's own entry is built from the default SharedPreferences keys my_name and url_photo;
	 * anyone else comes from DbHelper. Null results are not cached, so a missing user is looked up
	 * again on each bind.
	 */
	private ChatUser cacheCu(FMessage msg) {
		ChatUser cu = cus.get(msg.getFrom().hashCode());
		if(cu == null) {
			if(ChatUser.USER_ID_MY.equalsIgnoreCase(msg.getFrom())) {
				cu = new ChatUser();
				cu.setUserId(ChatUser.USER_ID_MY);
				final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(act);
				cu.setName(pref.getString("my_name", ""));
				cu.setIconUrl(pref.getString("url_photo", ""));
			} else
				cu = DbHelper.getInstance().findChatUserById(msg.getFrom(), false, 103);
			if(cu != null)
				cus.put(msg.getFrom().hashCode(), cu);
		}
		return cu;
	}

	/**
	 * The description is shown underlined, and a tap opens AcMap at the model's lat and lon;
	 * JSONObject.optDouble yields NaN when a key is absent.
	 */
	private void bindLocation(VHMsg holder, final FMessage msg) {
		holder.tvLocation.setText(Html.fromHtml("<u>" + msg.getModel().optString("textMsg") + "</u>"));
		holder.llLocation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				App.sendEvent("OnClick", v.getId());
				Intent intent = new Intent(act, AcMap.class);
				intent.putExtra("my_location", false);
				intent.putExtra("latitude", msg.getModel().optDouble("lat"));
				intent.putExtra("longitude", msg.getModel().optDouble("lon"));
				intent.putExtra("description", msg.getModel().optString("textMsg"));
				act.startActivity(intent);
			}
		});
		if(holder.tvMsgTime != null) {
			holder.tvMsgTime.setVisibility(View.VISIBLE);
			holder.tvMsgTime.setText(msg.getCreatedNormalize());
		}
		holder.llLocation.setVisibility(View.VISIBLE);
	}

	/**
	 * Files show a 64 dp document icon; a tap opens ACTION_VIEW with a MIME type guessed from the
	 * URL's extension, and a toast appears when no app can handle it.
	 */
	private void bindFile(VHMsg holder, FMessage msg) {
		final String uri = msg.getModel().optString("url");
		holder.ivPicture.setScaleType(ScaleType.CENTER_INSIDE);
		holder.ivPicture.getLayoutParams().height = (int) Tool.convertDpToPixel(64, act);
		holder.ivPicture.setImageResource(mobi.evvato.voice.R.drawable._doc);
		holder.ivPicture.setAlpha(1.0f);
		holder.ivPicture.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				App.sendEvent("OnClick", v.getId());
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(uri), MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(uri)));
				try {
					act.startActivity(intent);
				} catch(ActivityNotFoundException e) {
					App.log("ActivityNotFoundException -> No Activity found to handle Intent");
					App.getInstance().showToast(act.getString(2131231105));
				}
			}
		});
		// Uses the model's name, otherwise the text after the last slash of the URL. Example: a
		// URL ending in /docs/report.pdf gives report.pdf; with no slash, lastIndexOf returns -1
		// and the whole URL is shown.
		holder.tvDescription.setText(msg.getModel().has("name") ? msg.getModel().optString("name") :
				(msg.getModel().optString("url").substring(msg.getModel().optString("url").lastIndexOf('/') + 1,
						msg.getModel().optString("url").length())));

		if(holder.tvMsgTime != null) {
			holder.tvMsgTime.setVisibility(View.VISIBLE);
			holder.tvMsgTime.setText(msg.getCreatedNormalize());
		}
		holder.rlImageBody.setVisibility(View.VISIBLE);
		holder.tvDescription.setVisibility(View.VISIBLE);
	}

	/**
	 * Images and videos share the picture view set to a 200 dp square; a message with a server id
	 * is treated as uploaded and loaded asynchronously, while one without is shown at half opacity
	 * with no time.
	 */
	private void bindMedia(final VHMsg holder, final FMessage msg) {
		final boolean isVideo = ".videoMsg.sender".equals(msg.getFormClass());
		final String uri = Tool.getEncodedUrl(msg.getModel().optString("url"));
		final String lowerCaseUri = uri.toLowerCase();
		holder.ivPicture.setScaleType(ScaleType.CENTER_CROP);
		holder.ivPicture.getLayoutParams().height = holder.ivPicture.getLayoutParams().width = (int) Tool.convertDpToPixel(200, act);
		// The picture is not clickable until loading completes, so preview and playback open only
		// for a loaded thumbnail.
		holder.ivPicture.setClickable(false);
		holder.pbLoader.setVisibility(View.VISIBLE);

		if(msg.getServerId() != null && msg.getServerId().length() > 0) {
			holder.ivPicture.setAlpha(1.0f);

			if(holder.tvMsgTime != null) {
				holder.tvMsgTime.setVisibility(View.VISIBLE);
				holder.tvMsgTime.setText(msg.getCreatedNormalize());
			}
			if(!isVideo) {
				// In this branch the preview key is read when the URL ends in jpg, png, jpeg or
				// gif, or the type is gif, and the model has a preview; every other case reads
				// url.
				final String iUrl = msg.getModel().optString((isVideo || lowerCaseUri.endsWith("jpg")
						|| lowerCaseUri.endsWith("png") || lowerCaseUri.endsWith("jpeg")
						|| lowerCaseUri.endsWith("gif") || "gif".equalsIgnoreCase(msg.getModel().optString("type"))) && msg.getModel().has("preview") ? "preview"
						: "url");
				ImageLoader.getInstance().displayImage(proceedLink(iUrl, uri), holder.ivPicture, new ImageLoadingListener() {

					@Override
					public void onLoadingStarted(String imageUri, View view) {

					}

					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
						holder.pbLoader.setVisibility(View.GONE);
						holder.ivPicture.setImageResource(mobi.evvato.voice.R.drawable._doc);
						holder.ivPicture.setScaleType(ScaleType.FIT_CENTER);
					}

					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						holder.pbLoader.setVisibility(View.GONE);
						holder.ivPicture.setClickable(true);
						holder.ivPicture.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								App.sendEvent("OnClick", v.getId());
								new PicturePreviewWindow(act, uri, msg.getModel().optString("name", ""), msg.getModel().optString(
										"type", "")).show();
							}
						});

					}

					@Override
					public void onLoadingCancelled(String imageUri, View view) {

					}
				});
			} else {
				// Videos display their preview thumbnail and get the play overlay once it has
				// loaded.
				ImageLoader.getInstance().displayImage(
						proceedLink(msg.getModel().optString("preview"), uri), holder.ivPicture, new ImageLoadingListener() {

							@Override
							public void onLoadingStarted(String imageUri, View view) {

							}

							@Override
							public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
								holder.pbLoader.setVisibility(View.GONE);
								holder.ivPicture.setImageResource(mobi.evvato.voice.R.drawable._doc);
								holder.ivPicture.setScaleType(ScaleType.FIT_CENTER);
							}

							@Override
							public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
								holder.pbLoader.setVisibility(View.GONE);
								holder.ivPicture.setClickable(true);

								holder.ivPicture.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										App.sendEvent("OnClick", v.getId());
										// Tool.fromCache supplies the address to play; the intent
										// is started only when some app resolves it, otherwise an
										// alert is shown.
										String mUri = Tool.fromCache(uri);
										Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mUri));
										intent.setDataAndType(Uri.parse(mUri), "video/mp4");
										if(intent.resolveActivity(act.getPackageManager()) != null) {
											act.startActivity(intent);
											// When playback still goes over http, a
											// SaveFileRunnable also saves the video to the Movies
											// directory, adding the type as extension unless the
											// name already ends with it. Example: name clip and
											// type mp4 give clip.mp4, while clip.mp4 is kept as
											// is.
											if(mUri.startsWith("http")) {
												String name = msg.getModel().optString("name", "");
												App.tm
														.exec(new SaveFileRunnable(uri, name.endsWith(msg.getModel()
																.optString("type", "")) ? name : name + "."
																+ msg.getModel().optString("type", ""),
																Environment.DIRECTORY_MOVIES, null));
											}
										} else {
											Tool.showAlert(act, act.getString(2131230955), act
													.getString(2131230923));
										}
									}
								});
								holder.ivVideoOverview.setVisibility(View.VISIBLE);
							}

							@Override
							public void onLoadingCancelled(String imageUri, View view) {

							}
						});
			}
		} else {
			holder.ivPicture.setAlpha(0.5f);
			if(holder.tvMsgTime != null) {
				holder.tvMsgTime.setVisibility(View.GONE);
			}
			if(!isVideo) {
				// Pending images are loaded synchronously on this call from the local link, so the
				// bind waits for the decode.
				holder.ivPicture.setImageBitmap(ImageLoader.getInstance().loadImageSync(proceedLink(uri, uri)));
			} else {
				// Pending videos show a static play preview and no loader.
				holder.pbLoader.setVisibility(View.GONE);
				holder.ivVideoOverview.setVisibility(View.VISIBLE);
				holder.ivPicture.setImageDrawable(act.getResources().getDrawable(mobi.evvato.voice.R.drawable.play_preview));
			}
		}

		holder.rlImageBody.setVisibility(View.VISIBLE);
	}

	/**
	 * Stickers drop the bubble background and any click handler from a recycled row; a missing id
	 * falls back to dog_wink.
	 */
	private void bindSticker(VHMsg holder, FMessage msg) {
		holder.vMsgBody.setBackgroundColor(0);
		holder.ivPicture.setOnClickListener(null);
		holder.ivPicture.setAlpha(1.0f);
		String id = msg.getModel().optString("id");
		if(id == null || id.length() == 0) {
			id = "dog_wink";
		}
		holder.ivPicture.setScaleType(ScaleType.FIT_CENTER);
		holder.ivPicture.getLayoutParams().height = holder.ivPicture.getLayoutParams().width = (int) Tool.convertDpToPixel(200, act);
		// An id that already starts with http is used as the image address; any other id is turned
		// into a png address.
		ImageLoader.getInstance().displayImage(
				(id.startsWith("http")) ? id : "https://stickers.example/stickers/" + id + ".png", holder.ivPicture);

		if(holder.tvMsgTime != null) {
			holder.tvMsgTime.setVisibility(View.VISIBLE);
			holder.tvMsgTime.setText(msg.getCreatedNormalize());
		}
		holder.rlImageBody.setVisibility(View.VISIBLE);
	}

	/**
	 * The progress listener formats milliseconds as mm:ss followed by the small created-time span,
	 * posting to the UI thread before touching the row. Example: 75000 ms is 75 s, shown as 01:15.
	 */
	private void bindAudio(final VHMsg holder, final FMessage msg) {
		final SenderMediaController.IChangePosition cpListener = new SenderMediaController.IChangePosition() {

			@Override
			public void changePosition(final int mills) {
				act.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						holder.tvTime.setText(TextUtils.concat(String.format("%02d:%02d", (mills / 1000) / 60, (mills / 1000) % 60),
								getSpannableTime(msg)));

					}
				});

			}
		};
		// The playing message reattaches the listener to the controller and shows pause; any other
		// message shows play and has isPlay reset to false, which the click handler relies on.
		if(activeMessageServerId != null && activeMessageServerId.equals(msg.getServerId())) {
			SenderMediaController.getInstance().setChangePosition(cpListener);
			holder.ivPlay.setImageResource(mobi.evvato.voice.R.drawable._pause_s);
		} else {
			holder.ivPlay.setImageResource(mobi.evvato.voice.R.drawable._play_s);
			setModel(msg, false);
		}

		// The model's length is in seconds, truncated to int. Example: 75.4 gives 01:15.
		if(msg.getModel().has("length"))
			holder.tvTime.setText(TextUtils.concat(
					String.format("%02d:%02d", ((int) msg.getModel().optDouble("length")) / 60,
							((int) msg.getModel().optDouble("length")) % 60), getSpannableTime(msg)));

		holder.ivPlay.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Starts playback only when isPlay is present and false; when isPlay is true or
				// missing, the click stops the controller and clears its listeners.
				if(msg.getModel().has("isPlay") && !msg.getModel().optBoolean("isPlay", false)) {
					setActiveMessageServerId(msg.getServerId());
					ImageView img = (ImageView) v;
					img.setImageResource(mobi.evvato.voice.R.drawable._pause_s);
					SenderMediaController controller = SenderMediaController.getInstance();
					controller.setSource(Tool.fromCache(msg.getModel().optString("url")));
					controller.setFinishSound(new SenderMediaController.IFinishSound() {
						@Override
						public void finish() {
							// The finish callback resets the row only if the message is still
							// marked as playing, so a stop done by hand is not repeated.
							if(msg.getModel().optBoolean("isPlay", false)) {
								setActiveMessageServerId(null);
								holder.ivPlay.setImageResource(mobi.evvato.voice.R.drawable._play_s);
								setModel(msg, false);
							}
						}
					});
					controller.setChangePosition(cpListener);
					setModel(msg, true);
				} else {
					setActiveMessageServerId(null);
					SenderMediaController.getInstance().stop();
					ImageView img = (ImageView) v;
					img.setImageResource(mobi.evvato.voice.R.drawable._play_s);
					SenderMediaController.getInstance().setChangePosition(null);

					SenderMediaController.getInstance().setFinishSound(null);
					setModel(msg, false);
				}
			}
		});
		holder.llPlayer.setVisibility(View.VISIBLE);
	}

	/**
	 * Stores the play state in the message's JSON model; a JSONException is reported through
	 * App.track and the state stays as it was.
	 */
	private void setModel(FMessage msg, boolean state) {
		try {
			msg.getModel().put("isPlay", state);
		} catch(JSONException e) {
			App.track(e);
		}
	}

	/**
	 * A single smiley is shown at size 72 and centred when the SDK is above 15; other text is size
	 * 18, left-aligned, with smileys parsed.
	 */
	private void bindText(VHMsg holder, int position, FMessage msg) {
		final String text = msg.getStringMessage();
		if(Tool.isSingleSmile(text.trim()) && Build.VERSION.SDK_INT > 15) {
			holder.tvTextMsg.setTextSize(72);

			holder.tvTextMsg.setGravity(Gravity.CENTER);
			if(holder.tvMsgTime != null) {
				holder.tvMsgTime.setVisibility(View.VISIBLE);
				holder.tvMsgTime.setText(msg.getCreatedNormalize());
			}
			holder.tvTextMsg.setText(text);
		} else {
			holder.tvTextMsg.setTextSize(18);
			holder.tvTextMsg.setGravity(Gravity.LEFT);
			if(holder.tvMsgTime != null) {
				holder.tvMsgTime.setVisibility(View.VISIBLE);
				holder.tvMsgTime.setText(msg.getCreatedNormalize());
				holder.tvMsgTime.setBackgroundResource(android.R.color.transparent);
			}
			holder.tvTextMsg.setText(Tool.parseSmiles(text));
		}

		// Encrypted messages use a separate background for opponents (type 2) and for the user's
		// own messages, and show the lock icon.
		if(msg.isEncrypted()) {
			if(getItemViewType(position) == 2) {
				holder.vMsgBody.setBackgroundDrawable(act.getResources().getDrawable(mobi.evvato.voice.R.drawable.bg_crypto_booble_opponent));
			} else {
				holder.vMsgBody.setBackgroundDrawable(act.getResources().getDrawable(mobi.evvato.voice.R.drawable.bg_crypto_booble_my));
			}
			holder.lock.setVisibility(View.VISIBLE);
		}
		holder.tvTextMsg.setOnLongClickListener(new LongTapListener(position, text));
		holder.tvTextMsg.setVisibility(View.VISIBLE);
	}

	/**
	 * Position 0 is the chat-name header, showing the prefix string followed by the name in bold,
	 * or nothing when the name is empty; every other header row is a day separator showing its
	 * text.
	 */
	private void bindHeader(VHNotification holder, int position) {

		if(position == 0) {
			String prefix = act.getString(2131230980);
			if(!Tool.isEmptyString(((ChatHeader) getMessage(position)).getHeader())) {
				Spannable dialogName = new SpannableString(prefix + " " + ((ChatHeader) getMessage(position)).getHeader());
				dialogName.setSpan(new StyleSpan(Typeface.BOLD), prefix.length(), dialogName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				holder.tvChatWith.setText(dialogName);
				holder.itemView.findViewById(R.id.rlChatName).setVisibility(View.VISIBLE);
			} else {
				holder.itemView.findViewById(R.id.rlChatName).setVisibility(View.GONE);
			}
			holder.itemView.findViewById(R.id.rlDate).setVisibility(View.GONE);

		} else {
			holder.tvDate.setText(((ChatHeader) getMessage(position)).getHeader());
			holder.itemView.findViewById(R.id.rlChatName).setVisibility(View.GONE);
			holder.itemView.findViewById(R.id.rlDate).setVisibility(View.VISIBLE);
		}
	}

	private String proceedLink(String iUrl, String uri) {
		String tUri = null;
		if(!Tool.isEmptyString(iUrl) && iUrl.startsWith("/")) {
			File file = new File(iUrl);
			if(file.isFile()) {
				tUri = "file://" + iUrl;
			} else {
				tUri = uri;
			}
		} else {
			tUri = Tool.getEncodedUrl(iUrl);
		}
		return tUri;
	}

	/**
	 * Three spaces and the created time at 10 dp, appended after durations in audio rows.
	 */
	private SpannableString getSpannableTime(FMessage msg) {
		SpannableString mSpannableString = new SpannableString("   " + msg.getCreatedNormalize());
		mSpannableString.setSpan(new AbsoluteSizeSpan(10, true), 0, mSpannableString.length(), 0);
		mSpannableString.setSpan(new ForegroundColorSpan(act.getResources().getColor(R.id.topLayout)), 0,
				mSpannableString.length(), 0);
		return mSpannableString;
	}

	/**
	 * A failed message is dimmed to 35% and disabled; tapping retry shows the loader, posts the
	 * resend and hides the retry control until a later bind.
	 */
	private void showRetry(final VHMsg holder, final FMessage msg) {
		holder.vMsgBody.setEnabled(false);
		holder.vMsgBody.setAlpha(0.35f);
		holder.vRetry.setVisibility(View.VISIBLE);
		holder.vRetry.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				App.sendEvent("OnClick", v.getId());
				holder.pbLoader.setVisibility(View.VISIBLE);
				retrySendMessage(msg);
				v.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Chooses the Bus event by form class: text to MsgSendRequest, location to
	 * ShareLocationRequest, sticker to SendStickerRequest with its id, and video, image, audio or
	 * file to FileUpload2ServerRequest; other classes post nothing.
	 */
	private void retrySendMessage(FMessage msg) {
		if("text.routerobot.sender".equals(msg.getFormClass())) {
			Bus.getInstance().post(new MsgSendRequest(msg));
		} else if(".shareMyLocation.sender".equals(msg.getFormClass())) {
			Bus.getInstance().post(new ShareLocationRequest(msg));
		} else if(".sticker.sender".equals(msg.getFormClass())) {
			Bus.getInstance().post(new SendStickerRequest(msg.getModel().optString("id"), msg));
		} else if(".videoMsg.sender".equals(msg.getFormClass()) || "image.routerobot.sender".equals(msg.getFormClass())
				|| "audio.routerobot.sender".equals(msg.getFormClass()) || "file.routerobot.sender".equals(msg.getFormClass())) {
			Bus.getInstance().post(new FileUpload2ServerRequest(msg));
		}
	}

	/**
	 * Undoes everything showRetry set, so a recycled row starts enabled and opaque.
	 */
	private void hideRetry(VHMsg holder) {
		holder.pbLoader.setVisibility(View.GONE);
		holder.vMsgBody.setEnabled(true);
		holder.vMsgBody.setAlpha(1);
		holder.vRetry.setVisibility(View.GONE);
	}

	/**
	 * Pairs a rendered form view with the JSON text it was rendered from.
	 */
	class CachedViewHolder {

		private View view;
		private String viewModel;

		public CachedViewHolder(View view, String viewModel) {
			this.view = view;
			this.viewModel = viewModel;
			// Stores the model with a trailing ,"name":"root" member removed; isViewCached
			// compares this stored text with the raw JSON text of the next bind.
			if(viewModel.endsWith(",\"name\":\"root\"}"))
				this.viewModel = viewModel.replace(",\"name\":\"root\"}", "}");
		}

		public View getView() {
			return view;
		}

		public String getViewModel() {
			return viewModel;
		}
	}

	/**
	 * Keyed by adapter position, so an entry belongs to whatever message occupies that position.
	 */
	private SparseArray<CachedViewHolder> cachedViews;

	/**
	 * Reuses the cached view when the JSON text stored for this position matches; otherwise
	 * renders, skipping messages whose view has no members. The view is cached again and placed
	 * into the row's container with its own layout params when it has them.
	 */
	private void renderViewRobot(final VHRobot holder, final int position) {
		FMessage msg = getMessage(position);
		if(msg != null) {
			JSONObject vmj = msg.getView();
			if(vmj != null) {
				View v = null;
				String viewModel = vmj.toString();
				if(isViewCached(viewModel, position)) {
					v = cachedViews.get(position).getView();
				} else {
					if(msg.getView() != null && msg.getView().length() > 0) {
						v = getRenderedView(msg, position);
					} else {
						return;
					}
				}
				cacheView(v, viewModel, position);
				holder.rlContent.removeAllViews();
				if(v.getLayoutParams() != null)
					holder.rlContent.addView(v, v.getLayoutParams());
				else
					holder.rlContent.addView(v);
			}
		}
	}

	/**
	 * Rendering failures are reported through App.track, and a null result is replaced by a
	 * centred wrap_content placeholder layout so the row is never empty.
	 */
	private View getRenderedView(final FMessage msg, final int position) {
		View v = null;
		try {
			v = render.makeView(msg.getView(), new FMLRenderer.SendListener() {
				@Override
				public void doSend(final JSONObject data) {
					App.sendActionEvent("formAction", "doSend", msg.getFormClass());
					msg.setView(FMLRenderer.disableView(msg.getView(), data));
					DbHelper.getInstance().setFMessage(msg);
					Bus.getInstance().post(new SendFormRequest(data, msg.getFormClass(), chatId, msg.getProcId()));
				}

				@Override
				public void doAction(final String oper, final JSONObject data, Map<String, Object> params,
						final FMLRenderer.ActionProcessListener actionProcessListener) {
					App.sendActionEvent("formAction", oper, msg.getFormClass());
					// Actions always receive the message, and the form class unless params already
					// carry a class.
					params.put("message", msg);
					if(!params.keySet().contains("class"))
						params.put("class", msg.getFormClass());
					// The completion listener is set on the shared ActionExecutor just before
					// exec, so it refers to this message and position.
					actionExecutor.setOnActionListener(new ActionExecutor.OnActionFinished() {
						@Override
						public void onActionFinished(boolean isDisable) {
							// A finished action may disable the form; the row is then refreshed on
							// the UI thread.
							if(isDisable)
								msg.setView(FMLRenderer.disableView(msg.getView(), data));
							actionProcessListener.onProcess(isDisable);

							act.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									notifyItemChanged(position);
								}
							});
						}

						@Override
						public void refreshForm() {
							// Refreshing writes a rebuilt view into whatever message now sits at
							// the captured position.
							FMessage nMsg = getMessage(position);
							if(nMsg != null && msg != null) {
								nMsg.setView(FMLRenderer.refreshView(msg.getView(), data));
								notifyItemChanged(position);
							}
						}
					});
					actionExecutor.exec(data, oper, params);
				}
			});
		} catch(Exception e) {
			App.track(e);
		}
		if(v == null) {
			v = LayoutInflater.from(act).inflate(R.layout.conference_header, null, false);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			lp.gravity = Gravity.CENTER;
			v.setLayoutParams(lp);
		}
		return v;
	}

	/**
	 * An out-of-range position yields a new empty FMessage instead of throwing, so callers
	 * comparing neighbours get a value; a null list is not caught.
	 */
	private FMessage getMessage(int position) {
		FMessage message = null;
		try {
			message = data.get(position);
		} catch(IndexOutOfBoundsException e) {
			e.printStackTrace();
			message = new FMessage();
		}
		return message;
	}

	private boolean isViewCached(String viewModel, int position) {
		return cachedViews.get(position) != null && cachedViews.get(position).getViewModel().equals(viewModel);
	}

	/**
	 * A view still attached elsewhere is detached by clearing its old parent, because
	 * ViewGroup.addView throws when the child already has a parent.
	 */
	private void cacheView(View v, String viewModel, int position) {
		if(v.getParent() != null) {
			((ViewGroup) v.getParent()).removeAllViews();
		}
		cachedViews.put(position, new CachedViewHolder(v, viewModel));
	}

	/**
	 * True when the final item is not a header and its form class starts with contact.contact.;
	 * getLastMessage then skips that item.
	 */
	public boolean isLastMsgIsCompanyForm() {
		boolean ret = false;
		if(data != null && data.size() != 0) {
			FMessage last = getMessage(data.size() - 1);
			if(!(last instanceof ChatHeader)) {
				ret = last.getFormClass().startsWith("contact.contact.");
			}
		}
		return ret;
	}

	@Override
	public int getItemCount() {
		return data == null ? 0 : data.size();
	}

	/**
	 * Adds a message or replaces the one with the same server id or link id.
	 *
	 * @param msg
	 * @return true when a new message from an opponent was added
	 */
	public boolean addMessage(FMessage msg) {
		// Returns true only when a new message from someone other than the user is appended.
		boolean res = false;
		try {

			// A message equal to one already present replaces it in place; otherwise the scan
			// matches by server id first, then by a non-empty link id.
			if(!data.contains(msg)) {
				for(int i = 0; i < data.size(); i++) {
					FMessage message = getMessage(i);
					if(!(message.isHeader()) && message.getServerId() != null && message.getServerId().equals(msg.getServerId())) {
						data.set(i, msg);
						notifyItemChanged(i);
						break;
					} else if(!(message.isHeader()) && message.getLinkId() != null && message.getLinkId().length() > 0
							&& message.getLinkId().equals(msg.getLinkId())) {
						data.set(i, msg);
						notifyItemChanged(i);
						break;
					} else if(i == data.size() - 1) { //last message
						res = setNewMsg(msg);
						break;
					}
				}
				// Covers lists the scan cannot handle: an empty list, where the loop does not run,
				// and a list holding only the chat-name header.
				if(data.size() == 0 || (data.size() == 1 && getMessage(0) instanceof ChatHeader)) {
					res = setNewMsg(msg);
				}
			} else {
				int index = data.indexOf(msg);
				data.set(index, msg);
			}
			// Sorting follows every change, and the full refresh is posted to the UI thread; an
			// IllegalStateException is reported and the current result returned.
			FMessage.sort(data);
			act.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					notifyDataSetChanged();
				}
			});
		} catch(IllegalStateException e) {
			App.track(e);
		}
		return res;
	}

	/**
	 * Adds a day or invite header if needed and then appends any non-header message.
	 */
	private boolean setNewMsg(FMessage msg) {
		boolean res = false;
		tryAddHeader(msg);
		if(msg != null && !msg.isHeader()) {
			data.add(msg);
			notifyItemRangeInserted(data.size(), 1);
			notifyItemRangeChanged(data.size() - 1, 1);
		}
		if(msg != null && !ChatUser.USER_ID_MY.equalsIgnoreCase(msg.getFrom())) {
			res = true;
		}
		return res;
	}

	/**
	 * When the new message falls on another calendar day than the last message, a header is added:
	 * the today string, the yesterday string, or day.month.year with Time's zero-based month plus
	 * one.
	 */
	private void tryAddHeader(FMessage msg) {
		if(!(msg instanceof ChatHeader)) { //added not header message
			int size = data.size();
			Time now = new Time();
			now.set(System.currentTimeMillis());

			Time timeCur = new Time();
			timeCur.set(msg.getCreated());
			Time timePrev = new Time();
			// With no last message, timePrev stays at its initial values and the header built
			// below is not added.
			if(getLastMessage() != null) {
				timePrev.set(getLastMessage().getCreated());
			}

			if(!msg.isHeader()
					&& (timeCur.year != timePrev.year || timeCur.month != timePrev.month || timeCur.monthDay != timePrev.monthDay)) {

				ChatHeader header = null;
				if(timeCur.monthDay == now.monthDay && timeCur.month == now.month && timeCur.year == now.year) {
					header = new ChatHeader(act.getString(2131230991));
				} else if(timeCur.monthDay == now.monthDay - 1 && timeCur.month == now.month && timeCur.year == now.year) {
					header = new ChatHeader(act.getString(2131231001));
				} else {
					header = new ChatHeader(String.format("%02d.%02d.%d", timeCur.monthDay, timeCur.month + 1, timeCur.year));
				}
				// The header's created time is one millisecond after the last message, so sorting
				// keeps it after that message and before the new one.
				if(getLastMessage() != null) {
					header.setCreated(getLastMessage().getCreated() + 1);
					data.add(header);
					notifyItemRangeInserted(size, 1);
					notifyItemRangeChanged(size - 1, 1);
				}
			} else if(msg.isHeader()) {
				ChatHeader inviteHeader = new ChatHeader(msg.getStringMessage());
				inviteHeader.setCreated(msg.getCreated());
				if(!data.contains(inviteHeader)) {
					data.add(inviteHeader);
					notifyItemRangeInserted(size, 1);
					notifyItemRangeChanged(size - 1, 1);
				}
			}
		}
	}

	/**
	 * Copies the given list, inserts a day header before the first message of each day, adds the
	 * chat-name header at index 0, sorts, and then refreshes; a null list clears the adapter.
	 */
	public void setMessages(List<FMessage> data, RecyclerView rvChat) {
		if(data == null) {
			this.data = null;
		} else {
			if(data != null && data.size() > 0)
				firstMessageTime = data.get(0).getCreated();
			this.data = new ArrayList<>(data);
			Time timeCur = null;
			Time timePrev = null;

			Time now = new Time();
			now.set(System.currentTimeMillis());
			for(int i = 0; i < this.data.size(); i++) {
				if(!(getMessage(i) instanceof ChatHeader)) {
					FMessage msg = getMessage(i);
					// timePrev keeps the previous message's time; when a header is inserted at i,
					// that message moves to i + 1 and is visited again with a header before it, so
					// it takes the same-day branch.
					if(i == 0 || timeCur != null)
						timePrev = timeCur;
					timeCur = new Time();
					timeCur.set(msg.getCreated());
					// The first item always gets a header because i is 0; later messages on the
					// same day as their predecessor, or right after a header, get none.
					if(i != 0 && ((getMessage(i - 1) instanceof ChatHeader) ||
							timePrev == null || (timeCur.year == timePrev.year
							&& timeCur.month == timePrev.month
							&& timeCur.monthDay == timePrev.monthDay))
							) {
						FMessage fm = this.data.get(i);
						if(fm.getModel() != null) {
							ChatHeader inviteHeader = new ChatHeader(fm.getModel().optString("text"));
							inviteHeader.setCreated(msg.getCreated());
							// Messages flagged as header are replaced by a ChatHeader built from
							// their model's text.
							if(fm.isHeader()) {
								this.data.set(i, inviteHeader);
							}
						}
						continue;
					}

					ChatHeader h = null;
					if(timeCur.monthDay == now.monthDay && timeCur.month == now.month && timeCur.year == now.year) {
						h = new ChatHeader(act.getString(2131230991));
					} else if(timeCur.monthDay == now.monthDay - 1 && timeCur.month == now.month && timeCur.year == now.year) {
						h = new ChatHeader(act.getString(2131231001));
					} else {
						h = new ChatHeader(String.format("%02d.%02d.%d", timeCur.monthDay, timeCur.month + 1, timeCur.year));
					}
					if(h != null) {
						h.setCreated(msg.getCreated());
						this.data.add(i, h);
					}
				}
			}

			// The chat-name header uses the stored dialog name, then the mock name, then "New
			// chat".
			Dialog d = DbHelper.getInstance().findDialog(chatId, false, true);
			if(d != null && !Tool.isEmptyString(d.getName()))
				this.data.add(0, new ChatHeader(d.getName()));
			else if(mChatNameMock != null)
				this.data.add(0, new ChatHeader(mChatNameMock));
			else
				this.data.add(0, new ChatHeader("New chat"));
		}

		FMessage.sort(this.data);

		long oldTime = System.currentTimeMillis();

		// Waits up to 500 ms for the list to finish its layout pass before refreshing
		while((System.currentTimeMillis() - oldTime < 500)) {
			// The refresh is posted only once the RecyclerView reports it is not computing a
			// layout; if it stays busy for the full 500 ms, no refresh is posted.
			if(!rvChat.isComputingLayout()) {
				act.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						notifyDataSetChanged();
					}
				});
				break;
			}
		}

	}

	/**
	 * Name for the chat-name header when no stored dialog has a name.
	 */
	private String mChatNameMock;

	public void setChatNameMock(String chatNameMock) {
		this.mChatNameMock = chatNameMock;
	}

	/**
	 * Replaces the message whose local id equals oldId, or appends newMessage when none matches;
	 * with one item or fewer it appends directly.
	 */
	public void updateMessage(String oldId, FMessage newMessage) {

		if(data.size() > 1) {
			for(int i = 0; i < data.size(); i++) {
				FMessage msg = getMessage(i);
				if(!(msg.isHeader()) && msg.getId() != null && msg.getId().equals(oldId)) {
					data.set(i, newMessage);
					break;
				} else if(i == data.size() - 1) {
					data.add(newMessage);
					break;
				}
			}
		} else {
			data.add(newMessage);
		}
		FMessage.sort(data);
		notifyDataSetChanged();
	}

	/**
	 * Returns the final item, or the one before it when the final item is a company form. Example:
	 * five items with a company form last give index 3.
	 */
	public FMessage getLastMessage() {
		return data != null && data.size() > 0 ? getMessage(data.size() - (isLastMsgIsCompanyForm() ? 2 : 1)) : null;
	}

	private SendBarRenderer mSendBar;

	public void setSendBar(SendBarRenderer mSendBarRelated) {
		this.mSendBar = mSendBarRelated;
	}

	/**
	 * Replaces the sender cache used by cacheCu, so entries set here are used before any database
	 * lookup.
	 */
	public void setCUS(SparseArray<ChatUser> cus) {
		this.cus = cus;
	}

	public void setIsP2p(boolean isP2p) {
		this.isP2p = isP2p;
	}

	/**
	 * Set from the first element given to setMessages or addMessages.
	 */
	private long firstMessageTime = 0;

	public long getFirstMessageTime() {
		return firstMessageTime;
	}

	/**
	 * Inserts an older page of messages right after the chat-name header at index 1, changing the
	 * given list in place.
	 */
	public void addMessages(List<FMessage> messages) {
		if(messages == null || messages.size() == 0)
			return;
		firstMessageTime = messages.get(0).getCreated();
		Time timePrev = new Time(), time = new Time();

		for(int i = 1; i < messages.size(); i++) {
			timePrev.set(messages.get(i - 1).getCreated());
			time.set(messages.get(i).getCreated());
			// Items flagged as header become time headers built from their own created time.
			if(messages.get(i).isHeader()) {
				ChatHeader timeHeader = new ChatHeader(time);
				timeHeader.setCreated(messages.get(i).getCreated());
				messages.set(i, timeHeader);
			}
			
			// A header is inserted when the month, day or year field is higher than the previous
			// item's. Example: day 31 of month 0 followed by day 1 of month 1 raises the month, so
			// a header is added; the inserted header shares the message's created time, so the
			// next step adds none.
			if(timePrev.month < time.month ||
					timePrev.monthDay < time.monthDay ||
					timePrev.year < time.year) {
				ChatHeader timeHeader = new ChatHeader(time);
				timeHeader.setCreated(messages.get(i).getCreated());
				messages.add(i, timeHeader);
			}
		}
		data.addAll(1, messages);
		notifyItemRangeInserted(1, messages.size());
	}

	/**
	 * After this, render is null and the activity detached, so form rows cannot be rendered again.
	 */
	public void clearRenderer() {
		if(render != null) {
			render.setActivity(null);
			render = null;
		}
	}

	/**
	 * Removes the final item when getLastMessage returns a ChatHeader, and refreshes the two rows
	 * around it.
	 */
	private void tryRemoveHeader() {
		if(getLastMessage() instanceof ChatHeader) {
			int lastPosition = data.size() - 1;
			data.remove(lastPosition);
			notifyItemRangeRemoved(lastPosition, 1);
			notifyItemRangeChanged(lastPosition - 1, 2);
		}
	}

	/**
	 * Holds the container into which rendered form views are placed.
	 */
	class VHRobot extends RecyclerView.ViewHolder {
		LinearLayout rlContent;

		public VHRobot(View itemView) {
			super(itemView);
			rlContent = (LinearLayout) itemView.findViewById(R.id.content);
		}
	}

	/**
	 * Header rows carry both the date text and the chat-name text; bindHeader chooses which block
	 * is visible.
	 */
	class VHNotification extends RecyclerView.ViewHolder {
		TextView tvDate, tvChatWith;

		public VHNotification(View itemView) {
			super(itemView);
			tvDate = (TextView) itemView.findViewById(R.id.tvDate);
			tvChatWith = (TextView) itemView.findViewById(R.id.tvChatWith);
		}
	}

	/**
	 * Every field may be null when the inflated layout lacks that id; ivStatus and tvMsgTime are
	 * null-checked before use.
	 */
	class VHMsg extends RecyclerView.ViewHolder {

		ViewGroup parent;
		TextView tvTime, tvDescription;
		ImageView ivPicture;
		ImageView ivStatus;
		View vMsgBody;
		TextView tvMsgTime;
		public View vRetry;

		ImageView ivAvatar;
		TextView tvUserName;

		RelativeLayout rlImageBody;
		LinearLayout llPlayer;
		ProgressBar pbLoader;
		ImageView ivPlay;
		TextView tvTextMsg;
		LinearLayout llLocation;
		TextView tvLocation;
		ImageView ivVideoOverview;
		ImageView lock;

		public VHMsg(View itemView) {
			super(itemView);
			parent = (ViewGroup) itemView;
			tvTime = (TextView) itemView.findViewById(R.id.tvTime);
			tvDescription = (TextView) itemView.findViewById(R.id.tvDescription);
			ivPicture = (ImageView) itemView.findViewById(R.id.ivPicture);
			ivStatus = (ImageView) itemView.findViewById(R.id.ivStatus);
			vMsgBody = itemView.findViewById(R.id.vMsgBody);
			tvMsgTime = (TextView) itemView.findViewById(R.id.tvMsgTime);
			vRetry = itemView.findViewById(R.id.vRetry);

			ivAvatar = (ImageView) itemView.findViewById(R.id.ivAvatar);
			tvUserName = (TextView) itemView.findViewById(R.id.tvUserName);

			rlImageBody = (RelativeLayout) itemView.findViewById(R.id.rlImageBody);
			llPlayer = (LinearLayout) itemView.findViewById(R.id.llPlayer);
			pbLoader = (ProgressBar) itemView.findViewById(R.id.pbLoader);
			ivPlay = (ImageView) itemView.findViewById(R.id.ivPlay);
			tvTextMsg = (TextView) itemView.findViewById(R.id.tvTextMsg);
			llLocation = (LinearLayout) itemView.findViewById(R.id.llLocation);
			tvLocation = (TextView) itemView.findViewById(R.id.tvLocation);
			ivVideoOverview = (ImageView) itemView.findViewById(R.id.ivVideoOverview);
			lock = (ImageView) itemView.findViewById(R.id.lock);
		}

		/**
		 * Clears the picture and hides every optional part; each binder then shows only what it
		 * needs.
		 */
		public void hideAll() {
			if(ivPicture != null) {
				ivPicture.setImageResource(0);
			}
			hide(tvTextMsg, llPlayer, rlImageBody, llLocation, ivVideoOverview, pbLoader, tvMsgTime, tvDescription, lock);
		}

		/**
		 * Skips null views so layouts without some parts can share this holder.
		 */
		private void hide(View... views) {
			for(View v : views) {
				if(v != null) {
					v.setVisibility(View.GONE);
				}
			}
		}
	}
}
