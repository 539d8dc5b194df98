/*
 * Shows the given notarizations in a dialog as a scrollable list, one inflated row per entry. Each
 * row's file-name text opens that file through an app chooser, and its blockchain view opens a web
 * page for the entry's transaction ID. Call show() after construction; each call rebuilds every
 * row and creates a new dialog.
 */
package mobi.evvato.voice.widgets.windows;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import mobi.evvato.voice.model.Notarization;

import org.linphone.R;

public class NotaListWindow {

    private Activity mAct;
    /**
     * The initial empty list is always replaced by the constructor argument, so a null list passed
     * in throws on iteration in getCtListView().
     */
    private List<Notarization> notas = new ArrayList<Notarization>();
    private AlertDialog dialog;

    public NotaListWindow(Activity act, List<Notarization> notas) {
        this.mAct = act;
        this.notas = notas;
    }

    public void show(){
        // Each call overwrites the dialog field, so only the latest dialog stays referenced.
        dialog = new AlertDialog.Builder(mAct).setView(getCtListView()).create();

        dialog.show();
    }

    private View getCtListView() {

        LinearLayout ll = new LinearLayout(mAct);
        ll.setOrientation(LinearLayout.VERTICAL);

        for (final Notarization n : notas) {
            LayoutInflater inflater = (LayoutInflater) mAct.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.launch_screen, null);

            TextView fname = (TextView)view.findViewById(R.id.note_fname);

            // Only the part after the last '/' is shown, e.g. "/sdcard/a/doc.pdf" shows "doc.pdf";
            // with no slash, lastIndexOf gives -1 and the whole name is shown.
            String link  = "<a href='file://" + n.getFname()+"'>"
                    + n.getFname().substring(n.getFname().lastIndexOf("/")+1)+"</a>";

            fname.setText(Html.fromHtml(link));
            // Opening is done by this listener, so the anchor markup only styles the text.
            fname.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View view) {
                    Intent myIntent = new Intent(Intent.ACTION_VIEW);
                    myIntent.setData(Uri.fromFile(new File(n.getFname())));

                    mAct.startActivity(Intent.createChooser(myIntent, "Выберете приложение для просмотре файла:"));
                }
            });

            View link_blockchain = view.findViewById(R.id.link_blockchain);
            link_blockchain.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View view) {
                    // The transaction ID is appended to the URL exactly as stored.
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://blockchain.info/tx-index/" + n.getTxId()));
                    mAct.startActivity(browserIntent);
                }
            });

            ll.addView(view,
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        // The ScrollView lets a list taller than the dialog scroll.
        ScrollView root = new ScrollView(mAct);
        root.setLayoutParams(new ViewGroup.LayoutParams
                (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(ll);


        return root;
    }
}
