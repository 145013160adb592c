/*
 * Runs the main screen that lists stored evaluations in three sections (open, completed but not
 * synchronized, and synchronized backups) and offers a menu for starting a checklist, refreshing
 * shops, changing server, logging off, updating checklist versions and syncing. The lists are
 * rebuilt by reload, which clears the row containers on the UI thread and then queries the ORMLite
 * helper on a worker thread, posting each view change back through runOnUiThread. Background tasks
 * report progress through the "REOPEN_PROGRESS" broadcast, which the receiver turns into a
 * progress dialog or a final result dialog whose OK button triggers another reload. The helper is
 * obtained in onCreate and released in onDestroy, and the receiver is registered in onResume.
 */
package br.com.brivaro.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import br.com.brivaro.R;
import br.com.brivaro.activity.task.ApagarSincronizadosTask;
import br.com.brivaro.activity.task.SincronizaTodasTask;
import br.com.brivaro.activity.task.UpdateShopTask;
import br.com.brivaro.activity.task.UpdateVersionTask;
import br.com.brivaro.model.Category;
import br.com.brivaro.model.Evaluation;
import br.com.brivaro.model.Shop;
import br.com.brivaro.model.ShopVersion;
import br.com.brivaro.orm.DBHelper;
import br.com.brivaro.utils.ConnectionUtil;
import br.com.brivaro.utils.Flash;
import br.com.brivaro.utils.Session;
import br.com.brivaro.view.EvaluationCompleted;
import br.com.brivaro.view.EvaluationOpen;
import br.com.brivaro.view.dialog.DialogAlterarServidor;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.stmt.QueryBuilder;

import java.io.File;
import java.io.FilenameFilter;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class ShopActivity extends Activity implements DialogInterface.OnClickListener,
		View.OnClickListener {
	/**
	 * Created lazily by the broadcast receiver on the first progress message, then reused and
	 * updated for later messages until a status message dismisses it.
	 */
	private ProgressDialog progressDialog;
	private Activity activity;
	private double latitude;
	private double longitude;
	private DBHelper helper;
	/**
	 * Null means no shop has been chosen yet; "Aplicar Checklist" resets it before showing the
	 * version dialog.
	 */
	private Integer shopId;
	/**
	 * Acts as a gate for the shared dialog click listener: while null, a click is treated as a
	 * version choice; once set, further clicks are ignored.
	 */
	private Integer versionId;
	/**
	 * Parallel to shops: index i in items is the display text of shops.get(i), possibly
	 * "name;address".
	 */
	private List<String> items;
	/**
	 * One Category per version, in the same order as versionsString, so a dialog index maps
	 * straight back to versions.get(which).
	 */
	private List<Category> versions;
	private BroadcastReceiver broadcastReceiver;
	private IntentFilter intentFilter;
	private AlertDialog.Builder resultDialog;
	private ProgressDialog warningDialog;
	private ArrayList<String> versionsString;
	private ProgressBar spinner;
	private ShopVersion shopVersion;
	private List<Shop> shops;
	private List<ShopVersion> shopsVersion;
	private int retorno = 0;
	private AlertDialog.Builder builder;
	private AlertDialog.Builder dialogShops;
	private AlertDialog.Builder dialogVersions;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Success and failure counters kept in Flash start from zero each time this screen is
		// created.
		Flash.numSucesso = 0;
		Flash.numFalha = 0;

		intentFilter = new IntentFilter();
		intentFilter.addAction("REOPEN_PROGRESS");
		// Must be set before clearDirectory, which counts evaluations through this helper.
		helper = OpenHelperManager.getHelper(this, DBHelper.class);
		clearDirectory();
		activity = this;

		spinner = (ProgressBar) findViewById(R.id.spinner);

		// Handles progress messages from background tasks, always on the UI thread. An intent with
		// a "status" extra ends the run; any other intent only updates the progress text.
		broadcastReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context contexto, final Intent intent) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						spinner = (ProgressBar) findViewById(R.id.spinner);
						spinner.setVisibility(View.GONE);

						try {
							// Any exception here, such as an intent with no extras, is caught
							// below and the message is dropped silently.
							if (intent.getExtras().containsKey("status")) {
								if (progressDialog != null) {
									progressDialog.dismiss();
								}

								// The result dialog cannot be cancelled, so the user must press
								// OK, which reloads the lists with the new data.
								resultDialog = new AlertDialog.Builder(
										ShopActivity.this);
								resultDialog.setMessage(intent.getExtras()
										.getString("message"));
								resultDialog.setCancelable(false);
								resultDialog.setPositiveButton("OK",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int whichButton) {
												reload();
												dialog.dismiss();

												Session.getFlash(ShopActivity.this);
											}
										});
								resultDialog.show();
							} else {
								// Created only once; later messages reuse the same dialog and just
								// replace its text.
								if (progressDialog == null) {
									progressDialog = ProgressDialog
											.show(ShopActivity.this,
													"",
													"Carregando lojas e avaliações...",
													true);
								}

								progressDialog.setMessage(intent.getExtras()
										.getString("message"));
								progressDialog.show();
							}
						} catch (Exception e) {
						}

					}

				});
			}
		};

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		this.setContentView(R.layout.shop_layout);

		setWelcomeName();
		
		// These labels are matched by exact string in openItemSelected, so any change to an entry
		// here must be made there too.
		final CharSequence[] items = {"Aplicar Checklist", "Atualizar Lojas", "Alterar Servidor","Fazer Logoff", "Fechar Aplicativo", "Realizar atualização dos checklists", "Sobre..." };

		builder = new AlertDialog.Builder(this);
		builder.setItems(items, new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int item) {
		    	// The tapped index is turned back into its label text, and the label is dispatched
		    	// by name.
		    	openItemSelected(String.valueOf(items[item]));
		    }
		});		
		
		dialogShops = new AlertDialog.Builder(this);
		dialogVersions = new AlertDialog.Builder(this);		
		dialogVersions.setTitle("Selecione a versão");
		
		findViewById(R.id.menu).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				builder.show();
			}
		});
		// The activity itself handles the sync button through onClick(View).
		findViewById(R.id.sincronizar).setOnClickListener(this);
	}

	// Removes leftover temporary files and, when no evaluation is stored, the image directory
	private void clearDirectory() {
		try {
			File f = Environment.getExternalStorageDirectory();

			File[] files = f.listFiles(new FilenameFilter() {

				@Override
				public boolean accept(File dir, String filename) {
					return filename.contains("tmp_contact_");
				}
			});

			if (files.length > 0) {
				Log.i("CHECKLIST", "Encontrados " + files.length);
				for (File file : files) {
					if (file.getName().contains("tmp_contact_")) {
						file.delete();
						Log.i("CHECKLIST", "Removido " + file.getName());
					}
				}
			} else {
				Log.i("CHECKLIST", "Arquivo remanescente encontrado "
						+ files.length);
			}

			// Images belong to evaluations, so they are kept whenever at least one evaluation row
			// exists.
			if (helper.getEvaluationDao().countOf() == 0) {
				File diretorio = new File(
						Environment.getExternalStorageDirectory()
								+ "/.checklist_gerp/");

				if (diretorio.exists()) {
					File[] fls = diretorio.listFiles();
					if (fls.length > 0) {
						for (File file : fls) {
							if (file.isDirectory()) {
								File[] imagens = file.listFiles();
								if (imagens.length > 0) {
									for (File imagem : imagens) {
										imagem.delete();
									}
								}
							}

							file.delete();
						}
					}
					diretorio.delete();
				}
			}
		} catch (Exception e1) {
			Log.i("CHECKLIST", "Erro ao remover arquivos remanescentes");
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Dispatches on the menu label text. Destructive actions ask for confirmation before starting
	 * their async task: a version update needs two confirmations, a shop refresh needs one.
	 */
	public void openItemSelected(String item) {
		if (item.equals("Realizar atualização dos checklists")) {
			AlertDialog.Builder dialogVersion = new AlertDialog.Builder(this);
			dialogVersion
					.setMessage("Ao efetuar a atualização você perderá todos os checklists não sincronizados,"
							+ " você tem certeza que deseja atualizar a versão?");
			dialogVersion.setPositiveButton("Sim",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							AlertDialog.Builder dialogVersion = new AlertDialog.Builder(
									ShopActivity.this);
							dialogVersion
							.setMessage("ATENÇÃO: TODAS AS VISITAS REALIZADAS SERÃO APAGADAS. DESEJA CONTINUAR MESMO ASSIM?");
							dialogVersion.setPositiveButton("Sim",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											
											// UpdateVersionTask starts only after the second
											// "Sim", so declining either dialog leaves the stored
											// checklists untouched.
											UpdateVersionTask updateTask = new UpdateVersionTask(ShopActivity.this);
											updateTask.execute((Void) null);
										}
									});
							dialogVersion.setNegativeButton("Não",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											dialog.dismiss();
										}
									});
							dialogVersion.show();
							
						}
					});
			dialogVersion.setNegativeButton("Não",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							dialog.dismiss();
						}
					});
			dialogVersion.show();
		} else if (item.equals("Apagar Checklists Sincronizados")) {			
			apagarAvaliacoesSincronizadas();
		} else if (item.equals("Aplicar Checklist")) {
			// Clearing both ids makes the next dialog click count as a version choice in
			// onClick(DialogInterface, int).
			shopId = null;
			versionId = null;

			dialogVersions.show();
		} else if (item.equals("Fazer Logoff")) {
			AlertDialog.Builder dialogLogout = new AlertDialog.Builder(this);
			dialogLogout.setMessage(R.string.mensagem_logout);
			dialogLogout.setPositiveButton("Sim",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							dialog.dismiss();

							// The session token is cleared before the splash screen starts, and
							// finish removes this screen from the back stack.
							Session.clearToken(getApplicationContext());

							Intent intent = new Intent(getApplicationContext(),
									SplashActivity.class);
							startActivity(intent);
							finish();
						}
					});
			dialogLogout.setNegativeButton("Não",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							dialog.dismiss();
						}
					});			

			dialogLogout.show();
		} else if (item.equals("Atualizar Lojas")) {
			AlertDialog.Builder dialogUpdateShops = new AlertDialog.Builder(this);
			dialogUpdateShops
					.setMessage("Você realmente gostaria de atualizar a lista de lojas? Ao atualizar a lista de lojas, todas as lojas voltam a aparecer novamente.");
			dialogUpdateShops.setPositiveButton("Sim",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							dialog.dismiss();

							UpdateShopTask updateTask = new UpdateShopTask(ShopActivity.this);
							updateTask.execute((Void) null);
							
						}
					});
			dialogUpdateShops.setNegativeButton("Não",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							dialog.dismiss();
						}
					});
			dialogUpdateShops.show();
		} else if (item.equals("Alterar Servidor")) {
			final EditText input = new EditText(this);
			new AlertDialog.Builder(this).setTitle("Senha para alterar servidor")
					.setView(input)
					.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// Typed text is compared with a fixed value; only a match opens the
							// server dialog, and a mismatch shows a toast and leaves the prompt to
							// close on its own.
							if (input.getText().toString().equals("gerp2")) {
								DialogAlterarServidor dialogServer = new DialogAlterarServidor(ShopActivity.this);
								dialogServer.show();
								dialog.dismiss();
							} else {
								Toast.makeText(ShopActivity.this,"Senha Incorreta.", Toast.LENGTH_LONG).show();
							}
						}
					}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
						}
					}).show();	
		} else if (item.equals("Fechar Aplicativo")) {
			finish();
		} else if (item.equals("Sobre...")) {
			Intent intent = new Intent(this, AboutActivity.class);
			startActivity(intent);			
		}
	}

	/**
	 * Asks for confirmation, then starts ApagarSincronizadosTask, passing this activity both as
	 * the plain activity and as ShopActivity.
	 */
	private void apagarAvaliacoesSincronizadas() {
		AlertDialog.Builder dialogDeleteSynced = new AlertDialog.Builder(this);
		dialogDeleteSynced
				.setMessage("Você realmente gostaria de apagar todos Checklists Sincronizados? Ao apagar você não terá mais backups.");
		dialogDeleteSynced.setPositiveButton("Sim",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();

						ApagarSincronizadosTask apagarSincronizadosTask = new ApagarSincronizadosTask(
								activity, ShopActivity.this);
						apagarSincronizadosTask.execute();
					}
				});
		dialogDeleteSynced.setNegativeButton("Não",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				});
		dialogDeleteSynced.show();
	}	

	/**
	 * Rebuilds items and shops synchronously on the calling thread with populateShops, then shows
	 * them in a dialog whose clicks go to this activity's DialogInterface listener.
	 */
	public void selecioneUnidade() {
		populateShops();

		dialogShops.setTitle("Selecione a unidade");

		// Rows are built from items with the row_loja layout, and the holder pattern avoids
		// repeated findViewById calls on recycled rows.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this
				.getApplicationContext(), R.layout.row_loja, items) {

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				LayoutInflater inflater = (LayoutInflater) getApplicationContext()
						.getSystemService(
								Context.LAYOUT_INFLATER_SERVICE);
				ViewHolder holder;

				if (convertView == null) {
					convertView = inflater.inflate(R.layout.row_loja, null);
					holder = new ViewHolder();
					holder.title = (TextView) convertView
							.findViewById(R.id.shop_name);
					holder.address = (TextView) convertView
							.findViewById(R.id.shop_address);
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}

				// Entries may carry the address after a ';'
				String name = items.get(position);
				// For example, "Loja A;Rua 1" shows title "Loja A" and address "Rua 1". With limit
				// -1, "Loja A;" still yields an empty second part rather than an index error.
				if (name.contains(";")) {
					holder.title.setText(name.split(";")[0]);
					holder.address.setText(name.split(";", -1)[1]);
				} else {
					holder.title.setText(name);
				}

				return convertView;
			}

			class ViewHolder {
				TextView title;
				TextView address;
			};
		};

		dialogShops.setAdapter(adapter, this);
		dialogShops.show();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// From API 33 (Tiramisu), runtime receivers can be flagged not exported, so the broadcast
		// is only accepted from inside the app.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(broadcastReceiver, intentFilter,
					Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(broadcastReceiver, intentFilter);
		}
		// Runs on every resume, so returning from another screen always shows fresh evaluation
		// lists.
		reload();
	}

	/**
	 * Clears all three row containers synchronously before the worker thread starts, so rows added
	 * by the worker never mix with old ones.
	 */
	public void reload() {
		LinearLayout layoutOpen = (LinearLayout) findViewById(R.id.open_evaluation_rows);
		layoutOpen.removeAllViews();

		LinearLayout layoutCompleted = (LinearLayout) findViewById(R.id.completed_evaluation_rows);
		layoutCompleted.removeAllViews();

		LinearLayout layoutBackup = (LinearLayout) findViewById(R.id.backup_evaluations_rows);
		layoutBackup.removeAllViews();

		Thread thread = new Thread(new LoadData());
		thread.start();
	}

	/**
	 * Runs off the UI thread so the database queries do not block the screen. Versions load first,
	 * then evaluations, then any pending flash message is shown.
	 */
	private class LoadData implements Runnable {
		@Override
		public void run() {
			populateVersion();
			populateEvaluations();
			// A non-empty flash message is shown in a dialog, and pressing OK calls getFlash
			// again.
			final String message = Session.getFlash(ShopActivity.this);
			if (message != null && !message.isEmpty()) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						spinner = (ProgressBar) findViewById(R.id.spinner);
						spinner.setVisibility(View.VISIBLE);

						resultDialog = new AlertDialog.Builder(
								ShopActivity.this);
						resultDialog.setMessage(message);
						resultDialog.setPositiveButton("OK",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int whichButton) {
										dialog.dismiss();
										Session.getFlash(ShopActivity.this);
									}
								});
						resultDialog.show();

						spinner.setVisibility(View.GONE);
					}

				});
			}

		}
	}

	/**
	 * Hides the open and completed sections, then reads every evaluation and adds one row per
	 * evaluation to a section. Each shop lookup happens on the worker thread, and only view
	 * changes are posted to the UI thread.
	 */
	private void populateEvaluations() {
		try {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					findViewById(R.id.open_evaluations)
							.setVisibility(View.GONE);
					findViewById(R.id.completed_evaluations).setVisibility(
							View.GONE);
				}

			});

			List<Evaluation> evaluations = helper.getEvaluationDao()
					.queryForAll();

			// With no evaluations at all, only the tutorial is shown; otherwise each posted row
			// hides it.
			if (evaluations.size() > 0)
				for (final Evaluation evaluation : evaluations) {
					final Shop shopEvaluation = helper.getShopDao()
							.queryForId(evaluation.getShop_id());

					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							findViewById(R.id.tutorial).setVisibility(View.GONE);
							// Classification: not completed goes to the open section; completed
							// but not synchronized goes to completed; completed and synchronized
							// goes to backup.
							if (!evaluation.getIs_completed()) {
								findViewById(R.id.open_evaluations)
										.setVisibility(View.VISIBLE);
								LinearLayout layout = (LinearLayout) findViewById(R.id.open_evaluation_rows);
								layout.addView(new EvaluationOpen(evaluation,
										ShopActivity.this, shopEvaluation));
							} else if (!evaluation.getIs_synchronized()) {
								findViewById(R.id.completed_evaluations)
										.setVisibility(View.VISIBLE);
								LinearLayout layout = (LinearLayout) findViewById(R.id.completed_evaluation_rows);
								layout.addView(new EvaluationCompleted(
										evaluation, ShopActivity.this, shopEvaluation));
							} else {
								findViewById(R.id.backup_evaluations)
										.setVisibility(View.VISIBLE);
								LinearLayout layout = (LinearLayout) findViewById(R.id.backup_evaluations_rows);
								layout.addView(new EvaluationCompleted(
										evaluation, ShopActivity.this, shopEvaluation));
							}
						}

					});

				}
			else {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						findViewById(R.id.tutorial).setVisibility(View.VISIBLE);
					}

				});

			}
		} catch (SQLException e) {
			// A database error only prints a stack trace, leaving whatever sections were already
			// posted.
			e.printStackTrace();
		}
	}

	/**
	 * Fills items and shops in parallel with the shops linked to the current versionId. The table
	 * clearing is posted to the UI thread, while the queries run on the calling thread.
	 */
	private void populateShops() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				TableLayout table = (TableLayout) findViewById(R.id.list_shop);
				table.removeAllViews();
			}
		});

		try {
			items = new ArrayList<String>();
			shops = new ArrayList<Shop>();
			shopsVersion = new ArrayList<ShopVersion>();

			QueryBuilder<ShopVersion, Integer> queryBuilderVersions = helper
					.getShopVersionDao().queryBuilder();
			queryBuilderVersions.where().eq("versionId", versionId);

			// orderBy with false sorts by "distancia" in descending order, and the where clause
			// keeps only rows of the selected version.
			queryBuilderVersions = helper
					.getShopVersionDao()
					.queryBuilder()
					.orderBy("distancia", false);
			queryBuilderVersions.where().eq("versionId", versionId);

			List<ShopVersion> shopVersionsByDistance = helper.getShopVersionDao().query(queryBuilderVersions.prepare());
			// Each ShopVersion is resolved to its Shop by id, so items and shops gain entries at
			// the same index.
			for (ShopVersion shopVersion : shopVersionsByDistance) {
				Shop shop = helper.getShopDao()
						.queryForId(shopVersion.getShopId());
				shops.add(shop);
				items.add(shop.getNameComplete());
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * groupBy on version_id yields one Category per version, ordered by name ascending. The names
	 * are then copied into versionsString in the same order, so dialog indexes match versions.
	 */
	private void populateVersion() {
		try {
			versions = helper.getCategoryDao().queryBuilder()
					.groupBy("version_id").orderBy("version_name", true)
					.query();

			versionsString = new ArrayList<String>();

			for (Category version : versions) {
				versionsString.add(version.getVersion_name());
			}

			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// Setting the dialog items must happen on the UI thread; this activity
					// receives the clicks.
					dialogVersions.setItems(versionsString
							.toArray(new CharSequence[versionsString.size()]),
							ShopActivity.this);
				}
			});
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Must run after setContentView, since it looks up welcome_text in the inflated layout.
	 */
	private void setWelcomeName() {
		String userName = Session.getString("KEY_USER", "KEY_USER_NAME",
				this);

		TextView welcomeTitle = (TextView) findViewById(R.id.welcome_text);
		welcomeTitle.setText("Bem Vindo(a), " + userName);

		Toast.makeText(this, "Bem Vindo(a), " + userName, Toast.LENGTH_LONG)
				.show();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.sincronizar) {
			// Three cases: connected on a network that validNetwork rejects asks with a data-usage
			// warning; any other connection asks a plain question; no connection only shows a
			// toast. Both confirmations lead to chamaSincriniza.
			if (ConnectionUtil.isConnected(this) && !ConnectionUtil.validNetwork(activity)) {
				AlertDialog.Builder dialogSync = new AlertDialog.Builder(this);
				dialogSync.setTitle("Atenção.");
				dialogSync
						.setMessage("Você não está conectado a uma rede de alta velocidade. A sincronização pode utilizar muito tráfego do seu pacote de dados,, deseja sincronizar assim mesmo?");
				dialogSync.setPositiveButton("Sim",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								dialog.dismiss();
								try {
									chamaSincriniza();
								} catch (SQLException e) {
									e.printStackTrace();
								}
							}
						});
				dialogSync.setNegativeButton("Não",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								dialog.dismiss();
							}
						});
				dialogSync.show();

			} else if (ConnectionUtil.isConnected(this)) {
				AlertDialog.Builder dialogSync = new AlertDialog.Builder(this);
				dialogSync
						.setMessage("Você gostaria de sincronizar todos Checklists Concluídos?");
				dialogSync.setPositiveButton("Sim",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								dialog.dismiss();
								try {
									chamaSincriniza();
								} catch (SQLException e) {
									e.printStackTrace();
								}
							}
						});
				dialogSync.setNegativeButton("Não",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								dialog.dismiss();
							}
						});
				dialogSync.show();
			} else {
				Toast.makeText(this, "Verifique sua conexão com a internet.",
						Toast.LENGTH_LONG).show();
			}

		}
	}

	/**
	 * Counts evaluations that are completed and not yet synchronized. SincronizaTodasTask starts
	 * only if there is at least one; otherwise a toast says there is nothing to send.
	 */
	private void chamaSincriniza() throws SQLException {
		QueryBuilder<Evaluation, Integer> qbEvaluation = helper
				.getEvaluationDao().queryBuilder();
		qbEvaluation.where().eq("is_synchronized", false).and()
				.eq("is_completed", true);

		List<Evaluation> evaluationList = helper.getEvaluationDao().query(
				qbEvaluation.prepare());

		if (evaluationList.size() > 0) {
			SincronizaTodasTask task = new SincronizaTodasTask(this);
			task.execute();
		} else {
			Toast.makeText(this,
					"Você não possui Checklists para sincronização.",
					Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * Shared by the version dialog and the shop dialog. With versionId null, the index selects
	 * from versions; for example, if versions holds ids 3 and 7 and index 1 is tapped,
	 * BuscaActivity starts with extra "versionId" = 7.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (versionId == null) {
			versionId = versions.get(which).getVersion_id();

			Intent intent = new Intent(getApplicationContext(),
					BuscaActivity.class);
			intent.putExtra("versionId", versionId);
			startActivity(intent);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The receiver is unregistered and the helper obtained in onCreate is released, balancing
		// OpenHelperManager.getHelper.
		unregisterReceiver(broadcastReceiver);
		OpenHelperManager.releaseHelper();
	}

}
