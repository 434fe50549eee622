/*
 * Shows a document image passed in through the intent, lets the user add a comment, then saves the
 * document locally on a background thread. Once it is saved, a sync starts if the device is
 * online; otherwise the screen closes. The isThreadRunning flag is set when the save begins and
 * cleared by the worker thread. While it is set, back presses and toolbar items do nothing.
 */
package com.dradedor.cofidoc.activities;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.dradedor.cofidoc.R;
import com.dradedor.cofidoc.activities.base.BaseActivity;
import com.dradedor.cofidoc.models.Document;
import com.dradedor.cofidoc.utils.AndroidUtils;
import com.dradedor.cofidoc.utils.DatabaseUtils;
import com.dradedor.cofidoc.utils.DocumentUtils;
import com.dradedor.cofidoc.utils.NetworkUtils;
import com.dradedor.cofidoc.utils.SyncUtils;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class AjoutDocumentActivity extends BaseActivity
{
	private Activity activity;

	private Document document;
	private Bitmap bitmapDocument;

	private boolean isThreadRunning = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.manageColors();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ajout_document);
		activity = this;

		//definir la toolbar comme étant l'action bar
		Toolbar toolbar = findViewById(R.id.toolbar_ajout_document);
		toolbar.setTitle(R.string.toolbar_document);
		toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
		setSupportActionBar(toolbar);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);

		// Without a document that has a non-empty local file path there is nothing to show or
		// save, so the screen reports the error, logs it to Crashlytics and closes; the return
		// stops the rest of onCreate from wiring the button.
		document = (Document) getIntent().getSerializableExtra("Document");
		if (document != null && document.fichierLocal != null && !document.fichierLocal.equals("")) {
			ImageView imageView        = findViewById(R.id.image_ajout_document);
			DocumentUtils.afficherDocument(document, imageView, this);
            if (document.genre != null) {
                toolbar.setTitle(document.genre);
            }
		}
		else {
			Toast.makeText(activity, "Une erreur s'est produite lors de l'ajout du document", Toast.LENGTH_SHORT).show();
			FirebaseCrashlytics.getInstance().recordException(new Exception("BitmapUtils.rotateIfNeeded returned null"));
			activity.finish();
			return;
		}

		final Button button      = findViewById(R.id.button_valider_document);
		final EditText etComment = findViewById(R.id.input_commentaire_document);
		button.setBackgroundColor(ContextCompat.getColor(this, AndroidUtils.getMainColor(this)));
		// The keyboard's Done action hides the keyboard and runs the same path as tapping the
		// validate button; other actions keep the default handling.
		etComment.setOnEditorActionListener((v, actionId, event) -> {
			if(actionId == EditorInfo.IME_ACTION_DONE){
				AndroidUtils.hideKeyboard(getCurrentFocus(), activity);
				button.performClick();
				return true;
			}
			return false;
		});

		button.setOnClickListener(v -> {
			// Hiding the button and disabling the comment field before the save keeps a second tap
			// or Done action from starting another save thread.
			findViewById(R.id.progressbar_ajout_document).setVisibility(View.VISIBLE);
			findViewById(R.id.button_valider_document).setVisibility(View.GONE);
			findViewById(R.id.input_commentaire_document).setEnabled(false);

			isThreadRunning = true;
			createDocument();
		});
	}

	private void createDocument()
	{
		// The comment is read here on the UI thread, before the worker starts, so the thread only
		// touches the document object.
		document.commentaire = ((EditText) findViewById(R.id.input_commentaire_document)).getText().toString();

		new Thread(() -> {
			DatabaseUtils databaseUtils = new DatabaseUtils(getApplicationContext());
			databaseUtils.saveDocument(document, false);

			// With a connection the sync is started with this activity; without one the screen
			// simply closes, the document having already been saved.
			runOnUiThread(() -> {
				if (NetworkUtils.isOnline(getApplicationContext())) {
					SyncUtils.doSync(activity, true);
				}
				else {
					activity.finish();
				}
			});

			isThreadRunning = false;
		}).start();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every toolbar item, including the up arrow, goes through onBackPressed, so it is blocked
		// the same way while a save runs.
		onBackPressed();
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public void onBackPressed(){
		if(!isThreadRunning){

			super.onBackPressed();
		}
	}
}
