/*
 * Drives the vend screen under Robolectric: each test fills the four fields, clicks Vend or a menu
 * item, and checks the shared TokenResult, the saved last token, the started screen or the alert
 * shown. Tests that need a reply bind the port of the service_url resource, either with the stub
 * TokenService given credentials chosen to reach one reply or with a fixed HttpServer. The rest
 * start none, and @After frees the port for the next test.
 */
package com.mirero.iqbal.rechargertoken;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import tokenservice.TokenService;

/** The app's jobs under Robolectric, with the stubs/ ksoap2 client talking to the stubs/server token service. */
@RunWith(RobolectricTestRunner.class)
public class VendTokenTest {
    /**
     * The cast holds only while the manifest names Globals as the application; Robolectric gives
     * each test a fresh one.
     */
    private final Globals app = (Globals) RuntimeEnvironment.getApplication();
    private HttpServer server;

    @After
    public void stopService() {
        // Null when the test bound no server; stop(0) frees the shared port at once.
        if (server != null) {
            server.stop(0);
        }
    }

    private void startService(String devId, String password) throws Exception {
        int port = Uri.parse(app.getString(R.string.service_url)).getPort();
        // The port comes from service_url so the app reaches this server; a devId other than the
        // app's makes the stub send a SOAP Fault, and a wrong password makes it send a refusal
        // entry.
        server = TokenService.start(port, devId, app.getDevCode(), app.getServiceUserId(), password);
    }

    private VendToken fill(String meter, String amount, String tariff, String charge) {
        VendToken activity = Robolectric.setupActivity(VendToken.class);
        ((EditText) activity.findViewById(R.id.text_meter_number)).setText(meter);
        ((EditText) activity.findViewById(R.id.text_amount)).setText(amount);
        ((EditText) activity.findViewById(R.id.text_tariff)).setText(tariff);
        ((EditText) activity.findViewById(R.id.text_service_charge)).setText(charge);
        return activity;
    }

    /** Clicks Vend and idles the main looper until the task's result shows, at most 15 s. */
    private Intent vend(VendToken activity) throws InterruptedException {
        activity.findViewById(R.id.vend_button).performClick();
        long deadline = System.currentTimeMillis() + 15000;
        // Ends on whichever outcome shows first, an alert or a started activity; peek leaves the
        // intent queued for the return.
        while (System.currentTimeMillis() < deadline && ShadowAlertDialog.getLatestAlertDialog() == null
                && shadowOf(activity).peekNextStartedActivity() == null) {
            // Runs callbacks the vend task posted to the main thread; the sleep lets background
            // work progress between idles.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // Null when the loop ended on an alert or at the deadline, as the failure tests expect.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static String alertMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static String alertTitle() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    @Test
    public void vendsTokenAndShowsIt() throws Exception {
        startService(app.getDevId(), app.getUserPassword());
        VendToken activity = fill("12345678901", "200", "19", "5");
        // Percent makes 5 into 5% of 200 = 10, expected back as 10.0; the stub then gives (200 −
        // 10) / 19 = 10, formatted "10.00".
        activity.findViewById(R.id.radio_button_percent).performClick();

        Intent started = vend(activity);

        assertEquals(VendingResult.class.getName(), started.getComponent().getClassName());
        Globals.TokenResult result = app.getTokenResult();
        assertEquals("10.00", result.getUnits());
        assertEquals("12345678901", result.getMeternumber());
        assertEquals("10.0", result.getServiceCharge());
        // The stub pads every token to 20 digits with %020d; the equal loadToken result shows the
        // vend was also saved.
        assertTrue(result.getToken().matches("\\d{20}"));
        assertEquals(result.getToken(), kgnUtils.loadToken(app).getToken());

        VendingResult screen = Robolectric.buildActivity(VendingResult.class, started).setup().get();
        assertEquals("10.00", ((TextView) screen.findViewById(R.id.value_units)).getText().toString());
        assertEquals(result.getToken(), ((TextView) screen.findViewById(R.id.value_token)).getText().toString());
    }

    @Test
    public void rejectsEmptyAndUnreadableFieldsWithoutVending() throws Exception {
        // One click must flag all four empty fields, not only the first.
        VendToken activity = fill("", "", "", "");
        activity.findViewById(R.id.vend_button).performClick();
        String required = app.getString(R.string.error_field_required);
        for (int id : new int[] {R.id.text_meter_number, R.id.text_amount, R.id.text_tariff, R.id.text_service_charge}) {
            assertEquals(required, ((EditText) activity.findViewById(id)).getError().toString());
        }

        // Every field holds a value its own check must reject; the test expects focus on the
        // service charge field, and a progress view left GONE shows no vend began.
        activity = fill("1234", "0.5", "x", "y");
        activity.findViewById(R.id.vend_button).performClick();
        assertEquals(app.getString(R.string.error_invalid_meter_number), ((EditText) activity.findViewById(R.id.text_meter_number)).getError().toString());
        assertEquals(app.getString(R.string.error_invalid_amount), ((EditText) activity.findViewById(R.id.text_amount)).getError().toString());
        assertEquals(app.getString(R.string.error_invalid_tariff), ((EditText) activity.findViewById(R.id.text_tariff)).getError().toString());
        assertEquals(app.getString(R.string.error_invalid_service_charge), ((EditText) activity.findViewById(R.id.text_service_charge)).getError().toString());
        assertTrue(activity.findViewById(R.id.text_service_charge).isFocused());
        assertEquals(View.GONE, activity.findViewById(R.id.vending_progress).getVisibility());

        activity = fill("12345678901", "200", "0", "5");
        activity.findViewById(R.id.vend_button).performClick();
        // A zero tariff alone must block the vend; String.valueOf turns a missing error into
        // "null" so the check fails instead of throwing.
        assertEquals(app.getString(R.string.error_invalid_tariff), String.valueOf(((EditText) activity.findViewById(R.id.text_tariff)).getError()));
        assertEquals(View.GONE, activity.findViewById(R.id.vending_progress).getVisibility());
    }

    @Test
    public void meterNumberOfTwelveToSixteenCharactersFromServiceStillShowsToken() throws Exception {
        int port = Uri.parse(app.getString(R.string.service_url)).getPort();
        // Binds the service_url port with a fixed reply that ignores the request; the "/" context
        // matches any path.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            byte[] reply = ("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><VendTokenResponse>"
                    + "<VendTokenResult><entry><message>Token vended</message><error>false</error><scharger>5.0</scharger>"
                    + "<amount>200.0</amount><tokentypenId>1</tokentypenId><meternumber>Meter 600727 12345678</meternumber>"
                    + "<metertype>0</metertype><tariff>19.0</tariff><units>10.26</units><token>11112222333344445555</token>"
                    + "</entry></VendTokenResult></VendTokenResponse></soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();

        assertNotNull(vend(fill("12345678901", "200", "19", "5")));
        // Only the last space-separated part of the reply's meternumber is expected to be kept.
        assertEquals("12345678", app.getTokenResult().getMeternumber());
        assertEquals("11112222333344445555", app.getTokenResult().getToken());
    }

    @Test
    public void chargeLeavingLessThanOneUnitShowsCalculationAlert() throws Exception {
        // No server runs, so the alert must come from the app's own check: whether 60 is taken as
        // flat or as 60% of 100, 40 remains, and 40 / 50 = 0.8 units.
        assertNull(vend(fill("12345678901", "100", "50", "60")));
        assertEquals(app.getString(R.string.calculation_error_title), alertTitle());
    }

    @Test
    public void noNetworkShowsAlert() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network and no server, the app is expected to report the missing network,
        // not a failed request.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertNull(vend(fill("12345678901", "200", "19", "5")));
        assertEquals(app.getString(R.string.error_no_network_message), alertMessage());
    }

    @Test
    public void serviceRefusalShowsItsMessage() throws Exception {
        // A wrong password passes the stub's device check, so it answers 200 with an error entry
        // whose message the app must show under response_title.
        startService(app.getDevId(), "another-password");
        assertNull(vend(fill("12345678901", "200", "19", "5")));
        assertEquals(app.getString(R.string.response_title), alertTitle());
        assertEquals("Wrong user id or password", alertMessage());
    }

    @Test
    public void serviceFaultShowsFaultText() throws Exception {
        // A wrong device id gets HTTP 500 with a SOAP Fault, which the transport stub throws as a
        // SoapFault carrying the faultstring.
        startService("another-device", app.getUserPassword());
        assertNull(vend(fill("12345678901", "200", "19", "5")));
        assertEquals("Unknown device", alertMessage());
    }

    @Test
    public void lastTokenMenuShowsSavedTokenOrSaysNone() {
        VendToken activity = Robolectric.setupActivity(VendToken.class);
        // Nothing is saved yet in this test, so the menu must alert and start no screen.
        shadowOf(activity).clickMenuItem(R.id.action_last_token);
        assertEquals(app.getString(R.string.no_token_in_history), alertMessage());
        assertNull(shadowOf(activity).getNextStartedActivity());

        Globals.TokenResult saved = new Globals.TokenResult();
        saved.setToken("11112222333344445555");
        saved.setUnits("12.50");
        kgnUtils.saveToken(app, saved);
        shadowOf(activity).clickMenuItem(R.id.action_last_token);
        Intent started = shadowOf(activity).getNextStartedActivity();
        VendingResult screen = Robolectric.buildActivity(VendingResult.class, started).setup().get();
        assertEquals("11112222333344445555", ((TextView) screen.findViewById(R.id.value_token)).getText().toString());
        assertEquals("12.50", ((TextView) screen.findViewById(R.id.value_units)).getText().toString());
    }

    @Test
    public void shareSendsTheValuesOnScreen() {
        Globals.TokenResult shown = app.getTokenResult();
        shown.setMeternumber("12345678901");
        shown.setToken("11112222333344445555");
        shown.setUnits("10.00");
        shown.setAmount("200.0");
        shown.setTariff("19.0");
        shown.setServiceCharge("10.0");
        // Started without extras, so the test expects it to show and share the TokenResult filled
        // above.
        VendingResult screen = Robolectric.setupActivity(VendingResult.class);
        shadowOf(screen).clickMenuItem(R.id.share_token);

        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // Pins the exact share text, including the space after "Service Charge:" that the other
        // labels lack.
        assertEquals("Meter Number:12345678901\nToken:11112222333344445555\nUnits:10.00\nAmount:200.0\nTariff:19.0\nService Charge: 10.0",
                send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
