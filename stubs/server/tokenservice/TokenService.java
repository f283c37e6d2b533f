package tokenservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Document;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Stand-in for the token vending SOAP service, which can't be reached from here. It answers the
 * VendToken call on loopback: it checks the device and the user, computes the units the amount
 * buys after the service charge, and issues a new 20-digit token for each vend.
 *
 * Run alone: java stubs/server/tokenservice/TokenService.java [port [devId devCode userId password]]
 */
public class TokenService {
    private static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    private static final String NAMESPACE = "http://token-vendor.example/";

    private final String devId;
    private final String devCode;
    private final String userId;
    private final String password;
    private final AtomicLong vends = new AtomicLong();

    private TokenService(String devId, String devCode, String userId, String password) {
        this.devId = devId;
        this.devCode = devCode;
        this.userId = userId;
        this.password = password;
    }

    public static HttpServer start(int port, String devId, String devCode, String userId, String password) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        TokenService service = new TokenService(devId, devCode, userId, password);
        server.createContext("/rTokenService.asmx", service::handle);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        // The defaults are the values of stubs/res/values/settings.xml.
        String[] a = {"8089", "DEV-LOCAL", "local-code", "vendor", "vendor-pass"};
        System.arraycopy(args, 0, a, 0, Math.min(args.length, a.length));
        start(Integer.parseInt(a[0]), a[1], a[2], a[3], a[4]);
        System.out.println("Token service on http://localhost:" + a[0] + "/rTokenService.asmx");
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body;
        int status = 200;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Document request = factory.newDocumentBuilder().parse(exchange.getRequestBody());
            if (!devId.equals(field(request, "DevID")) || !devCode.equals(field(request, "DevCode"))) {
                status = 500;
                body = fault("soap:Client", "Unknown device");
            } else {
                body = vend(request);
            }
        } catch (Exception ex) {
            status = 500;
            body = fault("soap:Client", "Cannot read the VendToken request");
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String vend(Document request) throws NoSuchAlgorithmException {
        String meter = field(request, "MeterNumber");
        int meterType = Integer.parseInt(field(request, "MeterType"));
        String amount = field(request, "Amount");
        String tariff = field(request, "Tariff");
        String charge = field(request, "ServiceCharge");
        double tariffValue = Double.parseDouble(tariff);
        double units = (Double.parseDouble(amount) - Double.parseDouble(charge)) / tariffValue;

        if (!userId.equals(field(request, "user_id")) || !password.equals(field(request, "user_password"))) {
            return refusal("Wrong user id or password");
        }
        if (!meter.matches("\\d{11}")) {
            return refusal("Meter number must have 11 digits");
        }
        if (!(tariffValue > 0) || !(units >= 1)) {
            return refusal("Amount buys less than one unit at this tariff and service charge");
        }

        String unitText = String.format(Locale.ROOT, "%.2f", units);
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(
                (meter + "|" + amount + "|" + unitText + "|" + vends.incrementAndGet()).getBytes(StandardCharsets.UTF_8));
        String token = String.format("%020d", new BigInteger(1, digest).mod(BigInteger.TEN.pow(20)));
        return entry("<message>Token vended</message><error>false</error>"
                + "<scharger>" + charge + "</scharger><amount>" + amount + "</amount><tokentypenId>1</tokentypenId>"
                + "<meternumber>Meter " + meter.substring(0, 4) + " " + meter.substring(4, 8) + " " + meter.substring(8) + "</meternumber>"
                + "<metertype>" + meterType + "</metertype><tariff>" + tariff + "</tariff>"
                + "<units>" + unitText + "</units><token>" + token + "</token>");
    }

    /** The text of the named request element, in whatever namespace the client put it. */
    private static String field(Document request, String name) {
        return request.getElementsByTagNameNS("*", name).item(0).getTextContent();
    }

    private static String refusal(String message) {
        return entry("<message>" + message + "</message><error>true</error>");
    }

    private static String entry(String fields) {
        return envelope("<VendTokenResponse xmlns=\"" + NAMESPACE + "\"><VendTokenResult><entry>"
                + fields + "</entry></VendTokenResult></VendTokenResponse>");
    }

    private static String fault(String code, String message) {
        return envelope("<soap:Fault><faultcode>" + code + "</faultcode><faultstring>" + message + "</faultstring></soap:Fault>");
    }

    private static String envelope(String body) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"" + ENV + "\"><soap:Body>"
                + body + "</soap:Body></soap:Envelope>";
    }
}
