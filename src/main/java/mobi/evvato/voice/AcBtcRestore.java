/*
 * Restores from a backup file whose Uri comes from the launching intent. Each resume shows a
 * dialog with a radio group. "Yes" opens the Uri and restores either the wallet, after setting
 * btc_sync_process to false, or the blockchain. A toast reports the outcome and the activity
 * finishes. "NO!" only closes the dialog.
 */
package mobi.evvato.voice;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.Toast;

import org.linphone.R;

import java.io.InputStream;

import mobi.evvato.voice.tool.BtcTools;

public class AcBtcRestore extends BaseActivity {
    private Uri backupFileUri;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read once here; every restore attempt uses this Uri.
        backupFileUri = getIntent().getData();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The dialog is rebuilt on every resume, so returning to the activity shows it again.
        final View v = getLayoutInflater().inflate(2130968637, null);

        new AlertDialog.Builder(this)
                .setTitle("Restore file")
                .setView(v)
                .setNegativeButton("NO!", null)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        RadioGroup rg = v.findViewById(R.id.restore_radio_group);
                        int id = rg.getCheckedRadioButtonId();
                        // With nothing checked the id is -1, findViewById returns null and
                        // indexOfChild gives -1, which leads to the blockchain restore.
                        int checked = rg.indexOfChild(v.findViewById(id));
                        // first option restores the wallet, otherwise the blockchain
                        boolean isWallet = (checked == 0);
                        // Any exception from opening the stream or restoring sets this to false;
                        // the activity finishes in both cases.
                        boolean restored;
                        try {
                            InputStream inputStream = getContentResolver().openInputStream(backupFileUri);
                            if (isWallet) {
                                PreferenceManager.getDefaultSharedPreferences(AcBtcRestore.this).edit()
                                        .putBoolean("btc_sync_process", false).apply();
                                BtcTools.restoreWallet(AcBtcRestore.this, inputStream);
                            } else {
                                BtcTools.restoreBlockchain(AcBtcRestore.this, inputStream);
                            }
                            restored = true;
                        } catch (Exception e) {
                            e.printStackTrace();
                            restored = false;
                        }

                        Toast.makeText(AcBtcRestore.this, restored ? "Restore successfully" : "Error, not restored :(", Toast.LENGTH_LONG).show();
                        finish();
                    }
                })
                .create().show();
    }


}
