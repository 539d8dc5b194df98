/*
 * Drives a three-page sign-in pager: page 0 takes a phone number, page 1 shows an info message
 * with an accept button, and page 2 takes a four-digit code in four boxes. Button clicks and
 * keyboard actions post AuthStepRequest events to Bus with a step name ("phone", "otp", "ivr" or
 * "break"), the entered value and procId, and then show the activity's progress. The activity
 * feeds results back through setProcId, setOtp, setError and setInfo. These store their values in
 * fields, so a page rebuilt by instantiateItem shows them again. Views are cached from the last
 * instantiated pages, so setters that touch them expect those pages to exist.
 */
package mobi.evvato.voice.adapters;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import mobi.evvato.voice.AcAuthorization;
import mobi.evvato.voice.AcEULA;
import mobi.evvato.voice.App;
import mobi.evvato.voice.Bus;
import mobi.evvato.voice.events.AuthStepRequest;
import mobi.evvato.voice.tool.Tool;
import mobi.evvato.voice.widgets.NonSwippingViewPager;

import org.linphone.R;

public class AuthorizationAdapter extends PagerAdapter implements  View.OnClickListener{
	
	private AcAuthorization act;
	private NonSwippingViewPager vpAuth;

	/**
	 * These point at views of the most recently instantiated pages and stay null until the
	 * matching page is built.
	 */
	private TextView tvErrorPhone, tvErrorOtp, tvInfo, tvTitle;
	private EditText etPhoneNumber;
	private Button btnCancelConfirm;
	private LinearLayout llOtp;

	/**
	 * These values are kept across page rebuilds; procId goes with every posted step, and phone
	 * also fills the page 2 description.
	 */
	private String procId, otp, phone, info, title;

	public AuthorizationAdapter (final AcAuthorization act, NonSwippingViewPager vp) {
		this.act = act;
		this.vpAuth = vp;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {

		View view = LayoutInflater.from(act).inflate(R.layout.one_field_layout, null);
		if (position == 0) {
			view = LayoutInflater.from(act).inflate(R.layout.one_field_layout, null);
			tvErrorPhone = (TextView) view.findViewById(R.id.tvError);
			etPhoneNumber = (EditText) view.findViewById(R.id.etField);
			view.findViewById(R.id.tvEula).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					App.sendEvent("OnClick", v.getId());
					act.startActivity(new Intent (act, AcEULA.class));
				}
			});
			TelephonyManager mTelephonyMgr = (TelephonyManager) act.getSystemService(Context.TELEPHONY_SERVICE);
			// The device line number is read and normalized only when no number is kept, so
			// returning to page 0 keeps what was typed.
			if (Tool.isEmptyString(phone)) {
				phone = Tool.normalizePhone(act, mTelephonyMgr.getLine1Number());
			}
			// The field always starts with "+": a kept "123456789012" shows as "+123456789012",
			// and no number shows just "+".
			etPhoneNumber.setText(!Tool.isEmptyString(phone) ? (phone.startsWith("+") ? phone : "+" + phone) : "+" );
			etPhoneNumber.setSelection(etPhoneNumber.getText().toString().length());
			Button btnReg = (Button) view.findViewById(R.id.btnReg);
			btnReg.setOnClickListener(this);

			etPhoneNumber.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

				@Override
				public void afterTextChanged(Editable s) {
					float currentTextSize = etPhoneNumber.getTextSize();
					// Estimates the text width as about two thirds of the text size per character,
					// minus a twelfth of the size per character: 10 characters at 48 px give 320 −
					// 40 = 280. If the field is narrower, the size drops from its dp value by the
					// smaller of 3 and size/length (48/10 = 4.8, so 3).
					float lengthText = s.length() * currentTextSize * 2 / 3 - s.length() * (currentTextSize / 12.0f);
					if (etPhoneNumber.getWidth() < lengthText) {
						etPhoneNumber.setTextSize(Tool.convertPixelsToDp(currentTextSize , act) - (currentTextSize / s.length() > 3 ? 3 : currentTextSize / s.length()));
					}
				}
			});

			etPhoneNumber.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					if (actionId == EditorInfo.IME_ACTION_DONE) {
						// Returns true when the number was rejected, so the Done action is
						// consumed.
						return sendPhoneNumber();
					}
					return false;
				}
			});

			// The length filter caps input at 16 characters, which is "+" plus at most 15 digits.
			etPhoneNumber.setFilters(new InputFilter[]{new PhoneNumberFilter(), new InputFilter.LengthFilter(16)});
		} else if (position == 1) {
			view = LayoutInflater.from(act).inflate(R.layout.zrtp_dialog, null);
			tvInfo = (TextView) view.findViewById(R.id.tvInfo);
			tvTitle = (TextView) view.findViewById(R.id.tvTitle);
			btnCancelConfirm = (Button) view.findViewById(R.id.btnAccept);
			if (!Tool.isEmptyString(info)) {
				tvInfo.setText(info);
			}
			if (!Tool.isEmptyString(title)) {
				tvTitle.setText(title);
			}
			btnCancelConfirm.setOnClickListener(this);
		} else if (position == 2) {
			view = LayoutInflater.from(act).inflate(R.layout.auth_two, null);
			view.findViewById(R.id.btnAuth).setOnClickListener(this);
			view.findViewById(R.id.btnFB).setOnClickListener(this);
			view.findViewById(R.id.btnIVR).setOnClickListener(this);

			tvErrorOtp = (TextView) view.findViewById(R.id.tvErrorAuth);
			llOtp = (LinearLayout) view.findViewById(R.id.llOTP);

			final View finalView = view;
			InputFilter otpFilter =  new InputFilter() {

				@Override
				public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
					// Accepts deletions and single digits only; a pasted string of several digits
					// is dropped whole.
					return end > start && !source.toString().matches("[0-9]") ? "" : null;
				}
			};

			// The kept code must not have more characters than there are boxes. It is shown before the
			// watchers are added, so a rebuilt page does not send it again.
			if (!Tool.isEmptyString(otp)) {
				for (int i = 0; i < otp.length(); i++) {
					((EditText) llOtp.getChildAt(i)).setText(String.valueOf(otp.charAt(i)));
				}
			}

			((EditText) llOtp.getChildAt(0)).addTextChangedListener(new NextTextWatcher(llOtp, 0));
			((EditText) llOtp.getChildAt(0)).setFilters(new InputFilter[] {otpFilter});

			((EditText) llOtp.getChildAt(1)).addTextChangedListener(new NextTextWatcher(llOtp, 1));
			((EditText) llOtp.getChildAt(1)).setFilters(new InputFilter[] {otpFilter});

			((EditText) llOtp.getChildAt(2)).addTextChangedListener(new NextTextWatcher(llOtp, 2));
			((EditText) llOtp.getChildAt(2)).setFilters(new InputFilter[] {otpFilter});

			((EditText)llOtp.getChildAt(3)).addTextChangedListener(new NextTextWatcher(llOtp, 3));
			((EditText)llOtp.getChildAt(3)).setFilters(new InputFilter[] {otpFilter});

			// Boxes 1 to 3 step back when delete is released in an empty box, putting the cursor
			// after the previous digit. Returning false lets the key still reach the box.
			for (int i = 1; i < 4; i ++) {
				final int pos = i;
				llOtp.getChildAt(i).setOnKeyListener(new View.OnKeyListener() {
						
					@Override
					public boolean onKey(View v, int keyCode, KeyEvent event) {
						if (event.getAction() == KeyEvent.ACTION_UP) {
							if (keyCode == KeyEvent.KEYCODE_DEL) {
								if (((EditText)v).getText().length() == 0) {
									llOtp.getChildAt(pos - 1).requestFocus();
									if (((EditText) llOtp.getChildAt(pos - 1)).getText().length() != 0) {
										((EditText) llOtp.getChildAt(pos - 1)).setSelection(1);
									}
								}
							}
						}
						return false;
					}
				});
			}

		((EditText) llOtp.getChildAt(3)).setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					// Submits only for a non-null key-up event; typing the fourth digit already
					// submits through NextTextWatcher.
					if (event != null && event.getAction() == KeyEvent.ACTION_UP) {
						onClick(finalView.findViewById(R.id.btnAuth));
					}
				}
				return false;
			}
		});

		((TextView) view.findViewById(R.id.tvDescrAuthTwo)).setText(String.format(act.getString(R.string.descrAuthTwo), phone));
		}

		// Every page is added to the container and returned as its own key, which isViewFromObject
		// compares by identity.
		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public int getCount() {
		return 3;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public void onClick(View v) {
		App.sendEvent("OnClick", v.getId());
		switch (v.getId()) {
		// Both network steps check connectivity first and report its absence in the current page's
		// error view.
		case R.id.btnReg:
			if (Tool.isOnline(act)) {
				sendPhoneNumber();
			} else {
				setError(act.getString(R.string.noInternet));
			}
			break;
		case R.id.btnAuth:
			if (Tool.isOnline(act)) {
				authOTPRequest();
			} else {
				setError(act.getString(R.string.noInternet));
			}
			break;
		case R.id.btnIVR:
			// Returns to the phone page and clears procId, so the next phone step is sent without
			// the earlier process id.
			vpAuth.setCurrentItem(0, true);
			procId = "";
			break;
		case R.id.btnFB:
			if (Tool.isOnline(act)) {
				// Requests the "ivr" step with an empty value for the current procId.
				Bus.getInstance().post(new AuthStepRequest("ivr", "", procId));
				act.showProgress();
			} else {
				Tool.showToast(act, act.getString(R.string.noInternet));
			}
			break;
		case R.id.btnAccept:
			if (Tool.isOnline(act)) {
				// Posts the "break" step with a null value.
				Bus.getInstance().post(new AuthStepRequest("break", null, procId));
				act.showProgress();
			} else {
				Tool.showToast(act, act.getString(R.string.noInternet));
			}
			break;
		default:
			break;
		}
	}

	/**
	 * @return true while error
	 * */
	private boolean sendPhoneNumber() {
		// Requires "+", a nonzero digit and 9 to 14 more digits, 11 to 16 characters in all. For
		// example, "+12345" fails, shows a toast and returns true.
		if (etPhoneNumber.getText().toString().matches("^(\\+([1-9]([0-9]{9,14})))$")) {
			phone = etPhoneNumber.getText().toString();
			if (phone.matches("^(\\+([1-9]([0-9]{9,14})))$")) {
				Bus.getInstance().post(new AuthStepRequest("phone", phone, procId));
				act.showProgress();
				act.setPhone(phone);
			} else {
				tvErrorPhone.setVisibility(View.VISIBLE);
				return true;
			}
		} else {
			Toast.makeText(act, act.getString(R.string.wrong_phone_message), Toast.LENGTH_LONG).show();
			return true;
		}
		return false;
	}
	
	private void authOTPRequest () {
		String OTP = getOTP();
		// Posts only when the boxes together hold exactly four characters; otherwise it shows a
		// toast.
		if (OTP.length() == 4) {
			Bus.getInstance().post(new AuthStepRequest("otp", OTP, procId));
			act.showProgress();
		} else {
			Toast.makeText(act, act.getString(R.string.wrong_auth_code), Toast.LENGTH_SHORT).show();
		}
	}

	public String getOTP() {
		StringBuilder stringBuilder = new StringBuilder();
		// Joins the boxes in order; llOtp must exist, so page 2 has to be built before this is
		// called.
		for (int i = 0; i < llOtp.getChildCount(); i++) {
			stringBuilder.append(((EditText)llOtp.getChildAt(i)).getText().toString());
		}
		return stringBuilder.toString();
	}

	public void setOtp(final String otp) {
		this.otp = otp;
		if (llOtp != null) {
			// Stores the code for a later rebuild and, when page 2 exists, fills the boxes on the
			// UI thread. Each box takes the character at its index, so the code needs at least as
			// many characters as there are boxes.
			act.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					for (int i = 0; i < llOtp.getChildCount(); i++) {
						EditText etOtp = (EditText) llOtp.getChildAt(i);
						etOtp.setText(String.valueOf(otp.charAt(i)));
						etOtp.setSelection(1);
					}
				}
			});
		}
	}

	public void setProcId (String procId) {
		this.procId = procId;
	}

	public void setError(String error) {
		// Writes to the error view of the page now shown; on page 1 the error is dropped.
		switch (vpAuth.getCurrentItem()) {
		case 0:
			if (tvErrorPhone != null) {
			tvErrorPhone.setText(error);
				tvErrorPhone.setVisibility(View.VISIBLE);
			}
			break;
		case 2:
			if (tvErrorOtp != null) {
				tvErrorOtp.setText(error);
				tvErrorOtp.setVisibility(View.VISIBLE);			}
			break;
		default:
			break;
		}
	}

	public void setInfo (String info, String title) {
		setInfo(info, title, false);
	}

	public void setInfo (String info, String title, boolean isVisibleCancel) {
		this.info = info;
		this.title = title;
		if (tvInfo != null) {
			tvInfo.setText(info);
		}
		if (tvTitle != null) {
			// A null title hides the title view instead of showing empty text.
			if (title == null) {
				tvTitle.setVisibility(View.GONE);
			} else {
				tvTitle.setText(title);
				tvTitle.setVisibility(View.VISIBLE);
			}

		}
		// btnCancelConfirm has no null check here, so page 1 must have been instantiated before
		// this call.
		if (isVisibleCancel) {
			btnCancelConfirm.setVisibility(View.VISIBLE);
		} else {
			btnCancelConfirm.setVisibility(View.GONE);
		}
	}

    /**
     * Keeps each box to one digit and moves focus forward after a digit and back when a box is
     * emptied; the fourth box submits once all four hold a digit.
     */
    class NextTextWatcher implements TextWatcher {

        View view;
		int currPos;
		int start;
		
        public NextTextWatcher(View view, int currPos) 
        {
            this.view = view;
			this.currPos = currPos;
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        	// Records where the change started, which afterTextChanged uses to tell the new digit
        	// from the old one.
        	this.start = start;
        }

        @Override
        public void afterTextChanged(Editable s) {
        	// Two characters mean a digit was typed into a full box, and the old one is removed.
        	// With "5" and the cursor after it, typing 7 gives "57" with start 1, so index 0 goes
        	// and "7" stays. If 7 is typed before the 5, start is 0 and index 1 goes.
        	if (s.length() == 2) {
        		if (start == 0) {
        			s.delete(1, 2);
        		} else {
        			s.delete(0, 1);
        		}
        	}
        	if ((currPos != 3)) {
        		if (s.length() > 0 ) {
        			((ViewGroup)view).getChildAt(currPos + 1).requestFocus();
        		}
            }
        	if ((currPos > 0)) {
				if (s.length() == 0) {
					((ViewGroup)view).getChildAt(currPos - 1).requestFocus();
				}			                    		
        	}
            // Only the last box, filled while all boxes together give four characters, hides the
            // keyboard and sends the code.
            if ((currPos == 3) && (s.length() == 1) && (getOTP().length() == 4)) {
				if (Tool.isOpenKeyboard(act)) {
					Tool.hideSoftKeyboard(act);
				}
				authOTPRequest();
			}
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
    }

	/**
	 * Checks the text as it would be after the edit, not just the inserted piece; deletions pass
	 * unchecked.
	 */
	class PhoneNumberFilter implements InputFilter {

		@Override
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
			if (end > start) {
				String destTxt = dest.toString();
				String resultingTxt = destTxt.substring(0, dstart) + source.subSequence(start, end) + destTxt.substring(dend);
				// A lone digit 1 to 9, such as 7 typed into an empty field, is returned as "+7",
				// so a field cleared of its "+" gets it back.
				if (resultingTxt.matches("[1-9]")) {
					return "+" +resultingTxt;
				} else {
					// Otherwise the result must be "+", optionally followed by a nonzero digit and
					// up to 14 more digits. "+0" or "+12a" is rejected by returning empty, while
					// null keeps the edit as typed.
					if (!resultingTxt.matches("^(\\+([1-9]([0-9]{0,14}?)?)?)$")) return "";
				}
			}
			return null;
		}
	}
}
