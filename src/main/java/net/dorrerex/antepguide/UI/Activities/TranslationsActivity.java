/*
 * Lets the user type text, pick a target language and get a translation from the backend API. The
 * button handler checks for text and fills the shared request body with the text and the current
 * langCode. It then checks connectivity, shows the progress bar and calls getTranslation, whose
 * asynchronous callbacks hide the bar and show either the result or an error. The second spinner's
 * listener keeps langCode in step with its selection, while the first spinner is set from the
 * language the response reports as detected.
 */
package net.dorrerex.antepguide.UI.Activities;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.dorrerex.antepguide.API.APIClient;
import net.dorrerex.antepguide.API.APIInterface;
import net.dorrerex.antepguide.Common.Util;
import net.dorrerex.antepguide.Modules.TranslateRequestBody;
import net.dorrerex.antepguide.Modules.TranslateResponse;
import net.dorrerex.antepguide.R;
import net.dorrerex.antepguide.UI.Adapters.SpinnerAdapter;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TranslationsActivity extends AppCompatActivity {

    /**
     * Source-language spinner; its items are in the index order the detection branch in
     * getTranslation selects, and the request takes no value from it.
     */
    private Spinner spinner1;
    /**
     * Target-language spinner; its item order matches convertFromSpinnerPositionItemToLangCode,
     * which turns its position into langCode.
     */
    private Spinner spinner2;
    private Button translateButton;
    private EditText toTranslateEditText, translatedEditText;
    private ProgressBar progressBar;
    private APIInterface mAPIInterface;
    /**
     * Created once in onCreate and reused: each click overwrites its text list and language code
     * before the request is sent.
     */
    private TranslateRequestBody translateRequestBody;
    /**
     * Target language code sent with each request; it starts empty and is set from spinner2 at the
     * end of onCreate and again on each selection.
     */
    private String langCode = "";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.translations_activity);
        // Keeps the soft keyboard from opening on its own when the screen is shown.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        Util.toolBarStuff(this, getString(R.string.translate_text));
        progressBar = findViewById(R.id.translate_progressBar);
        mAPIInterface = APIClient.getClient().create(APIInterface.class);
        // Both spinners must exist before the last statement of onCreate reads spinner2's
        // position.
        initializeSpinner1();
        initializeSpinner2();
        translateRequestBody = new TranslateRequestBody();
        toTranslateEditText = findViewById(R.id.translate_toTranslateText_editText);
        translatedEditText = findViewById(R.id.translate_translatedText_editText);
        translateButton = findViewById(R.id.translate_button);
        translateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty field shows a short toast and sends nothing; text of only spaces still
                // counts, since the check does not trim.
                if (thereIsText()) {
                    Util.hideKeyboard(TranslationsActivity.this);
                    // The API takes a list of texts, so the whole field goes in as a one-element
                    // list, and only the first result is read back.
                    translateRequestBody.setTextTranslate(Collections.singletonList(toTranslateEditText.getText().toString()));
                    translateRequestBody.setLangCode(langCode);
                    // Without connectivity the body is still filled, but no call is made and the
                    // bar stays hidden.
                    if (Util.isThereInternetConnectivity(TranslationsActivity.this)) {
                        progressBar.setVisibility(View.VISIBLE);
                        getTranslation();
                    } else {
                        Util.makeToast(TranslationsActivity.this, Gravity.CENTER, getString(R.string.network_dialog_title), Toast.LENGTH_LONG);
                    }
                } else {
                    Util.makeToast(TranslationsActivity.this, Gravity.CENTER, getResources().getString(R.string.no_text_to_translate_text), Toast.LENGTH_SHORT);
                }
            }
        });
        // Sets the target code now because a Spinner delivers its first onItemSelected only after
        // layout, and the field would otherwise stay empty until then; the default position 0
        // gives "tr".
        langCode = convertFromSpinnerPositionItemToLangCode(spinner2.getSelectedItemPosition());
    }

    private boolean thereIsText() {
        return !toTranslateEditText.getText().toString().isEmpty();
    }

    private void initializeSpinner1() {
        List<String> languageList = new ArrayList<>();
        languageList.add("عربي");
        languageList.add("تركي");
        languageList.add("انكليزي");
        spinner1 = findViewById(R.id.translate_spinner1);
        SpinnerAdapter spinner1Adapter = new SpinnerAdapter(this, languageList, "translate");
        spinner1.setAdapter(spinner1Adapter);
        // Tints the spinner's background drawable with the logo colour; SRC_ATOP keeps the
        // drawable's shape and replaces its colour.
        spinner1.getBackground().setColorFilter(getResources().getColor(R.color.logo_orange_color), PorterDuff.Mode.SRC_ATOP);
        spinner1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Builds the target spinner; its list order differs from spinner1's and must stay aligned with
     * the position-to-code mapping.
     */
    private void initializeSpinner2() {
        List<String> languageList = new ArrayList<>();
        languageList.add("تركي");
        languageList.add("عربي");
        languageList.add("انكليزي");
        spinner2 = findViewById(R.id.translate_spinner2);
        SpinnerAdapter spinner2Adapter = new SpinnerAdapter(this, languageList, "translate");
        spinner2.setAdapter(spinner2Adapter);
        spinner2.getBackground().setColorFilter(getResources().getColor(R.color.logo_orange_color), PorterDuff.Mode.SRC_ATOP);
        spinner2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Re-derives langCode on each pick, so the next click sends the newly chosen
                // target.
                langCode = convertFromSpinnerPositionItemToLangCode(spinner2.getSelectedItemPosition());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Sends the current request body asynchronously; Retrofit on Android delivers the callbacks on
     * the main thread, so views are updated directly. Every branch hides the progress bar that the
     * click handler showed.
     */
    private void getTranslation() {
        Call<TranslateResponse> call = mAPIInterface.translate(translateRequestBody);
        call.enqueue(new Callback<TranslateResponse>() {
            @Override
            public void onResponse(Call<TranslateResponse> call, Response<TranslateResponse> response) {
                if (response.isSuccessful()) {
                    progressBar.setVisibility(View.GONE);
                    TranslateResponse responseBody = response.body();
                    // A successful HTTP status can still carry success false, in which case the
                    // first server error message is shown in a dialog.
                    if (responseBody.getSuccess()) {
                        // Html.fromHtml renders any markup or entities in the returned text
                        // instead of showing them raw; only the first result is used, matching the
                        // single text sent.
                        translatedEditText.setText(Html.fromHtml(responseBody.getData().getTranslatedResultList().get(0).getTranslatedText()));
                        String detectedLanguage = responseBody.getData().getTranslatedResultList().get(0).getDetectedLanguage();
                        // Show the detected source language in the first spinner (0: Arabic, 1: Turkish, 2: English)
                        if (detectedLanguage != null) {
                            if (!detectedLanguage.isEmpty()) {
                                // The tests run in the order tr, en, ar using contains, so for
                                // example "en" selects position 2, and a code matching none leaves
                                // the spinner unchanged.
                                if (detectedLanguage.contains("tr")) {
                                    spinner1.setSelection(1);
                                } else if (detectedLanguage.contains("en")) {
                                    spinner1.setSelection(2);
                                } else if (detectedLanguage.contains("ar")) {
                                    spinner1.setSelection(0);
                                }
                            }
                        }
                    } else
                        Util.showErrorMessageDialog(TranslationsActivity.this, responseBody.getErrors().get(0), false);
                } else {
                    progressBar.setVisibility(View.GONE);
                    // Shows the raw error body text from the server; if reading it throws
                    // IOException, a generic unknown-error message is shown instead.
                    try {
                        Util.showErrorMessageDialog(TranslationsActivity.this, response.errorBody().string(), false);
                    } catch (IOException e) {
                        Util.showErrorMessageDialog(TranslationsActivity.this, getString(R.string.unknownError_text),
                                false);
                    }
                }
            }

            @Override
            public void onFailure(Call<TranslateResponse> call, Throwable t) {
                progressBar.setVisibility(View.GONE);
                // Rechecks connectivity to tell a lost connection, shown as a toast, apart from
                // other failures, whose exception message goes in a dialog.
                if (!Util.isThereInternetConnectivity(TranslationsActivity.this)) {
                    Util.makeToast(TranslationsActivity.this, Gravity.CENTER, getString(R.string.network_dialog_title), Toast.LENGTH_LONG);
                } else
                    Util.showErrorMessageDialog(TranslationsActivity.this, t.getMessage(), false);
            }
        });
    }

    /**
     * Follows spinner2's list order; any other position, such as -1 when nothing is selected,
     * gives an empty code.
     */
    private String convertFromSpinnerPositionItemToLangCode(int position) {
        if (position == 0) return "tr";
        else if (position == 1) return "ar";
        else if (position == 2) return "en";
        return "";
    }

}
