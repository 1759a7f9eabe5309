/*
 * Screen where the user types a title and a description and sends a problem report. On a worker
 * thread, send validates the fields and builds a zip through getFileToSend, holding this process's
 * logcat lines and a copy of the database file. It posts the fields and the zip as a multipart
 * request, then deletes the zip. UI changes go back through runOnUiThread, and the progress bar
 * shows while a send runs and is hidden again on every failure path.
 */
package com.norroto.util;

import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.norroto.NorrotoContext;
import com.norroto.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.UUID;

import org.apache.commons.io.FileUtils;

public class ReportError extends AppCompatActivity  {
	private static final String TAG = "ReportError";
	/**
	 * Assigned by ButterKnife.bind in onCreate, so it is null before that call.
	 */
	@BindView(R.id.progressBarArtifact)
	public ProgressBar artifactProgressBar;
	/**
	 * The pid is computed once, when the class loads, and is matched as a substring of each logcat
	 * line.
	 */
	private static final String processId = Integer.toString(android.os.Process.myPid());

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTitle("Reportar problema");

		// inflate the main contents view
		setContentView(R.layout.report_error);
		// Must come after setContentView, so the bound view exists in the inflated layout.
		ButterKnife.bind(this);
		Toolbar toolbar = findViewById(R.id.reportToolbar);
		setSupportActionBar(toolbar);
		// Shows the up arrow that onOptionsItemSelected handles as android.R.id.home.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		super.onCreate(savedInstanceState);

	}

	/**
	 * Uses a random UUID for both the working folder and the zip under the cache dir, so separate
	 * reports don't collide. The folder is filled only when the cache dir is writable, then
	 * zipped, and it is deleted in finally. On an exception the error is logged and the zip File
	 * is still returned, even though it may not exist.
	 */
	public File getFileToSend() {

		final String uuid = UUID.randomUUID().toString();
		File folder = null;
		File zipFile = null;

		try {

			File reportDir = getCacheDir();

			folder = new File(reportDir, uuid);
			folder.mkdirs();

			zipFile = new File(reportDir, uuid + ".zip");

			if (reportDir.canWrite()) {

				StringBuilder log = new StringBuilder();
				File logFile = new File(folder, "log.txt");

				// get input stream
				Process process = Runtime.getRuntime().exec("logcat -d -v threadtime *:*");
				BufferedReader bufferedReader = new BufferedReader(
						new InputStreamReader(process.getInputStream()));

				String line = "";
				while ((line = bufferedReader.readLine()) != null) {
					// keep only the lines of this process
					if (line.contains(processId)) {
						log = log.append(line);
						log = log.append("\n");
					}
				}
				bufferedReader.close();
				process.destroy();

				FileUtils.write(logFile, log.toString(), Charset.forName("UTF-8"));

				File currentDB = getDatabasePath("tb_textbook");

				File logDb = new File(folder, "norroto.db");

				// The database is copied whole through channels only when it exists; otherwise the
				// folder holds just the log.
				if (currentDB.exists()) {
					try (FileChannel src = new FileInputStream(currentDB).getChannel();
							FileChannel dst = new FileOutputStream(logDb).getChannel()) {
						dst.transferFrom(src, 0, src.size());
					}
				}

			}

			zipFile = new File(reportDir.getAbsolutePath() + "/" + uuid + ".zip");

			// zip stores the folder's contents, so the two files sit at the root of the archive.
			FileUtil.zip(folder, zipFile);

		} catch (Exception e) {
			Log.e(ReportError.class.getName(), e.getMessage(), e);
		} finally {
			// The working folder is removed whether or not zipping succeeded; the zip stays for
			// the caller.
			if ( folder != null )
				FileUtil.deleteFolder(folder);
		}

		return zipFile;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
			case R.id.action_send:
				send();
				break;
			case android.R.id.home:
				// Leaving via the up arrow only closes the screen; nothing is sent.
				finish();
				break;
		}

		return super.onOptionsItemSelected(item);
	}

	private void send() {

		artifactProgressBar.setVisibility(View.VISIBLE);

		// Runs off the main thread because building the zip and sending the request block.
		new Thread(() -> {

			try {

				EditText description = findViewById(R.id.description);
				EditText title = findViewById(R.id.title);

				// Text of only whitespace counts as empty, and the early return skips both
				// building the zip and sending.
				if ( title.getText().toString().trim().equals("") || description.getText().toString().trim().equals("")) {

					runOnUiThread(() -> {

						Toast.makeText(ReportError.this, "Por favor, preencha título e descrição.", Toast.LENGTH_LONG).show();

						artifactProgressBar.setVisibility(View.INVISIBLE);

					});

					return;

				}

				File fileToSend = getFileToSend();

				MultipartRequest reportError = new MultipartRequest(NorrotoContext.getWebsiteUrl("/api/reporterror/report"));

				// Values are URL-encoded before being added, so "a b" is sent as "a+b".
				reportError.addFormField("title", URLEncoder.encode(title.getText().toString(),"UTF-8"));
				reportError.addFormField("description", URLEncoder.encode(description.getText().toString(), "UTF-8"));
				reportError.addFilePart("artifact", fileToSend);

				int statusResult = reportError.execute();

				// The zip is deleted whatever the status, so a retry builds a fresh one.
				if ( fileToSend != null )
					fileToSend.delete();

				runOnUiThread(() -> {

					// Only status 200 closes the screen; any other code keeps the typed text for
					// another attempt.
					if (statusResult == 200)
						finish();
					else {
						Toast.makeText(ReportError.this, "Erro ao tentar enviar relatório.", Toast.LENGTH_LONG).show();
						artifactProgressBar.setVisibility(View.INVISIBLE);
					}

				});

			} catch (Exception e) {

				// Any exception, whether from building the zip or from the request, shows the
				// connection message and hides the progress bar.
				runOnUiThread(() -> {

					Toast.makeText(ReportError.this, "Erro ao tentar enviar relatório, por favor, verifique sua conexão.", Toast.LENGTH_LONG).show();

					artifactProgressBar.setVisibility(View.INVISIBLE);

				});

				Log.e(TAG, e.getMessage(), e);
			}
		}).start();
	}

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {

		// This menu supplies the action_send item that onOptionsItemSelected handles.
		getMenuInflater().inflate(R.menu.items, menu);

		return super.onCreateOptionsMenu(menu);
	}
}
