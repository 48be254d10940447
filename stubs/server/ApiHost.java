/*
 * Stand-in for the app's backend, https://app.sample-fitness.example/ (Constant.ROOT_URL), which
 * the app calls with POST forms through VolleyUtils (urlencoded) and OkHttp3Utils (multipart).
 *
 * It holds no answers of its own: a request for path P (the URL path without the leading '/',
 * e.g. "app/users/reg-tel" for Constant.ROOT_URL + "app/users/reg-tel") is answered, whatever its
 * method, with the bytes of the file <data folder>/P.json (Content-Type application/json;
 * charset=utf-8), i.e. data/app/users/reg-tel.json; trailing slashes of P are ignored and the
 * match is case-sensitive. Failing that, a plain file <data folder>/P is served as it is (for
 * pages or images the app may GET). Otherwise the answer is 404. Every request is appended to the
 * request log (see RequestLog).
 */
package server;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLConnection;
import java.nio.file.Files;

public class ApiHost {
    /** The call that fetches the Upyun policy and signature for an upload (TaskUploadFiles). */
    static final String UPYUN_SECRET_PATH = "app/welcome/upyun-file";

    private final File mDataDir;
    private final RequestLog mLog;
    private final ImageHost mImageHost;

    public ApiHost(File dataDir, RequestLog log, ImageHost imageHost) {
        mDataDir = dataDir;
        mLog = log;
        mImageHost = imageHost;
    }

    public void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        if (path == null) {
            path = "/";
        }
        byte[] body = FormData.readAll(ex.getRequestBody());
        FormData form = FormData.parse(ex.getRequestHeaders().getFirst("Content-Type"), body);

        String rel = relativePath(path);
        File answer = null;
        String type = "application/json; charset=utf-8";
        if (rel != null && !rel.isEmpty()) {
            File json = resolve(mDataDir, rel + ".json");
            File plain = resolve(mDataDir, rel);
            if (json != null && json.isFile()) {
                answer = json;
            } else if (plain != null && plain.isFile()) {
                answer = plain;
                type = contentType(plain.getName());
            }
        }
        // The real backend writes the requested path into the upload policy it signs; the fixed
        // answers here cannot, so the image host takes the save path from this request.
        if (UPYUN_SECRET_PATH.equals(rel) && form.get("path") != null) {
            mImageHost.rememberSavePath(form.get("path"));
        }

        int status;
        if (answer != null) {
            status = 200;
            send(ex, status, type, Files.readAllBytes(answer.toPath()));
        } else {
            status = 404;
            send(ex, status, "text/plain; charset=utf-8",
                    ("no data file for " + path + "\n").getBytes("UTF-8"));
        }
        mLog.append("api", method, host(ex), path, ex.getRequestURI().getRawQuery(), status,
                form.fields, form.filesForLog(null));
    }

    /** The path without leading and trailing '/', or null when it leaves the data folder. */
    static String relativePath(String path) {
        String p = path;
        while (p.startsWith("/")) {
            p = p.substring(1);
        }
        while (p.endsWith("/")) {
            p = p.substring(0, p.length() - 1);
        }
        for (String seg : p.split("/")) {
            if (seg.equals("..") || seg.equals(".")) {
                return null;
            }
        }
        return p.replaceAll("/+", "/");
    }

    /** dir/rel, or null if its canonical form is outside dir. */
    static File resolve(File dir, String rel) {
        try {
            File f = new File(dir, rel).getCanonicalFile();
            String root = dir.getCanonicalPath() + File.separator;
            return f.getPath().startsWith(root) ? f : null;
        } catch (IOException e) {
            return null;
        }
    }

    static String contentType(String name) {
        if (name.endsWith(".json")) {
            return "application/json; charset=utf-8";
        }
        if (name.endsWith(".html") || name.endsWith(".htm")) {
            return "text/html; charset=utf-8";
        }
        String t = URLConnection.guessContentTypeFromName(name);
        return t == null ? "application/octet-stream" : t;
    }

    static String host(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Host");
        if (h == null) {
            return "";
        }
        int colon = h.lastIndexOf(':');
        if (colon > 0 && h.indexOf(']') < colon) {
            h = h.substring(0, colon);
        }
        return h.toLowerCase();
    }

    static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(status, head ? -1 : (data.length == 0 ? -1 : data.length));
        try (OutputStream out = ex.getResponseBody()) {
            if (!head) {
                out.write(data);
            }
        }
    }
}
