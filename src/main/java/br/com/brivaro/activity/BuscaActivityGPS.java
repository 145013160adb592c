/*
 * Lists up to ten of the nearest shops whose evaluation for a version is still pending, and lets
 * the user start an evaluation at one of them. onCreate first reads the position through
 * GPSTracker, or asks the user to enable location. load then fills six parallel per-shop lists
 * from incomplete ShopVersion rows sorted by stored distance, copies them into arrays and then
 * into the pesquisa lists, and binds the names to the ListView. A tap maps the row position to a
 * shop id, and novaAvaliacao asks for confirmation, marks the ShopVersion completed and opens
 * EvaluationCategoryActivity. Distances recomputed while loading are written back, so they set the
 * order on the next load.
 */
package br.com.brivaro.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import br.com.brivaro.R;
import br.com.brivaro.model.Category;
import br.com.brivaro.model.Shop;
import br.com.brivaro.model.ShopVersion;
import br.com.brivaro.orm.DBHelper;
import br.com.brivaro.view.listener.GPSTracker;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class BuscaActivityGPS extends Activity{
	/**
	 * Obtained in load from OpenHelperManager and released in onDestroy; every query on this
	 * screen goes through it.
	 */
	private DBHelper helper;
	/**
	 * Must be assigned before calculaDistancia runs, which is why populateShops sets it before its
	 * loop.
	 */
	private Dao<ShopVersion, Integer> shopVersionDao;
	private Integer versionId,shopId;
	private AlertDialog.Builder builder;
	private AlertDialog.Builder resultDialog;
	private Button btn;
	private Cursor cursor;
	private GPSTracker gps;
	/**
	 * Stay 0.0 until a location is read; calculaDistancia treats 0,0 as having no position.
	 */
	private double latitude,longitude;
	private List<Shop> shops; 
	private List<Category> versions;
	private ListView lv;
	private String total;
	/**
	 * These arrays are index-aligned: entry i of lojas, idLojas, cnpj, endereco, bairros and
	 * municipios all describe the same shop.
	 */
	private String[] lojas;
	private String[] idLojas;
	private String[] cnpj;
	private String[] endereco;
	private String[] bairros;
	private String[] municipios;
	private AlertDialog.Builder dialogVersions;
	private ArrayList<String> versionsString;
	private ArrayList<String> versionsId;
	private String userId;
	private String nomeLoja;
	private String nomeCnpj;
	private String nomeEndereco;
	private String nomeBairro;
	private String nomeMunicipio;
	private IntentFilter intentFilter;
	/**
	 * idLojaSelecionada is set from the tapped row; retorno is 1 after a location was read and 0
	 * after the user declines, cancels or GPS stays off.
	 */
	private int idLojaSelecionada,retorno=0;
	private List<String> unidades;
	private List<String> idUnidades;
	private List<String> cnpjUnidades;
	private List<String> bairrosUnidades;
	private List<String> municipiosUnidades;
	private List<String> enderecosUnidades;
	private List<String> items;
	private ProgressDialog progressDialog,warningDialog;
	/**
	 * Filled by Pesquisar. The click handler reads pesquisaId by list position, so these lists
	 * must keep the same order as lojas.
	 */
	private ArrayList<String> pesquisa = new ArrayList<String>();
	private ArrayList<String> pesquisaId = new ArrayList<String>();
	private ArrayList<String> pesquisaCnpj = new ArrayList<String>();
	private ArrayList<String> pesquisaBairro = new ArrayList<String>();
	private ArrayList<String> pesquisaMunicipio = new ArrayList<String>();
	private ArrayList<String> pesquisaEndereco = new ArrayList<String>();
	@Override
    public void onCreate(Bundle savedInstanceState) {
            
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_buscagps);
		
       		// getLocalizacao must run before load so that latitude and longitude are set when
       		// populateShops recomputes distances; when GPS is off, the dialog does not block and
       		// load continues with 0,0.
       		getLocalizacao();
		load();
		
	}


	private void load() {
		int currentOrientation = getResources().getConfiguration().orientation;

		intentFilter = new IntentFilter();
        intentFilter.addAction("REOPEN_PROGRESS_CHECKLIST");
       
        // The helper must exist before populateShops runs a query.
        this.helper = OpenHelperManager.getHelper(this, DBHelper.class);
		
		this.builder = new AlertDialog.Builder(this);
		this.dialogVersions = new AlertDialog.Builder(this);
	
		this.btn = (Button) findViewById(R.id.etBusca);
		this.lv = (ListView) findViewById(R.id.lvUnidades);
		
		// versionId filters the ShopVersion rows and is passed on to the next screens.
		this.versionId = (Integer) getIntent().getSerializableExtra("versionId");
		populateShops();
		
		
		
		
		// toArray fills the presized array in list order, so the arrays keep the alignment of the
		// lists.
		lojas = new String[unidades.size()];
		lojas = unidades.toArray(lojas);
		
		idLojas = new String[idUnidades.size()];
		idLojas = idUnidades.toArray(idLojas);
		
		cnpj = new String[cnpjUnidades.size()];
		cnpj = cnpjUnidades.toArray(cnpj);
		
		endereco = new String[enderecosUnidades.size()];
		endereco = enderecosUnidades.toArray(endereco);
		
		bairros = new String[bairrosUnidades.size()];
		bairros = bairrosUnidades.toArray(bairros);

		municipios = new String[municipiosUnidades.size()];
		municipios = municipiosUnidades.toArray(municipios);
		
		// Pesquisar reads the arrays, so it can only run after they are built.
		Pesquisar();
		
		ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, lojas);
		lv.setAdapter(arrayAdapter);
		
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes pesquisaId, which has the same order as the adapter's
				// lojas; for example, the third row (position 2) parses the third id string.
				idLojaSelecionada = Integer.parseInt(pesquisaId.get(position));
				
				novaAvaliacao();
			}
		});
	
	}
	
	
	/**
	 * Loads the chosen shop by idLojaSelecionada and asks for confirmation before the evaluation
	 * starts. queryForId yields null when no row has that id.
	 */
	public void novaAvaliacao(){
		
		this.shopId = idLojaSelecionada;
		
		Shop shop = null;
		try {
			shop = helper.getShopDao().queryForId(shopId);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		// A missing shop, or a query that threw, leaves the tap without any effect.
		if (shop == null) {
			return;
		}
	
		this.nomeLoja = shop.getName();
		this.nomeBairro = shop.getDistrict();
		this.nomeEndereco = shop.getAdress();
		this.nomeMunicipio = shop.getCity();
		this.nomeCnpj = shop.getCnpj();
		
		AlertDialog.Builder dialog = new AlertDialog.Builder(BuscaActivityGPS.this);
		
		dialog.setTitle(nomeLoja + "\n" + nomeCnpj);
		
		dialog.setMessage("ENDEREÇO: " + nomeEndereco + "\n" + nomeBairro
		+ "\nMUNICÍPIO: " + nomeMunicipio);

		dialog.setPositiveButton("OK",
	        new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog,
						int which) {
					try {
						// Marking the row completed takes the shop out of populateShops, which
						// only selects rows with completed false; a failed update is only printed
						// and the evaluation still opens.
						UpdateBuilder<ShopVersion, Integer> updateBuilder = helper.getShopVersionDao().updateBuilder();
						// set the criteria like you would a QueryBuilder
						updateBuilder.updateColumnValue("completed", true);
						updateBuilder.where().eq("shopId", shopId).and().eq("versionId", versionId);
						updateBuilder.update();
					} catch (SQLException e) {
						e.printStackTrace();
					}
					Intent intent = new Intent(getBaseContext(), EvaluationCategoryActivity.class);
					intent.putExtra("versionId", versionId);
					intent.putExtra("shopId", shopId);
					intent.putExtra("doNotDisturb", false);
					startActivity(intent);
				}
			});

	dialog.setNegativeButton("Cancelar",
	        new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog,
						int which) {
					dialog.dismiss();

				}
				
			});
			
	dialog.show();
	}
	
	
	/**
	 * Clears the six lists and copies every array entry at the same index, so pesquisa, pesquisaId
	 * and the rest stay aligned with lojas.
	 */
	public void Pesquisar() {        


        pesquisa.clear();
        pesquisaId.clear();
        pesquisaCnpj.clear();
        pesquisaEndereco.clear();
        pesquisaBairro.clear();
        pesquisaMunicipio.clear();
         
         for(int i=0; i<lojas.length;i++)
        {
        			pesquisa.add(lojas[i]);
        			pesquisaId.add(idLojas[i]);
        			pesquisaCnpj.add(cnpj[i]);
        			pesquisaBairro.add(bairros[i]);
        			pesquisaEndereco.add(endereco[i]);
        			pesquisaMunicipio.add(municipios[i]);
                  
        }

      

   }
	
	@Override
    protected void onDestroy() {
            super.onDestroy();
            
            try {
				
					// Any exception from stopping GPS is printed so that the helper is still
					// released.
					gps.stopUsingGPS();
			} catch (Exception e) {
				e.printStackTrace();
			}
            OpenHelperManager.releaseHelper();
    }
	
	public void back(View v){
				
				finish();
			}
	
	/**
	 * Builds the six lists anew on each call; if a query throws, the lists keep whatever was added
	 * before the failure.
	 */
	private void populateShops() {
		try {
			unidades = new ArrayList<String>();
			idUnidades = new ArrayList<String>();
			cnpjUnidades = new ArrayList<String>();
			bairrosUnidades = new ArrayList<String>();
			municipiosUnidades = new ArrayList<String>();
			enderecosUnidades = new ArrayList<String>();
			
			QueryBuilder<ShopVersion, Integer> queryBuilderVersions = helper.getShopVersionDao().queryBuilder();
			queryBuilderVersions.where().eq("versionId", versionId).and().eq("completed", false);
			helper.getShopVersionDao().query(queryBuilderVersions.prepare());
			
			shopVersionDao = helper.getShopVersionDao();
			
			// Selects only incomplete rows of this version whose stored distance is positive,
			// nearest first, with at most 10 rows; rows whose distance is still 0 are left out.
			queryBuilderVersions.where().eq("versionId", versionId).and().eq("completed", false).and().gt("distancia",0);
			queryBuilderVersions.orderBy("distancia", true);
			queryBuilderVersions.limit(10L);
			
			// Each row appends one value to all six lists in the same iteration, which keeps them
			// aligned; its distance is recomputed and saved after the order is already fixed, so
			// new values affect only later loads.
			for (ShopVersion shopVersion : helper.getShopVersionDao().query(queryBuilderVersions.prepare())) {
				unidades.add(shopVersion.getName());
				idUnidades.add(shopVersion.getShopId().toString());
				cnpjUnidades.add(shopVersion.getCnpj());
				bairrosUnidades.add(shopVersion.getDistrict());
				municipiosUnidades.add(shopVersion.getCity());
				enderecosUnidades.add(shopVersion.getAdress());
				calculaDistancia(shopVersion);
			}
			
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	
	@Override
	protected void onStop() {
		   super.onStop();
		   // finish() here closes the screen whenever it leaves the foreground, so returning to it
		   // rebuilds the list; while it waits for the location settings it stays for that Ok.
		   gps.stopUsingGPS();
		   if (progressDialog == null || !progressDialog.isShowing()) {
			   finish();
		   }
	}
	
	/**
	 * Plain Euclidean distance over degrees, with no scaling for latitude: a latitude difference
	 * of 0.03 and a longitude difference of 0.04 give 0.05.
	 */
	private void calculaDistancia(ShopVersion sv) {
		// Without a position (still 0.0) the stored distances are kept.
		if (latitude == 0 && longitude == 0) {
			return;
		}
		sv.distancia = Math.sqrt(Math.pow(latitude-sv.latitude,2)+Math.pow(longitude-sv.longitude,2));
		try {
			// Saves the new distance so the next query can order by it.
			shopVersionDao.update(sv);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	public void getLocalizacao(){
		
		// A new tracker on each call; canGetLocation decides whether coordinates are read now or
		// the user is offered the location settings.
		gps = new GPSTracker(this);
		if (gps.canGetLocation()) 
		{ // gps enabled
			latitude = gps.getLatitude();
			longitude = gps.getLongitude();
			this.retorno=1;
	       	
	    }
	    else {
	        
	    	AlertDialog.Builder customDialog = new AlertDialog.Builder(BuscaActivityGPS.this);
			customDialog.setTitle("Localização");
			customDialog.setMessage("Você deseja ativar o seu GPS para coletar a sua localização?");
	
			customDialog.setPositiveButton("Ativar GPS",new DialogInterface.OnClickListener() {


				@Override
				public void onClick(DialogInterface dialog, int which) {
					
					// Opens the system location settings; while progressDialog is showing, onStop
					// does not finish this screen.
					Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					startActivity(myIntent);
					dialog.dismiss();
					
					progressDialog = new ProgressDialog(BuscaActivityGPS.this);
					progressDialog.setMessage("Aguardando ativação do GPS...");
			  		progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancelar", new DialogInterface.OnClickListener() {				
						@Override
						public void onClick(DialogInterface dialog, int which) {
							retorno=0;
						}
					});
			  		progressDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Ok", new DialogInterface.OnClickListener() {			
						
			  			@Override
			  			public void onClick(DialogInterface dialog, int which) {
			  				// Ok builds a new tracker to check again and stores the coordinates if
			  				// they are readable; the list is not reloaded here.
			  				gps = new GPSTracker(BuscaActivityGPS.this);
	    					if(gps.canGetLocation()){
	    						latitude = gps.getLatitude();
	    		     			longitude = gps.getLongitude();
	    		                retorno=1;
	    					} else {
	    						warningDialog = new ProgressDialog(BuscaActivityGPS.this);
	    						warningDialog.setMessage("Seu GPS não foi ativado!");
	    						warningDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "Ok", new DialogInterface.OnClickListener() {
	    							
	    							@Override
	    							public void onClick(DialogInterface dialog, int which) {
	    								retorno=0;
	    							}
	    						});
	    						warningDialog.show();
	    					}
			  			}
			  		});
	    			progressDialog.show();

				}
	
			});
	
				  // "Não" only sets retorno to 0, so the list stays ordered by the stored
				  // distances.
				  customDialog.setNeutralButton("Não",new DialogInterface.OnClickListener() 
		    	{
	
			
					@Override
					public void onClick(DialogInterface dialog,	int which) {
						
						retorno=0;
					}
				
				});	
					customDialog.show();
	    }
		
		
	}
	
	/**
	 * Opens BuscaActivity with the same versionId, stops GPS and closes this screen.
	 */
	public void btn(View v){
		
		Intent intent = new Intent(getApplicationContext(), BuscaActivity.class);
		intent.putExtra("versionId", versionId);
		startActivity(intent);
		gps.stopUsingGPS();
		finish();
	}
}
