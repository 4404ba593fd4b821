/*
 * Shows a login form whose button posts the trimmed name and password as JSON to the backend's
 * "/users/login" through the Tools owned by the base activity. The button is disabled while the
 * request is pending and turned back on when the callback runs or when building the request
 * throws. On success the reply gives the User, the session and the permission that Tools saves,
 * and the screen closes. Any failure is shown as a long toast and the screen stays open. The
 * toolbar's navigation icon also closes the screen.
 */
package cn.jalvivo.l2ea;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import cn.jalvivo.l2ea.datas.User;
import cn.jalvivo.l2ea.utils.Configs;
import cn.jalvivo.l2ea.utils.Tools;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends L2eActivity {
    EditText nameInput;
    EditText passwordInput;
    Button loginButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginActivity.this.finish();
            }
        });
        // getSupportActionBar() is not null here because setSupportActionBar ran just above with
        // the toolbar from the layout.
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        nameInput = findViewById(R.id.nameInput);
        passwordInput = findViewById(R.id.passwordInput);
        loginButton = findViewById(R.id.loginButton);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });
    }

    private void login() {
        // Trimming makes input of only spaces count as empty: "   " becomes "" and the no_input
        // toast appears without any request being sent.
        String name = nameInput.getText().toString().trim();
        String password = passwordInput.getText().toString().trim();
        if(name.length() == 0 || password.length() == 0) {
            Toast.makeText(this, R.string.no_input, Toast.LENGTH_LONG).show();
            return;
        }
        try {
            // Disabling first keeps a second tap from sending another login while one is pending.
            loginButton.setEnabled(false);
            String url = Configs.BACKEND_HOST + "/users/login";
            JSONObject data = new JSONObject();
            data.put("name", name);
            data.put("password", password);
            getTools().requestApi(url, "POST", data, new Tools.OnApiRequestComplete() {
                @Override
                public void run(JSONObject obj, Exception error) {
                    loginButton.setEnabled(true);
                    if(error == null) {
                        try {
                            // The reply must hold a string "session" and an int "permission". If
                            // either is missing, getString or getInt throws, and the user sees
                            // that message instead of the screen closing.
                            getTools().saveUserInfo(new User(obj), obj.getString("session"), obj.getInt("permission"));
                            LoginActivity.this.finish();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(LoginActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(LoginActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }
            });
        } catch (JSONException e) {
            // Reached when a JSONException escapes while the request is being built. The button is
            // turned back on here because this path gives no callback of its own.
            loginButton.setEnabled(true);
            e.printStackTrace();
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
}
