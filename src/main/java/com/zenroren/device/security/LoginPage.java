/*
 * Collects the account email, password and display name used to enroll the device with the agent
 * web service. onCreate pre-fills the form from default shared preferences, deriving a display
 * name from device identifiers when none is saved, and clicks the login button itself for
 * zero-touch or customer-preconfigured setups. Dialog 1 carries the login: onCreateDialog
 * validates and saves the fields and builds a progress dialog, then onPrepareDialog starts a
 * LoginThread. When the app is profile owner, onCreate also queues the DPC setup task on a worker
 * thread and turns on the managed-configurations proxy service. The static SOAP helpers reach the
 * service at the URL, timeout and content length given by CustomerIdProvider.
 */
package com.zenroren.device.security;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.Patterns;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.ScreenButtonListener;
import androidx.appcompat.widget.HeartbeatManager;

import agent.task.DpcConfig;
import agent.task.EnrollmentCallback;
import agent.task.EnrollmentHost;
import agent.task.ProvisionExceptionHandler;
import agent.task.SetupStepCallback;
import agent.task.SetupTask;

import com.zenroren.device.admin.DeviceAdminPolicy;
import com.zenroren.device.agent.CustomerIdProvider;
import com.zenroren.device.agent.DeviceUtils;
import com.zenroren.device.utils.UIUTils;
import com.google.android.gms.common.GoogleApiAvailability;

import admin.DeviceAdminHelper;

import java.util.Random;
import java.util.Vector;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

import app.integrity.AgentLogger;

import app.enrollment.LoginThread;
import app.enrollment.WorkAccountCallback;

import app.agentutil.DeviceUtils2;
import app.agentutil.DeviceUtils3;

public class LoginPage extends AppCompatActivity
{
	public boolean initialized = false;
	public Button loginButton;
	public ProgressDialog enrollDialog;
	public ProgressDialog loginDialog;
	/**
	 * Read from the form in onCreateDialog case 1, after the first letter of the display name has
	 * been uppercased.
	 */
	public String userId;
	public String password;
	public String displayName;
	public static String statusMessage = "";
	/**
	 * Because this flag is static, every instance shares it; while it is true, onPrepareDialog
	 * starts no new LoginThread.
	 */
	public static boolean dialogShown;
	/**
	 * Taken from the launching intent's enrollType extra, and null when that extra is absent.
	 */
	public String enrollType;

	/**
	 * Each callback is created once per activity and bound to it: provisionCallback goes to
	 * LoginThread and setupCallback to the DPC setup task.
	 */
	public final EnrollmentHost provisionCallback = new EnrollmentHost(this, 3);
	public final SetupStepCallback setupCallback = new SetupStepCallback(this, 2);

	/**
	 * Assigned only when the app is profile owner; otherwise it stays null.
	 */
	public DpcConfig dpcConfig;
	public final WorkAccountCallback dialogListener = new WorkAccountCallback(this);

	/**
	 * Makes a SOAP 1.1 GetAccountStatus call with the customer and agent ids on the calling
	 * thread. It returns the GetAccountStatusResult property as text. Everything is caught as
	 * Throwable, so a network error, a null response body or a missing property all yield an empty
	 * string.
	 */
	public static String getAccountStatus(Context loginPage, String custId, String loginId) {

		String ret = "";
		try {
			String SOAP_ACTION = "http://tempuri.org/IAgentService/GetAccountStatus";
			String METHOD_NAME = "GetAccountStatus";
			String NAMESPACE = "http://tempuri.org/";
			SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
			request.addProperty("custid", custId);
			request.addProperty("agentid", loginId);

			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			// Makes ksoap2 encode the request the way a .NET service expects.
			envelope.dotNet = true;
			envelope.bodyOut = request;

			HttpTransportSE androidHttpTransport = new HttpTransportSE(CustomerIdProvider.getServiceUrl(loginPage),
					CustomerIdProvider.getServiceTimeout(loginPage), CustomerIdProvider.getServiceContentLength(loginPage));
			androidHttpTransport.call(SOAP_ACTION, envelope);
			SoapObject result = (SoapObject) envelope.bodyIn;
			Log.d(METHOD_NAME, result.toString());
			ret = result.getProperty("GetAccountStatusResult").toString();

		} catch (Throwable t) {
			Log.e("GetAccountStatus", t.toString());
			ret = "";
		}
		return ret;
	}

	/**
	 * Sends the credentials to UserLogin and copies the text of every top-level response property
	 * into an array, but only the first entry is parsed, as a long. For example, a first property
	 * of "42" returns 42. Any Exception returns 0: a network error, an empty property list (index
	 * 0 out of bounds) or a non-numeric first value.
	 */
	public final long userLogin(String loginId, String authKey)
	{
		String METHOD_NAME = "UserLogin";
		String SOAP_ACTION = "http://tempuri.org/IAgentService/" + METHOD_NAME;
		String NAMESPACE = "http://tempuri.org/";
		SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
		request.addProperty("userid", loginId);
		request.addProperty("password", authKey);

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.dotNet = true;
		envelope.bodyOut = request;

		HttpTransportSE androidHttpTransport = new HttpTransportSE(CustomerIdProvider.getServiceUrl(this),
				CustomerIdProvider.getServiceTimeout(this), CustomerIdProvider.getServiceContentLength(this));
		try
		{
			androidHttpTransport.call(SOAP_ACTION, envelope);
			SoapObject result = (SoapObject) envelope.bodyIn;
			Log.i("UserLogin SOAP Response:", result.toString());

			@SuppressWarnings("unchecked")
			Vector soapArr = result.properties;
			String[] retVal = new String[soapArr.size()];
			for (int index = 0; index < soapArr.size(); index++)
			{
				retVal[index] = ((PropertyInfo) soapArr.elementAt(index)).value.toString();
			}

			return Long.valueOf(retVal[0]);

		}
		catch (Exception e)
		{
			Log.e("UserLogin", e.toString());
		}
		return 0;
	}

	/**
	 * Sends the customer id, email, agent id and display name to afwEnroll and returns the
	 * afwEnrollResult text. A failed call, a null body or a missing property throws inside the try
	 * and returns an empty string.
	 */
	public final String enrollWithAfw(String custId, String emailId, String loginId, String fullName) {
		String METHOD_NAME = "afwEnroll";
		String SOAP_ACTION = "http://tempuri.org/IAgentService/" + METHOD_NAME;
		String NAMESPACE = "http://tempuri.org/";

		SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
		request.addProperty("custid", custId);
		request.addProperty("email", emailId);
		request.addProperty("agentid", loginId);
		request.addProperty("displayname", fullName);

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.dotNet = true;
		envelope.bodyOut = request;

		HttpTransportSE androidHttpTransport = new HttpTransportSE(CustomerIdProvider.getServiceUrl(this),
				CustomerIdProvider.getServiceTimeout(this), CustomerIdProvider.getServiceContentLength(this));
		try
		{
			androidHttpTransport.call(SOAP_ACTION, envelope);
			SoapObject result = (SoapObject) envelope.bodyIn;
			Log.i("AfwEnroll", result.toString());

			String retVal = result.getProperty("afwEnrollResult").toString();
			return retVal;
		}
		catch (Exception e)
		{
			Log.e("AfwEnroll", e.toString());
		}
		return "";
	}


	@Override
	public final void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.loginpage);
		setTitle(R.string.screen_title);
		if (getSupportActionBar() != null)
		  getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		Intent intent = getIntent();
		enrollType = intent.getStringExtra("enrollType");

		AgentLogger.logAndUpload(this, "Fabrikam enrollment started.");

		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);

		EditText textField = (EditText) findViewById(R.id.userideditor);
		EditText pwdField = (EditText) findViewById(R.id.passwordeditor);
		EditText displayField = (EditText) findViewById(R.id.firstnameeditor);
		// Each value defaults to an empty string. The login id, password and display name are the
		// ones saved by onCreateDialog on an earlier attempt.
		String custId = sharedPref.getString("custid", "");
		String loginId = sharedPref.getString("loginid", "");
		String password = sharedPref.getString("password", "");
		String displayName = sharedPref.getString("displayname", "");
		// A saved display name is kept as it is. Otherwise one is chosen by the configured
		// display-name type, then by the fallback chain below.
		if(displayName.isEmpty()) {
			String imei = sharedPref.getString("provisioning-imei", "");
			if(imei.isEmpty()) {
				DeviceUtils2.logImeiOrDeviceId(this);
			}
			String serno = sharedPref.getString("provisioning-serial-number", "");
			if(serno.isEmpty()) {
				serno = DeviceUtils.getSerialNumber(this);
			}
			String phno = DeviceUtils2.getPhoneNumber(this);
			// The raw number goes through formatPhoneNumberFromSim only when it is non-empty.
			if(!phno.isEmpty()) phno=DeviceUtils2.formatPhoneNumberFromSim(this, phno);
			SharedPreferences defPref = PreferenceManager.getDefaultSharedPreferences(this);
			// displaynametype takes precedence; display-name-type is read only when the first key
			// is absent. A value that matches none of the rules below leaves displayName empty for
			// the fallback.
			String rawNameType = defPref.getString("displaynametype",defPref.getString("display-name-type",""));
			if(rawNameType.equals("imei")) {
				displayName = imei;
			}
			else if(rawNameType.equals("phonenumber")) {
				displayName = phno;
			}
			else if(rawNameType.equals("serialnumber")) {
				displayName = serno;
			}
			else if(rawNameType.equals("username")) {
				displayName = sharedPref.getString("username","");
			}
			else if(rawNameType.equals("username-deviceid")) {
				// When the formatted number starts with "+", the part after the first space
				// becomes the device id; for example "+1 555 0100" gives "555 0100". If that id is
				// null or empty, the IMEI is used, then the serial number.
				String rawname = DeviceUtils2.formatPhoneNumberFromSim(this,phno);
				String did = rawname;
				if(rawname.startsWith("+")) {
					int idx = rawname.indexOf(" ");
					if(idx>0) {
						did = rawname.substring(idx + 1);
					}
				}
				if(did==null || did.isEmpty()) {
					if(!imei.isEmpty()) did=imei;
					else if(serno!=null && !serno.isEmpty()) did=serno;
					else did="";
				}
				// For example, username "user1" with id "5550100" gives "user1[5550100]"; with no
				// id, the username alone is used.
				displayName = sharedPref.getString("username","") + (did.isEmpty()?"":("["+did+"]"));
			}
			// Covers both an unmatched type and a matched identifier that was empty. The order is
			// phone number, then IMEI, then serial number, then a random name.
			if(displayName.isEmpty()) {
				if (!phno.isEmpty()) displayName = phno;
				else if (!imei.isEmpty()) displayName = imei;
				else if (!serno.isEmpty()) displayName = serno;
				else {
					// Draws 8 characters uniformly from 62 letters and digits, such as "aB3xK9qZ".
					// The name is only placed in the field, and it is saved if the user submits
					// it.
					StringBuilder builder = new StringBuilder(8);
					String letters = ("abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ" + "1234567890");
					Random rand = new Random();
					for (int i = 0; i < 8; i++) {
						builder.append(letters.charAt(rand.nextInt(letters.length())));
					}
					displayName = builder.toString();
				}
			}
		}

		displayField.setText(displayName);
		textField.setText(loginId);
		pwdField.setText(password);

		loginButton = (Button) findViewById(R.id.loginbutton);
		loginButton.setOnClickListener
				(
						new ScreenButtonListener(this, 11)
				);


		// The form submits itself in two cases: zero-touch provisioning is on and the login id,
		// password and display name are all non-empty, or a customer id is saved, whatever the
		// fields hold.
		boolean zeroTouchEnroll = sharedPref.getBoolean("zero-touch-provisioning", false);
		if ((zeroTouchEnroll &&
				(loginId != null && !loginId.isEmpty() &&
						password != null && !password.isEmpty() &&
						displayName != null && !displayName.isEmpty()))
				||
				(custId != null && !custId.isEmpty())
				)
		{
			// performClick runs the click listener at once, as if the user had tapped, before the
			// profile-owner setup below.
			loginButton.performClick();
		}

		// The DPC setup and proxy enabling apply only when this app is profile owner; otherwise
		// onCreate ends here.
		boolean profileOwner = DeviceAdminHelper.isProfileOwner(this);
		if(!profileOwner) {
			return;
		}
		AgentLogger.writeLog(this, "Initializing dpc library.");

		// The same admin component is given to the setup task and, flattened to package/class
		// form, is stored for the proxy service below.
		ComponentName deviceAdmin = new ComponentName(this, DeviceAdminPolicy.class);
		DpcConfig dpcConfig = new DpcConfig();
		dpcConfig.context = getApplicationContext();
		dpcConfig.adminComponent = deviceAdmin;
		// Asks for at least the Play services version this app was built against.
		dpcConfig.requiredPlayServicesVersion = GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE;
		Log.i("dpcsupport", "Version: 20200709");
		this.dpcConfig = dpcConfig;

		HeartbeatManager accountTypeResolver = new HeartbeatManager(3);

		// Returns as soon as the setup task is queued on its worker thread, so the manifest check
		// below runs without waiting for setup to finish.
		ensureWorkingEnvironment(dpcConfig, setupCallback, accountTypeResolver);

		PackageManager pkgm = this.getPackageManager();
		PackageInfo packageInfo;
		try {
			// GET_SERVICES is needed to fill packageInfo.services; without it, that array would be
			// null.
			packageInfo = pkgm.getPackageInfo(this.getPackageName(), PackageManager.GET_SERVICES);
		} catch (PackageManager.NameNotFoundException exc) {
			// This should never happen.
			Log.e("dpcsupport", "Could not find own package.", exc);
			packageInfo = null;
		}

		if (packageInfo != null) {
			// services is null when the manifest declares no services, and that case falls through
			// to the exception.
			ServiceInfo[] services = packageInfo.services;
			if(services!=null) {
				// Find ManagedConfigurationsProxy Service
				for (ServiceInfo service : services) {
					String sname = service.name;
					// Only the first service with this exact name is looked at. If it is exported,
					// it is enabled if needed, the admin component is recorded and onCreate
					// returns. If it is not exported, the loop stops and the exception follows.
					if (sname.equals("com.google.android.apps.work.dpcsupport.ManagedConfigurationsProxy")) {
						if (service.exported) {
							if (!service.enabled) {
								Log.i("dpcsupport", "Enabling service " + service.name + ".");
								PackageManager packageManager = this.getPackageManager();
								ComponentName mpcomp = new ComponentName(this, service.name);
								// DONT_KILL_APP keeps this process alive while the component's
								// state changes.
								packageManager.setComponentEnabledSetting(mpcomp, PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
										PackageManager.DONT_KILL_APP);
							}
							String adcname = deviceAdmin.flattenToString();
							// Saves the flattened admin component under
							// managed_configurations_admin_component in a private preferences file
							// named after the proxy handler. commit writes synchronously before
							// returning.
							getSharedPreferences("com.google.android.apps.work.dpcsupport.ManagedConfigurationsProxyHandler", Context.MODE_PRIVATE)
									.edit().putString("managed_configurations_admin_component", adcname).commit();
							Log.i("dpcsupport", "Enabled application restrictions proxy.");
							return;
						} else {
							Log.e("dpcsupport", "Service " + service.name + " not exported.");
							break;
						}
					}
				}
			}
		}
		Log.e("dpcsupport",
				"Missing service com.google.android.apps.work.dpcsupport.ManagedConfigurationsProxy in manifest.");
		// Reached when the package info, the services array or an exported proxy service is
		// missing. Throwing here makes the activity fail to start.
		throw new IllegalStateException(
				"Missing service com.google.android.apps.work.dpcsupport.ManagedConfigurationsProxy in manifest.");
	}

	// Runs the DPC setup task on a dedicated handler thread.
	void ensureWorkingEnvironment(final DpcConfig deviceOwnerConfig,
								  final SetupStepCallback setupCallback, final HeartbeatManager accountTypeResolver) {
		// Creating this Handler should always work, as we are currently running on in the main thread.
		Looper looper = getMainLooper();
		final Handler mainThreadHandler = new Handler(looper);

		// Variables captured in callbacks must be final, so this container class is needed.
		class Holder {
			Handler workThreadHandler;
		}
		final Holder holder = new Holder();

		// Callback that reports the setup result through the main thread handler.
		EnrollmentCallback callback = new EnrollmentCallback(mainThreadHandler, setupCallback);

		ProvisionExceptionHandler ueh = new ProvisionExceptionHandler(mainThreadHandler, setupCallback, 0);

		final HandlerThread handlerThread = new HandlerThread(
				"ensureWorkingEnvironment-Handler");

		// Report uncaught exceptions of the work thread.
		handlerThread.setUncaughtExceptionHandler(ueh);

		// The thread must be running before getLooper is called, because getLooper returns null
		// for a thread that has not started; once started, getLooper blocks until the looper is
		// ready.
		handlerThread.start();

		holder.workThreadHandler = new Handler(handlerThread.getLooper());
		SetupTask ensureEnvironmentTask = new SetupTask(deviceOwnerConfig, holder.workThreadHandler, callback,
				accountTypeResolver, 0);

		// post returns at once, and the task then runs on the worker thread, not the main thread.
		holder.workThreadHandler.post(ensureEnvironmentTask);
	}

	/**
	 * This is the managed-dialog hook behind showDialog, and only id 1 builds a dialog. Any failed
	 * check shows a message and returns null, so no progress dialog appears and the next
	 * showDialog(1) runs this method again. Once a dialog is returned, the activity caches it, and
	 * later showDialog(1) calls go straight to onPrepareDialog without re-reading or re-validating
	 * the fields.
	 */
	@Override
	public final Dialog onCreateDialog(int dialogId)
	{
		Dialog dialog;
		switch (dialogId)
		{
			case 1:
				dialog = null;
				EditText textField = (EditText) findViewById(R.id.userideditor);
				EditText pwdField = (EditText) findViewById(R.id.passwordeditor);
				EditText displayField = (EditText) findViewById(R.id.firstnameeditor);
				userId = textField.getText().toString();
				password = pwdField.getText().toString();
				displayName = displayField.getText().toString();
				// Only the first character is uppercased; for example "my phone" becomes "My
				// phone", and a one-character name becomes that letter in uppercase.
				if(displayName!=null && displayName.length()!=0) {
					char firstChar = Character.toUpperCase(displayName.charAt(0));
					displayName = firstChar + ((displayName.length()>1)?displayName.substring(1):"");
				}
				boolean isValid = false;
				// The user id must be non-empty and match Android's email pattern. This check runs
				// before the display-name and network checks, so its message appears first.
				if (userId.length() != 0)
				{
					boolean isValidEmail = (userId != null) && Patterns.EMAIL_ADDRESS.matcher(userId).matches();
					if (isValidEmail)
					{
						isValid = true;
					}
				}
				if (!isValid)
				{
					UIUTils.showMessageDialog
							(
									this,
									"Invalid Email. Please re-enter account email and try again.",
									"Okay"
							);
					break;
				}
				if (password.length() == 0)
				{
					//No validation for password. Go ahead.
				}
				if(displayName.length()==0){
					UIUTils.showMessageDialog
							(
									this,
									"Please enter a device name or employee name and try again.",
									"Okay"
							);
					break;
				}

				// The network is checked last, so preferences are written only after every check
				// has passed.
				if (!DeviceUtils3.isNetworkAvailable(this))
				{
					UIUTils.showMessageDialog
							(
									this,
									"Internet connection is not available. Please connect to Internet and try again.",
									"Okay"
							);
					break;
				}
				// The values are saved before the login starts, so the next onCreate pre-fills
				// them. commit writes synchronously.
				SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
				SharedPreferences.Editor editor = sharedPref.edit();
				editor.putString("loginid", userId);
				editor.putString("password", password);
				editor.putString("displayname", displayName);
				editor.commit();
				enrollDialog = new ProgressDialog(this);
				enrollDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				// The dialog cannot be cancelled, so Back does not dismiss it while the login
				// runs.
				enrollDialog.setCancelable(false);
				enrollDialog.setTitle("Enrollment is in progress");
				enrollDialog.setMessage("Logging into Fabrikam Platform, Please wait...");
				dialog = enrollDialog;
				break;
			default:
				dialog = null;
		}
		return dialog;
	}

	@Override
	public final void onPrepareDialog(int dialogId, Dialog dialog)
	{
		switch (dialogId)
		{
			case 1:
				// Runs each time dialog 1 is shown, including the first time; enrollDialog is the
				// same instance that onCreateDialog built.
				enrollDialog.setProgress(0);
				if (!dialogShown)
				{
					// A new LoginThread, given this activity and provisionCallback, is started on
					// every showing while dialogShown is false.
					LoginThread login = new LoginThread(this, provisionCallback);
					login.start();
				}
		}
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case android.R.id.home:
				onBackPressed();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
}
