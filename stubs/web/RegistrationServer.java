// Replacement for the product registration server (api-registration.cloud.example), which can't be
// had here: it takes the app's JSON POST, checks its fields and keeps the registrations it accepts.
package web;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public final class RegistrationServer implements HttpHandler
{
    private static final String[] TEXT_FIELDS = {"firstName", "lastName", "locale", "appKey", "appVersion", "osName",
            "osVersion", "productName"};
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    /** A country (ISO 3166 letters) or a region (UN M.49 digits, as the app lists "Latin America"). */
    private static final Pattern COUNTRY = Pattern.compile("[A-Z]{2}|[0-9]{3}");
    private static final Pattern SERIAL = Pattern.compile("[0-9A-Fa-f]{12}");

    /** The registrations accepted, as received. */
    public final List<String> registrations = new ArrayList<>();

    @Override
    public void handle(HttpExchange exchange) throws IOException
    {
        String query = exchange.getRequestURI().getQuery();
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        byte[] body;
        try (InputStream in = exchange.getRequestBody()) {
            body = in.readAllBytes();
        }
        if (!"POST".equals(exchange.getRequestMethod())) {
            answer(exchange, 405, "{\"error\":\"POST only\"}");
        } else if (query == null || !query.matches("(.*&)?api_key=[^&]+(&.*)?")) {
            answer(exchange, 401, "{\"error\":\"api_key missing\"}");
        } else if (type == null || !type.startsWith("application/json")) {
            answer(exchange, 415, "{\"error\":\"JSON only\"}");
        } else {
            String json = new String(body, StandardCharsets.UTF_8);
            List<String> invalid = invalidFields(json);
            if (invalid.isEmpty()) {
                synchronized (registrations) {
                    registrations.add(json);
                }
                answer(exchange, 201, "{\"registered\":true}");
            } else {
                answer(exchange, 400, "{\"invalid\":\"" + String.join(",", invalid) + "\"}");
            }
        }
    }

    private static List<String> invalidFields(String json)
    {
        List<String> invalid = new ArrayList<>();
        JSONObject form;
        try {
            form = new JSONObject(json);
        } catch (JSONException e) {
            invalid.add("body");
            return invalid;
        }
        for (String field : TEXT_FIELDS) {
            if (form.optString(field).trim().isEmpty()) invalid.add(field);
        }
        if (!EMAIL.matcher(form.optString("email")).matches()) invalid.add("email");
        if (!COUNTRY.matcher(form.optString("country")).matches()) invalid.add("country");
        if (!SERIAL.matcher(form.optString("serialNumber")).matches()) invalid.add("serialNumber");
        if (form.optInt("pid", 0) <= 0) invalid.add("pid");
        if (!(form.opt("marketingConsent") instanceof Boolean)) invalid.add("marketingConsent");
        if (!(form.opt("firmwareVersion") instanceof String)) invalid.add("firmwareVersion");
        return invalid;
    }

    private static void answer(HttpExchange exchange, int code, String json) throws IOException
    {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
        exchange.close();
    }
}
