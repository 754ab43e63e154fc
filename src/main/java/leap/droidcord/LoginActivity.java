/*
 * Collects the token and the three service addresses, saves them to the default SharedPreferences
 * and hands over to MainActivity, which reads the token from there.
 */
package leap.droidcord;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

/** Sign-in: the token, and the API, gateway and CDN addresses. */
public class LoginActivity extends Activity {
    private SharedPreferences prefs;
    private EditText tokenField, apiField, gatewayField, cdnField;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        tokenField = (EditText) findViewById(R.id.token);
        apiField = (EditText) findViewById(R.id.api_url);
        gatewayField = (EditText) findViewById(R.id.gateway_url);
        cdnField = (EditText) findViewById(R.id.cdn_url);
        // The addresses are prefilled from earlier saves or from the defaults; the token field is
        // not.
        apiField.setText(prefs.getString("api", getString(R.string.api_url_default)));
        gatewayField.setText(prefs.getString("gateway", getString(R.string.gateway_url_default)));
        cdnField.setText(prefs.getString("cdn", getString(R.string.cdn_url_default)));
        findViewById(R.id.login_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                attemptLogin();
            }
        });
    }

    private void attemptLogin() {
        String token = tokenField.getText().toString().trim();
        // Only the token is required; empty addresses are saved as empty strings.
        if (token.length() == 0) {
            tokenField.setError(getString(R.string.error_field_required));
            tokenField.requestFocus();
            return;
        }
        // commit writes synchronously, so the token is stored before MainActivity starts and
        // checks for it.
        prefs.edit()
                .putString("token", token)
                .putString("api", apiField.getText().toString().trim())
                .putString("gateway", gatewayField.getText().toString().trim())
                .putString("cdn", cdnField.getText().toString().trim())
                .commit();
        startActivity(new Intent(this, MainActivity.class));
        // Finishing removes this screen, so Back from the main screen does not return here.
        finish();
    }
}
