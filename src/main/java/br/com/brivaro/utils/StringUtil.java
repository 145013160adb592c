package br.com.brivaro.utils;

import android.os.Environment;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class StringUtil {

	/**
	 * @return md5 do texto em 32 digitos hexadecimais
	 */
	public static String md5(String text) {
		try {
			// getBytes uses the platform's default charset.
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes());
			// The positive BigInteger drops leading zero bytes, and %032x pads them back. For
			// example, a digest starting 0x0f gives "0f...".
			return String.format("%032x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException e) {
			// MD5 must exist on every Java platform.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * @return a data como o servidor espera, ou null quando nao ha data
	 */
	public static String dateTimeFormated(Date date) {
		// A new SimpleDateFormat per call, because the class is not thread-safe. Uses the device
		// time zone.
		return date == null ? null : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
	}

	public static String dateTimeFormatedToView(Date date) {
		// Unlike dateTimeFormated, a null date throws.
		return new SimpleDateFormat("dd/MM/yyyy HH:mm").format(date);
	}

	/**
	 * @return o caminho da foto, a sua copia em .checklist_gerp/backups/evaluationId, ou "" quando
	 *         nenhuma das duas existe
	 */
	public static String getFilePath(String path, Integer evaluationId) {
		if (path != null && new File(path).exists()) {
			return path;
		}
		if (path != null) {
			// Same file name, under the folder of the evaluation.
			File backup = new File(Environment.getExternalStorageDirectory() + "/.checklist_gerp/backups/"
					+ evaluationId + "/" + new File(path).getName());
			if (backup.exists()) {
				return backup.getPath();
			}
		}
		return "";
	}
}
