/*
 * Static helpers shared by the screens. They store and load the last token as JSON under one key
 * in private preferences, show a dialog with an OK button, and check for an active network.
 */
package com.mirero.iqbal.rechargertoken;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.gson.Gson;

public final class kgnUtils {

    kgnUtils() {}

    public static void saveToken(Context c,Globals.TokenResult tr)
    {
        Gson gson = new Gson();
        // saveToken and loadToken must use the same file name and key, or the saved token is never
        // found.
        SharedPreferences s = c.getSharedPreferences("RTOKEN",Context.MODE_PRIVATE);

        String json =  gson.toJson(tr);
        // apply writes in the background, and each save replaces the previous token.
        s.edit().putString("lastToken",json).apply();
    }
    public static Globals.TokenResult loadToken(Context c)
    {
        Gson gson = new Gson();
        SharedPreferences s = c.getSharedPreferences("RTOKEN",Context.MODE_PRIVATE);

        String json = s.getString("lastToken","");

        // Parses with the same class that saveToken serialized, so the field names must stay in
        // step.
        return gson.fromJson(json, Globals.TokenResult.class);
    }

    static void alertMessage(Activity c, String title, String msg) {
        alertShowMessage(c,title,msg);
    }

    public static void alertShowMessage(Activity c, String title, String mesg)
    {
        AlertDialog.Builder b = new AlertDialog.Builder(c);
        b.setTitle(title);
        b.setMessage(mesg);
        b.setCancelable(true);
        b.setPositiveButton("OK",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        AlertDialog a = b.create();
        a.show();
    }

    public static boolean haveNetworkConnection(Context c) {
        ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        if(ni!=null){
           // A connection that is still being set up counts as available.
           return ni.isConnectedOrConnecting();
        }
        return false;
    }
}
