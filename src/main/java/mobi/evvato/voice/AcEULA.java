/*
 * Shows license text loaded from a raw resource, with a button that simply closes the screen.
 */
package mobi.evvato.voice;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.io.InputStream;

public class AcEULA extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(org.linphone.R.layout.assistant_welcome);

        findViewById(R.id.eula_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                App.sendEvent("OnClick", v.getId());
                finish();
            }
        });

        try {
            // The resource is read in one call into a buffer sized by available() and decoded with
            // the platform default charset. Any exception is swallowed, leaving the text view as
            // the layout set it.
            InputStream in = getResources().openRawResource(org.linphone.R.raw.incoming_chat);

            byte[] b = new byte[in.available()];
            in.read(b);

            ((TextView)findViewById(R.id.eula_text)).setText(new String(b));

            in.close();
        } catch (Exception e) {
        }
    }

}
