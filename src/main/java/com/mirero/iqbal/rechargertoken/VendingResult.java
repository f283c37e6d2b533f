/*
 * Shows the token details held in the application's shared TokenResult, which VendToken fills
 * before starting this screen, and offers them for sharing. onCreate copies each field into its
 * TextView once. The share action builds a plain-text message from those TextViews, so sharing
 * sends exactly what is displayed.
 */
package com.mirero.iqbal.rechargertoken;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

public class VendingResult extends AppCompatActivity {
     /**
      * Filled in onCreate and read again by the share action.
      */
     TextView mMeternumber;
     TextView mToken;
     TextView mAmount;
     TextView mUnits;
     TextView mTariff;
     TextView mServiceCharge;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vending_result);

        //Retrieve token information from the application
        Globals gb = ((Globals)(VendingResult.this.getApplication()));
        // Read only once here, so later changes to the shared result do not appear on this screen.
        Globals.TokenResult trs = gb.getTokenResult();

        mMeternumber = findViewById(R.id.value_meter_number);
        mToken = findViewById(R.id.value_token);
        mAmount = findViewById(R.id.value_amount);
        mUnits = findViewById(R.id.value_units);
        mTariff = findViewById(R.id.value_tariff);
        mServiceCharge = findViewById(R.id.value_service_charge);

        mMeternumber.setText(trs.getMeternumber());
        mToken.setText(trs.getToken());
        mAmount.setText(trs.getAmount());
        mUnits.setText(trs.getUnits());
        mTariff.setText(trs.getTariff());
        mServiceCharge.setText(trs.getServiceCharge());
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_vending_result, menu);
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        if(item.getItemId()== R.id.share_token){
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_SUBJECT,getString(R.string.recharger_token));

            // One labelled line per field, built from each TextView's current text.
            sendIntent.putExtra(Intent.EXTRA_TEXT,String.format(
                    "Meter Number:%s\nToken:%s\nUnits:%s\nAmount:%s\nTariff:%s\nService Charge: %s" ,
                    mMeternumber.getText(),
                    mToken.getText(),
                    mUnits.getText(),
                    mAmount.getText(),
                    mTariff.getText(),
                    mServiceCharge.getText()));
            // A chooser lets the user pick the app that receives the text, and returning true
            // marks the item as handled.
            startActivity(Intent.createChooser(sendIntent,getString(R.string.send_token_via)));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
