package br.com.brivaro.service;

import android.content.Context;

import br.com.brivaro.model.Category;
import br.com.brivaro.model.Item;
import br.com.brivaro.model.LogChecklist;
import br.com.brivaro.model.Shop;
import br.com.brivaro.model.ShopVersion;
import br.com.brivaro.orm.DBHelper;
import br.com.brivaro.utils.Session;
import br.com.brivaro.utils.StringUtil;

import com.google.gson.Gson;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.acra.ACRA;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Talks to the server for login, log upload and shop sync, and stores the returned data through
 * the shared DBHelper.
 */
public class AuthService extends MainService {

	private DBHelper helper;
	private Context context;

	public AuthService(Context ctx) {
		// OpenHelperManager returns the process-wide helper, so this service shares its connection
		// and DAO cache with other users of DBHelper.
		helper = OpenHelperManager.getHelper(ctx, DBHelper.class);
		this.context = ctx;
	}

	/**
	 * Off-line. Sempre informa que ha uma nova versao.
	 */
	public boolean hasNewVersion() {
		return true;
	}

	/**
	 * Off-line
	 */
	public void updateVersion() {
	}

	/**
	 * On-Line
	 */
	public void sendLog(List<LogChecklist> list){
        // The whole list goes out as one JSON string in the "json" form field.
        Gson gson = new Gson();
        String jsonLog = gson.toJson(list);
        
        List<NameValuePair> formparams = new ArrayList<NameValuePair>();
        formparams.add(new BasicNameValuePair("id", Session.getId(context)));
        formparams.add(new BasicNameValuePair("token", Session.getAccessToken(context)));
        formparams.add(new BasicNameValuePair("json", jsonLog));
        
        getJsonFromUrl("http://collector.example/checklist/log.php?version="+ Session.VERSION, formparams);
        
        // Added after the first request, so only the second request carries "version" as a form
        // field.
        formparams.add(new BasicNameValuePair("version", Session.VERSION));
       
        JSONObject jsonObj = getJsonFromUrl("http://audit-app.example/app/webset-log.php?version="+ Session.VERSION, formparams);
        if (jsonObj != null) {
        	try {
        		// Rows are deleted only when the server answers finalizado = 1; otherwise they
        		// stay and can be sent again later.
        		if (jsonObj.has("finalizado") && jsonObj.getInt("finalizado") == 1) {
        			helper.getLogDao().delete(list);
        		}
			} catch (Exception e) {
				// Errors are reported silently, so a failed upload never reaches the caller.
				ACRA.getErrorReporter().handleSilentException(e); //ENVIAR ERRO PARA O ACRA REPORTAR
				e.printStackTrace();
			}
        }	
	}
	
	/**
	 * ON-LINE 
	 * 
	 * @throws SQLException
	 * @throws Exception
	 */
	public Boolean login(String user, String password, Context ctx) throws SQLException, Exception {
		Boolean result = true;

		// Null and empty credentials are rejected before any request is made.
		if (user == null || password == null || user.equals("") || password.equals("")) {
			throw new Exception("Falha ao efetuar Login: Preencha usuário e senha.");
		}

		List<NameValuePair> formparams = new ArrayList<NameValuePair>();
		formparams.add(new BasicNameValuePair("login", user));
		// The server receives the MD5 hex of the password under "senha", never the plain text.
		String senha = StringUtil.md5(password);
		formparams.add(new BasicNameValuePair("senha", senha));

		JSONObject jsonObj = getJsonFromUrl(MainService.getURLWebGet(ctx), formparams);

		// Any non-null "error" in the reply makes login return false without touching local data.
		if (jsonObj.isNull("error")) { // verifica se ocorreu algum erro na
										// chamada do servidor
			if (helper.getShopDao().countOf() == 0) { // NÃO TEMOS DADOS DE LOJA
				// NÃO TEMOS DADOS DE LOJA - EFETUA A CARGA DE DADOS
				// Autentica o usuario
				try {
					// No shops stored locally is treated as a first login: authenticate, then load
					// the full data set.
					Session.auth(jsonObj, ctx);
				} catch (Exception e) {
					throw new Exception("Falha ao efetuar Login: " + e.getMessage());
				}
				// Atualiza as informações
				try {
					updateInfo(jsonObj, ctx);
				} catch (Exception e) {
					throw new Exception("Falha ao sincronizar dados: " + e.getMessage());
				}
			} else { // TEMOS DADOS DE LOJAS, PRECISA VALIDAR O USUARIO

				// Same user id as the stored session: only the token is refreshed and local data
				// is kept.
				if (Session.getString("KEY_USER", "KEY_USER_ID", ctx).equals(jsonObj.getJSONObject("usuario").getString("id"))) { // mesmo
																																// usuário
					// APENAS ATUALIZA O TOKEN
					if (Session.getString("KEY_USER", "KEY_USER_ID", ctx).equals(jsonObj.getJSONObject("usuario").getString("id"))) { // mesmo
																																	// usuario
						Session.setToken(jsonObj.getJSONObject("usuario").getString("token"), ctx);
					}

				} else { // NÃO É O MESMO USUÁRIO! RECRIA AS TABELAS
					// recria as tabelas
					helper.recreate();
					// Autentica o ususario
					try {
						// A different user logged in; recreate() has already emptied every table
						// before this user's data is loaded.
						Session.auth(jsonObj, ctx);
					} catch (Exception e) {
						throw new Exception("Falha ao efetuar Login: " + e.getMessage());
					}
					// Atualizao as informações
					try {
						updateInfo(jsonObj, ctx);
					} catch (Exception e) {
						throw new Exception("Falha ao sincronizar dados: " + e.getMessage());
					}
				}
			}

		} else { // Trata erro de login do servidor
			result = false;
		}
		return result;
	}

	/**
	 * ON-LINE
	 */
	public Boolean updateShops() {
		// Returns true only when the whole reply was parsed; a null reply, a server error or any
		// exception gives false.
		Boolean result = false;

		// carregando as versões presentes no sistema do usuario
		List<NameValuePair> formparams = new ArrayList<NameValuePair>();
		formparams.add(new BasicNameValuePair("idUsuario", Session.getId(context)));
		formparams.add(new BasicNameValuePair("token", Session.getAccessToken(context)));

		JSONObject jsonObj = getJsonFromUrl(MainService.getURLUpdateShops(context), formparams);
		if (jsonObj != null && jsonObj.isNull("error")) { // verifica se ocorreu algum erro na
										// chamada do servidor
			// Atualizao dados
			try {
				updateShops(jsonObj.getJSONArray("versao"));
				result = true;
			} catch (Exception e) {
				ACRA.getErrorReporter().handleSilentException(e); //ENVIAR ERRO PARA O ACRA REPORTAR
				e.printStackTrace();
			}
		}
		return result;
	}
	
	/**
	 * Metodo utilizado para importar as variaveis de lojas e suas conexoes.
	 * 
	 * @throws SQLException
	 * @throws JSONException
	 */
	private void updateShops(JSONArray jsonLojasVersoes) throws SQLException, JSONException {

		if (jsonLojasVersoes.length() > 0) {
			for (int i = 0; i < jsonLojasVersoes.length(); i++) {
				// REGISTRANDO A VERSÃO E LIGANDO COM AS LOJAS NA TABELA
				// shop_version
				JSONObject shopVersion = jsonLojasVersoes.getJSONObject(i);
				int versionID = shopVersion.getInt("id");

				// APAGA AS LOJAS JÁ REGISTRADAS PARA ESTA VERSÃO
				List<ShopVersion> shopVersionObjs = helper.getShopVersionDao().queryForEq("versionId", versionID);
				helper.getShopVersionDao().delete(shopVersionObjs);

				// REGISTRANDO AS LOJAS DE UMA VERSÃO
				try {
					JSONArray shops = shopVersion.getJSONArray("loja");
					if (shops.length() > 0) {
						for (int j = 0; j < shops.length(); j++) {
							int lojaID = shops.getJSONObject(j).getInt("id");
							String lojaNome = shops.getJSONObject(j).getString("nome");
							String lojaLatitude = shops.getJSONObject(j).getString("latitude");
							String lojaLongitude = shops.getJSONObject(j).getString("longitude");

							// Registra ou atualiza a loja na tabela shop
							Shop shopObj = new Shop();
							// New shops are created; existing ones get the new name, and completed
							// is reset to false in both cases.
							if (!helper.getShopDao().idExists(lojaID)) {
								// Se a loja nao existir cria
								shopObj.setId(lojaID);
								shopObj.setName(lojaNome);
								shopObj.setCompleted(false); // LOJA

								helper.getShopDao().create(shopObj);
							} else {
								// Caso a loja exista, atualiza
								shopObj = helper.getShopDao().queryForId(lojaID);
								shopObj.setName(lojaNome);								
								shopObj.setCompleted(false); // LOJA	
								shopObj.update(context);
							}

							// Registra a versao desta loja
							ShopVersion shopVersionObj = new ShopVersion();
							shopVersionObj.setShopId(lojaID);
							shopVersionObj.setVersionId(versionID);
							shopVersionObj.setName(lojaNome);
							shopVersionObj.setCompleted(false); // LOJA

							// An unparsable coordinate leaves latitude or longitude at the
							// ShopVersion defaults, and the row is still created.
							try {
								shopVersionObj.setLatitude(Double.parseDouble(lojaLatitude));
								shopVersionObj.setLongitude(Double.parseDouble(lojaLongitude));
							} catch (Exception e) {
								e.printStackTrace();
							}

							// Registra a versão desta loja
							helper.getShopVersionDao().create(shopVersionObj);
						}
					}
				} catch (Exception e) {					
					// A failure inside one version stops that version's remaining shops, but the
					// loop moves on to the next version; that version's old links are already
					// deleted.
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Metodo utilizado para importar as variaveis da aplicacao
	 * 
	 * @throws JSONException
	 * @throws SQLException
	 */
	public void updateInfo(JSONObject jsonObj, Context ctx) throws JSONException, SQLException {
		// A reply without "versao" imports nothing.
		if (jsonObj.has("versao")) {
			JSONArray jsonVersao = jsonObj.getJSONArray("versao");

			for (int i = 0; i < jsonVersao.length(); i++) {
				JSONObject versaoOBJ = jsonVersao.getJSONObject(i);

				// CATEGORIAS
				JSONArray arrayCategoria = versaoOBJ.getJSONArray("categoria");

				if (arrayCategoria.length() > 0) {
					// An empty category array skips the version's categories; "loja" is optional,
					// but "categoria" must be present or getJSONArray throws.
					persistCategory(arrayCategoria, versaoOBJ.getInt("id"), versaoOBJ.getString("nome"));
				}

				// LOJAS
				if (versaoOBJ.has("loja")) {
					JSONArray arrayLojas = versaoOBJ.getJSONArray("loja");
					if (arrayLojas.length() > 0) {
						persistLojas(arrayLojas, versaoOBJ.getInt("id"));
					}
				}
			}
		}
	}

	/**
	 * Metodo utilizado para registrar as catoegorias de uma versao.
	 * 
	 * @throws JSONException
	 * @throws SQLException
	 */
	private void persistCategory(JSONArray jsonCategories, Integer versionId, String versionName) throws JSONException, SQLException {
		Dao<Category, Integer> dao = helper.getCategoryDao();

		for (int i = 0; i < jsonCategories.length(); i++) {
			// Null array entries are skipped, here and in the item and shop loops.
			if (!jsonCategories.isNull(i)) {
				JSONObject categoryOBJ = jsonCategories.getJSONObject(i);

				Category cat = new Category();

				cat.setId(categoryOBJ.getInt("id")); // idCategoria
				cat.setName(categoryOBJ.getString("nome")); // nomeCategoria
				cat.setVersion_id(versionId);
				cat.setVersion_name(versionName);
				cat.setOrder(categoryOBJ.getInt("ordem"));

				// Each category is stored before its items, which carry their own "id_categoria"
				// rather than this category's id.
				dao.create(cat);

				// ITENS
				JSONArray itemOBJ = categoryOBJ.getJSONArray("item");

				persistItens(itemOBJ);
			}
		}
	}

	/**
	 * Metodo utilizado para registrar os itens de uma categoria
	 * 
	 * @throws JSONException
	 * @throws SQLException
	 */
	private void persistItens(JSONArray jsonItens) throws JSONException, SQLException {
		Dao<Item, Integer> dao = helper.getItemDao();

		for (int j = 0; j < jsonItens.length(); j++) {
			if (!jsonItens.isNull(j)) {

				JSONObject itemObj = jsonItens.getJSONObject(j);

				Item iten = new Item();

				iten.setId(itemObj.getInt("id"));
				iten.setCategory_id(itemObj.getInt("id_categoria"));

				iten.setHelp_text(itemObj.getString("descricao"));

				iten.setOrder(itemObj.getInt("ordem"));

				// Items are required unless "nulo" is exactly "s".
				Boolean required = true;

				// Every flag below is true only for the exact string "s"; any other value means
				// false, and a missing key throws JSONException.
				if (itemObj.getString("nulo").equals("s")) {
					required = false;
				}

				iten.setRed_required(false);

				if (itemObj.getString("acaoV").equals("s")) {
					iten.setRed_required(true);
				}

				iten.setYellow_required(false);

				if (itemObj.getString("acaoA").equals("s")) {
					iten.setYellow_required(true);
				}

				iten.setText(itemObj.getString("item"));
				iten.setType(itemObj.getInt("tipo"));
				iten.setWeight(itemObj.getInt("peso"));

				iten.setRequired(required);
				
				iten.setFoto_obrigatoria(false);
				if (itemObj.getString("foto_obrigatorio").equals("s")) {
					iten.setFoto_obrigatoria(true);
				}
				
				iten.setComentario_obrigatorio(false);
				if (itemObj.getString("comentario_obrigatorio").equals("s")) {
					iten.setComentario_obrigatorio(true);
				}

				dao.create(iten);
			}
		}
	}

	/**
	 * Metodo utilizado para registrar as lojas de uma versao
	 * 
	 * @throws JSONException
	 * @throws SQLException
	 */
	private void persistLojas(JSONArray jsonLojas, Integer version) throws JSONException, SQLException {
		Dao<Shop, Integer> daoShop = helper.getShopDao();
		Dao<ShopVersion, Integer> daoShopVersion = helper.getShopVersionDao();

		for (int j = 0; j < jsonLojas.length(); j++) {
			if (!jsonLojas.isNull(j)) {
				JSONObject lojaObj = jsonLojas.getJSONObject(j);

				// VERIFICA SE A LOJA EXISTE - CASO NÃO, INSERE
				Shop shop = new Shop();
				// An existing shop is reused as stored, so its name is not updated here, unlike in
				// updateShops.
				if (daoShop.idExists(lojaObj.getInt("id"))) {
					shop = helper.getShopDao().queryForId(lojaObj.getInt("id"));
				} else {
					shop.setId(lojaObj.getInt("id"));
					shop.setName(lojaObj.getString("nome"));
					shop.setCompleted(false); // LOJA
					daoShop.create(shop);
				}

				String lat = lojaObj.getString("latitude");
				String lng = lojaObj.getString("longitude");

				ShopVersion shopVersion = new ShopVersion();

				shopVersion.setShopId(shop.getId());
				shopVersion.setVersionId(version);
				shopVersion.setName(lojaObj.getString("nome"));

				// Empty coordinates become 0.0; a non-empty value that isn't a number throws
				// NumberFormatException and stops the import.
				if (lat.equals("") || lng.equals("")) {
					shopVersion.latitude = 0.0;
					shopVersion.longitude = 0.0;
				} else {
					shopVersion.latitude = Double.parseDouble(lat);
					shopVersion.longitude = Double.parseDouble(lng);
				}

				daoShopVersion.create(shopVersion);
			}
		}
	}
}
