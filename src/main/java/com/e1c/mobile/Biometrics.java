/*
 * Bridges native code to Android user verification and to a small encrypted key-value store.
 * Native callers start work through the begin methods and get the outcome asynchronously through
 * the matching native completion method, together with their cppObjectId. Result 0 means success,
 * 1 means cancellation and 2 means failure with a description. Verification runs on the UI thread
 * through BiometricPrompt on API 28 and later, a fingerprint dialog fragment on API 23 to 27, or
 * the device credential screen, whose result comes back through handleCredentialResult and the
 * shared pendingCallback. Each stored value gets a fresh AES key kept in the Android key store
 * under its name, while the mode and the IV-prefixed ciphertext are kept in the activity's
 * preferences under that same name.
 */
package com.e1c.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.biometrics.BiometricPrompt;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.security.keystore.KeyProperties;
import android.security.keystore.KeyProtection;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Keep;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.concurrent.Executor;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

/**
 * Every entry point dereferences App.sActivity, so it must be set before any method here is
 * called.
 */
public class Biometrics
{
	/**
	 * Any usable fingerprint sensor or biometric prompt makes every method count as supported.
	 * Without them only method 1 can pass, and only with a secure keyguard. For example, method 0
	 * on a device with no sensor returns false even when a PIN is set.
	 */
	@Keep
	public static boolean isVerificationMethodSupported(int verificationMethod)
	{
		if (isFingerprintAvailable() || isBiometricPromptAvailable())
			return true;
		if (verificationMethod == 1)
			return isDeviceSecure();
		return false;
	}

	/**
	 * Protection 0 and 1 are always accepted and any value other than 0, 1 or 2 is rejected.
	 * Protection 2 also needs the verification method to be supported. Unless verification is 1,
	 * it further needs the key store to accept an authentication-bound key, which
	 * canUseKeyStoreAuth probes.
	 */
	@Keep
	public static boolean isProtectionMethodSupported(int protectionMethod, int verificationMethod)
	{
		if (protectionMethod == 0 || protectionMethod == 1)
			return true;
		if (protectionMethod != 2 || !isVerificationMethodSupported(verificationMethod))
			return false;
		return verificationMethod == 1 || canUseKeyStoreAuth();
	}

	@Keep
	public static int getCurrentBiometricVerificationMethod()
	{
		try
		{
			// getInt without a default throws when the setting is absent, which sends control to
			// the hardware probes below. A stored -1 maps to 0, 1 and 2 pass through, and any
			// other value maps to 3.
			int biometricsPromptType = Settings.Secure.getInt(App.sActivity.getContentResolver(), "biometrics_prompt_type");
			if (biometricsPromptType == -1)
				return 0;
			switch (biometricsPromptType)
			{
			case 1 :
				return 1;
			case 2 :
				return 2;
			}
			return 3;
		}
		catch (Exception e)
		{
			//do nothing
		}

		if (isFingerprintAvailable())
			return 1;

		if (isBiometricPromptAvailable())
			return 2;

		return 0;
	}


	/**
	 * Forwards to the native verificationFinished. The callback built in beginVerification uses
	 * it.
	 */
	public static void reportVerificationResult(int result, String resultDescription, long cppObjectId)
	{
		verificationFinished(result, resultDescription, cppObjectId);
	}

	public static void startBiometricPrompt(final Cipher cipher, final String description, final VerificationCallback callback)
	{
		showBiometricPrompt(cipher, description, callback);
	}

	public static void startDeviceCredentialPrompt(final String description, final VerificationCallback callback)
	{
		startDeviceCredentialVerification(description, callback);
	}

	/**
	 * Returns true only when a keyguard manager exists, which needs API 21, and that manager
	 * reports a secure lock screen.
	 */
	public static boolean isDeviceSecure()
	{
		KeyguardManager km = getKeyguardManager();
		if (km != null)
			return km.isKeyguardSecure();
		return false;
	}

	/**
	 * Below API 23 there is no runtime permission check, so this returns true without asking.
	 */
	public static boolean hasPermission(String permission)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			if (App.sActivity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)
				return false;
		}
		return true;
	}

	/**
	 * Requires API 23, the fingerprint permission, detected hardware and at least one enrolled
	 * fingerprint. A missing manager returns false before any of these are checked.
	 */
	public static boolean isFingerprintAvailable()
	{
		FingerprintManager fpm = getFingerprintManager();
		if (fpm == null)
			return false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			if (!hasPermission("android.permission.USE_FINGERPRINT"))
				return false;
			return fpm.isHardwareDetected() && fpm.hasEnrolledFingerprints();
		}
		return false;
	}

	public static boolean isBiometricPromptAvailable()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
		{
			if (!hasPermission("android.permission.USE_BIOMETRIC"))
				return false;
			BiometricPrompt bp = new BiometricPrompt.Builder(App.sActivity).setTitle("Test").setNegativeButton("Test", new Executor()
			{
				@Override
				public void execute(Runnable command)
				{
					command.run();
				}
			}, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
				}
			}).build();
			// Holds the error code and message written by the probe callback; the array lets the
			// anonymous class change them. The code starts at 0, so the probe passes unless a
			// nonzero error code is delivered before authenticate returns.
			final Object[] result =
			{
				0, null
			};
			BiometricPrompt.AuthenticationCallback callback = new BiometricPrompt.AuthenticationCallback()
			{
				@Override
				public void onAuthenticationError(int errorCode, CharSequence errString)
				{
					result[0] = errorCode;
					result[1] = errString;
				}

				@Override
				public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result)
				{
				}
			};
			// An already cancelled signal probes whether the prompt can be started at all
			CancellationSignal cs = new CancellationSignal();
			cs.cancel();
			try
			{
				// Both executors run commands inline, so any error delivered during authenticate
				// is already in result when the check below runs. An exception thrown by
				// authenticate makes the probe return false.
				bp.authenticate(cs, new Executor()
				{
					@Override
					public void execute(Runnable command)
					{
						command.run();
					}
				}, callback);
				return Integer.valueOf(0).equals(result[0]);
			}
			catch (Exception e)
			{
				return false;
			}
		}
		return false;
	}

	public static FingerprintManager getFingerprintManagerForDialog()
	{
		return getFingerprintManager();
	}

	public static KeyguardManager getKeyguardManager()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			// Below API 21 this returns null, and every caller checks for null before using the
			// manager.
			return (KeyguardManager)App.sActivity.getSystemService(android.content.Context.KEYGUARD_SERVICE);
		}
		return null;
	}

	public static FingerprintManager getFingerprintManager()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return (FingerprintManager)App.sActivity.getSystemService(android.content.Context.FINGERPRINT_SERVICE);
		}
		return null;
	}

	/**
	 * Chooses the UI by API level and reports through callback.onResult. Success gives 0,
	 * cancellation gives 1, and any other error or a thrown exception gives 2 with a message.
	 * Below API 23 this fails at once with the not-supported text.
	 */
	public static void showBiometricPrompt(Cipher cipher, String description, final VerificationCallback callback)
	{
		try
		{
			String applicationName = getAppLabel();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
			{
				final Activity activity = App.sActivity;
				String cancelText = Utils.NativeLoadString("IDS_CANCEL");
				final CancellationSignal cancellationSignal = new CancellationSignal();
				BiometricPrompt bp = new BiometricPrompt.Builder(activity).setTitle(applicationName).setDescription(description).setNegativeButton(cancelText,
						activity.getMainExecutor(), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// The negative button cancels the running authentication and reports
						// cancellation as 1.
						cancellationSignal.cancel();
						callback.onResult(1, null);
					}
				}).build();
				BiometricPrompt.AuthenticationCallback authenticationCallback = new BiometricPrompt.AuthenticationCallback()
				{
					@Override
					public void onAuthenticationError(int errorCode, CharSequence errString)
					{
						// Framework cancel and user-cancel errors map to result 1. Every other
						// error maps to 2 and carries the system's error text.
						if (errorCode == BiometricPrompt.BIOMETRIC_ERROR_CANCELED || errorCode == BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED)
							callback.onResult(1, null);
						else
							callback.onResult(2, (String)errString);
					}

					@Override
					public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result)
					{
						callback.onResult(0, null);
					}
				};
				// With a cipher, the prompt wraps it in a CryptoObject, so a successful
				// authentication authorizes that cipher for a key that requires per-use user
				// authentication. beginGetData relies on this for its mode 2 values.
				if (cipher != null)
					bp.authenticate(new BiometricPrompt.CryptoObject(cipher), cancellationSignal,
							activity.getMainExecutor(), authenticationCallback);
				else
					bp.authenticate(cancellationSignal, activity.getMainExecutor(), authenticationCallback);
			}
			else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			{
				// API 23 to 27 use the custom fingerprint dialog. Its authenticate call both
				// starts scanning and shows the dialog.
				FingerprintDialogFragment fragment = new FingerprintDialogFragment();
				fragment.setTitle(applicationName);
				fragment.setDescription(description);
				fragment.setCallback(callback);
				fragment.authenticate(cipher);
			}
			else
			{
				callback.onResult(2, Utils.NativeLoadString("IDS_VERIFICATION_METHOD_NOT_SUPPORTED"));
			}
		}
		catch (Exception e)
		{
			callback.onResult(2, e.getLocalizedMessage());
		}
	}

	/**
	 * Used as the title of the prompts. Any lookup failure yields an empty title instead of
	 * aborting verification.
	 */
	public static String getAppLabel()
	{
		try
		{
			PackageManager pm = App.sActivity.getPackageManager();
			ApplicationInfo info = pm.getApplicationInfo(App.sActivity.getPackageName(), 0);
			return pm.getApplicationLabel(info).toString();
		}
		catch (Exception e)
		{
			return "";
		}
	}

	/**
	 * Fingerprint dialog used before API 28. FingerprintManager callbacks post messages to
	 * messageHandler, which updates the icon and text and decides when to dismiss the dialog and
	 * report. Message 1 shows a recoverable error, 2 a fatal one, 3 dismisses and reports msg.arg1
	 * as the result, and 4 restores the touch-sensor hint.
	 */
	public static class FingerprintDialogFragment extends DialogFragment implements android.content.DialogInterface.OnClickListener
	{
		public String title;
		public String description;
		/**
		 * Captured in onCreateDialog from the error view's initial text color, so message 4 can
		 * restore it after an error turns the text red.
		 */
		public int normalColor;
		public int errorColor;
		public TextView descriptionView;
		public ImageView iconView;
		public TextView errorView;
		public CancellationSignal cancellationSignal;
		public Dialog dialog;
		public Context context;
		public Handler messageHandler;
		/**
		 * Current icon animation state, one of the STATE_ constants; animateToState reads and
		 * advances it.
		 */
		public int state;
		public FingerprintManager fingerprintManager;
		public VerificationCallback callback;

		public FingerprintDialogFragment()
		{
			cancellationSignal = new CancellationSignal();
			fingerprintManager = Biometrics.getFingerprintManagerForDialog();
			// new Handler() binds to the looper of the constructing thread. That is the UI thread
			// when the dialog is reached through beginVerification or beginGetData.
			messageHandler = new Handler()
			{
				@Override
				public void handleMessage(Message msg)
				{
					switch (msg.what)
					{
					case 1 :
						CharSequence newErrorText = (CharSequence)msg.obj;
						animateToState(STATE_ERROR);
						errorView.setTextColor(errorColor);
						errorView.setText(newErrorText);
						// Drops any pending reset, so the new error stays on screen for a full
						// 2000 ms. For example, two failures 1.5 s apart reset the hint 2 s after
						// the second failure, not 0.5 s after it.
						removeMessages(4);
						sendMessageDelayed(obtainMessage(4), 2000L);
						break;
					case 2 :
						CharSequence newErrorText2 = (CharSequence)msg.obj;
						animateToState(STATE_ERROR);
						errorView.setTextColor(errorColor);
						errorView.setText(newErrorText2);
						removeMessages(4);
						// Schedules message 3 with arg1 2 and the error text, so the dialog closes
						// and reports failure 2 seconds after the error is shown.
						sendMessageDelayed(obtainMessage(3, 2, 0, msg.obj), 2000L);
						break;
					case 3 :
						FingerprintDialogFragment.this.dismiss();
						// Success posts message 3 with arg1 0 and no object, which gives
						// onResult(0, null).
						callback.onResult(msg.arg1, msg.obj != null ? msg.obj.toString() : null);
						break;
					case 4 :
						animateToState(STATE_FINGERPRINT);
						errorView.setTextColor(normalColor);
						errorView.setText(Utils.NativeLoadString("IDS_TOUCH_SENSOR"));
						break;
					}
				}
			};
		}

		/**
		 * If the dialog already exists its title is updated now. Otherwise onCreateDialog applies
		 * the stored value.
		 */
		public void setTitle(String value)
		{
			title = value;
			if (getDialog() != null)
				getDialog().setTitle(title != null ? title : "");
		}

		public void setDescription(String value)
		{
			description = value;
			// descriptionView exists only after onCreateDialog. Before that, the stored
			// description is applied when the view is built.
			if (descriptionView != null)
				descriptionView.setText(description != null ? description : "");
		}

		public void setCallback(VerificationCallback value)
		{
			callback = value;
		}

		@Override
		public void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
			// Retaining the instance keeps the fragment, its callback and its running
			// authentication across configuration changes. Making it non-cancelable means back or
			// outside taps do not close it.
			setRetainInstance(true);
			setCancelable(false);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
				setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Material_Light_Dialog);
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState)
		{
			// context is kept for getTransitionDrawable, and the view fields set below must exist
			// before any handler message touches errorView or iconView.
			context = getContext();
			AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
			alertBuilder.setTitle(title != null ? title : "");
			alertBuilder.setNegativeButton(Utils.NativeLoadString("IDS_CANCEL"), this);
			View fpView = LayoutInflater.from(context).inflate(R.layout.fingerprint_dialog_layout, null);
			descriptionView = fpView.findViewById(R.id.fingerprint_description);
			iconView = fpView.findViewById(R.id.fingerprint_icon);
			errorView = fpView.findViewById(R.id.fingerprint_error);
			errorView.setText(Utils.NativeLoadString("IDS_TOUCH_SENSOR"));
			errorColor = Color.RED;
			// Read after setting the hint but before any red is applied, so it records the
			// layout's default color.
			normalColor = errorView.getCurrentTextColor();
			if (description != null)
				descriptionView.setText(description);
			alertBuilder.setView(fpView);
			dialog = alertBuilder.create();
			return dialog;
		}

		@Override
		public void onResume()
		{
			super.onResume();
			// Resetting to STATE_START makes every resume play the start-to-fingerprint icon
			// transition.
			state = STATE_START;
			animateToState(STATE_FINGERPRINT);
		}

		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			// Only the negative button cancels the running authentication. This handler neither
			// dismisses the dialog nor reports a result itself.
			if (which == DialogInterface.BUTTON_NEGATIVE)
				cancellationSignal.cancel();
		}

		/**
		 * Starts scanning first and then shows the dialog. All callbacks except cancel errors go
		 * through messageHandler; cancel errors dismiss the dialog and report 1 directly.
		 */
		public void authenticate(Cipher cipher)
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			{
				FingerprintManager.AuthenticationCallback authenticationCallback = new FingerprintManager.AuthenticationCallback()
				{
					@Override
					public void onAuthenticationError(int errMsgId, CharSequence errString)
					{
						super.onAuthenticationError(errMsgId, errString);
						if (errMsgId == FingerprintManager.FINGERPRINT_ERROR_CANCELED || errMsgId == FingerprintManager.FINGERPRINT_ERROR_USER_CANCELED)
						{
							FingerprintDialogFragment.this.dismiss();
							callback.onResult(1, null);
						}
						else
						{
							messageHandler.obtainMessage(2, errMsgId, 0, errString).sendToTarget();
						}
					}

					@Override
					public void onAuthenticationFailed()
					{
						super.onAuthenticationFailed();
						messageHandler.obtainMessage(1, Utils.NativeLoadString("IDS_FINGERPRINT_NOT_RECOGNIZED")).sendToTarget();
					}

					@Override
					public void onAuthenticationHelp(int help, CharSequence helpString)
					{
						super.onAuthenticationHelp(help, helpString);
						messageHandler.obtainMessage(1, helpString).sendToTarget();
					}

					@Override
					public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result)
					{
						super.onAuthenticationSucceeded(result);
						messageHandler.obtainMessage(3, 0, 0).sendToTarget();
					}
				};
				// Without a cipher, authentication runs without a crypto object, so no key is
				// unlocked. The zero flags and null handler are passed through unchanged.
				fingerprintManager.authenticate(cipher != null ? new FingerprintManager.CryptoObject(cipher) : null,
						cancellationSignal, 0, authenticationCallback, null);
				show(App.sActivity.getFragmentManager(), "");
			}
		}

		/**
		 * Maps a state pair to an icon transition. START to FINGERPRINT and FINGERPRINT to ERROR
		 * share one drawable, and ERROR to FINGERPRINT and FINGERPRINT to FINGERPRINT2 share
		 * another. Every other pair, such as ERROR to ERROR on a repeated failure, returns null.
		 */
		public final Drawable getTransitionDrawable(int from, int to)
		{
			int res;
			if (from == STATE_START && to == STATE_FINGERPRINT || from == STATE_FINGERPRINT && to == STATE_ERROR)
				res = R.drawable.fingerprint_dialog_fp_to_error;
			else if (from == STATE_ERROR && to == STATE_FINGERPRINT || from == STATE_FINGERPRINT && to == STATE_FINGERPRINT2)
				res = R.drawable.fingerprint_dialog_error_to_fp;
			else
				return null;
			return context.getDrawable(res);
		}

		/**
		 * A null transition returns before state changes, so a second error while already in ERROR
		 * keeps the current icon and state. For example, START to FINGERPRINT sets the drawable
		 * without starting it, while FINGERPRINT to ERROR starts it.
		 */
		public final void animateToState(int newState)
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			{
				int prevState = state;
				Drawable icon = getTransitionDrawable(prevState, newState);
				if (icon == null)
					return;
				AnimatedVectorDrawable avd = icon instanceof AnimatedVectorDrawable ? (AnimatedVectorDrawable)icon : null;
				iconView.setImageDrawable(icon);
				// animate only when entering or leaving the error state
				if (avd != null && (prevState == STATE_ERROR) != (newState == STATE_ERROR))
					avd.start();
				state = newState;
			}
		}
	}

	/**
	 * The support check runs on the calling thread; the prompt itself is started on the UI thread.
	 * Method 0 uses the biometric or fingerprint prompt without a cipher, method 1 uses the device
	 * credential screen, and any other value fails. Every outcome ends in verificationFinished
	 * with this cppObjectId.
	 */
	@Keep
	public static void beginVerification(final int verificationMethod, final String description, final long cppObjectId)
	{
		if (!isVerificationMethodSupported(verificationMethod))
		{
			verificationFinished(2, Utils.NativeLoadString("IDS_VERIFICATION_METHOD_NOT_SUPPORTED"), cppObjectId);
			return;
		}
		final VerificationCallback callback = new VerificationCallback()
		{
			@Override
			public void onResult(int result, String resultDescription)
			{
				reportVerificationResult(result, resultDescription, cppObjectId);
			}
		};
		App.sActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && verificationMethod == 0)
					startBiometricPrompt(null, description, callback);
				else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && verificationMethod == 1)
					startDeviceCredentialPrompt(description, callback);
				else
					verificationFinished(2, Utils.NativeLoadString("IDS_VERIFICATION_METHOD_NOT_SUPPORTED"), cppObjectId);
			}
		});
	}

	// Callback awaiting the result of the device credential confirmation activity
	public static VerificationCallback pendingCallback;

	/**
	 * Launches the system confirm-credential activity and parks the callback in pendingCallback
	 * until handleCredentialResult runs. Below API 21, or without a keyguard manager, it reports
	 * not supported. An exception while launching reports 2 with its message.
	 */
	public static void startDeviceCredentialVerification(String description, VerificationCallback callback)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			try
			{
				KeyguardManager km = getKeyguardManager();
				if (km != null)
				{
					// An earlier request still waiting for its activity result is answered with 1
					// rather than left hanging. The new callback is stored before that earlier one
					// is notified.
					VerificationCallback prevCallback = pendingCallback;
					pendingCallback = callback;
					if (prevCallback != null)
						prevCallback.onResult(1, null);
					Intent intent = km.createConfirmDeviceCredentialIntent(getAppLabel(), description);
					App.sActivity.startActivityForResult(intent, 6000);
					return;
				}
			}
			catch (Exception e)
			{
				if (pendingCallback == callback)
					pendingCallback = null;
				callback.onResult(2, e.getLocalizedMessage());
				return;
			}
		}
		callback.onResult(2, Utils.NativeLoadString("IDS_VERIFICATION_METHOD_NOT_SUPPORTED"));
	}

	public static void handleCredentialResult(Intent data, int resultCode)
	{
		// Clearing the field before invoking means a repeated result is ignored, and a new request
		// started from inside the callback is not overwritten. RESULT_OK maps to 0 and every other
		// code, including cancel, maps to 1.
		VerificationCallback prevCallback = pendingCallback;
		pendingCallback = null;
		if (prevCallback != null)
			prevCallback.onResult(resultCode == Activity.RESULT_OK ? 0 : 1, null);
	}

	public static KeyStore loadKeyStore() throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException
	{
		// An AndroidKeyStore instance must be loaded before use, and it takes no stream, hence
		// load(null).
		KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
		ks.load(null);
		return ks;
	}

	public static void reportDataResult(int result, String resultDescription, String data, long cppObjectId)
	{
		getDataComplete(result, resultDescription, data, cppObjectId);
	}

	/**
	 * Probes by importing a throwaway AES-256 key that requires user authentication under a fixed
	 * alias, then deleting it. Any exception, such as the key store refusing an
	 * authentication-bound key, yields false, and so does any API below 23.
	 */
	public static boolean canUseKeyStoreAuth()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			try
			{
				KeyStore keyStore = loadKeyStore();
				KeyGenerator kg = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES);
				kg.init(256);
				SecretKey key = kg.generateKey();
				KeyProtection.Builder builder = new KeyProtection.Builder(KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
						.setBlockModes(KeyProperties.BLOCK_MODE_CBC)
						.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7);
				builder.setUserAuthenticationRequired(true);
				KeyProtection kp = builder.build();

				String alias = "CB290078-8E1B-4773-88DF-4C5B8D88759D";

				// Clears any entry left under the probe alias before the import.
				if (keyStore.containsAlias(alias))
					keyStore.deleteEntry(alias);

				keyStore.setEntry(alias, new KeyStore.SecretKeyEntry(key), kp);
				keyStore.deleteEntry(alias);

				return true;
			}
			catch (Exception e)
			{
			}
		}
		return false;
	}

	@Keep
	public static boolean containsKey(String name)
	{
		// Checks only the preferences, not the key store entry of the same name.
		SharedPreferences preferences = App.sActivity.getPreferences(Context.MODE_PRIVATE);
		return preferences.contains(name);
	}

	// Returns "<mode>,<base64 of IV followed by ciphertext>"
	public static String encryptAndStore(String name, String value, int protectionMethod, int verificationMethod) throws Exception
	{
		byte[] valueBytes = value.getBytes("UTF-8");

		KeyStore keyStore = loadKeyStore();

		StringBuffer result = new StringBuffer();
		// Maps protection and verification to the stored mode. Protection 1 gives 1, protection 2
		// with verification 1 gives 3, protection 2 otherwise gives 2, and anything else gives 0.
		// For example, (2, 1) gives mode 3.
		int requiredMode;
		if (protectionMethod == 1)
			requiredMode = 1;
		else if (protectionMethod == 2)
			requiredMode = verificationMethod == 1 ? 3 : 2;
		else
			requiredMode = 0;
		KeyGenerator kg = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES);
		kg.init(256);
		SecretKey key = kg.generateKey();
		// Below API 23 keyProtection stays null, so the key is stored with no use restrictions.
		KeyProtection keyProtection = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			KeyProtection.Builder builder = new KeyProtection.Builder(KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
					.setBlockModes(KeyProperties.BLOCK_MODE_CBC)
					.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7);
			// Mode 2 has no validity window, so each use of the key needs its own authentication
			// through a CryptoObject. Mode 3 keys become usable for 5 seconds after any user
			// authentication instead.
			if (requiredMode == 2)
				builder.setUserAuthenticationRequired(true);
			else if (requiredMode == 3)
			{
				builder.setUserAuthenticationRequired(true);
				builder.setUserAuthenticationValidityDurationSeconds(5);
			}
			else if (requiredMode == 1)
			{
				// Mode 1 requires an unlocked device only on API 28 and later. For older versions
				// beginGetData checks that the screen is on.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
					builder.setUnlockedDeviceRequired(true);
			}
			keyProtection = builder.build();
		}

		// Replacing the key makes any value stored earlier under this name undecryptable, so the
		// preference must be rewritten too, which beginPutData does.
		if (keyStore.containsAlias(name))
			keyStore.deleteEntry(name);
		keyStore.setEntry(name, new KeyStore.SecretKeyEntry(key), keyProtection);
		{
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
			// Encrypts with the generated key object, not the key store entry, so no user
			// authentication is needed even for modes 2 and 3. Initializing without an IV makes
			// the cipher generate a fresh random one.
			cipher.init(Cipher.ENCRYPT_MODE, key);
			{
				ByteArrayOutputStream output = new ByteArrayOutputStream();
				// The 16-byte AES IV is written first, and beginGetData splits at that length. For
				// example, a 5-byte value pads to 16 bytes of ciphertext, giving a 32-byte blob
				// stored as "2," plus 44 Base64 characters.
				output.write(cipher.getIV());
				output.write(cipher.doFinal(valueBytes));
				if (result.length() > 0)
					result.append(',');
				result.append(requiredMode).append(',').append(Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP));
			}
		}
		return result.toString();
	}

	/**
	 * Validates, encrypts and replaces the key store entry, then writes the preference with a
	 * synchronous commit before reporting 0. Any exception reports 2 with its message.
	 */
	@Keep
	public static void beginPutData(String name, String value, int protectionMethod, int verificationMethod, long cppObjectId)
	{
		if (!isProtectionMethodSupported(protectionMethod, verificationMethod))
		{
			putDataComplete(2, Utils.NativeLoadString("IDS_PROTECTION_METHOD_NOT_SUPPORTED"), cppObjectId);
			return;
		}

		try
		{
			SharedPreferences preferences = App.sActivity.getPreferences(Context.MODE_PRIVATE);
			String finalValue = encryptAndStore(name, value, protectionMethod, verificationMethod);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString(name, finalValue);
			editor.commit();
			putDataComplete(0, null, cppObjectId);
		}
		catch (Exception e)
		{
			putDataComplete(2, e.getLocalizedMessage(), cppObjectId);
		}
	}

	public static boolean isScreenOn()
	{
		PowerManager powerManager = (PowerManager)App.sActivity.getSystemService(android.content.Context.POWER_SERVICE);
		// isInteractive exists from API 20; older versions fall back to isScreenOn.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH)
			return powerManager.isInteractive();
		else
			return powerManager.isScreenOn();
	}

	/**
	 * iv here is the 16-byte IV. The key is read with a null password. For mode 3 keys, init
	 * succeeds only within the 5-second window after user authentication.
	 */
	public static Cipher buildDecryptCipher(KeyStore keyStore, String name, byte[] iv)
			throws InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException,
			UnrecoverableKeyException, NoSuchPaddingException
	{
		SecretKey key = (SecretKey)keyStore.getKey(name, null);
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
		cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
		return cipher;
	}

	public static void decryptAndComplete(Cipher cipher, byte[] secureTextData, long cppObjectId)
			throws UnsupportedEncodingException, BadPaddingException, IllegalBlockSizeException
	{
		// A wrong key or damaged ciphertext makes doFinal throw, and the caller reports that as
		// result 2.
		byte[] data = cipher.doFinal(secureTextData);
		getDataComplete(0, null, new String(data, "UTF-8"), cppObjectId);
	}

	@Keep
	public static void beginGetData(final String name, final String description, final long cppObjectId)
	{
		SharedPreferences preferences = App.sActivity.getPreferences(Context.MODE_PRIVATE);
		// A missing name yields "", which splits to a single empty field. parseInt then throws,
		// and the value is reported as not found; a missing Base64 part fails the same way.
		String encryptedValue = preferences.getString(name, "");
		final String[] fields = encryptedValue.split(",");

		final int storedMode;
		final byte[] ivAndCipherText;
		try
		{
			storedMode = Integer.parseInt(fields[0]);
			ivAndCipherText = Base64.decode(fields[1], Base64.DEFAULT);
		}
		catch (Exception e)
		{
			getDataComplete(2, Utils.NativeLoadString("IDS_SECURE_STORAGE_DATA_NOT_FOUND"), null, cppObjectId);
			return;
		}

		// Mode 1 keys before API 28 carry no unlocked-device restriction, so an interactive screen
		// is required instead.
		if (storedMode == 1 && (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) && !isScreenOn())
		{
			getDataComplete(2, Utils.NativeLoadString("IDS_VERIFICATION_SCREEN_LOCKED"), null, cppObjectId);
			return;
		}

		// Mode 2 values cannot have been stored with an authentication-bound key below API 23, so
		// they are reported as not found.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M && storedMode == 2)
		{
			getDataComplete(2, Utils.NativeLoadString("IDS_SECURE_STORAGE_DATA_NOT_FOUND"), null, cppObjectId);
			return;
		}
		else
		{
			try
			{
				final KeyStore keyStore = loadKeyStore();
				final byte[] iv = new byte[16];
				// A blob shorter than 16 bytes throws here and is reported as error 2 by the catch
				// below.
				System.arraycopy(ivAndCipherText, 0, iv, 0, iv.length);
				final byte[] cipherText = new byte[ivAndCipherText.length - iv.length];
				System.arraycopy(ivAndCipherText, iv.length, cipherText, 0, cipherText.length);

				// Mode 3 defers building the cipher until the credential screen succeeds, because
				// its key is usable only afterwards. Other modes build it now, and mode 2 needs it
				// for the CryptoObject.
				final Cipher cipher = storedMode != 3 ? buildDecryptCipher(keyStore, name, iv) : null;
				VerificationCallback verificationCallback = new VerificationCallback()
				{
					@Override
					public void onResult(int resultCode, String resultDescription)
					{
						// Verification 0 decrypts and reports the plaintext, 1 reports
						// cancellation, and 2 passes the failure text through.
						switch (resultCode)
						{
						case 0 :
							try
							{
								Cipher c = cipher != null ? cipher : buildDecryptCipher(keyStore, name, iv);
								decryptAndComplete(c, cipherText, cppObjectId);
							}
							catch (Exception e)
							{
								reportDataResult(2, e.getLocalizedMessage(), null, cppObjectId);
							}
							break;
						case 1 :
							reportDataResult(1, null, null, cppObjectId);
							break;
						case 2 :
							reportDataResult(2, resultDescription, null, cppObjectId);
							break;
						}
					}
				};

				App.sActivity.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						// Modes 0 and 1 skip any prompt and decrypt at once on the UI thread.
						if (storedMode == 2)
							startBiometricPrompt(cipher, description, verificationCallback);
						else if (storedMode == 3)
							startDeviceCredentialPrompt(description, verificationCallback);
						else
							verificationCallback.onResult(0, null);
					}
				});
			}
			catch (Exception e)
			{
				getDataComplete(2, e.getLocalizedMessage(), null, cppObjectId);
			}
		}
	}

	@Keep
	public static void beginDeleteData(String name, long cppObjectId)
	{
		// The preference is the marker of existence: without it this reports not found, even if a
		// key store entry of that name remains. The key store entry is removed before the
		// preference.
		SharedPreferences preferences = App.sActivity.getPreferences(Context.MODE_PRIVATE);
		if (preferences.contains(name))
		{
			try
			{
				KeyStore keyStore = loadKeyStore();

				if (keyStore.containsAlias(name))
					keyStore.deleteEntry(name);

				SharedPreferences.Editor editor = preferences.edit();
				editor.remove(name);
				editor.commit();

				deleteDataComplete(0, null, cppObjectId);
				return;
			}
			catch (Exception e)
			{
				deleteDataComplete(2, e.getLocalizedMessage(), cppObjectId);
				return;
			}
		}
		deleteDataComplete(2, Utils.NativeLoadString("IDS_SECURE_STORAGE_DATA_NOT_FOUND"), cppObjectId);
	}

	/**
	 * Receives 0 for success, 1 for cancellation, or 2 for failure with an optional description.
	 */
	public interface VerificationCallback
	{
		void onResult(int result, String resultDescription);
	}

	/**
	 * Implemented in native code. Each receives the cppObjectId that was passed to the begin call.
	 */
	private static native void verificationFinished(int result, String resultDescription, long cppObjectId);
	private static native void putDataComplete(int result, String resultDescription, long cppObjectId);
	private static native void getDataComplete(int result, String resultDescription, String data, long cppObjectId);
	private static native void deleteDataComplete(int result, String resultDescription, long cppObjectId);

	/**
	 * Icon states of FingerprintDialogFragment, used by getTransitionDrawable and animateToState.
	 */
	private static final int STATE_START = 0;
	private static final int STATE_FINGERPRINT = 1;
	private static final int STATE_ERROR = 2;
	private static final int STATE_FINGERPRINT2 = 3;
}
