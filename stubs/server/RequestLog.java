/*
 * Stand-in support code (not part of any SDK): the request log written by server.StandInServer,
 * the local stand-in for the app's backend (https://app.sample-fitness.example/), its image host
 * (Upyun: v0.api.upyun.com / upyun.sample-fitness.example) and the IM relay.
 *
 * Log format: the file "requests.jsonl" in the data folder, one JSON object per line (UTF-8),
 * appended and flushed as each request is answered:
 *   {"seq":1,"time":1700000000000,"server":"api","method":"POST","host":"app.sample-fitness.example",
 *    "path":"/app/users/reg-tel","query":"","status":200,
 *    "fields":{"tel":"123","sess":""},"files":{}}
 * server: "api" (backend), "image" (upload / image host) or "im" (relay; method AUTH, MSG or NOTIFY).
 * path is the URL path as decoded; fields are the form fields as decoded (urlencoded body or the
 * text parts of a multipart body); a field sent more than once has a JSON array of its values.
 * files maps each multipart file part's name to {"filename":...,"size":...} (image host uploads
 * add "stored": the path under the data folder).
 */
package server;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class RequestLog {
    public static final String FILE_NAME = "requests.jsonl";

    private final File mFile;
    private long mSeq;

    public RequestLog(File dataDir) {
        mFile = new File(dataDir, FILE_NAME);
    }

    /**
     * Appends one request. fields values are String or List of String; files values are maps
     * written as JSON objects.
     */
    public synchronized void append(String server, String method, String host, String path, String query,
                                    int status, Map<String, ?> fields, Map<String, ?> files) {
        StringBuilder sb = new StringBuilder();
        sb.append("{\"seq\":").append(++mSeq);
        sb.append(",\"time\":").append(System.currentTimeMillis());
        sb.append(",\"server\":"); Json.quote(sb, server);
        sb.append(",\"method\":"); Json.quote(sb, method);
        sb.append(",\"host\":"); Json.quote(sb, host == null ? "" : host);
        sb.append(",\"path\":"); Json.quote(sb, path);
        sb.append(",\"query\":"); Json.quote(sb, query == null ? "" : query);
        sb.append(",\"status\":").append(status);
        sb.append(",\"fields\":"); Json.value(sb, fields == null ? Collections.emptyMap() : fields);
        sb.append(",\"files\":"); Json.value(sb, files == null ? Collections.emptyMap() : files);
        sb.append("}\n");
        try (OutputStream out = new FileOutputStream(mFile, true)) {
            out.write(sb.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            System.err.println("request log: " + e);
        }
    }

    /** Minimal JSON writer for strings, numbers, booleans, lists and maps. */
    public static class Json {
        public static void quote(StringBuilder sb, String s) {
            sb.append('"');
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                switch (c) {
                    case '"': sb.append("\\\""); break;
                    case '\\': sb.append("\\\\"); break;
                    case '\n': sb.append("\\n"); break;
                    case '\r': sb.append("\\r"); break;
                    case '\t': sb.append("\\t"); break;
                    default:
                        if (c < 0x20) {
                            sb.append(String.format("\\u%04x", (int) c));
                        } else {
                            sb.append(c);
                        }
                }
            }
            sb.append('"');
        }

        public static void value(StringBuilder sb, Object v) {
            if (v == null) {
                sb.append("null");
            } else if (v instanceof Number || v instanceof Boolean) {
                sb.append(v);
            } else if (v instanceof Map) {
                sb.append('{');
                boolean first = true;
                for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                    if (!first) sb.append(',');
                    first = false;
                    quote(sb, String.valueOf(e.getKey()));
                    sb.append(':');
                    value(sb, e.getValue());
                }
                sb.append('}');
            } else if (v instanceof List) {
                sb.append('[');
                boolean first = true;
                for (Object o : (List<?>) v) {
                    if (!first) sb.append(',');
                    first = false;
                    value(sb, o);
                }
                sb.append(']');
            } else {
                quote(sb, v.toString());
            }
        }

        public static String toJson(Object v) {
            StringBuilder sb = new StringBuilder();
            value(sb, v);
            return sb.toString();
        }
    }
}
