/*
 * Collects a meter number, meter type, amount, tariff and service charge, checks them, and sends
 * them in a SOAP request to the vending service on a background task. The click handler first
 * checks connectivity. doVending then validates the fields and starts VendTokenTask, with
 * showProgress swapping the form for a progress view. The task's result goes into the TokenResult
 * held by the Globals application object and is saved through kgnUtils. VendingResult then
 * displays it from that shared object. The options menu reloads the last saved token into the same
 * shared object to show it again.
 */
package com.mirero.iqbal.rechargertoken;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class VendToken extends AppCompatActivity {

    final private String tag = "KAIF:";

    final private int RESULT = 1;
    final private int ERROR = -1;


    /**
     * Spinner position of the meter type, read in doVending and sent unchanged as the MeterType
     * property.
     */
    private int mMeterTypeIndex;
    /**
     * Non-null only while a vend request is running; doVending returns early while it is set, and
     * the task clears it in onPostExecute and onCancelled.
     */
    private VendTokenTask mVendTask = null;
    private View mProgressView;
    private View mVendingForm;

    private EditText mMeterNumber;
    private EditText mAmount;
    private EditText mTariff;
    private EditText mServiceCharge;
    private Spinner mMeterType;
    private Button mVend;
    private RadioButton mFlat;
    private RadioButton mPercentage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vend_token);

        mVendingForm = findViewById(R.id.vending_entry);
        mProgressView = findViewById(R.id.vending_progress);

        mMeterType = findViewById(R.id.spinner_meter_type);
        mMeterNumber = findViewById(R.id.text_meter_number);
        mAmount = findViewById(R.id.text_amount);
        mTariff = findViewById(R.id.text_tariff);
        mServiceCharge = findViewById(R.id.text_service_charge);
        mFlat = findViewById(R.id.radio_button_flat);
        mPercentage = findViewById(R.id.radio_button_percent);
        mVend = findViewById(R.id.vend_button);

        mVend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //check network connection
                if (kgnUtils.haveNetworkConnection(getApplicationContext())) {
                    try {
                        // Exceptions raised while validating or starting the task are shown in a
                        // dialog with the no-network title and the exception's message.
                        doVending();
                    } catch (Exception ex) {
                        kgnUtils.alertMessage(VendToken.this, getString(R.string.error_no_network), ex.getMessage());
                    }
                } else {
                    kgnUtils.alertMessage(VendToken.this, getString(R.string.error_no_network), getString(R.string.error_no_network_message));
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_vend_token, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_last_token) {

            // Returns null when no token has been saved yet, in which case the dialog below is
            // shown and no screen is opened.
            Globals.TokenResult tr = kgnUtils.loadToken(getApplicationContext());

            if (tr == null) {
                kgnUtils.alertMessage(this, getString(R.string.title_last_token), getString(R.string.no_token_in_history));
                return true;
            }

            // VendingResult reads from the application-wide TokenResult rather than from the
            // intent, so the loaded values are copied into it before that screen starts.
            Globals.TokenResult g = ((Globals) (this.getApplication())).getTokenResult();
            g.setTariff(tr.getTariff());
            g.setToken(tr.getToken());
            g.setUnits(tr.getUnits());
            g.setAmount(tr.getAmount());
            g.setMeternumber(tr.getMeternumber());
            g.setServiceCharge(tr.getServiceCharge());

            Intent vendingResult = new Intent(this, VendingResult.class);
            startActivity(vendingResult);
        }
        // Reached for every item, including after the last-token screen has been started.
        return super.onOptionsItemSelected(item);
    }

    public void doVending() {
        // Prevents a second request while one is in progress, for example after a repeated tap.
        if (mVendTask != null) {
            return;
        }

        //RESET ALL ERRORS
        mMeterNumber.setError(null);
        mAmount.setError(null);
        mTariff.setError(null);
        mServiceCharge.setError(null);

        //Assign input values
        mMeterTypeIndex = mMeterType.getSelectedItemPosition();

        String meternumber = mMeterNumber.getText().toString();
        String amount = mAmount.getText().toString();
        String tariff = mTariff.getText().toString();
        String serviceCharge = mServiceCharge.getText().toString();
        // Parsed values stay 0.0 when a field is empty or unreadable, and the later checks still
        // run with those zeros.
        double Amount = 0.0;
        double Tariff = 0.0;
        double ServiceCharge = 0.0;

        //CHECK ALL THE INPUTS
        boolean cancel = false;
        // Each failed check below overwrites focusView, so focus goes to the last failing field in
        // the order tariff, amount, meter number, service charge.
        View focusView = null;

        //Check Tariff First
        if (TextUtils.isEmpty(tariff)) {
            mTariff.setError(getString(R.string.error_field_required));
            focusView = mTariff;
            cancel = true;

        } else {
            // Parse for Tariff
            try {
                Tariff = Double.parseDouble(tariff);
                // A zero tariff would make the units check below divide by zero, so it is
                // reported as invalid like unreadable text.
                if (Tariff == 0)
                    throw new NumberFormatException("zero tariff");
            } catch (Exception ex) {
                mTariff.setError(getString(R.string.error_invalid_tariff));
                focusView = mTariff;
                cancel = true;
            }
        }


        //Check Amount
        if (TextUtils.isEmpty(amount)) {
            mAmount.setError(getString(R.string.error_field_required));
            focusView = mAmount;
            cancel = true;

        } else {
            // Parse for Amount
            try {
                Amount = Double.parseDouble(amount);
                // Amounts under 1, such as 0.5 or any negative value, get the same error as
                // unreadable text.
                if (Amount < 1) {
                    mAmount.setError(getString(R.string.error_invalid_amount));
                    focusView = mAmount;
                    cancel = true;
                }
            } catch (Exception ex) {
                mAmount.setError(getString(R.string.error_invalid_amount));
                focusView = mAmount;
                cancel = true;
            }
        }

        //Check Meternumber Now
        if (TextUtils.isEmpty(meternumber)) {
            mMeterNumber.setError(getString(R.string.error_field_required));
            focusView = mMeterNumber;
            cancel = true;

        } else if (meternumber.length() != 11) {
            mMeterNumber.setError(getString(R.string.error_invalid_meter_number));
            focusView = mMeterNumber;
            cancel = true;
        }


        //Check Service Charge
        if (TextUtils.isEmpty(serviceCharge)) {
            mServiceCharge.setError(getString(R.string.error_field_required));
            focusView = mServiceCharge;
            cancel = true;

        } else {
            try {
                ServiceCharge = Double.parseDouble(serviceCharge);
                if (mPercentage.isChecked()) {
                    // In percentage mode the entry becomes an absolute charge on the amount, so 5
                    // percent of 200 gives 10. This uses the Amount parsed above.
                    ServiceCharge = ServiceCharge * Amount / 100;
                }

                // Units left after the charge at the given tariff. Amount 200, charge 10 and
                // tariff 19 give 10 units.
                double units = (Amount - ServiceCharge) / Tariff;
                // Fewer than one unit cancels the vend with a dialog rather than a field error,
                // and focus still goes to the service charge field.
                if (units < 1) {
                    kgnUtils.alertMessage(this, getString(R.string.calculation_error_title), "Vendig Amount is too low in respect to Tariff and Service charge.");
                    focusView = mServiceCharge;
                    cancel = true;
                }
            } catch (Exception ex) {
                mServiceCharge.setError(getString(R.string.error_invalid_service_charge));
                focusView = mServiceCharge;
                cancel = true;
            }
        }

        if (cancel) {
                /* There was an error;
                 * don't attempt to vending and focus the
				 * form field with an error. */
            focusView.requestFocus();

        } else {
                /*
                 * Show a progress spinner, and kick off a
				 * background task to perform the user vending attempt. 
				 */
            showProgress(true);
            // The task receives the parsed numbers, with the service charge already converted to
            // an absolute value when percentage mode is on.
            mVendTask = new VendTokenTask(meternumber, mMeterTypeIndex, Amount, Tariff, ServiceCharge);
            mVendTask.execute((Void) null);
        }
    }

    /**
     * Shows the progress UI and hides the vending form.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    public void showProgress(final boolean show) {

		/*
         * On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
		 * for very easy animations. If available, use these APIs to fade-in the
		 * progress spinner.
		 */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            // The system's short animation duration, used for both fades.
            int shortAnimTime = getResources().getInteger(
                    android.R.integer.config_shortAnimTime);

            //Hide the vending form while the progress is shown
            mVendingForm.setVisibility(show ? View.GONE : View.VISIBLE);

            //Fade the vending form in or out
            mVendingForm.animate().setDuration(shortAnimTime)
                    .alpha(show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // Applies the final visibility again once the fade ends.
                    mVendingForm.setVisibility(show ? View.GONE : View.VISIBLE);
                }
            });

            //Show or hide the progress view
            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);

            //Fade the progress view in or out
            mProgressView.animate().setDuration(shortAnimTime)
                    .alpha(show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mProgressView.setVisibility(show ? View.VISIBLE
                            : View.GONE);
                }
            });
        } else {
			/*
			 * The ViewPropertyAnimator APIs are not available, so simply show
			 * and hide the relevant UI components.
			 */
            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            mVendingForm.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Represents an asynchronous task used to vend a token.
     */
    public class VendTokenTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Outcome fields filled by doInBackground and read by onPostExecute on the UI thread.
         * tError, not the returned Boolean, decides between the error dialog and the result
         * screen.
         */
        boolean tError;
        String tToken, tMeternumber, tMeterType, tAmount, tUnits, tTariff, tTokenTypenId, tServiceCharge, tMessage;
        private final String SOAP_ACTION_VEND_TOKEN = "http://token-vendor.example/VendToken";
        private final String NAMESPACE = "http://token-vendor.example/";
        private final String METHOD_VEND_TOKEN = "VendToken";
        /**
         * Read from the activity's resources when the task is constructed, which happens on the UI
         * thread in doVending.
         */
        private final String URL = getString(R.string.service_url);

        private final String mMeternumber;
        private final int mMetertype;
        private final double mAmount;
        private final double mTariff;
        private final double mServicecharge;

        /**
         * Holds the values doVending already validated; nothing is checked again inside the task.
         */
        VendTokenTask(String meternumber, int metertype, double amount, double tariff, double servicecharge) {
            mMeternumber = meternumber;
            mMetertype = metertype;
            mAmount = amount;
            mTariff = tariff;
            mServicecharge = servicecharge;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            //Get session info from the application
            Globals g = (Globals) (VendToken.this.getApplication());
            // Device identity and user credentials come from the Globals application object and
            // are sent with every request.
            String devId = g.getDevId();
            String devCode = g.getDevCode();
            String user_id = g.getServiceUserId();
            String user_password = g.getUserPassword();

            // Create request object with required information
            SoapObject request = new SoapObject(NAMESPACE, METHOD_VEND_TOKEN);

            // Add dev to be authenticated
            SoapObject ndev = new SoapObject(NAMESPACE, "dev");
            ndev.addProperty("DevID", devId);
            ndev.addProperty("DevCode", devCode);
            request.addSoapObject(ndev);

            //Add user credentials
            request.addProperty("user_id", user_id);
            request.addProperty("user_password", user_password);

            //Add Meter information
            request.addProperty("MeterNumber", mMeternumber);
            request.addProperty("MeterType", mMetertype);

            //Add Token Calculation values, sent as strings
            request.addProperty("Amount", String.valueOf(mAmount));
            request.addProperty("Tariff", String.valueOf(mTariff));
            request.addProperty("ServiceCharge", String.valueOf(mServicecharge));

            // Begin marshalling process
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.setOutputSoapObject(request);
            // Switches ksoap2 to its .NET-style serialization of the request.
            envelope.dotNet = true;


            try {

                //Create Http transport
                HttpTransportSE transport = new HttpTransportSE(URL);

                //Invoke soap call
                transport.call(SOAP_ACTION_VEND_TOKEN, envelope);

                // Retrieve the response
                SoapObject response = (SoapObject) envelope.bodyIn;

                // Get information from the response
                if (response != null) {
                    // Expects the response's first property to hold another object whose first
                    // property is the result entry with message, error and token fields. Any other
                    // shape throws and is handled by the catch below.
                    SoapObject Information = (SoapObject) response.getProperty(0);
                    SoapObject entry = (SoapObject) Information.getProperty(0);
                    tMessage = entry.getPropertyAsString("message");
                    // The error flag arrives as text, and anything other than true, ignoring case,
                    // counts as success.
                    tError = Boolean.parseBoolean(entry.getPropertyAsString("error"));
                    // Token details are read only when the service reports no error; otherwise
                    // only the message is kept for the dialog.
                    if (!tError) {
                        tServiceCharge = entry.getPropertyAsString("scharger");
                        tAmount = entry.getPropertyAsString("amount");
                        tTokenTypenId = entry.getPropertyAsString("tokentypenId");
                        tMeternumber = entry.getPropertyAsString("meternumber");
                        tMeterType = entry.getPropertyAsString("metertype");
                        tTariff = entry.getPropertyAsString("tariff");
                        tUnits = entry.getPropertyAsString("units");
                        tToken = entry.getPropertyAsString("token");
                    }

                } else {
                    tError = true;
                    tMessage = getString(R.string.no_response);
                }

            } catch (Exception ex) {
                // When the service answered with a SOAP fault, ksoap2 leaves it in bodyIn, and its
                // message is shown instead of the exception's.
                Object err = envelope.bodyIn;
                ex.printStackTrace();
                tError = true;
                tMessage = err instanceof SoapFault ? ((SoapFault) err).getMessage() : ex.getMessage();
            }

            try {
                // Holds the result for two seconds before returning, so the progress view stays up
                // at least that long after the call ends.
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                tError = true;
                tMessage = e.getMessage();
                return false;
            }
            // Returns true even when tError is set; onPostExecute does not use this value.
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Cleared first so that a new vend can start once this one has finished.
            mVendTask = null;
            showProgress(false);

            if (tError) {
                kgnUtils.alertMessage(VendToken.this, getString(R.string.response_title), tMessage);
            } else {
                Globals gb = ((Globals) getApplication());
                Globals.TokenResult trs = gb.getTokenResult();
                // Marks the shared result as holding a token before its fields are filled.
                trs.setTokenAvailable(true);
                // Strips a "Meter " label and all spaces from the returned number. When more than
                // 11 characters remain, characters 6 to 16 are kept, or 6 to the end when shorter.
                tMeternumber = tMeternumber.replace("Meter ", "");
                tMeternumber = tMeternumber.replaceAll(" ", "");
                if (tMeternumber.length() > 11)
                    tMeternumber = tMeternumber.substring(6, Math.min(17, tMeternumber.length()));

                trs.setMeternumber(tMeternumber.replace("Meter ", ""));
                trs.setToken(tToken);
                trs.setAmount(tAmount);
                trs.setUnits(tUnits);
                trs.setTariff(tTariff);
                trs.setServiceCharge(tServiceCharge);

                // Saves the shared result as the last token for the options menu, then opens
                // VendingResult, which reads the same object.
                kgnUtils.saveToken(getApplicationContext(), trs);
                Intent i = new Intent(VendToken.this, VendingResult.class);
                startActivity(i);
            }
        }

        @Override
        protected void onCancelled() {
            // Restores the form and allows another vend when the task is cancelled.
            mVendTask = null;
            showProgress(false);
        }
    }
}
