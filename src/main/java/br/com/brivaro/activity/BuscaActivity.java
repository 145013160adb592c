/*
 * Shows a searchable list of the shops whose ShopVersion row for the given versionId is not yet
 * completed, and lets the user start an evaluation for one of them. load reads the rows through
 * populateShops into parallel lists, copies them into parallel arrays, then pesquisar filters
 * those arrays by name prefix into a second set of parallel pesquisa lists that back the ListView.
 * A tap maps the row position back through pesquisaId, loads the Shop, and shows its details;
 * confirming marks the shop-version completed and opens EvaluationCategoryActivity. The ORMLite
 * helper is taken in load and released in onDestroy. The class also holds location helpers and a
 * button that starts a CalculaTask.
 */
package br.com.brivaro.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import br.com.brivaro.R;
import br.com.brivaro.activity.task.CalculaTask;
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

public class BuscaActivity extends Activity {

    private ListView lv;
    private EditText et;
    /**
     * Parallel arrays built once in load: index i in each one describes the same shop.
     */
    private String[] lojas, idLojas, endereco, bairros, cnpj, municipios;
    private ArrayList<String> versionsString;
    /**
     * Parallel filtered lists rebuilt by pesquisar. The ListView's rows line up with these by
     * position, which is how a tap finds the shop id.
     */
    private ArrayList<String> pesquisa = new ArrayList<String>();
    private ArrayList<String> pesquisaId = new ArrayList<String>();
    private ArrayList<String> pesquisaCnpj = new ArrayList<String>();
    private ArrayList<String> pesquisaBairro = new ArrayList<String>();
    private ArrayList<String> pesquisaMunicipio = new ArrayList<String>();
    private ArrayList<String> pesquisaEndereco = new ArrayList<String>();
    private ArrayList<String> versionsId;
    private AlertDialog.Builder builder;

    private Integer shopId;
    private Integer versionId;
    private String userId, total, nomeLoja, nomeEndereco, nomeBairro, nomeCnpj, nomeMunicipio;
    private DBHelper helper;
    private Cursor cursor;
    private AlertDialog.Builder dialogVersions;
    private List<Category> versions;
    private List<Shop> shops;
    private List<String> items, unidades, idUnidades, enderecosUnidades, bairrosUnidades, cnpjUnidades, municipiosUnidades;

    private double latitude;
    private double longitude;
    private GPSTracker gps;
    private ProgressDialog progressDialog, warningDialog;

    /**
     * retorno becomes 1 once a location has been read and 0 when the user declines or cancels;
     * idLojaSelecionada holds the id of the last tapped shop.
     */
    private int retorno = 0, idLojaSelecionada;
    private IntentFilter intentFilter;
    private Dao<ShopVersion, Integer> shopVersionDao;
    private AlertDialog.Builder resultDialog;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_busca);
        load();
    }

    private void load() {
        final int currentOrientation = getResources().getConfiguration().orientation;

        intentFilter = new IntentFilter();
        intentFilter.addAction("REOPEN_PROGRESS_CHECKLIST");

        // This helper is paired with the releaseHelper call in onDestroy; every query and update
        // below goes through it.
        helper = OpenHelperManager.getHelper(this, DBHelper.class);
        builder = new AlertDialog.Builder(this);
        dialogVersions = new AlertDialog.Builder(this);
        et = (EditText) findViewById(R.id.etBusca);
        lv = (ListView) findViewById(R.id.lvUnidades);

        // versionId from the launching intent scopes both the list query and the completed update.
        versionId = (Integer) getIntent().getSerializableExtra("versionId");
        populateShops();

        // Sizing the array to the list lets toArray fill and return that same array.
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


        // The first adapter shows every loaded shop, in the same order pesquisar gives with empty
        // text.
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, lojas);

        lv.setAdapter(arrayAdapter);


        // With empty search text every name matches, so the pesquisa lists come out equal to the
        // full arrays in the same order. A tap before any typing therefore still finds the right
        // id.
        pesquisar();

        et.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable arg0) {
            }

            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
                pesquisar();

                // The adapter wraps the pesquisa list itself, which pesquisar clears and refills
                // in place; a new adapter is set on each keystroke so the ListView shows the
                // refilled contents.
                lv.setAdapter(new ArrayAdapter<>(getBaseContext(), android.R.layout.simple_list_item_1, pesquisa));
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            }
        });

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View arg1, int position, long id) {

                // The id goes through pesquisaId, not idLojas, because after filtering position 0
                // may be any shop. For example, after typing "b" the first row is the first shop
                // whose name starts with B.
                idLojaSelecionada = Integer.parseInt(pesquisaId.get(position));

                novaAvaliacao();
            }
        });
    }

    /**
     * Reads the tapped shop's details from the Shop table by id and shows them in a confirm dialog
     * built from the dialog_unidades layout.
     */
    public void novaAvaliacao() {

        // shopId also feeds the OK handler below, which reads the field when it runs.
        shopId = idLojaSelecionada;

        Shop shop = null;
        try {
            shop = helper.getShopDao().queryForId(shopId);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        // shop stays null when the query throws or no row has this id; nothing is shown then.
        if (shop == null) {
            return;
        }
        nomeLoja = shop.getName();
        nomeBairro = shop.getDistrict();
        nomeEndereco = shop.getAdress();
        nomeMunicipio = shop.getCity();
        nomeCnpj = shop.getCnpj();

        AlertDialog.Builder dialog = new AlertDialog.Builder(this);

        View v = getLayoutInflater().inflate(R.layout.dialog_unidades, null);

        String title = nomeLoja + "\n" + nomeCnpj;
        ((TextView) v.findViewById(R.id.title)).setText(title);

        String message = "ENDEREÇO: " + nomeEndereco + "\n" + nomeBairro + "\n" + "MUNICÍPIO: " + nomeMunicipio;
        ((TextView) v.findViewById(R.id.message)).setText(message);

        dialog.setView(v);
        dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                try {
                    // Sets completed to true on the one shop-version row for this shop and
                    // version. The query in populateShops skips completed rows, so the shop drops
                    // out of the list the next time it is built.
                    UpdateBuilder<ShopVersion, Integer> shopVersionUpdateBuilder = helper.getShopVersionDao().updateBuilder();
                    shopVersionUpdateBuilder.updateColumnValue("completed", true);
                    shopVersionUpdateBuilder.where().eq("shopId", shopId).and().eq("versionId", versionId);

                    shopVersionUpdateBuilder.update();

                } catch (SQLException e) {
                    // A failed update is only printed, and the evaluation still opens below.
                    e.printStackTrace();
                }

                // The evaluation screen gets the same version and shop ids. Starting it stops this
                // activity, and onStop then finishes it.
                Intent intent = new Intent(getBaseContext(), EvaluationCategoryActivity.class);
                intent.putExtra("versionId", versionId);
                intent.putExtra("shopId", shopId);
                intent.putExtra("doNotDisturb", false);
                startActivity(intent);
            }
        });

        dialog.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });


        dialog.show();

    }

    /**
     * Rebuilds the six pesquisa lists with the shops whose name starts with the search text,
     * ignoring case, keeping the arrays' order.
     */
    public void pesquisar() {

        int textlength = et.getText().length();

        pesquisa.clear();
        pesquisaId.clear();
        pesquisaCnpj.clear();
        pesquisaEndereco.clear();
        pesquisaBairro.clear();
        pesquisaMunicipio.clear();

        // Keep only the shops whose name starts with the typed text (case-insensitive)
        for (int i = 0; i < lojas.length; i++) {

            // A name shorter than the typed text cannot match, and this check also keeps
            // subSequence below from running past the end. For example, typed "abc" skips the shop
            // "AB".
            if (textlength <= lojas[i].length()) {

                // For example, typed "lo" and shop "Loja Centro": subSequence(0, 2) gives "Lo",
                // which equals "lo" ignoring case, so the shop is kept.
                if (et.getText().toString().equalsIgnoreCase((String) lojas[i].subSequence(0, textlength))) {
                    pesquisa.add(lojas[i]);

                    pesquisaId.add(idLojas[i]);

                    pesquisaCnpj.add(cnpj[i]);

                    pesquisaBairro.add(bairros[i]);

                    pesquisaEndereco.add(endereco[i]);

                    pesquisaMunicipio.add(municipios[i]);
                }
            }
        }

    }

    public void back(View v) {
        finish();
    }

    /**
     * Loads the version's incomplete shop-version rows into six parallel lists, one entry per row
     * in each. The lists are created before the query, so on a SQLException they exist but hold
     * only the rows added so far, possibly none.
     */
    private void populateShops() {

        try {

            unidades = new ArrayList<>();
            idUnidades = new ArrayList<>();
            cnpjUnidades = new ArrayList<>();
            bairrosUnidades = new ArrayList<>();
            municipiosUnidades = new ArrayList<>();
            enderecosUnidades = new ArrayList<>();

            QueryBuilder<ShopVersion, Integer> queryBuilderVersions = helper.getShopVersionDao().queryBuilder();

            queryBuilderVersions.where().eq("versionId", versionId).and().eq("completed", false);
            List<ShopVersion> shopVersions = helper.getShopVersionDao().query(queryBuilderVersions.prepare());
            for (ShopVersion shopVersion : shopVersions) {
                unidades.add(shopVersion.getName());
                // Ids are kept as strings here and parsed back with Integer.parseInt when a row is
                // tapped.
                idUnidades.add(shopVersion.getShopId().toString());
                cnpjUnidades.add(shopVersion.getCnpj());
                bairrosUnidades.add(shopVersion.getDistrict());
                municipiosUnidades.add(shopVersion.getCity());
                enderecosUnidades.add(shopVersion.getAdress());
            }


        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Finishing on stop means leaving this screen, including opening the evaluation, closes it;
     * coming back builds a fresh list. While it waits for the location settings it stays, for the
     * Ok of that wait.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // progressDialog is only created by the "Ativar GPS" choice in getLocalizacao, so null
        // means no location wait has been started.
        if (progressDialog == null || !progressDialog.isShowing()) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        OpenHelperManager.releaseHelper();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {

        } else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {

        }
    }

    private void calculaDistancia(ShopVersion sv) {
        // Straight-line distance on raw latitude and longitude, so the result is in degrees, not
        // meters. For example, differences of 0.03 and 0.04 give 0.05. The value is then stored on
        // the row.
        sv.distancia = Math.sqrt(Math.pow((latitude - sv.latitude), 2) + Math.pow((longitude - sv.longitude), 2));
        try {
            shopVersionDao.update(sv);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the current position when GPSTracker reports it can. Otherwise it asks the user to
     * open the location settings, and leaves the result in latitude, longitude and retorno, set by
     * whichever dialog button is pressed.
     */
    public void getLocalizacao() {
        gps = new GPSTracker(this);
        if (gps.canGetLocation()) {
            latitude = gps.getLatitude();
            longitude = gps.getLongitude();
            retorno = 1;
        } else {
            AlertDialog.Builder customDialog = new AlertDialog.Builder(this);
            customDialog.setTitle("Localização");
            customDialog.setMessage("Você deseja ativar o seu GPS para coletar a sua localização?");
            customDialog.setPositiveButton("Ativar GPS", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The settings screen opens over this activity, and the progress dialog shown
                    // next keeps onStop from finishing it.
                    Intent myIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivity(myIntent);
                    dialog.dismiss();

                    progressDialog = new ProgressDialog(BuscaActivity.this);
                    progressDialog.setMessage("Aguardando ativação do GPS...");
                    progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancelar", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            retorno = 0;
                        }
                    });
                    progressDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // A fresh GPSTracker is made on Ok so the check sees the settings the
                            // user may have just changed.
                            gps = new GPSTracker(BuscaActivity.this);
                            if (gps.canGetLocation()) {
                                latitude = gps.getLatitude();
                                longitude = gps.getLongitude();
                                retorno = 1;
                            } else {
                                // A ProgressDialog serves here only as a message box with a single
                                // Ok button.
                                warningDialog = new ProgressDialog(BuscaActivity.this);
                                warningDialog.setMessage("Seu GPS não foi ativado!");
                                warningDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "Ok", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        retorno = 0;
                                    }
                                });
                                warningDialog.show();
                            }
                        }
                    });

                    progressDialog.show();
                }
            });
            // Declining leaves latitude and longitude at their previous values.
            customDialog.setNeutralButton("Não", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    retorno = 0;
                }
            });
            customDialog.show();
        }


    }

    public void btn(View v) {
        // Each tap starts a new CalculaTask for this activity and the current version.
        CalculaTask calculaTask = new CalculaTask(this, versionId);
        calculaTask.execute();
    }

}
