/*
 * Shows a currency converter screen for USD, TL and EURO amounts. onCreate builds both spinners
 * and, when a connection exists, starts one asynchronous rate fetch through getData. A successful
 * response stores the three rates and their inverses in shared fields and calls updateUI, which is
 * also what first enables the two buttons. Until then the buttons stay disabled, so offline or
 * failed loads leave the screen unusable. Each press of exchange, or of the swap button after
 * exchangeDirectionStuff swaps the spinner selections, recomputes the result from the current text
 * and selections.
 */
package net.dorrerex.antepguide.UI.Activities;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import net.dorrerex.antepguide.API.APIClient;
import net.dorrerex.antepguide.API.APIInterface;
import net.dorrerex.antepguide.Common.Util;
import net.dorrerex.antepguide.Modules.Currency;
import net.dorrerex.antepguide.R;
import net.dorrerex.antepguide.UI.Adapters.SpinnerAdapter;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CurrenciesExchangeActivity extends AppCompatActivity{

    private TextView currencyExchangedTextView;
    private EditText currencyToExchangeEditText;
    private Spinner fromCurrencySpinner, toCurrencySpinner;
    private ProgressBar progressBar;
    private Button exchangeButton;
    private ImageButton exchangeDirectionButton;

    private APIInterface mAPIInterface;
    /**
     * Rates start at 1.0 and the inverses are derived from the fields declared before them, so
     * every inverse also starts at 1.0 until getData overwrites all six together.
     * currencyToExchangedDouble holds the last parsed amount and is kept across presses.
     */
    private Double usdToTl = 1.0, tlToUsd = 1/usdToTl,
            eurToUsd = 1.0, usdToEur = 1/eurToUsd,
            eurToTl = 1.0, tlToEur = 1/eurToTl, currencyToExchangedDouble = 0.0;

    /**
     * Prints at most three decimals and drops trailing zeros, so 12.5 shows as "12.5" and 5.0
     * shows as "5".
     */
    private DecimalFormat df2 = new DecimalFormat("#.###");

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.currencies_exchange_activity);

        Util.toolBarStuff(this, getString(R.string.service_currencyExchange_text));

        currencyExchangedTextView = findViewById(R.id.currency_currencyExchangedTextView);
        currencyToExchangeEditText = findViewById(R.id.currency_currencyToExchangeEditText);
        progressBar = findViewById(R.id.currency_progressBar);
        exchangeButton = findViewById(R.id.currency_exchange_button);
        exchangeDirectionButton =findViewById(R.id.currency_exchangeDirection_img);

        // Both buttons stay off until updateUI runs after a successful fetch, so no conversion can
        // run on the placeholder 1.0 rates.
        exchangeButton.setEnabled(false);
        exchangeDirectionButton.setEnabled(false);

        mAPIInterface = APIClient.getClient().create(APIInterface.class);

        // The spinners must exist before any updateUI call, because updateUI reads their selected
        // items.
        initializeFromCurrencySpinner();
        initializeToCurrencySpinner();
        Util.buttonEffect(exchangeButton);
        Util.buttonEffect(exchangeDirectionButton);

        // Without connectivity no request is sent, so the buttons are never enabled on this
        // screen.
        if(Util.isThereInternetConnectivity(this)){
            progressBar.setVisibility(View.VISIBLE);
            getData();
        }else{
            Util.makeToast(CurrenciesExchangeActivity.this,
                    Gravity.CENTER, getString(R.string.network_dialog_title),
                    Toast.LENGTH_LONG);
        }

        exchangeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateUI();
            }
        });

        exchangeDirectionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exchangeDirectionStuff();
                updateUI();
            }
        });
    }

    /**
     * Swaps source and target currency even though the two spinners list currencies in different
     * orders (from: USD, TL, EURO; to: TL, USD, EURO). Each branch maps a currency's position in
     * one list to its position in the other. For example, from 0 (USD) and to 2 (EURO) becomes
     * from 2 (EURO) and to 1 (USD). A same-currency pair such as from 0 (USD) and to 1 (USD) maps
     * back to itself.
     */
    private void exchangeDirectionStuff(){
        int fromSpinnerPosition = fromCurrencySpinner.getSelectedItemPosition(),
                toSpinnerPosition = toCurrencySpinner.getSelectedItemPosition();

        if(fromSpinnerPosition == 0 && toSpinnerPosition == 0){
            fromCurrencySpinner.setSelection(1);
            toCurrencySpinner.setSelection(1);
        }else if(fromSpinnerPosition == 0 && toSpinnerPosition == 1){
            fromCurrencySpinner.setSelection(0);
            toCurrencySpinner.setSelection(1);
        }else if(fromSpinnerPosition == 0 && toSpinnerPosition == 2){
            fromCurrencySpinner.setSelection(2);
            toCurrencySpinner.setSelection(1);
        }else if(fromSpinnerPosition == 1 && toSpinnerPosition == 0){
            fromCurrencySpinner.setSelection(1);
            toCurrencySpinner.setSelection(0);
        }else if(fromSpinnerPosition == 1 && toSpinnerPosition == 1){
            fromCurrencySpinner.setSelection(0);
            toCurrencySpinner.setSelection(0);
        }else if(fromSpinnerPosition == 1 && toSpinnerPosition == 2){
            fromCurrencySpinner.setSelection(2);
            toCurrencySpinner.setSelection(0);
        }else if(fromSpinnerPosition == 2 && toSpinnerPosition == 0){
            fromCurrencySpinner.setSelection(1);
            toCurrencySpinner.setSelection(2);
        }else if(fromSpinnerPosition == 2 && toSpinnerPosition == 1){
            fromCurrencySpinner.setSelection(0);
            toCurrencySpinner.setSelection(2);
        }else if(fromSpinnerPosition == 2 && toSpinnerPosition == 2){
            fromCurrencySpinner.setSelection(2);
            toCurrencySpinner.setSelection(2);
        }
    }

    /**
     * The order of these labels is what exchangeDirectionStuff and
     * convert_fromCurrencySpinnerPositionItem_ToNeededText rely on. Reordering them means updating
     * both.
     */
    private void initializeFromCurrencySpinner(){
        List<String> list = new ArrayList<>();
        list.add("USD");
        list.add("TL");
        list.add("EURO");

        fromCurrencySpinner = findViewById(R.id.currency_spinner1);
        SpinnerAdapter adapter = new SpinnerAdapter(this, list, "currency");
        fromCurrencySpinner.setAdapter(adapter);
        fromCurrencySpinner.getBackground().setColorFilter(getResources().getColor(R.color.white_color),
                PorterDuff.Mode.SRC_ATOP);
        // Selecting an item does not recompute the result; the shown value changes only when a
        // button is pressed.
        fromCurrencySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    /**
     * Lists TL first, unlike the source spinner, so position 0 means a different currency in each
     * spinner.
     */
    private void initializeToCurrencySpinner(){
        List<String> list = new ArrayList<>();
        list.add("TL");
        list.add("USD");
        list.add("EURO");

        toCurrencySpinner = findViewById(R.id.currency_spinner2);
        SpinnerAdapter adapter = new SpinnerAdapter(this, list, "currency");
        toCurrencySpinner.setAdapter(adapter);
        toCurrencySpinner.getBackground().setColorFilter(getResources().getColor(R.color.white_color),
                PorterDuff.Mode.SRC_ATOP);
        toCurrencySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    /**
     * Retrofit runs the request off the main thread and delivers both callbacks on it, which is
     * why they can touch views directly. The progress bar is hidden on every outcome.
     */
    private void getData(){

        Call<Currency> call = mAPIInterface.getCurrencyData();
        call.enqueue(new Callback<Currency>() {
            @Override
            public void onResponse(Call<Currency> call, Response<Currency> response) {
                progressBar.setVisibility(View.GONE);
                if(response.isSuccessful()){

                    Currency currencyL = response.body();
                    if(currencyL.getSuccess()){
                        eurToUsd = currencyL.getData().getEurUsd();
                        // Inverses are plain Double divisions, so a zero rate from the server
                        // would give Infinity rather than throwing.
                        usdToEur = 1/eurToUsd;
                        usdToTl = currencyL.getData().getUsdTl();
                        tlToUsd = 1/usdToTl;
                        eurToTl = currencyL.getData().getEurTl();
                        tlToEur = 1/eurToTl;

                        // This is the first updateUI call, and it enables the buttons. With an
                        // empty input it shows 0 converted.
                        updateUI();
                    }else{
                        // Only the first reported error is shown.
                        Util.showErrorMessageDialog(CurrenciesExchangeActivity.this, currencyL.getErrors().get(0), false);
                    }
                }else{
                    try{
                        // The raw HTTP error body text is shown as the message, and reading it can
                        // throw IOException.
                        Util.showErrorMessageDialog(CurrenciesExchangeActivity.this, response.errorBody().string(), false);
                    } catch (IOException e) {
                        Util.showErrorMessageDialog(CurrenciesExchangeActivity.this, getString(R.string.unknownError_text), false);
                    }
                }
            }

            @Override
            public void onFailure(Call<Currency> call, Throwable t) {
                progressBar.setVisibility(View.GONE);
                // Separates a lost connection, shown as a toast, from other failures, shown as a
                // dialog with the throwable's message.
                if(Util.isThereInternetConnectivity(CurrenciesExchangeActivity.this)){
                    Util.showErrorMessageDialog(CurrenciesExchangeActivity.this, t.getMessage(), false);
                }else{
                    Util.makeToast(CurrenciesExchangeActivity.this,
                            Gravity.CENTER, getString(R.string.network_dialog_title),
                            Toast.LENGTH_LONG);
                }
            }
        });
    }

    private void updateUI(){
        exchangeButton.setEnabled(true);
        exchangeDirectionButton.setEnabled(true);

        // Cleared first so that, if no branch below matches, the old result does not linger.
        currencyExchangedTextView.setText("");

        // Empty input, or one that is no number (a lone "." or "-"), keeps the previous amount,
        // which starts at 0.0, instead of resetting it.
        try{
            if(!currencyToExchangeEditText.getText().toString().isEmpty())
                currencyToExchangedDouble  = Double.valueOf(currencyToExchangeEditText.getText().toString());
        }catch (NumberFormatException ignored){
        }

        // Matching uses contains on the labels, so "EUR" matches the "EURO" label. Each pair
        // multiplies the amount by the stored rate. For example, with usdToTl at 20.0, tlToUsd is
        // 0.05, and 100 TL to USD shows "5".
        String fromSpinnerItemSelected = fromCurrencySpinner.getSelectedItem().toString(),
                toSpinnerItemSelected = toCurrencySpinner.getSelectedItem().toString();
        if(fromSpinnerItemSelected.contains("TL") && toSpinnerItemSelected.contains("TL")){
            // TL to TL is the only case not passed through df2, so it prints the raw double, such
            // as "100.0", while USD to USD prints "100".
            currencyExchangedTextView.setText(String.valueOf(currencyToExchangedDouble));
        }
        else if(fromSpinnerItemSelected.contains("TL") && toSpinnerItemSelected.contains("USD")){
            currencyExchangedTextView.setText(String.valueOf(df2.format(currencyToExchangedDouble * tlToUsd)));
        }else if(fromSpinnerItemSelected.contains("TL") && toSpinnerItemSelected.contains("EUR")){
            currencyExchangedTextView.setText(String.valueOf(df2.format(currencyToExchangedDouble * tlToEur)));
        }else if(fromSpinnerItemSelected.contains("USD") && toSpinnerItemSelected.contains("USD")){
            currencyExchangedTextView.setText(String.valueOf(df2.format(currencyToExchangedDouble)));
        }else if(fromSpinnerItemSelected.contains("USD") && toSpinnerItemSelected.contains("TL")){
            currencyExchangedTextView.setText(String.valueOf(df2.format(currencyToExchangedDouble * usdToTl)));
        }else if(fromSpinnerItemSelected.contains("USD") && toSpinnerItemSelected.contains("EUR")){
            currencyExchangedTextView.setText(String.valueOf(df2.format(currencyToExchangedDouble * usdToEur)));
        }else if(fromSpinnerItemSelected.contains("EUR") && toSpinnerItemSelected.contains("EUR")){
            currencyExchangedTextView.setText(String.valueOf(df2.format(currencyToExchangedDouble)));
        }else if(fromSpinnerItemSelected.contains("EUR") && toSpinnerItemSelected.contains("USD")){
            currencyExchangedTextView.setText(String.valueOf(df2.format(currencyToExchangedDouble * eurToUsd)));
        }else if(fromSpinnerItemSelected.contains("EUR") && toSpinnerItemSelected.contains("TL")){
            currencyExchangedTextView.setText(String.valueOf(df2.format(currencyToExchangedDouble * eurToTl)));
        }
    }

    /**
     * Maps a position in the source spinner to its label, following that spinner's USD, TL, EURO
     * order. Any other index returns an empty string.
     */
    private String convert_fromCurrencySpinnerPositionItem_ToNeededText(int index){
        if(index == 0){
            return "USD";
        }else if(index == 1){
            return  "TL";
        }else  if(index == 2){
            return "EURO";
        }

        return "";
    }

    /**
     * Same as the method above, but for the target spinner's TL, USD, EURO order.
     */
    private String convert_toCurrencySpinnerPositionItem_ToNeededText(int index){
        if(index == 0){
            return "TL";
        }else if(index == 1){
            return  "USD";
        }else  if(index == 2){
            return "EURO";
        }

        return "";
    }
}
