/*
 * Runs a profile side-menu screen. It fills the avatar, name and status from default shared
 * preferences and routes button taps to chat screens, settings, a QR screen or an inline edit
 * mode. On resume it registers on the bus for GetMySelfResponse, posts state and profile requests,
 * and loads cached contacts from the "profile_contacts" preference; onPause unregisters. A new
 * photo comes from the camera or gallery under request code 2001, then goes through a crop
 * activity under code 2002. Its bytes wait in bAvatar until applyEditMode posts a
 * SetMySelfRequest, and bAvatar, isPhotoRemoved and outputFilePath carry this state across
 * activity results.
 */
package mobi.evvato.voice.modules;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap.CompressFormat;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.velrerio.media.Gallery;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import mobi.evvato.voice.AcCamera;
import mobi.evvato.voice.AcChat;
import mobi.evvato.voice.AcContactInfo;
import mobi.evvato.voice.AcQrCode;
import mobi.evvato.voice.AcSettings;
import mobi.evvato.voice.App;
import mobi.evvato.voice.BaseActivity;
import mobi.evvato.voice.Bus;
import mobi.evvato.voice.connectors.DbHelper;
import mobi.evvato.voice.events.CloseModMenuEvent;
import mobi.evvato.voice.events.GetMySelfRequest;
import mobi.evvato.voice.events.GetMySelfResponse;
import mobi.evvato.voice.events.GetUserInfoRequest;
import mobi.evvato.voice.events.SendFormRequest;
import mobi.evvato.voice.events.SetMySelfRequest;
import mobi.evvato.voice.events.ShopRequest;
import mobi.evvato.voice.events.ShowTipEvent;
import mobi.evvato.voice.events.UserStateRequest;
import mobi.evvato.voice.model.ChatUser;
import mobi.evvato.voice.model.Contact;
import mobi.evvato.voice.tool.Tool;
import mobi.evvato.voice.widgets.ListSearchHeader;

import org.json.JSONArray;
import org.json.JSONException;
import org.linphone.R;

/**
 * Subscribes to bus events and listens for clicks on every button of the menu layout.
 */
public class ModMenu extends Module implements OnClickListener {

    private ImageView ivAvatar;
    private TextView tvName;
    private TextView tvInfo;
    private SharedPreferences pref;
    /**
     * Profile contacts, either parsed from the "profile_contacts" preference in onResume or
     * replaced by a GetMySelfResponse; handleQR searches it for a phone contact.
     */
    private List<Contact> contacts;
    private EditText etName;
    private EditText etInfo;
    /**
     * JPEG bytes of the cropped photo read in onActivityResult; null means no new photo is
     * pending. Remove, apply and cancel all reset it to null.
     */
    private byte[] bAvatar;
    /**
     * Set by the dialog's remove button so that applyEditMode sends a request that clears the
     * photo and blanks the stored "url_photo".
     */
    private boolean isPhotoRemoved;
    /**
     * Crop output file path, set just before the crop is launched with code 2002 and read when its
     * result returns; the delayed cleanup sets it back to null.
     */
    private String outputFilePath;

    public ModMenu(BaseActivity activity) {
        super(activity);
    }

    /**
     * Inflates the layout only while curView is null, so repeated calls reuse one view and one set
     * of listeners. It always marks the module created, which Module.onResume checks before
     * calling onCreate again.
     */
    @Override
    public View onCreate() {
        App.log(">>> modmenu oncreate");
        pref = PreferenceManager.getDefaultSharedPreferences(act);
        if (curView == null) {
            curView = LayoutInflater.from(act).inflate(R.layout.tutorials, null);
            curView.findViewById(R.id.mod_menu_btn_refil).setOnClickListener(this);
            curView.findViewById(R.id.mod_menu_btn_cart).setOnClickListener(this);
            curView.findViewById(R.id.mod_menu_btn_transfer).setOnClickListener(this);
            curView.findViewById(R.id.mod_menu_btn_bitcoins).setOnClickListener(this);
            curView.findViewById(R.id.mod_menu_btn_wallet).setOnClickListener(this);
            curView.findViewById(R.id.mod_menu_btn_settings).setOnClickListener(this);
            curView.findViewById(R.id.mod_menu_btn_qr).setOnClickListener(this);
            curView.findViewById(R.id.mod_menu_btn_edit).setOnClickListener(this);
            curView.findViewById(R.id.mod_menu_btn_cancel).setOnClickListener(this);
            curView.findViewById(R.id.mod_menu_btn_ok).setOnClickListener(this);
            curView.findViewById(R.id.tcp_photo).setOnClickListener(this);
            curView.findViewById(R.id.mod_menu_btn_back).setOnClickListener(this);
            ivAvatar = ((ImageView) curView.findViewById(R.id.tcp_photo));
            // The tag records which photo URL the avatar shows; onResume compares it with the
            // stored URL to decide whether to reload the image.
            ivAvatar.setTag(pref.getString("url_photo", ""));
            Tool.loadImage(act, pref.getString("url_photo", ""), null, ivAvatar, (int) act.getResources().getDimension(R.string.pref_disable_account_key), mobi.evvato.voice.R.drawable.contact_info_add_photo);
            tvName = ((TextView) curView.findViewById(R.id.mod_menu_tv_name));
            tvName.setText(pref.getString("my_name", ""));
            tvInfo = ((TextView) curView.findViewById(R.id.mod_menu_tv_status));
            tvInfo.setText(pref.getString("my_description", ""));
            etName = ((EditText) curView.findViewById(R.id.mod_menu_et_name));
            etInfo = ((EditText) curView.findViewById(R.id.mod_menu_et_status));
        }
        setCreated(true);
        return curView;
    }

    /**
     * Returns early unless the main activity exists and is not paused. super.onResume runs
     * onCreate first if needed, so the views used below exist.
     */
    @Override
    public void onResume() {
        if (!canResume()) {
            return;
        }
        super.onResume();
        Log.d(">>> ModMenu", "start = " + System.currentTimeMillis());
        // Registers only for GetMySelfResponse, matched by its simple class name; onPause removes
        // the registration.
        Bus.getInstance().register(this, GetMySelfResponse.class.getSimpleName());
        Bus.getInstance().post(new UserStateRequest("pr", "", null));
        // The profile is fetched only when no photo URL is stored and the edit button is not gone.
        // enterEditMode hides that button, so no fetch happens while editing.
        if ("".equals(pref.getString("url_photo", ""))) {
            if (curView.findViewById(R.id.mod_menu_btn_edit).getVisibility() != View.GONE) {
                Bus.getInstance().post(new GetMySelfRequest());
            }
        }
        if (!ivAvatar.getTag().equals(pref.getString("url_photo", ""))) {
            Tool.loadImage(act, pref.getString("url_photo", ""), null, ivAvatar, (int) act.getResources().getDimension(R.string.pref_disable_account_key), mobi.evvato.voice.R.drawable.contact_info_add_photo);
        }
        tvName = ((TextView) curView.findViewById(R.id.mod_menu_tv_name));
        String name = pref.getString("my_name", "");
        tvName.setText(name);
        String info = pref.getString("my_description", "");
        tvInfo.setText(info);
        // Contacts are parsed only when the list is null or empty; the default "[]" yields an
        // empty list. The loop adds each contact up to and including the first of type "phone"
        // (case-insensitive), makes the QR button fully opaque and stops. For example, [email,
        // phone, sip] leaves email and phone in the list. On a JSON error the list keeps what was
        // parsed so far.
        if (contacts == null || contacts.size() == 0) {
            String cs = PreferenceManager.getDefaultSharedPreferences(act).getString("profile_contacts", "[]");
            contacts = new ArrayList<Contact>();
            if (cs != null) {
                try {
                    JSONArray ja = new JSONArray(cs);
                    for (int i = 0; i < ja.length(); i++) {
                        Contact contact = new Contact(ja.optJSONObject(i));
                        contacts.add(contact);
                        if ("phone".equalsIgnoreCase(contact.getType())) {
                            curView.findViewById(R.id.mod_menu_btn_qr).setAlpha(1F);
                            break;
                        }
                    }
                } catch (JSONException e) {
                    App.track(e);
                }
            }
        }
        Bus.getInstance().post(new ShowTipEvent());
        Log.d(">>> ModMenu", "end = " + System.currentTimeMillis());
    }

    @Override
    public void onPause() {
        super.onPause();
        Bus.getInstance().unregister(this);
    }

    @Override
    public ListSearchHeader getHeader() {
        return null;
    }

    /**
     * Each click is logged with its view id before dispatch; ids not matched below are ignored.
     */
    @Override
    public void onClick(View v) {
        App.sendEvent("OnClick", v.getId());
        switch (v.getId()) {
        case R.id.mod_menu_btn_refil:
            openChat(STATE_REFIL);
            break;
        case R.id.mod_menu_btn_transfer:
            openChat(STATE_TRANSFER);
            break;
        case R.id.mod_menu_btn_qr:
            handleQR();
            break;
        case R.id.mod_menu_btn_wallet:
            openChat(STATE_WALLET);
            break;
        case R.id.mod_menu_btn_cart:
            openChat(STATE_CART);
            break;
        case R.id.mod_menu_btn_settings:
            act.startActivity(new Intent(act, AcSettings.class));
            break;
        case R.id.mod_menu_btn_edit:
            enterEditMode();
            break;
        case R.id.mod_menu_btn_cancel:
            cancelEditMode();
            break;
        case R.id.mod_menu_btn_ok:
            applyEditMode();
            break;
        case R.id.tcp_photo:
            photoDialog();
            break;
        case R.id.mod_menu_btn_bitcoins:
            // Looks up the chat user for a fixed id in the local database; the result may be null,
            // which startBitcoinChat handles.
            startBitcoinChat(DbHelper.getInstance().findChatUserById("i69991017392", true, 103));
            break;
        case R.id.mod_menu_btn_back:
            Bus.getInstance().post(new CloseModMenuEvent());
            break;
        }
    }

    /**
     * Opens the contact info screen. When the user is not found locally, it posts a
     * GetUserInfoRequest for the fixed id and passes only that id. Otherwise it also passes the
     * local id and overwrites user_id with the stored user id.
     */
    private void startBitcoinChat(ChatUser user) {
        Intent intent = new Intent(act, AcContactInfo.class);
        intent.putExtra("user_id", "i69991017392");
        if (user == null) {
            Bus.getInstance().post(new GetUserInfoRequest("i69991017392"));
        } else {
            intent.putExtra("local_id", user.getLocalId());
            intent.putExtra("user_id", user.getUserId());
        }
        act.startActivity(intent);
    }

    /**
     * Acts only while the edit buttons are visible, so avatar taps outside edit mode do nothing.
     * When media storage is not mounted it shows a toast instead of the dialog.
     */
    private void photoDialog() {
        if (curView.findViewById(R.id.mod_menu_edit_buttons).getVisibility() != View.GONE) {
            if (!Tool.isMediaMounted()) {
                Toast.makeText(App.getInstance().getCurrentActivity(), App.getInstance().getCurrentActivity().getString(R.string.no_sdcard_error),
                        Toast.LENGTH_LONG).show();
            } else {
                final Dialog dialog = new Dialog(act);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialer);
                dialog.show();
                dialog.findViewById(R.id.bt_remove).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        App.sendEvent("OnClick", v.getId());
                        dialog.dismiss();
                        // Removal only resets the preview and sets flags; nothing is sent until OK
                        // runs applyEditMode.
                        ivAvatar.setImageResource(mobi.evvato.voice.R.drawable.contact_info_add_photo);
                        bAvatar = null;
                        isPhotoRemoved = true;
                    }
                });
                dialog.findViewById(R.id.bt_camera).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        App.sendEvent("OnClick", v.getId());
                        Intent imageCaptureIntent = new Intent(act, AcCamera.class);
                        // Camera and gallery both use request code 2001, so onActivityResult
                        // treats their results the same way.
                        act.startActivityForResult(imageCaptureIntent, 2001);
                        dialog.dismiss();
                    }
                });
                dialog.findViewById(R.id.bt_gallery).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        App.sendEvent("OnClick", v.getId());

                        Intent pickIntent;
                        // When no app handles ACTION_PICK on the media store, the bundled Gallery
                        // activity is started instead.
                        try {
                            pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                            pickIntent.setAction(Intent.ACTION_PICK);
                            act.startActivityForResult(pickIntent, 2001);
                        } catch (ActivityNotFoundException e1) {
                            pickIntent = new Intent(act, Gallery.class);
                            pickIntent.setAction(Intent.ACTION_PICK);
                            act.startActivityForResult(pickIntent, 2001);
                        }
                        dialog.dismiss();
                    }
                });

            }
        }
    }

    /**
     * Only RESULT_OK is handled, so cancelled camera, gallery or crop results leave the pending
     * photo state unchanged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
            case 2001:
            case 2003:
                if (data != null) {
                    Intent intent = new Intent("com.android.camera.action.CROP");
                    String filePath;
                    // The image source is taken from the "path_to_media" extra first, then from
                    // "path", and last from the result's data URI string.
                    if ((filePath = data.getStringExtra("path_to_media")) != null) {
                        intent.setDataAndType(Tool.getImageContentUri(act, new File(filePath)), "image/*");
                    } else if ((filePath = data.getStringExtra("path")) != null) {
                        intent.setDataAndType(Tool.getImageContentUri(act, new File(filePath)), "image/*");
                    } else {
                        intent.setDataAndType(Uri.parse(data.getDataString()), "image/*");
                    }
                    // These extras ask the crop activity for a square 1:1 crop scaled to 400 by
                    // 400 and written to a file rather than returned in the intent.
                    intent.putExtra("crop", true);
                    intent.putExtra("aspectX", 1);
                    intent.putExtra("aspectY", 1);
                    intent.putExtra("outputX", 400);
                    intent.putExtra("outputY", 400);
                    intent.putExtra("scale", "true");
                    intent.putExtra("return-data", "false");
                    try {
                        // A random JPEG file name becomes the crop target through EXTRA_OUTPUT,
                        // and the 2002 branch reads the same path back.
                        outputFilePath = Tool.getRandomFileName(CompressFormat.JPEG.name());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(outputFilePath)));
                    intent.putExtra("outputFormat", CompressFormat.JPEG.toString());
                    act.startActivityForResult(intent, 2002);
                }
                break;
            // A missing or zero-length output file counts as a failed crop and shows a toast.
            // Otherwise the file's bytes go into bAvatar and the avatar shows the cropped image.
            case 2002:
                final File outputFile = new File(outputFilePath);
                if (!outputFile.exists() || outputFile.length() == 0) {
                    Toast.makeText(act, R.string.cant_crop_load_error, Toast.LENGTH_LONG).show();
                } else {
                    try {
                        if (outputFilePath != null) {
                            InputStream is = new FileInputStream(outputFilePath);
                            bAvatar = Tool.getBytes(is);
                            Tool.loadImage(act, Tool.fromCache(outputFilePath), null, ivAvatar,
                                    (int) act.getResources().getDimension(R.string.pref_disable_account_key), mobi.evvato.voice.R.drawable.contact_info_add_photo);
                            is.close();
                            // remove the temporary crop output once it has been read
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    File f = new File(outputFilePath);
                                    if (f.exists()) {
                                        f.delete();
                                    }
                                    outputFilePath = null;
                                }
                            }, 300);
                        } else {
                            Tool.showToast(act, act.getResources().getString(R.string.error_choosing_image));
                        }
                    } catch (FileNotFoundException e) {
                        App.track(e);
                    } catch (IOException e) {
                        App.track(e);
                    }
                }
                break;
            }
        }
    }

    /**
     * Saves name and description to preferences first, then posts at most one SetMySelfRequest.
     * New photo bytes take priority; failing that, a removal sends null bytes with the last flag
     * true, blanks "url_photo" and clears the avatar tag. Failing both, a text-only request is
     * sent only when an edit text differs from its label. For example, unchanged text with no
     * photo change posts nothing, yet the preferences are still written.
     */
    private void applyEditMode() {
        String name = etName.getText().toString();
        String description = etInfo.getText().toString();

        PreferenceManager.getDefaultSharedPreferences(act).edit().putString("my_description", description).putString("my_name", name).commit();

        if (bAvatar != null && bAvatar.length > 0) {
            Bus.getInstance().post(new SetMySelfRequest(name, bAvatar, description, "jpeg", ivAvatar, false));
        } else if (isPhotoRemoved) {
            // bAvatar is always null in this branch, because removal sets it to null and the first
            // branch catches any newer photo, so the flag passed is true.
            Bus.getInstance().post(new SetMySelfRequest(name, bAvatar, description, "jpeg", ivAvatar, bAvatar == null));
            PreferenceManager.getDefaultSharedPreferences(act).edit().putString("url_photo", "").commit();
            ivAvatar.setTag("");
        } else if (!etName.getText().toString().equals(tvName.getText().toString()) || !etInfo.getText().toString().equals(tvInfo.getText().toString())){
            Bus.getInstance().post(new SetMySelfRequest(name, null, description, "jpeg", ivAvatar, false));
        }

        // Clearing both flags keeps the next edit session from resending this photo or removal.
        bAvatar = null;
        isPhotoRemoved = false;

        applyResult();
        quitEditMode();
    }

    /**
     * Drops a pending photo or removal and reloads the avatar from the stored URL to undo the
     * preview. Text edits are discarded because the labels were never changed.
     */
    private void cancelEditMode() {
        bAvatar = null;
        isPhotoRemoved = false;
        Tool.loadImage(act, pref.getString("url_photo", ""), null, ivAvatar, (int) act.getResources().getDimension(R.string.pref_disable_account_key), mobi.evvato.voice.R.drawable.contact_info_add_photo);
        quitEditMode();
    }

    /**
     * Shows the edited values in the labels once an edit is applied.
     */
    private void applyResult() {
        tvInfo.setText(etInfo.getText());
        tvName.setText(etName.getText());
    }

    /**
     * Hides the keyboard, swaps the edit texts back to labels and shows the edit and back buttons
     * again. The visible edit button also lets onResume's profile fetch run again.
     */
    private void quitEditMode() {
        Tool.hideSoftKeyboard(act);
        curView.findViewById(R.id.mod_menu_edit_buttons).setVisibility(View.GONE);
        etInfo.setVisibility(View.GONE);
        etName.setVisibility(View.GONE);
        tvInfo.setVisibility(View.VISIBLE);
        tvName.setVisibility(View.VISIBLE);
        curView.findViewById(R.id.mod_menu_btn_edit).setVisibility(View.VISIBLE);
        curView.findViewById(R.id.mod_menu_btn_back).setVisibility(View.VISIBLE);
    }

    /**
     * Fills the edit texts from the current labels and shows them with the OK and cancel buttons.
     * The back button is hidden so the menu cannot be closed while editing.
     */
    private void enterEditMode() {
        curView.findViewById(R.id.mod_menu_btn_edit).setVisibility(View.GONE);
        tvInfo.setVisibility(View.GONE);
        tvName.setVisibility(View.GONE);
        etInfo.setText(tvInfo.getText());
        etName.setText(tvName.getText());
        etInfo.setVisibility(View.VISIBLE);
        etName.setVisibility(View.VISIBLE);
        curView.findViewById(R.id.mod_menu_edit_buttons).setVisibility(View.VISIBLE);
        curView.findViewById(R.id.mod_menu_btn_back).setVisibility(View.GONE);
    }

    /**
     * Opens the QR screen for the first contact whose type is exactly "phone" (case-sensitive
     * here, unlike the check in onResume). When none is found, the QR button is dimmed to half
     * opacity.
     */
    private void handleQR() {
        if (contacts != null && contacts.size() > 0) {
            for (Contact contact : contacts) {
                if ("phone".equals(contact.getType())) {
                    Intent intent = new Intent(act, AcQrCode.class);
                    intent.putExtra("phone_number", contact.getValue());
                    act.startActivity(intent);
                    return;
                }
            }
        }
        curView.findViewById(R.id.mod_menu_btn_qr).setAlpha(0.5F);

    }

    /**
     * State codes for openChat.
     */
    private final int STATE_CHAT = 0;
    private final int STATE_TRANSFER = 1;
    private final int STATE_REFIL = 2;
    private final int STATE_WALLET = 3;
    private final int STATE_CART = 4;

    /**
     * Always opens the peer-to-peer chat with the "sender" robot. Every state except STATE_CHAT
     * adds the preloader action and first posts its matching request. For example, STATE_TRANSFER
     * posts a SendFormRequest for ".sendMoney.sender"; STATE_CART posts a ShopRequest instead.
     */
    private void openChat(int state) {
        Intent intent = new Intent(act, AcChat.class);
        intent.putExtra("extra_chat_id", Tool.getP2PchatId(ChatUser.getRobot("sender")));
        if (state != STATE_CHAT) {
            intent.putExtra("extra_action", "extra_action_preloader");
        }

        if (state == STATE_CART) {
            Bus.getInstance().post(new ShopRequest("sender"));
        } else if (state == STATE_TRANSFER) {
            Bus.getInstance().post(new SendFormRequest(null, ".sendMoney.sender", "sender"));
        } else if (state == STATE_REFIL) {
            Bus.getInstance().post(new SendFormRequest(null, ".payMobile.sender", "sender"));
        } else if (state == STATE_WALLET) {
            Bus.getInstance().post(new SendFormRequest(null, ".wallet.sender", "sender"));
        }

        act.startActivity(intent);
    }

    /**
     * Replaces contacts with the event's list, then posts the view changes through runOnUiThread
     * so they run on the UI thread whatever thread delivers the event.
     */
    @Override
    public void onEvent(Bus.Event evt) {
        if (evt instanceof GetMySelfResponse) {
            final GetMySelfResponse event = (GetMySelfResponse) evt;
            contacts = event.getContacts();
            act.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // The QR button is enabled only when the response carries at least one
                    // contact.
                    if (contacts == null || contacts.size() == 0) {
                        curView.findViewById(R.id.mod_menu_btn_qr).setEnabled(false);
                    } else {
                        curView.findViewById(R.id.mod_menu_btn_qr).setEnabled(true);
                    }
                    tvName.setText(event.getName());
                    tvInfo.setText(event.getDescription());
                    // The avatar is reloaded from the stored preference URL, not from anything
                    // carried in the event.
                    Tool.loadImage(act, pref.getString("url_photo", ""), null, ivAvatar, (int) act.getResources()
                            .getDimension(R.string.pref_disable_account_key), mobi.evvato.voice.R.drawable.contact_info_add_photo);
                }
            });
        }
    }
}
