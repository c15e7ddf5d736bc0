package com.velteno.libterms;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.velteno.libterms.utils.GraphicsUtils;
import com.velteno.libterms.utils.LocalisationResourceUtils;

/**
 * Shows the terms sentence with links to its documents and asks for the user's age; accepting a
 * number stores the answer, tells the listener and closes. Resources are found by name in the
 * app's package.
 */
public class TermsDialogActivity extends Activity {

    private EditText ageField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFinishOnTouchOutside(false);
        setContentView(resource("velteno_terms_dialog", "layout"));

        TextView termsText = (TextView) findViewById(resource("velteno_termsText", "id"));
        termsText.setText(Html.fromHtml(LocalisationResourceUtils.getTermsString(TermsImpl.current.config, this, getPackageName())));
        termsText.setMovementMethod(LinkMovementMethod.getInstance());

        ageField = (EditText) findViewById(resource("velteno_ageField", "id"));

        Button acceptButton = (Button) findViewById(resource("velteno_acceptButton", "id"));
        GraphicsUtils.setBackground(acceptButton,
                GraphicsUtils.createStateListDrawableForButtonUsingResource(this, resource("velteno_button", "drawable")));
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                accept();
            }
        });
    }

    private void accept() {
        int age;
        try {
            age = Integer.parseInt(ageField.getText().toString().trim());
        } catch (NumberFormatException e) {
            // Empty or not a number: nothing is stored and the dialog stays
            Toast.makeText(this, resource("velteno_ageRefused", "string"), Toast.LENGTH_SHORT).show();
            return;
        }
        TermsImpl.current.answer(age);
        finish();
    }

    private int resource(String name, String type) {
        return getResources().getIdentifier(name, type, getPackageName());
    }
}
