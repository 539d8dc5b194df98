/*
 * Shared base for the app's screens. It reports lifecycle and view events as statistics on the
 * event bus. While the user is signed in but not yet synced, it forces a wallet setup screen. It
 * also hosts the call-type chooser and the post-call rating dialog. onResume and onPause keep
 * App's current activity and the isPause flag in step, and showSipFeedbackDialog reads that flag
 * to choose between a dialog and a silent report. A callback set by startActivityWithCallback
 * waits until onActivityResult stores data for request 1009, and onPostResume then runs it.
 */
package mobi.evvato.voice;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;

import mobi.evvato.voice.events.SetMySelfRequest;
import mobi.evvato.voice.events.StatisticInfoEvent;
import mobi.evvato.voice.events.sip.SenderCallUIEvent;
import mobi.evvato.voice.listeners.BtcEventHelper;
import mobi.evvato.voice.model.ChatUser;
import mobi.evvato.voice.sip.SipEventStateMachine;
import mobi.evvato.voice.sip.SipStatisticV2;
import mobi.evvato.voice.tool.ActionExecutor;
import mobi.evvato.voice.tool.BtcCrypter;
import mobi.evvato.voice.tool.BtcTools;
import mobi.evvato.voice.tool.Tool;

import org.json.JSONObject;

public class BaseActivity extends FragmentActivity {
	 @Override
	    protected void onCreate(Bundle savedInstanceState) {
	    	super.onCreate(savedInstanceState);
	    
	    	// sendInfo below reads pref through sendData, so both fields must be set before it
	    	// runs.
	    	mHandler = new Handler();
	    	pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
	  
	    	sendInfo("OnCreate");
	    }
	 
	    @Override
	    protected void onStart() {
	        super.onStart(); 
	     
	    }
	    
	    @Override
	    protected void onRestart() {
	        super.onRestart();
	       
	    }
	    
	    @Override
	    protected void onResume() {
	        super.onResume();
	        // Paired with onPause, which clears it again, so App only points at a resumed
	        // activity.
	        App.getInstance().setCurrentActivity(this);
	        isPause = false;
	    
	        // Signed in but not synced: AcBtcPass opens in create mode under request 11001 on
	        // every resume until doSetSelfInfo stores btc_sync_correctly as true.
	        if(pref.getBoolean("is_auth", false ) 
				&& !pref.getBoolean("btc_sync_correctly",false ) ) {
			 Intent i = new Intent(BaseActivity.this, AcBtcPass.class);
			 i.putExtra("mode", "create");
			 startActivityForResult(i, 11001);
			 
		}
	        
	        // OnResume is the one method name that sendInfo delays by 500 ms.
	        sendInfo("OnResume");
	    }
	    
	    @Override
	    protected void onPostResume() {
	    	super.onPostResume();
	    	// data is only set for request 1009 with RESULT_OK, so a callback started under
	    	// another request code stays pending here. Both fields are cleared inside the delayed
	    	// task, so each stored result triggers the callback once.
	    	if(callback!=null && data!=null) {
	    		mHandler.postDelayed(new Runnable() {
					public void run() {
						callback.call(data);
						data = null;
						callback = null;
					}
				},500 );
	    	}
	    }
	    
	    @Override
	    protected void onPause() {
	        super.onPause();
	        // showSipFeedbackDialog reads this flag and sends a silent report instead of showing a
	        // dialog.
	        isPause = true;
	        App.getInstance().setCurrentActivity(null);
	    }
	    
	    public boolean isPause(){
	    	return isPause;
	    }
	    
	    public void displayNetwork(){
		}
		
		public void hideNetwork(){
		}
	    
	    
	    /**
	     * The method name is matched ignoring case: "onresume" is delayed 500 ms on mHandler, and
	     * every other name is sent at once on the calling thread.
	     */
	    private void sendInfo(final String method, final HashMap<String, String> map){
	    	if("OnResume".equalsIgnoreCase(method)) {
	            mHandler.postDelayed(new Runnable() {
					
					public void run() {
						sendData(method, map);
					}
				}, 500 );
		    } else {
		    	sendData(method, map);
		    }
	    }
	    
	    public void sendInfo(final String method){
	    	sendInfo( method, null );
	    }
	    
	    public void sendEvent(String method,String id){
	    	HashMap<String, String> map = new HashMap<String, String>();
	    	map.put("ViewId", id );
	    	sendInfo(method, map);
	    }
	    
	    /**
	     * A null oper or claz leaves its key out, so sendEvent("Open", null, null) sends only the
	     * Activity and fromMethod fields.
	     */
	    public void sendEvent(String method,String oper,String claz){
	    	HashMap<String, String> map = new HashMap<String, String>();
	    	if(oper!=null) map.put("oper", oper );
	    	if(claz!=null) map.put("class", claz );
	    	sendInfo(method, map);
	    }

	    /**
	     * Does nothing unless pref_track_user_action is true. The map is getData plus fromMethod
	     * plus the extras, and the extras go in last, so a duplicate key from them wins. For a
	     * subclass named Foo, sendEvent("Click", "btn") posts {Activity: Foo, fromMethod: Click,
	     * ViewId: btn} as JSON.
	     */
	    private void sendData(String method, HashMap<String, String> extraParams){
	    	
	    	
	    	if (pref.getBoolean("pref_track_user_action", false) == true) {
		    	HashMap<String, String> map = getData();
		    	map.put("fromMethod", method );
		    	if(extraParams!=null) {
		    		map.putAll(extraParams);
		    	}
		    	Bus.getInstance().post(new StatisticInfoEvent(new JSONObject(map)));
	    	}
	    	
	    }
	    
	    /**
	     * Subclasses may override this to add fields. Each call builds a fresh map, which sendData
	     * then fills further.
	     */
	    protected HashMap<String, String> getData(){
	    	HashMap<String, String> map = new HashMap<String, String>();
	    	map.put("Activity", getClass().getSimpleName());
	    	
	    	return map;
	    }
	    
		/**
		 * Replaces any callback still pending. It fires from onPostResume only after
		 * onActivityResult has stored data for request 1009.
		 */
		public void startActivityWithCallback(Intent intent, int requestCode, ActionExecutor.OnActivityResultCallback callback){
			this.callback = callback;
			startActivityForResult(intent, requestCode);
		}
	    
		private ActionExecutor.OnActivityResultCallback callback;
		private Intent data;
		
		@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			super.onActivityResult(requestCode, resultCode, data);
			switch(requestCode){
				// Any result code other than RESULT_OK leaves data null, so the pending callback
				// does not run.
				case 1009:{
					if(resultCode==RESULT_OK){
						this.data =data;
					}
				}break;
				
			// Both "created" and "restored" lead to doSetSelfInfo. Any other result shows Error
			// and closes the activity, and a non-OK result closes it too, so the screen cannot be
			// used until setup ends.
			case 11001: {
				if(RESULT_OK==resultCode )
				{
					String  result = data.getStringExtra("result");
					App.log("!~! result: " + result);
					if ("created".equals(result)) {
						doSetSelfInfo();
					} else if("restored".equals(result)) {
						doSetSelfInfo();
					} else {
						Toast.makeText(this, "Error", Toast.LENGTH_LONG).show();
						finish();
					}
				}
				else {
					finish();
				}
			} break;
			}
			
		}
		
		/**
		 * Posts a SetMySelfRequest with the root public key and the wallet address, then marks the
		 * sync as done. If any step before the apply throws, the flags stay as they were, so the
		 * next onResume opens the setup screen again.
		 */
		private void doSetSelfInfo() {
			App.log("BTCW = doSetSelfInfo");
			SetMySelfRequest req = new SetMySelfRequest();
			try {
				 String pushKey = new BtcCrypter(App.getInstance()).getMyRootPubKey();
				 req.setMsgKey(pushKey);
				 BtcTools bt = BtcTools.getInstance(this, new BtcEventHelper() );
				String payAddr =  bt.getWalletAddress();
				 req.setPayKey(payAddr);
				
				 Bus.getInstance().post(req);
				 pref.edit()
				 	.putBoolean("btc_sync_process", false)
				 	.putBoolean("btc_sync_correctly", true)
				 	.putString("btc_addr", payAddr) 
				 	.putLong("btc_addr_sent_time",  System.currentTimeMillis() )
				 	.putBoolean("btc_backuped", true)
				 	.apply();
			} catch (Exception e) {
				e .printStackTrace();
			}
		}
		
		private boolean isPause;

		private Handler mHandler;
		private SharedPreferences pref;
		

	
	/** calling support */
	
	boolean IS_SENDER_CHOSEN;
	
	/**
	 * Company contacts always go to the system dialer, which opens with the number filled in but
	 * does not place the call. For other contacts, a stored choice is used when
	 * App.CALL_TYPE_HIDDEN is set, and the chooser dialog is shown when it is not.
	 */
	public void callWith(final ChatUser chatUser, final String phoneNumber){
		if(chatUser.isCompany()){
			Intent intent = new Intent(Intent.ACTION_DIAL);
			if(chatUser.getUserId().equals("sender")){
				chatUser.addContact("380000000000", "phone");
			}
			intent.setData(Uri.parse("tel:" + phoneNumber));
			startActivity(intent);
		} else if(App.CALL_TYPE_HIDDEN){
			// Holds the type picked at OK in an earlier dialog: true posts the outgoing-call
			// screen event, false opens the dialer.
			if(App.CALL_TYPE_SENDER){
				// check connection
				if(!Tool.isOnline( this )){
					// When offline, only a toast is shown and no event is posted.
					App.getInstance().showToast(getResources().getString(R.string.call_not_possible));
				}else{
					SenderCallUIEvent senderCallUIEvent = new SenderCallUIEvent(SenderCallUIEvent.SHOW_SCREEN_OUTCOMING, chatUser);
					Bus.getInstance().post(senderCallUIEvent);	
				}
			}else{
				Intent intent = new Intent(Intent.ACTION_DIAL);
				intent.setData(Uri.parse("tel:" + phoneNumber));
				startActivity(intent);
			}
		}else{
			LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			final View layout = inflater.inflate(org.linphone.R.layout.side_menu_item_cell,(ViewGroup) findViewById(R.id.layout_root));
			
			// The two option holders and the two button holders are found in the inflated layout,
			// and the listener below compares clicked views against these references.
			final RelativeLayout SENDER_CALL_HOLDER = (RelativeLayout)layout.findViewById(R.id.sender_call_holder); 
			final RelativeLayout GSM_CALL_HOLDER = (RelativeLayout)layout.findViewById(R.id.common_call_holder); 
			
			final RelativeLayout OK_BUTTON_HOLDER = (RelativeLayout)layout.findViewById(R.id.ok_button_holder); 
			final RelativeLayout CANCEL_BUTTON_HOLDER = (RelativeLayout)layout.findViewById(R.id.cancel_button_holder); 
			
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setView(layout);
			final AlertDialog alertDialog = builder.create();
			
			final View.OnClickListener listener = new View.OnClickListener() {
				
				// Stays false until an option holder is tapped, so OK does nothing before a choice
				// is made.
				boolean isHolderChosen;
				private final int FOCUSED_COLOR = Color.parseColor("#a8e5ff"); 
				private final int UNFOCUSED_COLOR = Color.parseColor("#ffffff"); 
				@Override
				public void onClick(View v) {
					
					if(v == SENDER_CALL_HOLDER){
						updateFocus(true);
					}else if(v == GSM_CALL_HOLDER){
						updateFocus(false);
					}else if(v == OK_BUTTON_HOLDER){
						if(isHolderChosen){
							alertDialog.dismiss();
							// Saving the pick here, together with the checkbox, lets later
							// callWith calls use it without showing the dialog.
							App.CALL_TYPE_SENDER = IS_SENDER_CHOSEN;
							if(IS_SENDER_CHOSEN){
							
								// check connection
								if(!Tool.isOnline( BaseActivity.this )){
									App.getInstance().showToast(getResources().getString(R.string.call_not_possible));
								}else{
									SenderCallUIEvent senderCallUIEvent = new SenderCallUIEvent(SenderCallUIEvent.SHOW_SCREEN_OUTCOMING, chatUser);
									Bus.getInstance().post(senderCallUIEvent);	
								}
								
							}else{
								Intent intent = new Intent(Intent.ACTION_DIAL);
								intent.setData(Uri.parse("tel:" + phoneNumber));
								startActivity(intent);
							}
						}
						
						
					}else if(v == CANCEL_BUTTON_HOLDER){
						// Cancel does not undo the checkbox: App.CALL_TYPE_HIDDEN already holds
						// its last state, while App.CALL_TYPE_SENDER keeps its old value.
						alertDialog.dismiss();
					}
				}
				
				// Records the pick and highlights it. IS_SENDER_CHOSEN is later read by the OK
				// handler, which stores it as the remembered type.
				private void updateFocus(boolean isSenderChosen) {
					isHolderChosen = true;
					layout.findViewById(R.id.ok_screen_progressbar).setVisibility(View.VISIBLE);
					layout.findViewById(R.id.ok_button_holder).setAlpha(1.0f);
					if(isSenderChosen){
						IS_SENDER_CHOSEN = true;
						SENDER_CALL_HOLDER.setBackgroundColor(FOCUSED_COLOR);
						GSM_CALL_HOLDER.setBackgroundColor(UNFOCUSED_COLOR);
					}else{
						IS_SENDER_CHOSEN = false;
						SENDER_CALL_HOLDER.setBackgroundColor(UNFOCUSED_COLOR);
						GSM_CALL_HOLDER.setBackgroundColor(FOCUSED_COLOR);
					}
					
				}
			};
			// All four views share one listener, which tells them apart by identity.
			SENDER_CALL_HOLDER.setOnClickListener(listener);
			GSM_CALL_HOLDER.setOnClickListener(listener);
			OK_BUTTON_HOLDER.setOnClickListener(listener);
			CANCEL_BUTTON_HOLDER.setOnClickListener(listener);
			
			CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton checkboxView, boolean isChecked) {
					// Ticking the box makes callWith skip this dialog from then on, with the
					// type picked when OK is pressed.
					App.CALL_TYPE_HIDDEN = isChecked;
				}
			};
			CheckBox checkBox = (CheckBox) layout.findViewById(R.id.call_type_checkbox);
			checkBox.setOnCheckedChangeListener(checkedChangeListener );
			alertDialog.show();
		}
	}
	
	/**
	 * Builds the post-call rating dialog. The stars set the quality and a coloured label. The
	 * dialog cannot be cancelled, so it closes through OK, and closing sends the statistic with
	 * the typed comment.
	 */
	private Runnable sipRateCallFeedback = new Runnable() {
		
		@Override
		public void run() {
			Context context = BaseActivity.this;
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.sip_rate_call_feedback,(ViewGroup) findViewById(R.id.layout_root));
			
			TextView titleTv = (TextView) layout.findViewById(R.id.sip_rating_comment_title);
			String textForTitleTv = App.getInstance().getResources().getString(R.string.rate_call_feedback_title); 
			titleTv.setText(textForTitleTv );
			 
			final TextView quState = (TextView) layout.findViewById(R.id.qu_state);
			final RatingBar ratingBar = (RatingBar) layout.findViewById(R.id.ratingBar1);
			ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
				
				@Override
				public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
					String string = null;
					int starsNum = ratingBar.getNumStars();
					int color = 0;
					// The rating is cast to int, so 3.5 stars store quality 3, while the label
					// below uses the unrounded value.
					SipEventStateMachine.sipStatisticV2.setQualityReal((int)rating );
					// Thresholds fall at half stars: 4.5 or more gives call_state_1, 4.0 gives
					// call_state_2, 3.0 gives call_state_3, 2.0 gives call_state_4, and 0 to 1.49
					// gives call_state_5.
					if(rating >= 4.5){
						color = Color.parseColor("#80FF00");
						string = App.getInstance().getResources().getString(R.string.call_state_1);
					}else if(rating >= 3.5){
						color = Color.parseColor("#00FF80");
						string = App.getInstance().getResources().getString(R.string.call_state_2);
					} else if(rating >= 2.5){
						color = Color.parseColor("#FFFF00");
						string = App.getInstance().getResources().getString(R.string.call_state_3);
					} else if(rating >= 1.5){
						color = Color.parseColor("#FF901F");
						string = App.getInstance().getResources().getString(R.string.call_state_4);
					}else if(rating >= 0){
						color = Color.parseColor("#FF1F1F");
						string = App.getInstance().getResources().getString(R.string.call_state_5);
					}else{
						// Only a negative rating reaches this branch. Here color stays 0, which is
						// fully transparent.
						string = "дичь какая-то " + starsNum;
					}
					quState.setText(string);
					quState.setTextColor(color);
				}
			});
			
			
			
			final EditText userComment = (EditText) layout.findViewById(R.id.sip_rating_comment);
			
			final AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setView(layout);
			final AlertDialog alertDialog = builder.create();
			
			View.OnClickListener listener = new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					alertDialog.dismiss();
				}
			};
			layout.findViewById(R.id.sip_rating_call_ok).setOnClickListener(listener);
			// Must run before show, since window features cannot be requested once the dialog's
			// content has been added.
			alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			// Sending from the dismiss listener ties the report to the dialog closing, with
			// whatever comment was typed by then.
			alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				
				@Override
				public void onDismiss(DialogInterface dialog) {
					String comment = userComment.getText().toString();
					SipEventStateMachine.sipStatisticV2.setUserComment(comment);
					SipEventStateMachine.sipStatisticV2.sendStatistic();					
				}
			});
			alertDialog.setCancelable(false);
			alertDialog.setCanceledOnTouchOutside(false);
			// If the activity window is no longer valid, show throws BadTokenException. The method
			// then returns, and since the dialog never appears, this path sends no statistic.
			try{
				alertDialog.show();
			}catch(WindowManager.BadTokenException e){
				e.printStackTrace();
				return;
			}
			// Hides the keyboard that the comment field may have raised.
			InputMethodManager mgr = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
			if(userComment!=null)
				mgr.hideSoftInputFromWindow(userComment.getWindowToken(), 0, null);
		}
	};
	
	/**
	 * Synchronized on the activity. While paused, the dialog is skipped and the copy returned by
	 * getCopy is sent at once with "-" as its comment. Otherwise the dialog is posted 500 ms
	 * later.
	 */
	public synchronized void showSipFeedbackDialog(){
		if(isPause){
			SipStatisticV2 cpy = SipEventStateMachine.sipStatisticV2.getCopy();
			cpy.setUserComment("-");
			cpy.sendStatistic();
		}else{
			mHandler.postDelayed(sipRateCallFeedback, 500);
		}
	}
	
	
	 
}
