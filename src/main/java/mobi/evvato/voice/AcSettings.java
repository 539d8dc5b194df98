/*
 * Builds the settings screen and keeps its controls in sync with the default shared preferences.
 * init binds each switch and spinner to a stored key. onCheckedChanged and the spinner listeners
 * write changes back under those same keys. Buttons open confirmation dialogs whose positive
 * actions edit the preferences, post request events on the shared Bus, or clear local caches.
 * Changing the language rewrites the resource configuration and recreates both this activity and
 * the main activity so the new strings load.
 */
package mobi.evvato.voice;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Locale;

import mobi.evvato.voice.connectors.DbHelper;
import mobi.evvato.voice.events.ClearDataEvent;
import mobi.evvato.voice.events.ClearHistoryRequest;
import mobi.evvato.voice.events.DisableDevicesRequest;
import mobi.evvato.voice.events.DisconnectRequest;
import mobi.evvato.voice.events.OnRegEvent;
import mobi.evvato.voice.events.SendLocaleRequest;
import mobi.evvato.voice.events.SetMySelfRequest;
import mobi.evvato.voice.events.UserStateRequest;
import mobi.evvato.voice.model.ChatUser;
import mobi.evvato.voice.tool.BtcCrypter;
import mobi.evvato.voice.tool.FMLRenderer;
import mobi.evvato.voice.tool.Tool;

public class AcSettings extends BaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener{

 
    
    private ScrollView scrollView;
    /**
     * Default shared preferences for the app, loaded in onCreate before init() reads from them;
     * every listener and dialog below writes through this field.
     */
    private SharedPreferences pref;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Called before super.onCreate so that no transition animation plays when this screen
		// opens.
		overridePendingTransition(0, 0);
		super.onCreate(savedInstanceState);
		setContentView(org.linphone.R.layout.chat);
		Bus.getInstance().post( new UserStateRequest("pr", "p", null) );
	
		pref = PreferenceManager.getDefaultSharedPreferences( this );
		init();
		
		findViewById(R.id.close).setOnClickListener(this);
	    // Only an intent carrying exactly this action string scrolls the settings down by 160
	    // pixels on open; any other launch starts at the top.
	    if( getIntent() != null && getIntent().getAction() != null && getIntent().getAction().equals("sender.mobi.settings.sip") ){
	    	scrollView.smoothScrollTo(0,160);
	    }
	}

	private void init() {
		
		scrollView = (ScrollView) findViewById(R.id.scrollView);
		
		// Each switch gets its listener before setChecked, so whenever the stored value (or its
		// default) differs from the layout's initial state, onCheckedChanged fires and commits
		// that value back. The defaults are true for every switch except track_location, which
		// defaults to false.
		Switch s = (Switch)findViewById(R.id.content18);
    	s.setOnCheckedChangeListener(this);
    	s.setChecked( pref.getBoolean("content_18", true) );
    	
    	s = (Switch)findViewById(R.id.filterMessages);
    	s.setOnCheckedChangeListener(this);
    	s.setChecked( pref.getBoolean("filter_msg", true) );

    	s = (Switch)findViewById(R.id.sendReadStatus);
    	s.setOnCheckedChangeListener(this);
    	s.setChecked( pref.getBoolean("send_read_status", true) );
    	
    	s = (Switch)findViewById(R.id.backgroundData);
    	s.setOnCheckedChangeListener(this);
    	s.setChecked( pref.getBoolean("background", true) );
    	
    	s = (Switch)findViewById(R.id.autoShareLocation);
    	s.setOnCheckedChangeListener(this);
    	s.setChecked( pref.getBoolean("track_location", false) );
    	
    	final Spinner locale = (Spinner)findViewById(R.id.localeSpinner);
    	locale.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The entry at the chosen position is compared with the stored locale, falling
				// back to the device language. Only a real change is saved, applied and posted,
				// which keeps the recreate() inside setLocale from looping when the spinner
				// reports its current selection again.
				locale.setSelection( position );
				String loc = getResources().getStringArray(org.linphone.R.style.FullScreen)[ position];
				if( !loc.equalsIgnoreCase( pref.getString("locale", Locale.getDefault().getLanguage()) ) ){
					pref.edit().putString("locale", loc).commit();
					setLocale( loc );
					Bus.getInstance().post( new SendLocaleRequest( loc ) );
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
    		
		});
    	
   
    	// Preselects the entry matching the stored or device language. If no entry matches, the
    	// spinner stays at position 0; a later selection callback for that position then stores
    	// entry 0 as the locale and recreates the screen.
    	String[] locs = getResources().getStringArray(org.linphone.R.style.FullScreen);
    	for (int i = 0; i < locs.length; i++) {
			if( pref.getString("locale", Locale.getDefault().getLanguage()).equalsIgnoreCase( locs[i] ) ){
				locale.setSelection( i );
				break;
			}
		}
    	
	
    	
		final Spinner calls = (Spinner)findViewById(R.id.callsFilter);
    	calls.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Same pattern as the locale spinner, without recreating anything: the stored
				// value defaults to "all" and is written only when the picked entry differs from
				// it, ignoring case.
				calls.setSelection( position );
				String acceptCall = getResources().getStringArray(org.linphone.R.style.font2)[ position];
				if( !acceptCall.equalsIgnoreCase( pref.getString("accept_calls", "all") ) ){
					pref.edit().putString("accept_calls", acceptCall).commit();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
    		
		});
    	
   
    	// Restores the saved call-filter choice by matching the stored value against the array
    	// entries. With no match, the spinner keeps its default position.
    	String[] callAccept = getResources().getStringArray(org.linphone.R.style.font2);
    	for (int i = 0; i < callAccept.length; i++) {
			if( pref.getString("accept_calls", "all").equalsIgnoreCase( callAccept[i] ) ){
				calls.setSelection( i );
				break;
			}
		}
    	
    	//show black list
    	findViewById(R.id.blackList).setOnClickListener( this );
    	
    	//// Msg
    	findViewById(R.id.exchangeKeys).setOnClickListener(this);
    	findViewById(R.id.currentPasswordTitle).setOnClickListener(this);
    	

		 
    	s = (Switch)findViewById(R.id.sound);
    	s.setOnCheckedChangeListener(this);
    	s.setChecked( pref.getBoolean("sound", true) );
	
    	s = (Switch)findViewById(R.id.notifications);
    	s.setOnCheckedChangeListener(this);
    	s.setChecked( pref.getBoolean("notifications", true) );
		
		findViewById(R.id.deleteHistory).setOnClickListener(this); 
		findViewById(R.id.resetSettings).setOnClickListener(this);
		findViewById(R.id.removeCurrentDeviceTitle).setOnClickListener(this);
		findViewById(R.id.removeOtherDevices).setOnClickListener(this);
		findViewById(R.id.clearDownloadDir).setOnClickListener(this);
	}
	
	    
    private void setLocale(String lang) {
		 
	    // Replaces the locale on the shared resource configuration and pushes it with
	    // updateConfiguration, so resources loaded afterwards resolve against the new language.
	    getResources().getConfiguration().locale = new Locale( lang );
	    getResources().updateConfiguration(getResources().getConfiguration(),    getResources().getDisplayMetrics());


    	// Both the main activity and this one are recreated so that each reloads its layout with
    	// the new locale's strings.
    	App.getInstance().getMainActivity().recreate();
    	recreate();
	}
    
  

    @Override
	public void onClick(View v) {
    	// Every click is reported with the view id before dispatch, including ids that match none
    	// of the cases below.
    	App.sendEvent("OnClick", v.getId() );
		switch (v.getId()) {
		case R.id.currentPasswordTitle:
			Intent it = new Intent(this, AcBtcPass.class);
			it.putExtra("mode", "create");
			startActivity( it );
			break;

		case R.id.close:
			onBackPressed();
			
			break;
			
		case R.id.exchangeKeys:
			obtainKey();
	    	break;
			
		case R.id.blackList:
			showBlackList();
			
			break;
			
		case R.id.deleteHistory:
			clearHistoryDialog();
			
			break;
			
		case R.id.clearDownloadDir:
			clearMediaDialog();
			
			break;	
			
		case R.id.resetSettings:
			resetSettingsDialog();
			
			break;
			
		case R.id.removeCurrentDeviceTitle:
			disableCurrentDeviceDialog();
			break;	
			
		case R.id.removeOtherDevices:
			disableOtherDevices();
			break;	
		}		
	}

    private void disableOtherDevices() {
    	
    	// Posts the request and then, without waiting, opens the chat whose id Tool.getP2PchatId
    	// derives from the "sender" robot user. This screen then finishes.
    	Bus.getInstance().post( new DisableDevicesRequest() );
		Intent it = new Intent(AcSettings.this, AcChat.class);
	 	it.putExtra("extra_chat_id", Tool.getP2PchatId( ChatUser.getRobot("sender") ) );
		startActivity(it);
		finish();
    	
	}

	private void resetSettingsDialog() {
		 AlertDialog.Builder builder = new AlertDialog.Builder( AcSettings.this );
		 builder.setTitle(getString(2131230990));
	    
	     builder.setMessage(getString(2131230950));
		     
		      // Add the buttons
		     builder.setPositiveButton(getString(2131231000), new DialogInterface.OnClickListener() {
		                 public void onClick(DialogInterface dialog, int id) {
		                	 App.sendEvent("OnClick", "BUTTON_POSITIVE");
		                	 
		                	 // The current locale is read before the keys are removed and written
		                	 // back afterwards, so a reset keeps the chosen language. accept_calls
		                	 // is not among the removed keys and survives as well.
		                	 String loc = pref.getString("locale", Locale.getDefault().getLanguage());
		                	 
		                	 pref.edit()
		                	 .remove("background")
		                	 .remove("content_18")
		                	 .remove("filter_msg")
		                	 .remove("locale")
		                	 .remove("notifications")
		                	 .remove("send_read_status")
		                	 .remove("sound")
		                	 .remove("track_location")
		                	 .commit();
		                	 
		                	 pref.edit().putString("locale", loc).commit();
		                	 Tool.showToast(AcSettings.this , getString(2131230970) );
		                	 DbHelper.getInstance().resetSettingsInChats();
		                	 // Re-running init applies the defaults to the switches. Each switch
		                	 // whose state changes fires onCheckedChanged, which commits the
		                	 // default value back under its key.
		                	 init();
		                 }
		             });
		     builder.setNegativeButton(getString(2131230953), null);
		
		      // Create the AlertDialog
		      AlertDialog dialog = builder.create();
		      dialog.show();
	}

	private void disableCurrentDeviceDialog() {
		 AlertDialog.Builder builder = new AlertDialog.Builder( AcSettings.this );
		 builder.setTitle(getString(2131230989));
	    
	     builder.setMessage(getString(2131230949));
		     
		      // Add the buttons
		     builder.setPositiveButton(getString(2131231000), new DialogInterface.OnClickListener() {
		                 public void onClick(DialogInterface dialog, int id) {
		                	 App.sendEvent("OnClick", "BUTTON_POSITIVE");
		                	 // Clears every preference, including locale and accept_calls. apply()
		                	 // writes asynchronously, and the three events are then posted in this
		                	 // order.
		                	 pref.edit().clear().apply();
		                	 Bus.getInstance().post( new DisconnectRequest() );
		                	 Bus.getInstance().post( new ClearDataEvent() );
		                	 Bus.getInstance().post( new OnRegEvent() );
		                 }
		             });
		     builder.setNegativeButton(getString(2131230953), null);
		
		      // Create the AlertDialog
		      AlertDialog dialog = builder.create();
		      dialog.show();
	}
	private void clearHistoryDialog() {
	 	 AlertDialog.Builder builder = new AlertDialog.Builder( AcSettings.this );
	     builder.setTitle(getString(2131230987));
	     builder.setMessage(getString(2131230947));
		     
		      // Add the buttons
		     builder.setPositiveButton(getString(2131231000), new DialogInterface.OnClickListener() {
		                 public void onClick(DialogInterface dialog, int id) {
		                	 App.sendEvent("OnClick", "BUTTON_POSITIVE");
		                	 // Posts the history-clear request and drops the pref_history key in
		                	 // the same step.
		                	 Bus.getInstance().post( new ClearHistoryRequest() );
		                	 pref.edit().remove("pref_history").apply();
		                	 Tool.showToast(AcSettings.this , getString(2131230894) );
		                 }
		             });
		     builder.setNegativeButton(getString(2131230953), null);
		      // Create the AlertDialog
		      AlertDialog dialog = builder.create();
		      dialog.show();
	}
	private void clearMediaDialog() {
		 	 AlertDialog.Builder builder = new AlertDialog.Builder( AcSettings.this );
		     builder.setTitle(getString(2131230988));
		     builder.setMessage(getString(2131230948));
			     
			      // Add the buttons
			     builder.setPositiveButton(getString(2131231000), new DialogInterface.OnClickListener() {
			                 public void onClick(DialogInterface dialog, int id) {
			                	 App.sendEvent("OnClick", "BUTTON_POSITIVE");
			                	 // The toast text is this string followed by whatever cleanupMedia
			                	 // returns. If cleanupMedia throws, the exception is tracked and
			                	 // the toast shows the base string alone. The image caches and the
			                	 // preload reset still run in either case.
			                	 String title = getString(2131231004);
			   			 		 try {
			   			 			title+= Tool.cleanupMedia();
			   			         } catch (Exception e) {
			   							App.track(e);		
			   						}

				                	 Tool.showToast(AcSettings.this , title);
				                	 ImageLoader.getInstance().clearDiskCache();
				                	 ImageLoader.getInstance().clearMemoryCache();
				                	 FMLRenderer.resetPreload();
			                	
			                 }
			             });
			     builder.setNegativeButton(getString(2131230953), null);
			      // Create the AlertDialog
			      AlertDialog dialog = builder.create();
			      dialog.show();
		}
	private void obtainKey() {
		SetMySelfRequest request = new SetMySelfRequest();
		// getMsgKey returns null when BtcCrypter fails, so in that case the request is posted with
		// a null key. The confirmation toast is shown either way.
		request.setMsgKey( getMsgKey() );
		Bus.getInstance().post( request );
		Tool.showToast(this , getString(2131230982) );	
	}
	
	private void showBlackList(){
		// Opens the multi-contact screen in black-list mode only when at least one blocked user
		// exists. Otherwise it only shows a toast.
		if( DbHelper.getInstance().getBlockedUsersCount()>0 ){
			Intent intent = new Intent(AcSettings.this,AcContactsMulti.class);
		    intent.putExtra("mode_black_list","");
		    startActivity(intent);
		
		}else{
			Tool.showToast(this , getString(2131231029) );	
		}
	}

	@Override
	public void onBackPressed() {
		// Finishes directly instead of calling super, and onClick's close button routes here too.
		finish();
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

		// Maps each switch id to the preference key it owns. These keys must match the ones read
		// in init and removed in resetSettingsDialog, or a toggle would not survive a restart or a
		// reset.
		switch ( buttonView.getId() ) {
			case R.id.sendReadStatus:
				pref.edit().putBoolean("send_read_status", isChecked).commit();
				break;
	
			case R.id.backgroundData:
				pref.edit().putBoolean("background", isChecked).commit();
				break;
	
			case R.id.autoShareLocation:
				pref.edit().putBoolean("track_location", isChecked).commit();
				break;
				
			case R.id.content18:
				pref.edit().putBoolean("content_18", isChecked).commit();
				break;
				
			case R.id.filterMessages:
				pref.edit().putBoolean("filter_msg", isChecked).commit();
				break;
				
			case R.id.sound:
				pref.edit().putBoolean("sound", isChecked).commit();
				break;
				
			case R.id.notifications:
				pref.edit().putBoolean("notifications", isChecked).commit();
				break;
				
				
		}		
	}
	
	/**
	 * Builds a BtcCrypter from the application instance rather than this activity, which lets the
	 * method stay static. Any exception is printed and swallowed, leaving the result null.
	 */
	private static String getMsgKey() {
	
		String pubKey = null; 
		  try {
			  BtcCrypter crypter= new BtcCrypter(App.getInstance());
			  pubKey = crypter.getMyRootPubKey();
		  } catch (Exception e) {
			  e.printStackTrace();
		  }
		  return pubKey;
		}

}
