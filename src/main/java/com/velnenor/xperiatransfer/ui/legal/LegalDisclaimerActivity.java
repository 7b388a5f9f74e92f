package com.velnenor.xperiatransfer.ui.legal;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import com.velnenor.xperiatransfer.R;

/**
 * Shows the legal disclaimer. Accept returns RESULT_OK once the consent box is ticked; decline
 * and back return RESULT_CANCELED. The caller stores the outcome.
 */
public class LegalDisclaimerActivity extends Activity {

    private CheckBox mConsentCheckBox;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.title_disclaimer);
        setContentView(R.layout.legal_disclaimer_scrollview);
        mConsentCheckBox = (CheckBox) findViewById(R.id.chkbox);
    }

    /**
     * Linked to the accept button; does nothing until the consent box is ticked.
     */
    public void accept(View v) {
        if (mConsentCheckBox.isChecked()) {
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * Linked to the decline button.
     */
    public void decline(View v) {
        setResult(RESULT_CANCELED);
        finish();
    }
}
