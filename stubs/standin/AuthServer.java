// Stand-in for the real-name auth server, which can't be had here: a small HTTP server on
// 127.0.0.1 at the manifest's authsdk_server_url. It does the server's work for real: it checks
// the ID number's form, checksum and birth date, keeps the verified players, counts adult from the
// birth date and its clock, gives a minor (or a guest) the seconds left under the rule the SDK's
// message states (Friday, Saturday and Sunday, 20:00 to 21:00; none outside it), and returns the
// game's auth settings. Its clock and settings are its starter's to set.
package standin;

import android.content.Context;
import android.content.pm.PackageManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.time.DayOfWeek;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class AuthServer {

    private static final int[] WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};

    private final HttpServer server;
    private final Map<String, String> players = new ConcurrentHashMap<>(); // uid -> ID number
    /** The actions asked, in order. */
    public final List<String> actions = new CopyOnWriteArrayList<>();
    private volatile Clock clock = Clock.systemDefaultZone();
    private volatile JSONObject settings = new JSONObject();

    private AuthServer(URI uri) throws IOException {
        server = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
        server.createContext(uri.getPath(), this::handle);
        server.start();
    }

    /** Starts the server at the address the app's manifest names. */
    public static AuthServer start(Context context) throws Exception {
        String url = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                PackageManager.GET_META_DATA).metaData.getString("authsdk_server_url");
        return new AuthServer(URI.create(url));
    }

    public void stop() {
        server.stop(0);
    }

    public void setClock(Clock clock) {
        this.clock = clock;
    }

    /** The game's auth settings, as the SDK's sync brings them. */
    public void setSettings(String authMode, String authTipMsg, String adultTimeOverMsg,
                            boolean thirdAuthEnabled, String thirdPackageName) throws Exception {
        settings = new JSONObject().put("auth_mode", authMode).put("auth_tip_msg", authTipMsg)
                .put("adult_time_over_msg", adultTimeOverMsg)
                .put("third_auth_enabled", thirdAuthEnabled).put("third_package_name", thirdPackageName);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        for (String pair : new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        String action = String.valueOf(params.get("action"));
        actions.add(action);
        JSONObject reply;
        try {
            reply = answer(action, params);
        } catch (Exception e) {
            reply = new JSONObject();
        }
        byte[] body;
        try {
            body = new JSONObject().put(action, reply).toString().getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IOException(e);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JSONObject answer(String action, Map<String, String> params) throws Exception {
        LocalDateTime now = LocalDateTime.now(clock);
        switch (action) {
            case "v3.sdk.addSdkAuth": {
                boolean encoded = "true".equals(params.get("encode"));
                String idCard = field(params.get("id_card_number"), encoded);
                String name = field(params.get("real_name"), encoded);
                if (name.trim().isEmpty() || birthDate(idCard, now.toLocalDate()) == null) {
                    return result(1001, "身份证号码有误，请核对后重新输入", "");
                }
                String uid = "u" + Integer.toHexString(idCard.hashCode());
                players.put(uid, idCard);
                return result(200, "认证成功", player(uid, now));
            }
            case "v3.sdk.syncAuth": {
                String uid = uidOf(params.get("auth_info"));
                JSONObject reply = result(200, "ok", uid == null ? "" : player(uid, now));
                for (java.util.Iterator<String> keys = settings.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    reply.put(key, settings.get(key));
                }
                return reply;
            }
            case "v3.sdk.teenagerTime": {
                String uid = uidOf(params.get("auth_info"));
                long remain = uid != null && isAdult(players.get(uid), now) ? Duration.ofDays(1).getSeconds() : minorSeconds(now);
                return result(200, "ok", new JSONObject().put("remain_time", remain));
            }
            default:
                return result(404, "未知的请求", "");
        }
    }

    private static JSONObject result(int code, String msg, Object results) throws Exception {
        return new JSONObject().put("code", code).put("msg", msg).put("isSuccess", code == 200).put("results", results);
    }

    private JSONObject player(String uid, LocalDateTime now) throws Exception {
        return new JSONObject().put("uid", uid).put("auth", true).put("adult", isAdult(players.get(uid), now));
    }

    /** The uid inside a stored results string, when it is a player this server verified. */
    private String uidOf(String results) {
        try {
            String uid = new JSONObject(results).getString("uid");
            return players.containsKey(uid) ? uid : null;
        } catch (Exception e) {
            return null;
        }
    }

    private static String field(String value, boolean encoded) {
        if (value == null) {
            return "";
        }
        return encoded ? new String(java.util.Base64.getDecoder().decode(value), StandardCharsets.UTF_8) : value;
    }

    /** The birth date of a well-formed 18-digit ID number, or null. */
    static LocalDate birthDate(String idCard, LocalDate today) {
        if (idCard == null || !idCard.matches("\\d{17}[\\dX]")) {
            return null;
        }
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (idCard.charAt(i) - '0') * WEIGHTS[i];
        }
        if ("10X98765432".charAt(sum % 11) != idCard.charAt(17)) {
            return null;
        }
        try {
            LocalDate birth = LocalDate.parse(idCard.substring(6, 14), DateTimeFormatter.BASIC_ISO_DATE);
            return birth.isAfter(today) ? null : birth;
        } catch (Exception e) {
            return null;
        }
    }

    private static boolean isAdult(String idCard, LocalDateTime now) {
        LocalDate birth = birthDate(idCard, now.toLocalDate());
        return birth != null && !birth.plusYears(18).isAfter(now.toLocalDate());
    }

    /** Minors may play on Friday, Saturday and Sunday from 20:00 to 21:00. */
    private static long minorSeconds(LocalDateTime now) {
        DayOfWeek day = now.getDayOfWeek();
        boolean playDay = day == DayOfWeek.FRIDAY || day == DayOfWeek.SATURDAY || day == DayOfWeek.SUNDAY;
        if (!playDay || now.getHour() != 20) {
            return 0;
        }
        return Duration.between(now, now.toLocalDate().atTime(21, 0)).getSeconds();
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }
}
