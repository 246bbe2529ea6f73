package com.ralnoro.mkt.mobile.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Base64;

import com.ralnoro.mkt.mobile.sdk.InternalSingleton;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypted key/value storage: each value is a file under files/sas, encrypted with AES-GCM. The key is derived
 * (PBKDF2) from the tenant ID, the device's ANDROID_ID and a random salt kept in the SDK's preferences;
 * {@link #prepare(Context, String)} derives it, off the UI thread (see SecureStorageTask).
 */
public class SecureStorage {

	private static final String TAG = "SecureStorage";
	private static final String PREFS = "com.ralnoro.mkt.mobile.sdk.SASCollector";
	private static final String PREF_SALT = "secure.storage.salt";
	private static final int IV_LENGTH = 12;

	private static SecureStorage instance;

	private SecretKey key;
	private String keyTenant;

	public static synchronized SecureStorage getInstance() {
		if (instance == null) {
			instance = new SecureStorage();
		}
		return instance;
	}

	/**
	 * Derives the key for a tenant (slow by design).
	 */
	public synchronized void prepare(Context context, String tenantId) throws GeneralSecurityException {
		if (tenantId == null || tenantId.equals(keyTenant)) {
			return;
		}
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		String salt = prefs.getString(PREF_SALT, null);
		if (salt == null) {
			byte[] bytes = new byte[16];
			new SecureRandom().nextBytes(bytes);
			salt = Base64.encodeToString(bytes, Base64.NO_WRAP);
			prefs.edit().putString(PREF_SALT, salt).commit();
		}
		String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		PBEKeySpec spec = new PBEKeySpec((tenantId + ":" + androidId).toCharArray(), Base64.decode(salt, Base64.NO_WRAP), 10000, 256);
		byte[] raw = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
		key = new SecretKeySpec(raw, "AES");
		keyTenant = tenantId;
	}

	public synchronized String readSimple(Context context, String name, String defaultValue) {
		File file = file(context, name);
		if (!file.exists()) {
			return defaultValue;
		}
		try (InputStream in = new FileInputStream(file)) {
			byte[] data = new byte[(int) file.length()];
			int read = 0;
			while (read < data.length) {
				int n = in.read(data, read, data.length - read);
				if (n < 0) {
					break;
				}
				read += n;
			}
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, key(context), new GCMParameterSpec(128, data, 0, IV_LENGTH));
			return new String(cipher.doFinal(data, IV_LENGTH, read - IV_LENGTH), StandardCharsets.UTF_8);
		} catch (IOException | GeneralSecurityException | RuntimeException e) {
			SLog.e(TAG, "Unable to read %s: %s", name, e.getMessage());
			return defaultValue;
		}
	}

	public synchronized void writeSimple(Context context, String name, String value) {
		try {
			byte[] iv = new byte[IV_LENGTH];
			new SecureRandom().nextBytes(iv);
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, key(context), new GCMParameterSpec(128, iv));
			byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
			File file = file(context, name);
			file.getParentFile().mkdirs();
			try (OutputStream out = new FileOutputStream(file)) {
				out.write(iv);
				out.write(encrypted);
			}
		} catch (IOException | GeneralSecurityException | RuntimeException e) {
			SLog.e(TAG, "Unable to write %s: %s", name, e.getMessage());
		}
	}

	public synchronized void removeSimple(Context context, String name) {
		File file = file(context, name);
		if (file.exists() && !file.delete()) {
			SLog.w(TAG, "Unable to remove %s", name);
		}
	}

	private SecretKey key(Context context) throws GeneralSecurityException {
		if (key == null) {
			// not prepared yet (e.g. started by a broadcast before initialize): derive it now
			InternalSingleton singleton = InternalSingleton.get();
			prepare(context, singleton != null ? singleton.getTenantID() : null);
		}
		if (key == null) {
			throw new GeneralSecurityException("No tenant ID for the storage key.");
		}
		return key;
	}

	private File file(Context context, String name) {
		return new File(new File(context.getFilesDir(), "sas"), name);
	}
}
