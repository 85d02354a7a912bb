/*
 * Completes sign-up for a user who arrived through Facebook login. The Graph profile JSON passed
 * in the "profile_data" extra pre-fills the name, email, gender and picture URL, and the user adds
 * a phone number, an optional relative contact and an optional referral code. The register button
 * runs _validateFields, which both checks the input and copies it into fields, then checks
 * connectivity before _userRegisterWithFb posts everything to the register endpoint. On success
 * the server's user id is forwarded to VerifyOtpActivity with login type "facebook". Leaving the
 * screen by up, back or destruction logs the Facebook session out.
 */
package com.elsarix.lamjingbacab.views.Registration;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spanned;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.elsarix.lamjingbacab.MyApplication;
import com.elsarix.lamjingbacab.R;
import com.elsarix.lamjingbacab.interfaces.CustomVolleyListener;
import com.elsarix.lamjingbacab.other.CustomAlertDialog;
import com.elsarix.lamjingbacab.other.Utilities;
import com.elsarix.lamjingbacab.other.VolleyRequest;
import com.elsarix.lamjingbacab.utilities.ConnectionDetector;
import com.elsarix.lamjingbacab.views.Core.CoreActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FbRegisterActivity extends CoreActivity {

	private EditText mobileNumberEditText, mailIdEditText, referralCode;
	EditText relativeNameEditText, relativePhoneNumberEditText;
	private TextView welcomeNameTv, welcomeTv, countryCode, termsTextView, haveReferralCode;
	TextView relativeCountrycodeTextView;
	private Button registerButton;
	/**
	 * Form and profile values shared by the parse, validate and register steps.
	 * _userRegisterWithFb sends whatever these hold when it is called, so _validateFields must run
	 * first.
	 */
	private String mobileNumber, mailId, fbUserId, imageFileName = null, fullname, gender, uniqueId, relativePhoneNumber, relativeName, referralCodeValue;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fb_register);

		// Toolbar
		Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(mToolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		Utilities.setCustomTitleFont(this,  mToolbar);

		String data = getIntent().getStringExtra("profile_data");

		initViews();
		// initViews has to run first because the parse writes into welcomeNameTv and
		// mailIdEditText.
		_populateFbGraphResponse(data);
	}

	protected void initViews() {
		super.initViews();
		welcomeTv = (TextView) findViewById(R.id.welcomeTv);
		welcomeNameTv = (TextView) findViewById(R.id.welcomeNameTv);
		relativeCountrycodeTextView = (TextView) findViewById(R.id.textview_relative_country_code);
		relativeNameEditText = (EditText) findViewById(R.id.edittext_relative_name);
		relativePhoneNumberEditText = (EditText) findViewById(R.id.edittext_relative_number);

		countryCode = (TextView) findViewById(R.id.text_view_country_code);
		mobileNumberEditText = (EditText) findViewById(R.id.editTextMobileNumber);
		mailIdEditText = (EditText) findViewById(R.id.editTextMailId);
		registerButton = (Button) findViewById(R.id.buttonRegister);

		termsTextView = (TextView) findViewById(R.id.sign_terms_text_view);
		haveReferralCode = (TextView) findViewById(R.id.have_text_view);
		referralCode = (EditText) findViewById(R.id.editTextReferralCode);

		setTerms();

		Utilities.setFonts(MyApplication.openSansRegular, mobileNumberEditText, mailIdEditText,
				termsTextView, haveReferralCode, referralCode);
		Utilities.setFonts(MyApplication.openSansLight, welcomeNameTv,
				welcomeTv, registerButton);

		// The referral field is only ever revealed, never hidden again, so any code typed into it
		// is picked up by _validateFields.
		haveReferralCode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				referralCode.setVisibility(View.VISIBLE);
			}
		});

		registerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(_validateFields()) {
					if(ConnectionDetector.isConnectedOrConnecting(context)) {
						_userRegisterWithFb();
					} else {
						ConnectionDetector.errorDialog(context);
					}
				}
			}
		});
	}

	/**
	 * name and id are required, and a missing one ends the first block early, leaving the later
	 * fields unset. gender and picture are optional; a missing picture gives an empty image name.
	 * Email is read in its own try, so a profile without email still fills the rest and leaves
	 * mailId as the empty string set on entry.
	 */
	private void _populateFbGraphResponse(String result) {
		mailId = "";
		JSONObject jsonObject = null;
		try {
			jsonObject = new JSONObject(result);
			fullname = jsonObject.getString("name");
			fbUserId = jsonObject.getString("id");
			gender = jsonObject.optString("gender");
			JSONObject object = jsonObject.optJSONObject("picture");
			imageFileName = object == null ? "" : object.getJSONObject("data").getString("url");
			welcomeNameTv.setText(fullname);
			// Facebook's gender words are reduced to "m" or "f"; any other value, including the
			// empty string optString returns for a missing key, is sent unchanged.
			if (gender.equalsIgnoreCase("male")) {
				gender = "m";
			} else if (gender.equalsIgnoreCase("female")) {
				gender = "f";
			}

			Log.e("test", fullname + gender + imageFileName);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			mailId = jsonObject.getString("email");
			mailIdEditText.setText(mailId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void _userRegisterWithFb() {
		Map<String, String> params = new HashMap<>();
		params.put("appkey", preferenceManager.getAppKey(false));
		params.put("username", fbUserId);
		params.put("fullname", fullname);
		params.put("mobile", mobileNumber);
		params.put("email", mailId);
		// The Facebook user id is sent as both the username and the password for this account
		// type.
		params.put("password", fbUserId);
		params.put("rel_name", relativeName);
		params.put("relative_number", relativePhoneNumber);
		params.put("profile_pic", imageFileName);
		params.put("profilepic_name", imageFileName);
		params.put("gender", gender);
		params.put("acc_type", "facebook");

		// The key is omitted entirely when no referral code was entered, rather than being sent
		// empty.
		if (referralCodeValue != null)
			params.put("referral_code", referralCodeValue);

		// The progress dialog is hidden on both paths: directly on success, and through
		// onVolleyError when status is false.
		showProgressD();
		new VolleyRequest(context, "https://cabservice.example/backoffice/android/Passenger/register", params).POST(new CustomVolleyListener() {
			@Override
			public void onCompleteExecution(JSONObject result) throws JSONException {
				if (result.getBoolean("status")) {
					hideProgressD();
					JSONObject jsonObject = result.getJSONObject("data");
					uniqueId = jsonObject.getString("userid");
					Intent intent = new Intent(getApplicationContext(), VerifyOtpActivity.class);
					intent.putExtra("uniqueId", uniqueId);
					intent.putExtra("logintype", "facebook");
					startActivity(intent);
				} else {
					// A false status is routed into onVolleyError, so the server message is shown
					// the same way as a network error.
					onVolleyError(result.getString("message"));
				}
			}

			@Override
			public void onVolleyError(String result) {
				hideProgressD();
				showSimpleAlert(null, result);
			}
		});
	}

	/**
	 * Every check runs even after one fails, so each invalid field gets its error at once. Phone
	 * numbers need at least 9 characters and a match with Patterns.PHONE. The relative number is
	 * checked only when it is non-empty.
	 */
	private boolean _validateFields() {
		boolean valid = true;
		mobileNumber = mobileNumberEditText.getText().toString().trim();
		mailId = mailIdEditText.getText().toString().trim();
		relativeName = relativeNameEditText.getText().toString().trim();
		relativePhoneNumber = relativePhoneNumberEditText.getText().toString().trim();

		if (mailId.length() == 0) {
			mailIdEditText.setError("Email must not be empty");
			valid = false;
		} else if (Patterns.EMAIL_ADDRESS.matcher(mailId).matches()) {
			mailIdEditText.setError(null);
		} else {
			mailIdEditText.setError("Enter a valid email address");
			valid = false;
		}

		if (mobileNumber.length() < 9 || !Patterns.PHONE.matcher(mobileNumber).matches()) {
			mobileNumberEditText.setError("Enter valid phone number");
			valid = false;
		} else
			mobileNumberEditText.setError(null);

		if(relativePhoneNumber.length() != 0) {
			if (relativePhoneNumber.length() < 9 || !Patterns.PHONE.matcher(relativePhoneNumber).matches()) {
				relativePhoneNumberEditText.setError("Enter valid phone number");
				valid = false;
			} else
				relativePhoneNumberEditText.setError(null);
		}

		// The country code is prepended after validation, so the length check applies only to the
		// digits typed. For example, "912345678" (9 characters) passes and then becomes the
		// country-code label text followed by those digits. mobileNumber is re-read from the field
		// on every click, so repeated taps do not stack prefixes.
		mobileNumber = countryCode.getText().toString() + mobileNumber;
		if (relativePhoneNumber.length() != 0)
			relativePhoneNumber = relativeCountrycodeTextView.getText().toString().trim() + relativePhoneNumber;

		if(referralCode.getText().toString().trim().length() != 0)
			referralCodeValue = referralCode.getText().toString().trim();

		return valid;
	}

	/**
	 * Builds the dialog from a message and an Ok button without a listener; the title is set only
	 * when it is non-null.
	 */
	private void showSimpleAlert(String title, String msg) {
		CustomAlertDialog alertDialog = new CustomAlertDialog(FbRegisterActivity.this);
		alertDialog.setMessage(msg);

		if (title != null)
			alertDialog.setTitle(title);

		alertDialog.setOkButton("Ok", null);
	}

	/**
	 * The bold and clickable spans both start at text1.length() and run to the end, so they cover
	 * exactly the 21 characters of "Terms and Conditions." whatever the length of the app name.
	 * updateDrawState turns off the link underline, and LinkMovementMethod is what lets the span
	 * receive taps.
	 */
	private void setTerms() {
		String appName = getString(R.string.app_name);
		String text1 = "By Signing up with " + appName + " you agree to our ";
		String text2 = "Terms and Conditions.";
		String text = text1 + text2;

		SpannableString spannable = new SpannableString(text);
		spannable.setSpan(new StyleSpan(Typeface.BOLD), text1.length(), text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		spannable.setSpan(new ClickableSpan() {
			@Override
			public void onClick(View widget) {
				if (ConnectionDetector.isConnected(context)) {
					_getTerms();
				} else {
					ConnectionDetector.errorDialog(context);
				}
			}

			@Override
			public void updateDrawState(TextPaint ds) {
				super.updateDrawState(ds);
				ds.setUnderlineText(false);
			}
		}, text1.length(), text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		termsTextView.setText(spannable);
		termsTextView.setMovementMethod(LinkMovementMethod.getInstance());
	}

	/**
	 * Reads data.content from the response and shows it as HTML in a dialog titled with the terms
	 * string; network errors go to the same simple alert used by registration.
	 */
	private void _getTerms() {
		Map<String, String> params = new HashMap<>();
		params.put("appkey", preferenceManager.getAppKey(false));

		showProgressD();
		new VolleyRequest(context, "https://cabservice.example/backoffice/android/Passenger/termsandconditions", params)
				.POST(new CustomVolleyListener() {
					@Override
					public void onCompleteExecution(JSONObject result) throws JSONException {
						hideProgressD();
						CustomAlertDialog alertDialog = new CustomAlertDialog(context);
						JSONObject object = result.getJSONObject("data");
						alertDialog.setHtmlContentMessage(object.getString("content"));

						alertDialog.setTitle(getString(R.string.terms_and_conditions));
						alertDialog.setOkButton(getString(R.string.ok), null);
					}

					@Override
					public void onVolleyError(String result) {
						hideProgressD();
						showSimpleAlert(null, result);
					}
				});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId()  ==  android.R.id.home) {
			// _logoutFromFb returns at once when no access token is held, so the further calls
			// from onBackPressed and onDestroy do nothing more.
			_logoutFromFb();
			onBackPressed();
		}
		return super.onOptionsItemSelected(item);
	}

	private void _logoutFromFb() {
		if (AccessToken.getCurrentAccessToken() == null) {
			return; // already logged out
		}

		LoginManager.getInstance().logOut();
	}

	@Override
	public void onBackPressed() {
		_logoutFromFb();
		super.onBackPressed();
	}

	@Override
	public void onDestroy() {
		_logoutFromFb();
		super.onDestroy();
	}
}
