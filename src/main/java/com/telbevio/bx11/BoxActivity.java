/*
 * The app's start. The owner signs in with account and password into a BoxStore; with the "guest"
 * preferences holding mode=true and a sealed value, the guest store is opened through
 * GuestKey.open instead. Invitations and AppUpdates are created here. The UI is built in code.
 */
package com.telbevio.bx11;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class BoxActivity extends Activity {
    Invitations invitations;
    AppUpdates updates;
    BoxStore store;
    EditText account, password;
    TextView status;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        invitations = new Invitations(this);
        updates = new AppUpdates(this);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        status = new TextView(this);
        account = new EditText(this);
        account.setHint("Account");
        password = new EditText(this);
        password.setHint("Password");
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        Button signIn = new Button(this);
        signIn.setText("Sign in");
        signIn.setOnClickListener(v -> signIn());
        root.addView(status); root.addView(account); root.addView(password); root.addView(signIn);
        setContentView(root);
        SharedPreferences guest = getSharedPreferences("guest", MODE_PRIVATE);
        if (guest.getBoolean("mode", false) && guest.contains("sealed")) {
            String sealed = guest.getString("sealed", "");
            invitations.io.execute(() -> {
                try {
                    BoxStore opened = GuestKey.open(sealed);
                    invitations.ui.post(() -> { store = opened; accountChanged(); });
                } catch (Exception failure) {
                    invitations.ui.post(() -> status.setText("Could not open porch access."));
                }
            });
        }
        invitations.receive(getIntent());
        accountChanged();
    }

    void signIn() {
        String name = account.getText().toString().trim(), secret = password.getText().toString();
        if (name.isEmpty() || secret.isEmpty()) { status.setText("Enter account and password."); return; }
        try {
            store = new BoxStore(name, secret, false);
            accountChanged();
        } catch (IllegalArgumentException wrong) {
            status.setText(wrong.getMessage());
        }
    }

    void accountChanged() {
        if (store != null) status.setText("Signed in as " + store.account);
        else status.setText("Sign in to your storage box.");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        invitations.receive(intent);
    }

    @Override
    protected void onResume() { super.onResume(); invitations.resume(); }

    @Override
    protected void onPause() { invitations.pause(); super.onPause(); }

    @Override
    protected void onDestroy() { invitations.close(); super.onDestroy(); }
}
