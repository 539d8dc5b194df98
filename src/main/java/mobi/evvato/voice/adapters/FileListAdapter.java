/*
 * Backs a list view with a list of files: setFiles swaps in the list and redraws, and getView
 * fills one text row per position.
 */
package mobi.evvato.voice.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Rows of files in the order given, each showing the name; a folder's name ends with "/".
 */
public class FileListAdapter extends BaseAdapter {

	private Context ctx;
	private List<File> files = new ArrayList<File>();

	public FileListAdapter(Context ctx) {
		this.ctx = ctx;
	}

	public void setFiles(List<File> files) {
		// The list is kept by reference, so later changes by the caller show only after another
		// setFiles or notify call.
		this.files = files;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return files.size();
	}

	@Override
	public File getItem(int position) {
		return files.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they are not stable across setFiles.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused; the cast below holds because the platform's simple_list_item_1
		// root is a TextView.
		if (convertView == null)
			convertView = LayoutInflater.from(ctx).inflate(android.R.layout.simple_list_item_1, parent, false);
		File f = getItem(position);
		((TextView) convertView).setText(f.isDirectory() ? f.getName() + "/" : f.getName());
		return convertView;
	}
}
