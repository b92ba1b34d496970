/*
 * Holds process-wide static state (application, package name, handler, activity, preferences,
 * billing key) and offers helpers over it: density scaling, resource-id lookup by name, default
 * SharedPreferences access, market and browser intents, and purchase or restore requests through
 * Billing. initialize must run first, because the resource, preference and kryp/dkryp helpers read
 * application and packageName. postRunnable and the restore dialog also need handler and activity
 * to be set beforehand, which nothing in this class does. kryp and dkryp reversibly obscure a
 * string by XOR-ing its bytes with a per-device id and wrapping the result as Base64 text, so
 * decoding needs the same device id.
 */
package com.jalreto.unity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.jalreto.lib.InAppBilling.Billing;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.UUID;

public final class Unity {
	protected static String packageName;
	protected static Handler handler;
	protected static MagmaActivity activity;
	protected static MagmaApplication application;
	protected static String InAppPublicKey;
	protected static SharedPreferences preferences;

	/**
	 * Converts density-independent pixels to pixels using the density captured in initialize, e.g.
	 * 10 dp at density 1.5 gives 15; the check only skips the multiply when density is exactly 1.
	 */
	public static final float dpi(final float dp) {
		if (MagmaApplication.density != 1)
			return (dp * MagmaApplication.density);
		else
			return dp;
	}

	/**
	 * Resets the ad list, ad index and THROWERROR flag, then records display density before
	 * reading package metadata. Debug.debug is overwritten from the manifest's debuggable flag, so
	 * the entry log uses whatever value it held before. If the package lookup or metadata read
	 * throws, the stack trace is printed and InAppPublicKey is left unchanged.
	 */
	public static final void initialize(MagmaApplication a) {
		if (Debug.debug)
			Debug.v("Unity.initialize");
		application = a;
		MagmaApplication.adsIndex = 0;
		MagmaApplication.ads = new ArrayList<>();
		MagmaApplication.THROWERROR = false;
		WindowManager wm = (WindowManager) a
				.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		MagmaApplication.density = metrics.density;
		ApplicationInfo info;
		try {
			packageName = a.getPackageName();
			PackageManager pm = a.getPackageManager();
			info = pm.getApplicationInfo(packageName,
					PackageManager.GET_META_DATA);
			Debug.debug = (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
			InAppPublicKey = info.metaData.getString("INAPP_PUBLICKEY");
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (Debug.debug)
			Debug.v("PackageName : " + packageName);
	}

	/**
	 * Loads the nested generated resource class, e.g. className "drawable" gives packageName +
	 * ".R$drawable"; returns null when the class is not found, logging only in debug.
	 */
	public static final Class<?> getRClass(final String className) {
		Class<?> theClass = null;

		try {
			theClass = Class.forName(packageName + ".R$" + className);
		} catch (Exception e) {
			if (Debug.debug)
				Debug.v(e.toString());
		}
		return theClass;
	}

	/**
	 * Looks up a string resource id by name in this package; 0 means not found, and any exception
	 * also yields 0. The drawable, layout and id lookups below follow the same pattern with a
	 * different resource type.
	 */
	public static final int getRString(final String code) {
		int number = 0;
		try {

			number = application.getResources().getIdentifier(code, "string",
					packageName);
		} catch (Exception e) {
			if (Debug.debug)
				Debug.v(e.toString());
		}
		return number;
	}

	public static final int getRDrawable(final String code) {
		int number = 0;
		try {
			number = application.getResources().getIdentifier(code,
					"drawable", packageName);
		} catch (Exception e) {
			if (Debug.debug)
				Debug.v(e.toString());
		}
		return number;
	}

	public static final int getRLayout(final String code) {
		int number = 0;
		try {
			number = application.getResources().getIdentifier(code, "layout",
					packageName);
		} catch (Exception e) {
			if (Debug.debug)
				Debug.v(e.toString());
		}
		return number;
	}

	public static final int getRId(final String code) {
		int number = 0;
		try {
			number = application.getResources().getIdentifier(code, "id",
					packageName);
		} catch (Exception e) {
			if (Debug.debug)
				Debug.v(e.toString());
		}
		return number;
	}

	public static final String getResString(final int res) {
		return application.getString(res);
	}

	public static final String[] getResStringArray(final int res) {
		return application.getResources().getStringArray(res);
	}

	/**
	 * Lazily caches the default preferences on first call, so application must already be set by
	 * initialize.
	 */
	public static final SharedPreferences getPreferences() {
		if (preferences == null) {
			preferences = PreferenceManager.getDefaultSharedPreferences(application);
		}
		return preferences;
	}

	public static final boolean postRunnable(Runnable r) {
		return handler.post(r);
	}

	public static final boolean getPrefBoolean(String key, boolean defValue) {
		return getPreferences().getBoolean(key, defValue);
	}

	public static final int getPrefInt(String key, int defValue) {
		return getPreferences().getInt(key, defValue);
	}

	public static final long getPrefLong(String key, long defValue) {
		return getPreferences().getLong(key, defValue);
	}

	public static final float getPrefFloat(String key, float defValue) {
		return getPreferences().getFloat(key, defValue);
	}

	/**
	 * Each setter writes one key and commits synchronously, so the value is persisted when the
	 * call returns.
	 */
	public static final void setPrefBoolean(String key, boolean value) {
		SharedPreferences.Editor ed = getPreferences().edit();
		ed.putBoolean(key, value);
		ed.commit();
	}

	public static final void setPrefInt(String key, int value) {
		SharedPreferences.Editor ed = getPreferences().edit();
		ed.putInt(key, value);
		ed.commit();
	}

	public static final void setPrefFloat(String key, float value) {
		SharedPreferences.Editor ed = getPreferences().edit();
		ed.putFloat(key, value);
		ed.commit();
	}

	public static final void setPrefLong(String key, long value) {
		SharedPreferences.Editor ed = getPreferences().edit();
		ed.putLong(key, value);
		ed.commit();
	}

	/**
	 * Opens this package's page through the market: scheme; if starting the activity throws, for
	 * example when nothing handles the intent, textID is shown as a short toast instead.
	 */
	public static final void showMarketUpdate(Context context, int textID) {
		try {
			context.startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("market://details?id="
							+ context.getPackageName())));
		} catch (Exception e) {
			Toast.makeText(context, textID, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Failures propagate wrapped in a RuntimeException only when THROWERROR is set, which
	 * initialize clears; otherwise they are just printed.
	 */
	public static final void showBrowser(final Context context, final String url) {
		if (Debug.debug)
			Debug.v("Unity.showBrowser");
		try {
			context.startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse(url)));
		} catch (Exception e) {
			if (MagmaApplication.THROWERROR)
				throw new RuntimeException(e);
			else
				e.printStackTrace();
		}
	}

	/**
	 * Delegates to FeatureWrapper11 only on API 11 (HONEYCOMB) or later, so older versions never
	 * reach that call.
	 */
	public static final void setLayerTypeSofware(final View v) {
		if (Integer.valueOf(Build.VERSION.SDK) >= Build.VERSION_CODES.HONEYCOMB) {
			FeatureWrapper11.setLayerTypeSofware(v);
		}
	}

	/**
	 * Order matters: XOR with the device id, then Base64. dkryp reverses this as Base64 decode
	 * followed by the same XOR, since XOR with the same key restores the original bytes.
	 */
	public static final String kryp(final String str) {
		return base64Encode(XorEncrypt(str, getDeviceID(application)));
	}

	public static final String dkryp(final String str) {
		return XorDecrypt(base64Decode(str), getDeviceID(application));
	}

	/**
	 * Base64 alphabet indexed by a 6-bit value from 0 to 63.
	 */
	private static final char[] charTab = {
			'A',
			'B',
			'C',
			'D',
			'E',
			'F',
			'G',
			'H',
			'I',
			'J',
			'K',
			'L',
			'M',
			'N',
			'O',
			'P',
			'Q',
			'R',
			'S',
			'T',
			'U',
			'V',
			'W',
			'X',
			'Y',
			'Z',
			'a',
			'b',
			'c',
			'd',
			'e',
			'f',
			'g',
			'h',
			'i',
			'j',
			'k',
			'l',
			'm',
			'n',
			'o',
			'p',
			'q',
			'r',
			's',
			't',
			'u',
			'v',
			'w',
			'x',
			'y',
			'z',
			'0',
			'1',
			'2',
			'3',
			'4',
			'5',
			'6',
			'7',
			'8',
			'9',
			'+',
			'/',
	};

	/**
	 * XORs each byte of text, taken in the platform default charset, with the key bytes, cycling
	 * the key: with a 3-byte key, the fourth byte uses key byte 0 again.
	 */
	private static final byte[] XorEncrypt(final String text, final String key) {
		int c = 0;
		byte message[] = text.getBytes();
		byte keyByte[] = key.getBytes();
		for (int i = 0; i < message.length; i++) {
			message[i] = (byte) (message[i] ^ keyByte[c]);
			c = (c + 1) % keyByte.length;
		}
		return message;
	}

	/**
	 * Applies the same cyclic XOR in place to the given array, then builds a String with the
	 * default charset.
	 */
	private static final String XorDecrypt(final byte message[],
			final String key) {
		int c = 0;
		byte keyByte[] = key.getBytes();
		for (int i = 0; i < message.length; i++) {
			message[i] = (byte) (message[i] ^ keyByte[c]);
			c = (c + 1) % keyByte.length;
		}
		return new String(message);
	}

	/**
	 * Encodes each full 3-byte group into four 6-bit indices, then pads one or two leftover bytes
	 * with "=". For 5 bytes, eLen is 3, one group is written, then i equals length-2, so two bytes
	 * give three chars plus "=", eight chars in total.
	 */
	private static final String base64Encode(final byte[] aBuff) {
		StringBuffer sb = new StringBuffer(aBuff.length * 3 / 2);
		int eLen = (aBuff.length / 3) * 3;
		int b1, b2, b3, d1, d2, d3, d4, i;
		int idx = 0;

		for (i = 0; i < eLen; i += 3) {
			b1 = aBuff[i] & 0xff;
			b2 = aBuff[i + 1] & 0xff;
			b3 = aBuff[i + 2] & 0xff;

			d1 = b1 >>> 2;
			d2 = ((b1 & 3) << 4) | (b2 >>> 4);
			d3 = ((b2 & 0xf) << 2) | (b3 >>> 6);
			d4 = b3 & 0x3f;

			sb.append(charTab[d1]);
			sb.append(charTab[d2]);
			sb.append(charTab[d3]);
			sb.append(charTab[d4]);

			// line break after every 15 groups
			if (++idx >= 15) {
				idx = 0;
				sb.append("\r\n");
			}
		}

		// After the loop i equals eLen; these branches cover a remainder of 2 or 1 byte, and a
		// remainder of 0 adds nothing.
		if (i == aBuff.length - 2) {
			b1 = aBuff[i] & 0xff;
			b2 = aBuff[i + 1] & 0xff;
			d1 = b1 >>> 2;
			d2 = ((b1 & 3) << 4) | (b2 >>> 4);
			d3 = (b2 & 0xf) << 2;
			sb.append(charTab[d1]);
			sb.append(charTab[d2]);
			sb.append(charTab[d3]);
			sb.append("=");
		} else if (i == aBuff.length - 1) {
			b1 = aBuff[i] & 0xff;
			d1 = b1 >>> 2;
			d2 = (b1 & 3) << 4;
			sb.append(charTab[d1]);
			sb.append(charTab[d2]);
			sb.append("==");
		}

		return sb.toString();
	}

	/**
	 * Skips any char at or below ' ', which includes the CRLF the encoder inserts, then reads four
	 * chars into a 24-bit value and writes up to three bytes. A '=' in the third or fourth slot
	 * stops after one or two bytes; decode maps '=' to 0, so it adds nothing to tri.
	 */
	private static final byte[] base64Decode(final String s) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		int i = 0;
		int len = s.length();

		while (true) {
			while (i < len && s.charAt(i) <= ' ')
				i++;

			if (i == len)
				break;

			int tri = (decode(s.charAt(i)) << 18)
					+ (decode(s.charAt(i + 1)) << 12)
					+ (decode(s.charAt(i + 2)) << 6)
					+ (decode(s.charAt(i + 3)));

			bos.write((tri >> 16) & 255);
			if (s.charAt(i + 2) == '=')
				break;
			bos.write((tri >> 8) & 255);
			if (s.charAt(i + 3) == '=')
				break;
			bos.write(tri & 255);

			i += 4;
		}
		return bos.toByteArray();
	}

	/**
	 * Maps a Base64 char to its 6-bit value, e.g. 'a' gives 26 and '0' gives 52; any other char,
	 * including '=', yields 0.
	 */
	private static final int decode(char c) {
		int result = 0;
		if (c >= 'A' && c <= 'Z')
			return c - 'A';
		if (c >= 'a' && c <= 'z')
			return c - 'a' + 26;
		if (c >= '0' && c <= '9')
			return c - '0' + 26 + 26;
		switch (c) {
			case '+':
				result = 62;
				break;
			case '/':
				result = 63;
				break;
		}
		return result;
	}

	/**
	 * Reads the ANDROID_ID setting. For null or one of the listed values, a previously stored
	 * DIDBIS preference is reused, or else a new id is made from a prefix plus a random UUID and
	 * saved, so later calls return the same key. Any exception returns an empty string.
	 */
	private static final String getDeviceID(Context context) {
		String did = "";
		try {
			did = android.provider.Settings.System.getString(
					context.getContentResolver(),
					android.provider.Settings.Secure.ANDROID_ID);

			// missing or non-unique ids fall back to a stored random id
			if (did == null) {
				did = getDIDPref(context);
				if (did.equals("") || did == null) {
					did = "emulator/" + UUID.randomUUID().toString();
					setDIDPref(context, did);
				}
			} else if (did.toLowerCase().equals("9774d56d682e549c")) {
				did = getDIDPref(context);
				if (did.equals("") || did == null) {
					did = "9774d56d682e549c" + "/"
							+ UUID.randomUUID().toString();
					setDIDPref(context, did);
				}
			} else if (did.toLowerCase().equals("575c2ef207c21d5b")) {
				did = getDIDPref(context);
				if (did.equals("") || did == null) {
					did = "575c2ef207c21d5b" + "/"
							+ UUID.randomUUID().toString();
					setDIDPref(context, did);
				}
			} else if (did.toLowerCase().equals("22a000002457bbd5")) {
				did = getDIDPref(context);
				if (did.equals("") || did == null) {
					did = "22a000002457bbd5" + "/"
							+ UUID.randomUUID().toString();
					setDIDPref(context, did);
				}
			} else if (did.toLowerCase().equals("200146e3ff6bd264")) {
				did = getDIDPref(context);
				if (did.equals("") || did == null) {
					did = "200146e3ff6bd264" + "/"
							+ UUID.randomUUID().toString();
					setDIDPref(context, did);
				}
			} else if (did.toLowerCase().equals("emulator")) {
				did = getDIDPref(context);
				if (did.equals("") || did == null) {
					did = "Emulator/" + UUID.randomUUID().toString();
					setDIDPref(context, did);
				}
			}
		} catch (Exception e) {
			did = "";
			e.printStackTrace();
		}
		return did;
	}

	/**
	 * Returns "" when no id has been stored yet, which getDeviceID treats as the cue to generate
	 * one.
	 */
	private static final String getDIDPref(Context context) {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(context);
		return settings.getString("DIDBIS", "");
	}

	private static final void setDIDPref(Context context, String did) {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("DIDBIS", did);
		editor.commit();
	}


	/**
	 * Sets the restore flag in the default preferences before asking Billing to start the
	 * purchase; the preferences are reached through activity, so activity must be set.
	 */
	public static final void OpenInApp(final String productID) {
		if (Debug.debug)
			Debug.v("Unity.OpenInApp." + productID);
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(activity);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("restore", true);
		editor.commit();
		Billing.requestPurchase(productID);
	}

	/**
	 * Starts a restore directly with no confirmation; restorePurchaseDialog puts the same call
	 * behind a dialog.
	 */
	public static final void OpenRestoreInApp() {
		if (Debug.debug)
			Debug.v("Unity.OpenRestoreInApp");
		Billing.requestRestoreTransactions();
	}

	/**
	 * Does nothing when activity is null; otherwise builds and shows the dialog from a runnable
	 * posted to handler. Only the positive button requests a restore, and cancel just logs in
	 * debug.
	 */
	public static final void restorePurchaseDialog() {
		final String dialogMessage = "Click restore to restore your purchases or cancel";
		final String dialogTitle = "Restore Purchase";
		final String dialogYes = "Restore";
		final String dialogNo = "Cancel";

		if (Debug.debug)
			Debug.v("Unity.restorePurchaseDialog");
		if (activity != null)
			postRunnable(new Runnable() {
				@Override
				public void run() {
					AlertDialog.Builder ad = new AlertDialog.Builder(activity);
					ad.setCancelable(true);
					ad.setTitle(dialogTitle);
					ad.setMessage(dialogMessage);
					ad.setIcon(android.R.drawable.ic_dialog_alert);

					ad.setPositiveButton(dialogYes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									if (Debug.debug)
										Debug.v("Unity.restorePurchaseDialog.PositiveButton");
									Billing.requestRestoreTransactions();
								}
							});

					ad.setNegativeButton(dialogNo,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									if(Debug.debug)
										Debug.v("Unity.restorePurchaseDialog.NegativeButton");
								}
							});
					ad.show();
				}
			});
	}
}
