package br.com.brivaro.service;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import br.com.brivaro.model.Category;
import br.com.brivaro.model.Evaluation;
import br.com.brivaro.model.Image;
import br.com.brivaro.model.Item;
import br.com.brivaro.model.LogChecklist;
import br.com.brivaro.model.Result;
import br.com.brivaro.model.Shop;
import br.com.brivaro.orm.DBHelper;
import br.com.brivaro.utils.Session;
import br.com.brivaro.utils.StringUtil;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Responsavel por executar a logica relacionada a ler os dados da Avaliacao e o envio para o servidor
 */
public class EvaluationService extends MainService {

	private Context context;
	private DBHelper helper;
	private JSONObject response;
	
	/**
	 * The helper comes from ORMLite's OpenHelperManager, and every DAO call in this class goes
	 * through it.
	 */
	public EvaluationService(Context ctx) {
		this.context = ctx;
		helper = OpenHelperManager.getHelper(ctx, DBHelper.class);
	}
	
	/**
	 * @param id da avaliacao
	 * @return A avaliacao completa com os resultados e imagens
	 */
	public Evaluation getEvaluation(Integer id){
		try {
			return loadEvaluation(id);
		} catch (SQLException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * @param id da avaliacao
	 * @return A avaliacao completa com os resultados e imagens
	 */
	public Evaluation getEvaluation(Integer id, Integer category_id){
		try {
			return loadEvaluation(id, category_id);
		} catch (SQLException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Carrega a avaliacao do banco de dados
	 * @param id da avaliacao
	 * @param category_id da categoria atual
	 * @return Avaliacao completa
	 * @throws SQLException
	 */
	private Evaluation loadEvaluation(Integer id, Integer category_id) throws SQLException {
		// The id must exist. queryForId returns null for an unknown id, and the next line then
		// throws.
		final Evaluation evaluation = helper.getEvaluationDao().queryForId(id);
		evaluation.setCategories(loadCategory(evaluation, category_id));
		return evaluation;
	}
	/**
	 * Carrega as categorias do banco de dados
	 * @param evaluation Avaliacao para aplicar nas questoes
	 * @param category_id id da categoria que deseja carregar os dados, se null pega a 1 categoria
	 * @return Categorias carregadas
	 * @throws SQLException
	 */
	private List<Category> loadCategory(Evaluation evaluation, Integer category_id) throws SQLException {
		final QueryBuilder<Category, Integer> queryBuilderCategories = helper.getCategoryDao().queryBuilder();
		// With no category id, only the category with the lowest "order" of the evaluation's
		// version is loaded.
		if(category_id == null) {
			queryBuilderCategories.where().eq("version_id", evaluation.getVersion_id());
			queryBuilderCategories.limit(1l);
			queryBuilderCategories.orderBy("order", true);
		}else {
			// The version filter makes an id from another version match nothing, so the list then
			// holds zero or one category.
			queryBuilderCategories.where().eq("version_id", evaluation.getVersion_id()).and().eq("id", category_id);
		}
			 
		final List<Category> categories = helper.getCategoryDao().query(queryBuilderCategories.prepare());
		for (Category category : categories) {
			category.setItens(loadItens(evaluation, category));
		}
		return categories;
	}

	/**
	 * Carrega a avaliacao do banco de dados
	 * @param id da avaliacao
	 * @return Avaliacao completa
	 * @throws SQLException
	 */
	private Evaluation loadEvaluation(Integer id) throws SQLException {
		final Evaluation evaluation = helper.getEvaluationDao().queryForId(id);
		evaluation.setCategories(loadCategories(evaluation));
		return evaluation;
	}
	
	/**
	 * Busca todos dados completos da categoria para carregar as questoes
	 * @param category_id id da categoria
	 * @param evaluation para recarregar a as respostas
	 * @return itens da categoria com os resultados e imagens
	 * @throws SQLException
	 */
	public List<Item> loadFullItensByCategory(Integer category_id, Evaluation evaluation) throws SQLException {
		final QueryBuilder<Item, Integer> queryBuilderItens = helper.getItemDao().queryBuilder();
		queryBuilderItens.where().eq("category_id", category_id);
		queryBuilderItens.orderBy("order", true);
		
		final List<Item> itens = helper.getItemDao().query(queryBuilderItens.prepare());

		
		final Dao<Result, Integer> resultDao = helper.getResultDao();
		for (Item item: itens) {

			// Each item costs two queries (its result and that result's images), so N items make
			// 2N+1 queries.
			final QueryBuilder<Result, Integer> queryBuilder = resultDao.queryBuilder();
			queryBuilder.where().eq("evaluation_id", evaluation.getId()).and().eq("item_id", item.getId());

			// Every item must already have a Result for this evaluation, as createResults makes.
			// queryForFirst returns null otherwise, and the next line throws.
			final Result result = resultDao.queryForFirst(queryBuilder.prepare());
			
			result.setImages(helper.getImageDao().queryForEq("result_id", result.getId()));
			item.setResult(result);
		}
		return itens;
		
	}

	/**
	 * Carrega as categorias do banco de dados
	 * @param evaluation Avaliacao para aplicar nas questoes
	 * @return Categorias carregadas
	 * @throws SQLException
	 */
	private List<Category> loadCategories(Evaluation evaluation) throws SQLException {
		final QueryBuilder<Category, Integer> queryBuilderCategories = helper.getCategoryDao()
				.queryBuilder();
		// Categories come in ascending "order", and sendQuestions sends items in this order.
		queryBuilderCategories.where().eq("version_id", evaluation.getVersion_id());
		queryBuilderCategories.orderBy("order", true);
		final List<Category> categories = helper.getCategoryDao().query(
				queryBuilderCategories.prepare());
		for (Category category : categories) {
			category.setItens(loadItens(evaluation, category));
		}
		return categories;
	}

	/**
	 * Carrega as questoes do banco de dados
	 * @param evaluation Avaliacao para aplicar nas questoes
	 * @param category Categoria para cada questao
	 * @return Questoes da categoria
	 * @throws SQLException
	 */
	private List<Item> loadItens(Evaluation evaluation, Category category) throws SQLException {
		// Items come in ascending "order" within the category.
		final QueryBuilder<Item, Integer> queryBuilderItens = helper.getItemDao().queryBuilder();
		queryBuilderItens.where().eq("category_id", category.getId());
		queryBuilderItens.orderBy("order", true);
		
		
		final List<Item> itens = helper.getItemDao().query(queryBuilderItens.prepare());

		
		final Dao<Result, Integer> resultDao = helper.getResultDao();
		for (Item item: itens) {

			final QueryBuilder<Result, Integer> queryBuilder = resultDao.queryBuilder();
			queryBuilder.where().eq("evaluation_id", evaluation.getId()).and().eq("item_id", item.getId());

			// The evaluation needs a Result row for this item; see createResults.
			final Result result = resultDao.queryForFirst(queryBuilder.prepare());

			result.setImages(helper.getImageDao().queryForEq("result_id", result.getId()));
			item.setResult(result);
		}
		return itens;
	}
	
	/**
	 *  Cria uma nova avaliacao para uma loja e versao criando todos os resultados.
	 * @param shopId id da loja
	 * @param versionId id da versao
	 * @return id da nova avaliacao criada
	 * @throws SQLException Caso aja algum erro de acesso ao banco 
	 */
	public Integer createEvaluation(Integer shopId, Integer versionId) throws SQLException {
		final Evaluation evaluation = new Evaluation();
		evaluation.setShop_id(shopId);
		evaluation.setVersion_id(versionId);
		evaluation.setId(0);
		evaluation.setStart_date(Calendar.getInstance().getTime());
		final Dao<Evaluation, Integer> evaluationDao = helper.getEvaluationDao();
		evaluationDao.create(evaluation);
		// The row is read back after insert, so the fields hold what the database stored.
		evaluationDao.refresh(evaluation);
		evaluation.setId(evaluation.getId());


		// The shop is marked completed as soon as an evaluation is started for it. The shop id
		// must exist, or update gets a null.
		final Shop shop = helper.getShopDao().queryForId(shopId);
		shop.setCompleted(true);
		helper.getShopDao().update(shop);
		
		// This runs after create, because every Result stores the evaluation's generated id.
		createResults(evaluation);
		return evaluation.getId();
	}

	/**
	 *  Cria uma nova avaliacao para uma loja e versao criando todos os resultados.
	 * @param shopId id da loja
	 * @param versionId id da versao
	 * @param x latitude do inicio da avaliacao
	 * @param y longitude do inicio da avaliacao
	 * @return id da nova avaliacao criada
	 * @throws SQLException Caso aja algum erro de acesso ao banco 
	 */
	public Integer createEvaluation(Integer shopId, Integer versionId, String x, String y) throws SQLException {
		final Evaluation evaluation = new Evaluation();
		evaluation.setShop_id(shopId);
		evaluation.setVersion_id(versionId);
		evaluation.setStart_date(Calendar.getInstance().getTime());
		evaluation.setX(x);
		evaluation.setY(y);
		final Dao<Evaluation, Integer> evaluationDao = helper.getEvaluationDao();
		evaluationDao.create(evaluation);
		evaluationDao.refresh(evaluation);
		evaluation.setId(evaluation.getId());

		// Here the results are created before the shop is flagged and before the checklist log
		// entry is written.
		createResults(evaluation);

		final Shop shop = helper.getShopDao().queryForId(shopId);
		shop.setCompleted(true);
		helper.getShopDao().update(shop);
		// The log entry records the new evaluation id and the shop id as strings.
		LogChecklist.create(context,"Criou Checklist",  evaluation.getId().toString(), shop.getId().toString());
		return evaluation.getId();
	}

	/**
	 * Cria todos os resultados para todos os itens para esta avaliacao
	 * @param evaluation Avaliacao para criar os resultados
	 * @throws SQLException Caso aja algum erro de acesso ao banco 
	 */
	private void createResults(Evaluation evaluation) throws SQLException {
		// One empty Result is made per item of every category of the version. The loaders rely on
		// this, since they expect a Result for each item.
		final List<Category> categories = helper.getCategoryDao().queryForEq(
				"version_id", evaluation.getVersion_id());
		for (Category category : categories) {
			final List<Item> itens = helper.getItemDao().queryForEq(
					"category_id", category.getId());

			final Dao<Result, Integer> resultDao = helper.getResultDao();
			for (Item item : itens) {
				final Result result = new Result();
				result.setItem_id(item.getId());
				result.setEvaluation_id(evaluation.getId());
				resultDao.create(result);
				resultDao.refresh(result);
			}
		}

	}
	
	// Envia a avaliacao e suas respostas ao servidor e grava os ids retornados
	public Boolean sendQuestions(Evaluation evaluation, Context context) {
		try {
			JSONObject json_data = new JSONObject();
			JSONObject avaliacao = new JSONObject();

			avaliacao.put("idUsuario", Session.getString("KEY_USER",
					"KEY_USER_ID", context));
			if( evaluation.getIs_synchronized()){
				avaliacao.put("sincronizado", 1);
			}else{
				avaliacao.put("sincronizado",0);
			}

			avaliacao.put("token", Session.getAccessToken(context));
			avaliacao.put("idLoja", evaluation.getShop_id());
			avaliacao.put("idVersao", evaluation.getVersion_id());
			avaliacao.put("dataIni",
					StringUtil.dateTimeFormated(evaluation.getStart_date()));
			// The evaluation is always sent as concluded, whatever its state.
			avaliacao.put("concluido", "s");
			avaliacao.put("dataFim",
					StringUtil.dateTimeFormated(evaluation.getEnd_date()));
			avaliacao.put("comentario", evaluation.getComment());
			avaliacao.put("responsavel", evaluation.getResponsible());
			avaliacao.put("x", evaluation.getX());
			avaliacao.put("y", evaluation.getY());
			avaliacao.put("x_end", evaluation.getX_end());
			avaliacao.put("y_end", evaluation.getY_end());
			
			JSONArray itensArray = new JSONArray();
			for (Category category : evaluation.getCategories()) {
				for (Item item : category.getItens()) {
					JSONObject itemObj = new JSONObject();
					itemObj.put("idItem", item.getId());
					itemObj.put("resultado", item.getResult().getResult());
					itemObj.put("data",StringUtil.dateTimeFormated( item.getResult().getDate()));
					itemObj.put("comentario", item.getResult().getComment());
					itemObj.put("opcao", item.getResult().getOption());
					itemObj.put("resultAux", item.getResult().getResult_aux());
					// "idAux" is the local Result id. The server returns it with "idNovo" so the
					// two can be matched below.
					itemObj.put("idAux", item.getResult().getId());
					
					itensArray.put(itemObj);
				}
			}

			avaliacao.put("resultado", itensArray);
			json_data.put("avaliacao", avaliacao);
			final String json = json_data.toString();
			final List<NameValuePair> formparams = new ArrayList<NameValuePair>();
			formparams.add(new BasicNameValuePair("json", json));

			final JSONObject response = getJsonFromUrl(
					MainService.getURLWebSet(context), formparams);
			if (response != null) {
				if (response.has("finalizado")) {
					if (response.getInt("finalizado") == 1) {
						// When the server reports the evaluation already finished, nothing local
						// is changed.
						return null;
					}
				}
				// The evaluation's server id only reaches the database through the update at the
				// end of this block.
				evaluation.setProdId(response.getInt("avaliacao"));
				JSONArray resultados = response.getJSONArray("resultados");

				List<Result> resultAtual = evaluation.getResults();
				for (int i = 0; i < resultados.length(); i++) {
					JSONObject jsonObject = resultados.getJSONObject(i);
					int idAux = jsonObject.getInt("idAux");
					int idProd = jsonObject.getInt("idNovo");
					// An "idAux" with no matching local result is skipped without error.
					for (Result resultItem : resultAtual) {
						Integer idDB = resultItem.getId();
						// The int is boxed to Integer, so equals compares the values.
						if (idDB.equals(idAux)) {
							resultItem.setProdId(idProd);
							resultItem.update(context);
							break;
						}
					}
				}
				// The synced flag is set only after every matched result is updated. An exception
				// partway leaves some results updated and the evaluation not marked as synced.
				evaluation.setIs_synchronized(true);
				evaluation.update(context);
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	/**
	 * Obtem o tamanho total da avaliacao
	 *
	 * @param evaluation_id id da avaliacao
	 * @return tamanho em kilobytes
	 * @throws SQLException
	 */
	public long getBytesOfEvaluation(Integer evaluation_id) throws SQLException {
		// The size is the count of results plus the photo file sizes, in whole kilobytes. For
		// example, 10 results and photos of 200000 and 150000 bytes give 350010 / 1024 = 341. A
		// missing file counts as 0, because File.length returns 0 for it.
		final Evaluation evaluation = loadEvaluation(evaluation_id);
		List<Result> results = evaluation.getResults();
		long countResult = results.size();
		for (Result result : results) {
			if (result.getImages().size() > 0) {
				for (Image image : result.getImages()) {
					File file = new File(image.getPath());
					countResult += file.length();
				}
			}
		}
		return countResult / 1024;
	}



	/**
	 * Limpa os dados da resposta e apaga os dados do banco e do celular
	 * @param result questao a ser limpa
	 * @throws SQLException error de acesso ao banco
	 */
	public void clearQuestion(Result result) throws SQLException  {
		// The cleared answer is saved before its images are removed.
		result.clear();
		result.update(context);
		
		List<Image> images = result.getImages();

		// Image rows go first, then the files. File.delete on a missing file just returns false.
		helper.getImageDao().delete(images);
		// Only this answer's photo files are removed, as a photo removed from the preview is.
		for (Image image : images) {
			new File(image.getPath()).delete();
		}
		// This empties the in-memory list, so the result no longer lists deleted images.
		images.clear();
	}
	
	// Envia a imagem de uma resposta ao servidor
	public Boolean sendImage(Result result, Image image, String idEmpresa,
			Integer idAva) throws JSONException {
		// An empty path means nothing is uploaded, and false is returned.
		final String filePath = StringUtil.getFilePath(image.getPath(), idAva);
		if (!filePath.equals("")) { 
			final List<NameValuePair> formparams = new ArrayList<NameValuePair>();
			JSONObject json = new JSONObject();
			json.put("idEmpresa", idEmpresa);
			// The photo is tied to the server id that sendQuestions stored on the result, so the
			// answers must be sent first.
			json.put("idResultado", result.getProdId());
			formparams.add(new BasicNameValuePair("json", json.toString()));
			final File fileUpload = new File(filePath);
			Log.d("json", json.toString());

			final JSONObject resultPost = getJsonFromUrl(
					MainService.getURLWebPhotSet(context), formparams,
					fileUpload);
			Log.d("resultPost", String.valueOf(resultPost));
			if (resultPost != null) {
				// Only the presence of the "ok" key counts as success, whatever its value.
				if (resultPost.has("ok")) {
					return true;
				} 
			}
		}
		return false;
	}

	/**
	 * Elimina a avaliacao da loja do banco de dados, todas as respostas e imagens
	 * @param id id da avaliacao a ser removida
	 * @param done valor a gravar como estado de realizada da loja
	 * @throws SQLException error de acesso ao banco
	 */
	public void delete(Integer id, Boolean done) throws SQLException {

		// Image rows are deleted per result, then the results, then the shop flag is set. Photo
		// files follow, and the evaluation row goes last, since the steps in between read it.
		final List<Result> results = helper.getResultDao().queryForEq("evaluation_id", id);
		for (Result result : results) {
			final List<Image> photos = helper.getImageDao().queryForEq("result_id", result.getId());
			for (Image photo : photos) {
				helper.getImageDao().delete(photo);
			}
		}
		helper.getResultDao().delete(results);

		

		// The evaluation must still exist, or getShop_id throws.
		final Evaluation evaluation = helper.getEvaluationDao().queryForId(id);
		final Shop shop = helper.getShopDao().queryForId(evaluation.getShop_id());
		
		shop.setCompleted(done);
		helper.getShopDao().update(shop);
		
		// Remover fotos se existirem
		final File directory = new File(Environment.getExternalStorageDirectory() + "/.checklist_gerp/" + evaluation.getId() +"/");
		if (directory.exists()) {
			File[] files = directory.listFiles();
			if(files.length > 0){
				for (File file : files) { 
					file.delete();
				}
			}
			// File.delete removes only an empty directory, which is why its files are deleted
			// first. A subdirectory inside keeps the directory in place.
			directory.delete();
		}

		// Remover backup dados (se existir)
		final File directoryBackup = new File(Environment.getExternalStorageDirectory() + "/.checklist_gerp/backups/" + evaluation.getId() +"/");
		if (directoryBackup.exists()){
			File[] files = directoryBackup.listFiles();
			if (files.length > 0) {
				for (File file : files) {
					file.delete();
				}
			}
			directoryBackup.delete();
		}

		helper.getEvaluationDao().delete(evaluation);
	}
	
	/**
	 * The parsed response is kept in a field for updateVersion.
	 */
	public boolean hasNewVersion() throws JSONException {
		helper = OpenHelperManager.getHelper(context, DBHelper.class);
		final List<NameValuePair> formparams = new ArrayList<NameValuePair>();
		formparams.add(new BasicNameValuePair("idUsuario", Session.getString(
				"KEY_USER", "KEY_USER_ID", context)));
		formparams.add(new BasicNameValuePair("token", Session
				.getAccessToken(context)));
		response = getJsonFromUrl(MainService.getURLWebGet(context),
				formparams);
		// isNull is true when "error" is absent or JSON null. So a mapped {"erro":1} reply, or no
		// reply at all, gives false.
		return response != null && response.isNull("error");
	}

	
	public void updateVersion() throws JSONException, SQLException {
		// The reply from an earlier hasNewVersion is reused; the server is asked again only when
		// none is held.
		if (response == null) {
			hasNewVersion();
		}
		// Nothing is deleted unless the server sent the user's checklists.
		if (response == null || !response.isNull("error")) {
			throw new JSONException("Resposta inválida do servidor.");
		}
		AuthService authService = new AuthService(context);
		helper = OpenHelperManager.getHelper(context, DBHelper.class);
		final List<Evaluation> evaluations = helper.getEvaluationDao().queryForAll();
		// Each evaluation is deleted with done = false, which resets its shop and removes its
		// photo and backup folders. This must run before recreate, since delete reads the
		// evaluation and shop rows.
		for (Evaluation evaluation : evaluations) {
			delete(evaluation.getId(), false);
		}
		helper.recreate();
		// Session and stored user data are both rebuilt from the same server reply.
		Session.auth(response, context);
		authService.updateInfo(response, context);
	}

	public Integer getNextCategoryId(Integer version_id, Integer category_id,
			Integer order) {
		try {
			Category category;
			QueryBuilder<Category, Integer> queryBuilderCategories = helper.getCategoryDao()
					.queryBuilder();
			// Returns the category with the smallest "order" above the given one in the version.
			// For orders 1, 2, 5 and order 2, that is 5. Returns null when there is none or on any
			// error.
			queryBuilderCategories.where().eq("version_id", version_id).and().gt("order", order);
			queryBuilderCategories.orderBy("order", true);
			category = helper.getCategoryDao().queryForFirst(
					queryBuilderCategories.prepare());
			if (category != null) {
				return category.getId();
			}
		} catch (Exception e) {

		}
		return null;

	}

	public Integer getCurrentCategoryId(Integer version_id, Integer category_id,
			Integer order) {
		try {
			Category category;
			QueryBuilder<Category, Integer> queryBuilderCategories = helper.getCategoryDao()
					.queryBuilder();
			// This matches the exact "order"; the sort only picks among duplicates.
			queryBuilderCategories.where().eq("version_id", version_id).and().eq("order", order);
			queryBuilderCategories.orderBy("order", false);
			category = helper.getCategoryDao().queryForFirst(
					queryBuilderCategories.prepare());
			if (category != null) {
				return category.getId();
			}
		} catch (Exception e) {

		}
		return null;
	}

	public Integer getPrevCategoryId(Integer version_id, Integer category_id,
			Integer order) {
		try {
			Category category;
			QueryBuilder<Category, Integer> queryBuilderCategories = helper.getCategoryDao()
					.queryBuilder();
			// Returns the category with the largest "order" below the given one. For orders 1, 2,
			// 5 and order 5, that is 2.
			queryBuilderCategories.where().eq("version_id", version_id).and().lt("order", order);
			queryBuilderCategories.orderBy("order", false);
			category = helper.getCategoryDao().queryForFirst(
					queryBuilderCategories.prepare());
			if (category != null) {
				return category.getId();
			}
		} catch (Exception e) {

		}
		return null;
	}


}
