package br.com.brivaro.utils;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dados do usuario logado, o servidor escolhido e a mensagem pendente, guardados em
 * SharedPreferences.
 */
public class Session {
	/**
	 * Version string of the app.
	 */
	public static final String VERSION = "2.1";

	private static final String KEY_USER = "KEY_USER";
	private static final String KEY_APP = "KEY_APP";

	private static SharedPreferences preferences(String prefs, Context ctx) {
		return ctx.getSharedPreferences(prefs, Context.MODE_PRIVATE);
	}

	/**
	 * @return o valor guardado, ou "" quando nao existe
	 */
	public static String getString(String prefs, String key, Context ctx) {
		// Callers must test for "" instead of null.
		return preferences(prefs, ctx).getString(key, "");
	}

	/**
	 * Guarda o usuario da resposta do login: id, nome, token e empresa.
	 */
	public static void auth(JSONObject json, Context ctx) throws JSONException {
		// Throws JSONException when a field is missing. A missing id_empresa throws after the user
		// data is already saved.
		JSONObject usuario = json.getJSONObject("usuario");
		preferences(KEY_USER, ctx).edit()
				.putString("KEY_USER_ID", usuario.getString("id"))
				.putString("KEY_USER_NAME", usuario.getString("nome"))
				.putString("KEY_TOKEN", usuario.getString("token"))
				.apply();
		preferences("KEY_ENTERPRISE", ctx).edit()
				.putString("KEY_ENTERPRISE_ID", usuario.getString("id_empresa")).apply();
	}

	public static String getId(Context ctx) {
		return getString(KEY_USER, "KEY_USER_ID", ctx);
	}

	/**
	 * @return o token do usuario, ou null depois do logoff
	 */
	public static String getAccessToken(Context ctx) {
		// Defaults to null so that a missing token differs from an empty one.
		return preferences(KEY_USER, ctx).getString("KEY_TOKEN", null);
	}

	public static void setToken(String token, Context ctx) {
		preferences(KEY_USER, ctx).edit().putString("KEY_TOKEN", token).apply();
	}

	public static void clearToken(Context ctx) {
		preferences(KEY_USER, ctx).edit().remove("KEY_TOKEN").apply();
	}

	/**
	 * @return "1" ou "2"; o servidor 1 quando nenhum foi escolhido
	 */
	public static String getServidor(Context ctx) {
		// Server "1" when nothing was chosen.
		return preferences(KEY_APP, ctx).getString("KEY_SERVIDOR", "1");
	}

	public static void setServidor(String servidor, Context ctx) {
		preferences(KEY_APP, ctx).edit().putString("KEY_SERVIDOR", servidor).apply();
	}

	public static void setFlash(Context ctx, String message) {
		preferences(KEY_APP, ctx).edit().putString("KEY_FLASH", message).apply();
	}

	/**
	 * Entrega a mensagem pendente uma unica vez.
	 */
	public static String getFlash(Context ctx) {
		String message = preferences(KEY_APP, ctx).getString("KEY_FLASH", null);
		// Removed on read, so each message is returned once and later calls get null.
		preferences(KEY_APP, ctx).edit().remove("KEY_FLASH").apply();
		return message;
	}
}
