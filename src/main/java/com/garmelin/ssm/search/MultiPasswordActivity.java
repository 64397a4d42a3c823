/*
 * Collects several extra passwords through a spinner of numbered slots and one shared text field,
 * then returns them encrypted to the calling activity. The slot count comes from the
 * "MultiPasswordIndex" intent extra, and initViews sizes the labels and the passwords array from
 * it. The text watcher copies the field into the selected slot on every edit, choosing a slot
 * loads its stored text back into the field, and the keyboard action moves to the next slot,
 * wrapping round to the first. Confirm encrypts each filled slot and returns the array as the
 * "MultiPassword" extra with RESULT_OK.
 */
package com.garmelin.ssm.search;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import app.base.BaseActivity;
import app.util.CryptoUtil;
import com.garmelin.ssm21.R;
import com.garmelin.ssm21.TheApp;

import java.util.ArrayList;

public class MultiPasswordActivity extends BaseActivity {
    private RelativeLayout topLayout;
    private TextView titleView;
    private TextView noticeView;
    private Spinner passwordSpinner;
    private ArrayAdapter<String> passwordAdapter;
    private ArrayList<String> passwordLabels;
    private Button confirmButton;
    private EditText passwordEdit;
    private int passwordCount;
    public static final int maxPasswordCount = 99;
    private String[] passwords;

    /**
     * Keeps passwords[] in step with the field, so switching slots never loses typed text.
     */
    TextWatcher passwordTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {

            // Save the last input text when input text.
            int selectPos = passwordSpinner.getSelectedItemPosition();
            passwords[selectPos] = passwordEdit.getText().toString();
        }

        @Override
        public void afterTextChanged(Editable s) {

        }

    };

    AdapterView.OnItemSelectedListener spinnerItemListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view,
                                   int position, long id) {
            // Slots that have never been filled are null here.
            passwordEdit.setText(passwords[position]);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };
    TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Wraps round: with 3 slots, the action on the last slot (index 2) selects index 0.
            int nextIndex = passwordSpinner.getSelectedItemPosition() + 1;
            if (nextIndex >= passwordCount) {
                nextIndex = 0;
            }
            passwordSpinner.setSelection(nextIndex, true);
            // Returning false leaves the editor action unconsumed, so the keyboard's default
            // handling still runs.
            return false;
        }
    };

    View.OnClickListener confirmClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int selectPos = passwordSpinner.getSelectedItemPosition();
            // Stores the field's current text in the selected slot once more, so the last edit is
            // included before encrypting.
            passwords[selectPos] = passwordEdit.getText().toString();
            // Callers keep them as ItemData values, which getDecodedValues decrypts with the
            // built-in key.
            for (int i = 0; i < passwords.length; i++) {
                // Encrypts in place, so after this loop the array holds ciphertext; null slots are
                // left null and still returned.
                if (passwords[i] != null) passwords[i] = CryptoUtil.encrypt("0X8uQZepssMSsdJYRKWjpw==", passwords[i]);
            }

            Intent result = new Intent();
            result.putExtra("MultiPassword", passwords);
            setResult(RESULT_OK, result);
            MultiPasswordActivity.this.finish();
        }
    };

    private void initViews() {
        topLayout = (RelativeLayout) findViewById(R.id.Multi_Password_RelativeLayout);
        titleView = (TextView) findViewById(R.id.left_text);
        titleView.setText(R.string.Enter_Pass);

        noticeView = (TextView) findViewById(R.id.Multi_Password_TextView);
        noticeView.setText(R.string.MULTI_PW_LOGIN_NOTICE);

        passwordSpinner = (Spinner) findViewById(R.id.Multi_Password_Spinner);
        passwordLabels = new ArrayList<String>();
        // Slot numbering starts at 2, so i = 0 gives "2nd Password", i = 1 "3rd Password", and i =
        // 2 and above take the "th" suffix, e.g. i = 3 gives "5th Password".
        String[] labels = {"nd Password", "rd Password", "th Password"};
        for (int i = 0; i < passwordCount; i++) {
            String label;
            if (i > 2) {
                label = labels[2];
            } else {
                label = labels[i];
            }
            label = String.valueOf(i + 2) + label;
            passwordLabels.add(label);
        }

        // Allocated before the adapter and listener are attached, because the spinner's first
        // selection callback reads passwords[position].
        passwords = new String[passwordCount];

        passwordAdapter = new ArrayAdapter<String>(this,
                R.layout.spinner_layout, passwordLabels);
        passwordAdapter
                .setDropDownViewResource(R.layout.spinner_dropdown);
        passwordSpinner.setAdapter(passwordAdapter);
        passwordSpinner.setOnItemSelectedListener(spinnerItemListener);

        passwordEdit = (EditText) findViewById(R.id.Multi_Password_EditText);
        passwordEdit.setOnEditorActionListener(editorActionListener);

        passwordEdit.addTextChangedListener(passwordTextWatcher);
        confirmButton = (Button) findViewById(R.id.Multi_Password_Button);
        confirmButton.setOnClickListener(confirmClickListener);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Leaving with back sends no password extras.
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if (intent != null) {
            // Defaults to 1 slot when the extra is absent; if there is no intent at all the count
            // stays 0.
            passwordCount = intent.getIntExtra("MultiPasswordIndex", 1);
        }

        TheApp.applyOrientation(this);

        // Must come before initViews, which looks up views in this layout.
        this.setContentView(R.layout.multipassworld);
        initViews();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
