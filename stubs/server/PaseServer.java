/*
 * Stand-in for the app's PHP/JSON booking server, which can't be had here. It answers the same
 * endpoints under /json/ on 127.0.0.1, keeps bookings in memory and loads fields and customers from
 * tab-separated files (by default fields.tsv and customers.tsv beside this file).
 *
 *   java stubs/server/PaseServer.java <port> [fields.tsv customers.tsv]
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PaseServer {

    static final String WAIT_PAYMENT = "รอชำระเงิน", WAIT_CHECK = "รอตรวจสอบ", CANCELLED = "ยกเลิก";
    /** The month names of the app's DateCovert, in which add_booking.php receives its dates. */
    static final List<String> MONTHS = Arrays.asList("ม.ค", "ก.พ", "มี.ค", "เม.ย", "พ.ค", "มิ.ย",
            "ก.ค", "ส.ค", "ก.ย", "ต.ค", "พ.ย", "ธ.ค");
    static final DateTimeFormatter MYSQL = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

    static List<Map<String, String>> fields, customers;
    static final List<Booking> bookings = new ArrayList<>();

    static class Booking {
        int id, customerId, total;
        Map<String, String> field;
        LocalDateTime start, end;
        String status = WAIT_PAYMENT, payDate, payTime, paySum;
        byte[] slip;
    }

    public static void main(String[] args) throws IOException {
        String dir = "stubs/server/";
        fields = read(args.length > 2 ? args[1] : dir + "fields.tsv");
        customers = read(args.length > 2 ? args[2] : dir + "customers.tsv");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/json/", PaseServer::handle);
        server.start();
        System.out.println("PaseServer on http://127.0.0.1:" + args[0] + "/json/");
    }

    /** Each row as a map from the header line's names to its values. */
    static List<Map<String, String>> read(String file) throws IOException {
        List<String> lines = Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8);
        String[] names = lines.get(0).split("\t");
        List<Map<String, String>> rows = new ArrayList<>();
        for (String line : lines.subList(1, lines.size())) {
            String[] values = line.split("\t", -1);
            Map<String, String> row = new HashMap<>();
            for (int i = 0; i < names.length; i++) {
                row.put(names[i], values[i]);
            }
            rows.add(row);
        }
        return rows;
    }

    static synchronized void handle(HttpExchange exchange) throws IOException {
        String page = exchange.getRequestURI().getPath().substring("/json/".length());
        Map<String, String> query = decode(exchange.getRequestURI().getRawQuery());
        byte[] body = exchange.getRequestBody().readAllBytes();
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        Map<String, String> form = type.startsWith("multipart/form-data")
                ? multipart(body, type.substring(type.indexOf("boundary=") + 9))
                : decode(new String(body, StandardCharsets.UTF_8));
        String reply;
        int code = 200;
        try {
            reply = answer(page, query, form);
        } catch (RuntimeException e) {
            reply = "{\"success\":false}";
        }
        if (reply == null) {
            code = 404;
            reply = "{\"success\":false}";
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type",
                (page.equals("status.php") ? "text/html" : "application/json") + "; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static String answer(String page, Map<String, String> query, Map<String, String> form) {
        switch (page) {
            case "login.php":
                for (Map<String, String> customer : customers) {
                    if (customer.get("username").equals(form.get("username"))
                            && customer.get("password").equals(form.get("password"))) {
                        return "{\"success\":true,\"customer_id\":" + customer.get("customer_id") + "}";
                    }
                }
                return "{\"success\":false}";
            case "field.php": {
                LocalDateTime start = LocalDateTime.parse(query.get("date_start"), MYSQL);
                LocalDateTime end = LocalDateTime.parse(query.get("date_end"), MYSQL);
                List<String> free = new ArrayList<>();
                for (Map<String, String> field : fields) {
                    if (!taken(field, start, end)) {
                        free.add(json(field));
                    }
                }
                return "[" + String.join(",", free) + "]";
            }
            case "add_booking.php": {
                Booking booking = new Booking();
                booking.field = find(fields, "field_id", form.get("field_id"));
                booking.customerId = Integer.parseInt(form.get("customer_id"));
                booking.start = display(form.get("date_start"));
                booking.end = display(form.get("date_end"));
                booking.total = Integer.parseInt(form.get("field_price")) * Integer.parseInt(form.get("hour"));
                if (booking.field == null || !booking.end.isAfter(booking.start)
                        || taken(booking.field, booking.start, booking.end)) {
                    return "{\"success\":false}";
                }
                booking.id = bookings.size() + 1;
                bookings.add(booking);
                return "{\"success\":true}";
            }
            case "history.php":
            case "list_booking.php": {
                List<String> rows = new ArrayList<>();
                for (Booking booking : bookings) {
                    if (String.valueOf(booking.customerId).equals(query.get("id")) && (page.equals("history.php")
                            || booking.status.equals(WAIT_PAYMENT) || booking.status.equals(WAIT_CHECK))) {
                        rows.add(json(booking));
                    }
                }
                return "[" + String.join(",", rows) + "]";
            }
            case "cancel_booking.php": {
                Booking booking = booking(form.get("booking_id"));
                if (booking == null) {
                    return "{\"success\":false}";
                }
                booking.status = CANCELLED;
                return "{\"success\":true}";
            }
            case "payment.php": {
                Booking booking = booking(form.get("id"));
                String img = form.get("img");
                if (booking == null || img == null || img.isEmpty()) {
                    return "{\"success\":false}";
                }
                booking.slip = img.getBytes(StandardCharsets.ISO_8859_1);
                booking.payDate = form.get("date");
                booking.payTime = form.get("time");
                booking.paySum = form.get("sum");
                booking.status = WAIT_CHECK;
                return "{\"success\":true}";
            }
            case "status.php": {
                StringBuilder html = new StringBuilder("<html><meta charset=\"utf-8\"><body><table>"
                        + "<tr><th>สนาม</th><th>เริ่ม</th><th>สิ้นสุด</th><th>ราคารวม</th><th>สถานะ</th><th>การโอน</th></tr>");
                for (Booking booking : bookings) {
                    if (String.valueOf(booking.customerId).equals(query.get("id"))) {
                        html.append("<tr><td>").append(escape(booking.field.get("field_name")))
                                .append("</td><td>").append(booking.start.format(MYSQL))
                                .append("</td><td>").append(booking.end.format(MYSQL))
                                .append("</td><td>").append(booking.total)
                                .append("</td><td>").append(booking.status).append("</td><td>")
                                .append(booking.slip == null ? "-" : escape(booking.payDate + " " + booking.payTime
                                        + " " + booking.paySum + " บาท, สลิป " + booking.slip.length + " ไบต์"))
                                .append("</td></tr>");
                    }
                }
                return html.append("</table></body></html>").toString();
            }
            default:
                return null;
        }
    }

    /** Whether a booking that is not cancelled holds the field at some time between start and end. */
    static boolean taken(Map<String, String> field, LocalDateTime start, LocalDateTime end) {
        for (Booking booking : bookings) {
            if (booking.field == field && !booking.status.equals(CANCELLED)
                    && booking.start.isBefore(end) && start.isBefore(booking.end)) {
                return true;
            }
        }
        return false;
    }

    /** Reads the app's display form "dd <Thai month> yyyy(Buddhist era) HH:mm น.". */
    static LocalDateTime display(String date) {
        String[] parts = date.trim().split(" ");
        String[] time = parts[3].split(":");
        return LocalDateTime.of(Integer.parseInt(parts[2]) - 543, MONTHS.indexOf(parts[1]) + 1,
                Integer.parseInt(parts[0]), Integer.parseInt(time[0]), Integer.parseInt(time[1]));
    }

    static Map<String, String> find(List<Map<String, String>> rows, String name, String value) {
        for (Map<String, String> row : rows) {
            if (row.get(name).equals(value)) {
                return row;
            }
        }
        return null;
    }

    static Booking booking(String id) {
        for (Booking booking : bookings) {
            if (String.valueOf(booking.id).equals(id)) {
                return booking;
            }
        }
        return null;
    }

    static String json(Map<String, String> field) {
        List<String> pairs = new ArrayList<>();
        for (Map.Entry<String, String> entry : field.entrySet()) {
            boolean number = entry.getKey().equals("field_id") || entry.getKey().equals("field_price");
            pairs.add(quote(entry.getKey()) + ":" + (number ? entry.getValue() : quote(entry.getValue())));
        }
        return "{" + String.join(",", pairs) + "}";
    }

    static String json(Booking booking) {
        return "{\"booking_id\":" + booking.id + ",\"booking_sum\":" + quote("" + booking.total)
                + ",\"field_name\":" + quote(booking.field.get("field_name"))
                + ",\"field_img\":" + quote(booking.field.get("field_img"))
                + ",\"field_price\":" + booking.total
                + ",\"booking_date_start\":" + quote(booking.start.format(MYSQL))
                + ",\"booking_date_end\":" + quote(booking.end.format(MYSQL))
                + ",\"booking_status\":" + quote(booking.status) + "}";
    }

    static String quote(String text) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            out.append(c == '"' || c == '\\' ? "\\" + c : c < ' ' ? String.format("\\u%04x", (int) c) : "" + c);
        }
        return out.append('"').toString();
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** name=value pairs of a query string or a form-urlencoded body. */
    static Map<String, String> decode(String text) {
        Map<String, String> values = new HashMap<>();
        for (String pair : text == null || text.isEmpty() ? new String[0] : text.split("&")) {
            int eq = pair.indexOf('=');
            values.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return values;
    }

    /** The parts of a multipart/form-data body; a file part's bytes are kept as ISO-8859-1 text. */
    static Map<String, String> multipart(byte[] body, String boundary) {
        Map<String, String> values = new HashMap<>();
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split("--" + boundary.replace("\"", ""))) {
            int split = part.indexOf("\r\n\r\n");
            int name = part.indexOf("name=\"");
            if (split < 0 || name < 0 || name > split) {
                continue;
            }
            String headers = part.substring(0, split);
            String value = part.substring(split + 4, part.length() - 2);
            if (!headers.contains("filename=")) {
                value = new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
            }
            values.put(headers.substring(name + 6, headers.indexOf('"', name + 6)), value);
        }
        return values;
    }
}
