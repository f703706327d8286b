/*
 * Shows an invite message naming the number passed in the launching Intent, or a private-number
 * label when none is given. One button opens an SMS app addressed to that number and the other
 * closes the popup.
 */
package com.pridalio.storyrbt.ui.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.pridalio.storyrbt.R;

/**
 * Popup opened by CallActivity when the called number is not a registered subscriber (extra
 * "number"): invites that number by SMS, or closes.
 */
public class InviteUserDialogActivity extends BaseActivity {

    private TextView tvInviteMessage;
    private Button btnInvite;
    private Button btnCancel;
    private String number;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite_user_dialog);
        // Read before init, which uses it both for the message text and for whether the invite
        // button shows.
        number = getIntent().getStringExtra("number");
        init();
        setLayoutListeners();
    }

    private void init() {
        tvInviteMessage = findViewById(R.id.tv_invite_message);
        btnInvite = findViewById(R.id.btn_invite);
        btnCancel = findViewById(R.id.btn_cancel_invite);
        // invite_user_message is a format string with one placeholder, filled with the number or
        // with the private-number text.
        tvInviteMessage.setText(String.format(getString(R.string.invite_user_message), number == null ? getString(R.string.private_number) : number));
        // A private number can't be sent an SMS.
        btnInvite.setVisibility(number == null ? View.GONE : View.VISIBLE);
    }

    private void setLayoutListeners() {
        btnInvite.setOnClickListener(view -> {
            sendInviteUserSMS();
            // Runs after startActivity returns, so the popup closes even when no SMS app handled
            // the Intent and only a toast was shown.
            finish();
        });
        btnCancel.setOnClickListener(view -> finish());
    }

    private void sendInviteUserSMS() {
        // The smsto URI addresses the message to the number, and sms_body only prefills the text,
        // which the user still sends.
        Intent smsIntent = new Intent(Intent.ACTION_VIEW, Uri.fromParts("smsto", number, null));
        smsIntent.putExtra("sms_body", getString(R.string.invite_user_sms_body));
        try {
            startActivity(smsIntent);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(this, getString(R.string.invite_user_sms_failed), Toast.LENGTH_SHORT).show();
        }
    }
}
