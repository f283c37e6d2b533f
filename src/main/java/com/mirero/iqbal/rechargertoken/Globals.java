/*
 * Reads the session credentials from string resources on each call, with no caching or checks, and
 * owns one TokenResult made with the application, so every screen that asks for it reads and
 * changes the same object for as long as the process lives.
 */
package com.mirero.iqbal.rechargertoken;

import android.app.Application;

/**
 * The application: gives the session values from the settings resources and holds the one
 * TokenResult that the screens share.
 */
public class Globals extends Application {

    /**
     * Final, so callers change this object's fields rather than replace it; nothing here clears
     * it, so values stay until the next setter call overwrites them.
     */
    private final TokenResult mTokenResult = new TokenResult();

    public String getDevId() {
        return getString(R.string.dev_id);
    }

    public String getDevCode() {
        return getString(R.string.dev_code);
    }

    public String getServiceUserId() {
        return getString(R.string.user_id);
    }

    public String getUserPassword() {
        return getString(R.string.user_password);
    }

    public TokenResult getTokenResult() {
        return mTokenResult;
    }

    /**
     * A vended token as the service returned it; kgnUtils keeps the last one with Gson.
     */
    public static class TokenResult {
        /**
         * Every field below is stored exactly as set, with amounts and units kept as text, so
         * formatting such as units "10.00" comes from whoever calls the setters.
         */
        private boolean tokenAvailable;
        private String token;
        private String units;
        private String amount;
        private String meternumber;
        private String tariff;
        private String serviceCharge;

        public void setTokenAvailable(boolean tokenAvailable) {
            this.tokenAvailable = tokenAvailable;
        }

        public String getToken() {
            return token;
        }

        public void setToken(String token) {
            this.token = token;
        }

        public String getUnits() {
            return units;
        }

        public void setUnits(String units) {
            this.units = units;
        }

        public String getAmount() {
            return amount;
        }

        public void setAmount(String amount) {
            this.amount = amount;
        }

        public String getMeternumber() {
            return meternumber;
        }

        public void setMeternumber(String meternumber) {
            this.meternumber = meternumber;
        }

        public String getTariff() {
            return tariff;
        }

        public void setTariff(String tariff) {
            this.tariff = tariff;
        }

        public String getServiceCharge() {
            return serviceCharge;
        }

        public void setServiceCharge(String serviceCharge) {
            this.serviceCharge = serviceCharge;
        }
    }
}
