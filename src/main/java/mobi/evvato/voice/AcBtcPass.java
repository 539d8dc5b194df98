/*
 * Screen that either stores a password-encrypted copy of the wallet key or restores the key from
 * that copy. The intent's "mode" extra picks the first layout. The stored-data response that
 * arrives after each resume then overrides it: empty data selects create, anything else selects
 * verify. Create encrypts the exported key and posts it for storage. Verify decrypts the stored
 * text, asks first when the current balance is above zero, and imports it. Both paths return
 * RESULT_OK with a "result" extra naming the path taken.
 */
package mobi.evvato.voice;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import org.linphone.R;

import java.math.BigDecimal;

import mobi.evvato.voice.events.StorageGetRequest;
import mobi.evvato.voice.events.StorageGetResponceEvent;
import mobi.evvato.voice.events.StorageSetRequest;
import mobi.evvato.voice.listeners.BtcEventHelper;
import mobi.evvato.voice.tool.BtcTools;
import mobi.evvato.voice.tool.CryptoUtil;

public class AcBtcPass extends Activity implements Bus.Subscriber {

    private TextView title;
    private TextView description;
    private EditText pass, confirm;
    /**
     * Either "create" or "verify"; it starts from the intent and is replaced by the storage
     * response, by cancel, or by the No button.
     */
    private String mode;
    private Button cancelBtn;
    private BtcTools bt;
    private ProgressDialog pd;
    /**
     * Set only from a StorageGetResponceEvent and stays null until one arrives.
     */
    private String encryptedMnemonic;
    private SharedPreferences pref;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pref = PreferenceManager.getDefaultSharedPreferences(this);
        setContentView(R.layout.assistant_account_creation_activation);

        title = findViewById(R.id.title);
        description =findViewById(R.id.description);
        pass = findViewById(R.id.account_email_or_phone_number_activation_code);
        confirm = findViewById(R.id.account_username);
        cancelBtn = findViewById(R.id.account_creation_cancel);
        mode = getIntent().getStringExtra("mode");

        if ("create".equalsIgnoreCase(mode)) {
            title.setText(2131231142);
            description.setText(2131231143);
            pass.setHint(2131231144);
            confirm.setVisibility(View.VISIBLE);
            cancelBtn.setVisibility(View.GONE);
        } else if ("verify".equalsIgnoreCase(mode)) {
            title.setText(2131231147);
            description.setText(2131231148);
            pass.setHint(2131231149);
            confirm.setVisibility(View.GONE);
            cancelBtn.setVisibility(View.VISIBLE);
        }

        // If BtcTools cannot be obtained, the error is tracked, a toast is shown and the activity
        // finishes.
        try {
            bt = BtcTools.getInstance(this, new BtcEventHelper());
        } catch (Exception e) {
            App.track(e);
            Toast.makeText(this, getString(2131231153), Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume registers for the response, requests the stored data and shows a new
        // progress dialog, which onEvent dismisses.
        Bus.getInstance().register(AcBtcPass.this, StorageGetResponceEvent.class.getSimpleName());
        Bus.getInstance().post(new StorageGetRequest());
        pd = new ProgressDialog(AcBtcPass.this);
        pd.setMessage(getString(2131231154));
        pd.show();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Bus.getInstance().unregister(this);
    }


    public void confirm(View v) {
        // Fewer than 4 characters is rejected in either mode; for example, "abc" shows the toast
        // and returns.
        if (pass.getText().length() < 4) {
            Toast.makeText(this, getString(2131231155), Toast.LENGTH_LONG).show();
            return;
        }

        if ("create".equalsIgnoreCase(mode)) {
            if (!pass.getText().toString().equals(confirm.getText().toString())) {
                Toast.makeText(this, getString(2131231156), Toast.LENGTH_LONG).show();
                return;
            }
            // Only the encrypted text is posted for storage; the "created" extra tells the caller
            // which path ran.
            try {
                String s = bt.exportPrivateKey();
                String encrypted = CryptoUtil.encryptPass(s, pass.getText().toString());
                Bus.getInstance().post(new StorageSetRequest(encrypted));
                Toast.makeText(this, getString(2131231157), Toast.LENGTH_LONG).show();
                Intent ii = new Intent();
                ii.putExtra("result", "created");
                setResult(RESULT_OK, ii);
                finish();
            } catch (Exception e) {
                App.track(e);
                Toast.makeText(this, getString(2131231158), Toast.LENGTH_LONG).show();
            }
        }

        // A create attempt never changes mode, so after the create branch this check is false and
        // verify does not also run.
        if ("verify".equalsIgnoreCase(mode)) {
            try {
                // An exception from decryption or from any later step in this block lands in the
                // outer catch and shows the error toast.
                final String mnemonic = CryptoUtil.decryptPass(encryptedMnemonic, pass.getText().toString());

                double currBal = 0.0;
                // An unparsable balance is tracked and leaves 0.0, which imports without asking.
                try {
                    currBal = Double.parseDouble(bt.getBalance());
                } catch (NumberFormatException e) {
                    App.track(e);
                }
                if (currBal > 0.0) {
                    new AlertDialog.Builder(this)
                            .setTitle(getString(2131231159))
                            .setMessage(getString(2131231160) + new BigDecimal(currBal).setScale(8, BigDecimal.ROUND_HALF_UP).toPlainString() + getString(2131231161))
                            .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    title.setText(2131231142);
                                    description.setText(2131231143);
                                    pass.setHint(2131231144);
                                    confirm.setVisibility(View.VISIBLE);
                                    cancelBtn.setVisibility(View.GONE);
                                    mode = "create";
                                }
                            })
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    doImport(mnemonic);
                                }
                            })
                            .create().show();
                } else {
                    doImport(mnemonic);
                }

            } catch (Exception e) {
                App.track(e);
                Toast.makeText(this, getString(2131231162), Toast.LENGTH_LONG).show();
            }
        }

    }

    /**
     * On success it sets btc_sync_process to false and btc_backuped to true, then returns
     * "restored". On failure only a toast appears and the activity stays open.
     */
    private void doImport(String decrypted) {
        try {
            App.log("selfinfo mnemonic import started");
            bt.importPrivateKey(this, decrypted, new BtcEventHelper());
            Toast.makeText(this, getString(2131231152), Toast.LENGTH_LONG).show();
            pref.edit().putBoolean("btc_sync_process", false).putBoolean("btc_backuped", true).apply();
            Intent ii = new Intent();
            ii.putExtra("result", "restored");
            setResult(RESULT_OK, ii);
            finish();
        } catch (Exception e) {
            App.track(e);
            Toast.makeText(this, getString(2131231163), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Has an effect only in verify mode, where it switches the screen to create.
     */
    public void cancel(View v) {
        if ("verify".equalsIgnoreCase(mode)) {
            title.setText(2131231142);
            description.setText(2131231143);
            pass.setHint(2131231144);
            confirm.setVisibility(View.VISIBLE);
            cancelBtn.setVisibility(View.GONE);
            mode = "create";
        }
    }

    /**
     * The view changes are posted with runOnUiThread. An empty stored string means there is no
     * backup yet, so create is chosen; anything else chooses verify, whatever the intent asked
     * for.
     */
    @Override
    public void onEvent(Bus.Event evt) {
        if (evt instanceof StorageGetResponceEvent) {
            StorageGetResponceEvent event = (StorageGetResponceEvent) evt;
            encryptedMnemonic = event.getData();

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (pd != null) pd.dismiss();

                    if (encryptedMnemonic.isEmpty()) {
                        title.setText(2131231142);
                        description.setText(2131231143);
                        pass.setHint(2131231144);
                        confirm.setVisibility(View.VISIBLE);
                        cancelBtn.setVisibility(View.GONE);
                        mode = "create";
                    } else {
                        title.setText(2131231147);
                        description.setText(2131231148);
                        pass.setHint(2131231149);
                        confirm.setVisibility(View.GONE);
                        cancelBtn.setVisibility(View.VISIBLE);
                        mode = "verify";
                    }
                }
            });
        }
    }
}
