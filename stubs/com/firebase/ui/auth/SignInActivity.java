// Stand-in for FirebaseUI's sign-in screens: a plain form (name and email) that signs the local
// user in to the Firebase Auth stand-in and returns RESULT_OK; back returns RESULT_CANCELED.
// No sign-in service stands behind it.
package com.firebase.ui.auth;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.util.Patterns;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;

public class SignInActivity extends Activity {

    static final String EXTRA_PROVIDERS = "com.firebase.ui.auth.PROVIDERS";
    static final String EXTRA_TOS = "com.firebase.ui.auth.TOS";
    static final String EXTRA_PRIVACY = "com.firebase.ui.auth.PRIVACY";
    static final String EXTRA_THEME = "com.firebase.ui.auth.THEME";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        int theme = getIntent().getIntExtra(EXTRA_THEME, 0);
        if (theme != 0) setTheme(theme);
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);

        // The form is the same whatever providers the intent lists, since EXTRA_PROVIDERS is never
        // read here.
        int pad = Math.round(16 * getResources().getDisplayMetrics().density);
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(pad, pad, pad, pad);

        TextView title = new TextView(this);
        title.setText("Sign in");
        title.setTextSize(22);
        form.addView(title);

        EditText name = new EditText(this);
        name.setHint("Name");
        name.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
        form.addView(name);

        EditText email = new EditText(this);
        email.setHint("Email");
        email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        form.addView(email);

        Button signIn = new Button(this);
        signIn.setText("Sign in");
        form.addView(signIn);

        String tos = getIntent().getStringExtra(EXTRA_TOS);
        String privacy = getIntent().getStringExtra(EXTRA_PRIVACY);
        if (tos != null || privacy != null) {
            TextView terms = new TextView(this);
            terms.setText("Terms: " + tos + "\nPrivacy: " + privacy);
            form.addView(terms);
        }

        signIn.setOnClickListener(v -> {
            String address = email.getText().toString().trim();
            if (!Patterns.EMAIL_ADDRESS.matcher(address).matches()) {
                email.setError("Enter a valid email");
                return;
            }
            String displayName = name.getText().toString().trim();
            FirebaseAuth.getInstance().signInLocally(displayName.isEmpty() ? null : displayName, address);
            // Returns no result data; FirebaseUI's sign-in screens put an IdpResponse in the
            // result intent.
            setResult(RESULT_OK);
            finish();
        });
        setContentView(form);
    }
}
