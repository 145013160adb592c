package br.com.brivaro.service;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import br.com.brivaro.utils.Session;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Implementa funciones auxiliares para comunicar con el servidor por medio del getJsonFromUrl
 */
public class MainService {
	/**
	 * The session's server value picks the base URL: "1" selects the first, and any other value
	 * selects the second.
	 */
	public static String URL_SERVIDOR_1 = "http://www.audit-server-1.example/";
	public static String URL_SERVIDOR_2 = "http://www.audit-server-2.example/";

	private String token; 

	/**
	 * Montar a url de get para o servidor configurado na sessao
	 * @param context
	 * @return URL de web get
	 */
	public static String getURLWebGet(Context context) {
		final String servidor = Session.getServidor(context);
		// Session.getServidor must not return null, since equals is called on it.
		return (servidor.equals("1")) ? URL_SERVIDOR_1 + "app/webget4.php" : URL_SERVIDOR_2 + "app/webget4.php";
	}
	
	/**
	 * Montar a url de set para o servidor configurado na sessao
	 * @param context
	 * @return URL de web set
	 */
	public static String getURLWebSet(Context context) {
		final String servidor = Session.getServidor(context);
		return (servidor.equals("1")) ? URL_SERVIDOR_1 + "app/webset.php" : URL_SERVIDOR_2 + "app/webset.php";
	}

	/**
	 * Montar a url de foto set para o servidor configurado na sessao
	 * @param context
	 * @return URL de web photo set
	 */
	public static String getURLWebPhotSet(Context context) {
		final String servidor = Session.getServidor(context);
		return (servidor.equals("1")) ? URL_SERVIDOR_1 + "app/webphotset.php" : URL_SERVIDOR_2 + "app/webphotset.php";
	}
	
	/**
	 * Montar a url de atualizar lojas
	 * @param context
	 * @return URL de web get lojas
	 */
	public static String getURLUpdateShops(Context context) {
		final String servidor = Session.getServidor(context);
		return (servidor.equals("1")) ? URL_SERVIDOR_1 + "app/webget-lojas.php" : URL_SERVIDOR_2 + "app/webget-lojas.php";
	}
	
	/**
	 * Ler os dados de uma url e converte em json
	 * @param urlServico com os dados 
	 * @return JSON
	*/
	public JSONObject getJsonFromUrl(String urlServico, List<NameValuePair> formparams) {
		// Sends a UTF-8 form POST and returns the parsed JSON, or null on any failure.
		try {
			final HttpClient httpclient = new DefaultHttpClient();

			final HttpPost request = new HttpPost(urlServico);

			if(token != null){
				if(formparams == null){
					formparams = new ArrayList<NameValuePair>();
				}
				// The token is added to the caller's own list. Reusing one list across calls adds
				// one more "token" pair each time.
				formparams.add(new BasicNameValuePair("token", token));
			}
			
			if (formparams != null) {
				final UrlEncodedFormEntity entity = new UrlEncodedFormEntity(formparams, "UTF-8");
				request.setEntity(entity); 
			}
			
			ResponseHandler<String> responseHandler = new BasicResponseHandler();
			
			// When execute throws, the body stays "". BasicResponseHandler throws for any status
			// of 300 or more. Parsing "" then throws, so the method returns null.
			String responseBody = "";
			try {
				responseBody = httpclient.execute(request, responseHandler);
				Log.i("DEBUGSERVICE", "RESPONSE IMAGE " + urlServico + ": " + responseBody);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			JSONObject json;
			// A new client is made per call, and its connections are shut down after each request.
			httpclient.getConnectionManager().shutdown();
			
			// A resposta {"erro":1} vira um objeto com a chave "error"
			if (responseBody.equals("{\"erro\":1}")) {
				json = new JSONObject();
				json.put("error", 1);
			} else {
				json = new JSONObject(responseBody);
			}
			return json;
		} catch (Exception e) {
			e.printStackTrace();
			try {
				return null;
			} catch (Exception e2) {
				e2.printStackTrace();
			}
			return null;
		}

	}
	
	/**
	 * Ler os dados de uma url e converte em json
	 * @param urlServico com os dados 
	 * @return JSON
	*/
	public JSONObject getJsonFromUrl(String urlServico, List<NameValuePair> formparams, Bitmap file) {
		try {
			// A null bitmap falls back to the plain form POST.
			if (file == null) {
				return getJsonFromUrl(urlServico, formparams);
			}else{
				 ByteArrayOutputStream bos = new ByteArrayOutputStream();
			     // The bitmap is sent as JPEG at quality 75, in a part named "file" with file name
			     // "file.jpg".
			     file.compress(Bitmap.CompressFormat.JPEG, 75, bos);
			     byte[] data = bos.toByteArray();
			     ByteArrayBody bab = new ByteArrayBody(data, "file.jpg");
			     
			     final HttpClient httpclient = new DefaultHttpClient();

					final HttpPost request = new HttpPost(urlServico);

					if(token != null){
						if(formparams == null){
							formparams = new ArrayList<NameValuePair>();
						}
						formparams.add(new BasicNameValuePair("token", token));
					}
			          
					 MultipartEntity multiPartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
					
					 multiPartEntity.addPart("file", bab);
					// formparams must be non-null here, unless a token was set above. Pairs with a
					// null name or value are left out.
					for (NameValuePair nameValuePair : formparams) {
						if (nameValuePair.getName() != null && nameValuePair.getValue() != null) {
							multiPartEntity.addPart(nameValuePair.getName(), new StringBody(nameValuePair.getValue()));
						}
					}
					
					request.setEntity(multiPartEntity);
					
					ResponseHandler<String> responseHandler = new BasicResponseHandler();
					
					String responseBody = "";
					try {
						responseBody = httpclient.execute(request, responseHandler);
					} catch (ClientProtocolException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}

					httpclient.getConnectionManager().shutdown();
					
					// No {"erro":1} mapping is done here. An empty body makes this throw, so null
					// is returned.
					return new JSONObject(responseBody);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			try {
				return null;
			} catch (Exception e2) {
				e2.printStackTrace();
			}
			return null;
		}

	}
	
	/**
	 * Ler os dados de uma url e converte em json
	 * @param urlServico com os dados 
	 * @return JSON
	*/
	public JSONObject getJsonFromUrl(String urlServico, List<NameValuePair> formparams, File file) {
		try {
			if (file == null) {
				return getJsonFromUrl(urlServico, formparams);
			}else{
			     final HttpClient httpclient = new DefaultHttpClient();

				final HttpPost request = new HttpPost(urlServico);

				if(token != null){
					if(formparams == null){
						formparams = new ArrayList<NameValuePair>();
					}
					formparams.add(new BasicNameValuePair("token", token));
				}
			          
				MultipartEntity multiPartEntity = new MultipartEntity();
				
				// The file is sent in a part named "img", in the default multipart mode.
				multiPartEntity.addPart("img", new FileBody(file));
				for (NameValuePair nameValuePair : formparams) {
					if (nameValuePair.getName() != null && nameValuePair.getValue() != null) {
						multiPartEntity.addPart(nameValuePair.getName(), new StringBody(nameValuePair.getValue()));
					}
				}
					
				request.setEntity(multiPartEntity);
					
				ResponseHandler<String> responseHandler = new BasicResponseHandler();
					
				String responseBody = "";
				try {
					responseBody = httpclient.execute(request, responseHandler);
					Log.i("DEBUGSERVICE", "RESPONSE IMAGE " + urlServico + ": " + responseBody);
				}catch (ClientProtocolException e) {
					Log.i("DEBUGSERVICE", "RESPONSE IMAGE " + e.getMessage());
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}

				httpclient.getConnectionManager().shutdown();
				
				return new JSONObject(responseBody);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			try {
				return null;
			} catch (Exception e2) {
				e2.printStackTrace();
			}
			return null;
		}

	}


	/**
	 * Configurar o token do usuario
	 * @param token chave de acesso
	 */
	public void setToken(String token) {
		// Once set, every request from this instance carries a "token" form field.
		this.token = token;
	}

	/**
	 * @return token chave de acesso
	 */
	public String getToken(){
		return  this.token;
	}
}
