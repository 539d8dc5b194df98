/*
 * File picker over external storage that returns the chosen file's path as "path" with RESULT_OK.
 * The intent's "type" must start with "~". "~audio", "~video" and "~image" start in the matching
 * public directory and filter files by extension, while "~file" starts at the storage root.
 * onResume does all listing: tapping a folder changes currPath and calls onResume directly, and
 * refresh or back moves up one level.
 */
package mobi.evvato.voice;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import mobi.evvato.voice.adapters.FileListAdapter;
import mobi.evvato.voice.tool.Tool;

public class AcFmanager extends BaseActivity {

	private String currPath;

	private ListView flv;
	private TextView tvPath;

	private FileListAdapter adapter;

	/**
	 * Picker type from the intent. It is checked again on every listing to choose the extension
	 * filter.
	 */
	private String type;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(org.linphone.R.layout.audio);

		type = getIntent().getStringExtra("type");

		if (type != null && type.startsWith("~")) {

			tvPath = (TextView) findViewById(R.id.path_txt);

			flv = (ListView) findViewById(R.id.list);

			adapter = new FileListAdapter(this);

			flv.setAdapter(adapter);

			flv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Positions map straight into files, which is rebuilt with each listing and
					// shared with the adapter.
					File f = files.get(position);
					if (f.isDirectory()) {
						currPath = f.getPath();
						// Relists the new directory without any lifecycle change.
						AcFmanager.this.onResume();
					} else {
						Intent i = new Intent();
						i.putExtra("path", f.getPath());
						setResult(RESULT_OK, i);
						finish();
					}
				}
			});

			findViewById(R.id.refreshBut).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					App.sendEvent("OnClick", v.getId());
					refresh();
				}
			});

		} else {
			Toast.makeText(this, "invalid file type", Toast.LENGTH_LONG).show();
			finish();
		}

	}

	/**
	 * Drops the last path segment and relists. It returns true, meaning back should leave, when
	 * already at "/" or when trimming leaves an empty path. For example, "/mnt/sdcard/Music"
	 * becomes "/mnt/sdcard" and returns false, while "/mnt" becomes "" and returns true without
	 * relisting.
	 */
	private boolean refresh() {
		if (currPath.trim().equalsIgnoreCase("/") || currPath.equals(""))
			return true;

		currPath = currPath.substring(0, currPath.lastIndexOf("/"));

		if (currPath.equals(""))
			return true;

		this.onResume();
		return false;
	}

	@Override
	public void onBackPressed() {
		if (refresh())
			super.onBackPressed();
	};

	private List<File> files = new ArrayList<File>();

	@Override
	protected void onResume() {

		super.onResume();

		if (!Tool.isMediaMounted()) {
			Toast.makeText(this, getString(R.string.alert_not_sdcard), Toast.LENGTH_LONG).show();
			finish();
			return;
		}

		// Only the first listing picks a start. The Environment DIRECTORY_ constants are relative
		// names, resolved in the next step.
		if (currPath == null) {

			if ("~audio".equalsIgnoreCase(type)) {
				currPath = Environment.DIRECTORY_MUSIC;
			} else if ("~video".equalsIgnoreCase(type)) {
				currPath = Environment.DIRECTORY_MOVIES;
			} else if ("~image".equalsIgnoreCase(type)) {
				currPath = Environment.DIRECTORY_PICTURES;
			} else if ("~file".equalsIgnoreCase(type)) {
				currPath = Environment.getExternalStorageDirectory().getPath();
			}
		}

		// If the resolved public directory exists, its absolute path replaces currPath; otherwise
		// currPath is kept.
		File tf = Environment.getExternalStoragePublicDirectory(currPath);

		if (tf.exists()) {
			currPath = tf.getPath();
		}

		// A null or relative path, such as the empty one refresh can leave, falls back to the
		// root.
		if (currPath == null || !currPath.startsWith("/")) {
			currPath = "/";
		}

		files = new ArrayList<File>();

		File[] ff = new File(currPath).listFiles();

		if (null != ff) {

			for (File f : ff) {

				// Dot-prefixed entries are hidden.
				if (f.getName().startsWith(".")) {
					continue;
				}

				String filename = f.getName().toLowerCase();

				// Each nested test passes when the type does not match, the entry is a directory,
				// or the lowercased name ends with an allowed extension. Directories therefore
				// always pass, and "~file" keeps everything. With "~audio", "Song.MP3" is kept and
				// "clip.mp4" is dropped.
				if (!"~image".equalsIgnoreCase(type) || f.isDirectory() || filename.endsWith("png") || filename.endsWith("jpg") || filename.endsWith("jpeg") || filename.endsWith("gif")) {
					if (!"~audio".equalsIgnoreCase(type) || f.isDirectory() || filename.endsWith("mp3")) {
						if (!"~video".equalsIgnoreCase(type) || f.isDirectory() || filename.endsWith("mp4")) {
							files.add(f);
						}
					}
				}
			}
		}

		tvPath.setText(currPath);

		adapter.setFiles(files);
	}
}
