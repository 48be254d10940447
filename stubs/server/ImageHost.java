/*
 * Stand-in for Upyun, the app's file host: the form upload API at http://v0.api.upyun.com/<bucket>
 * (Constant.UPYUN_UPLOAD_URL, posted by OkHttp3Utils.uploadSingleFile from TaskUploadFiles with the
 * fields "policy" and "signature" and the file part "file") and the image domain
 * http://upyun.sample-fitness.example/ (Constant.UPYUN_URL) that serves the stored files.
 *
 * POST (any path): stores the "file" part as <data folder>/upyun/<save path> and its form fields
 * beside it as <save path>.fields.json, then answers
 *   {"code":200,"message":"ok","url":"<save path>","time":<seconds>}
 * (TaskUploadFiles reads "code" and "url" and builds the image address as the image domain +
 * url; failures answer another code with "message"). The save path is the policy's "save-key"
 * when the policy is base64 JSON carrying one, else the "path" last sent to the backend's
 * app/welcome/upyun-file, else "upload/{year}{mon}{day}/{random}{.suffix}"; the placeholders
 * {year} {mon} {day} {hour} {min} {sec} {random} {random32} {filename} {suffix} {.suffix}
 * {filemd5} are filled in.
 * GET/HEAD: serves <data folder>/upyun/<path>; a path with a thumbnail suffix "!..."
 * (ImageUtils.formatImageUrl) falls back to the file without it. 404 otherwise.
 */
package server;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ImageHost {
    static final String STORE_DIR = "upyun";
    private static final String DEFAULT_SAVE_PATH = "upload/{year}{mon}{day}/{random}{.suffix}";
    private static final Pattern SAVE_KEY = Pattern.compile("\"save-key\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");

    private final File mStoreDir;
    private final RequestLog mLog;
    private final SecureRandom mRandom = new SecureRandom();
    private volatile String mLastSavePath;

    public ImageHost(File dataDir, RequestLog log) {
        mStoreDir = new File(dataDir, STORE_DIR);
        mLog = log;
    }

    /** The save path template the app last asked the backend to sign. */
    public void rememberSavePath(String path) {
        mLastSavePath = path;
    }

    public void handle(HttpExchange ex) throws IOException {
        if ("POST".equals(ex.getRequestMethod()) || "PUT".equals(ex.getRequestMethod())) {
            upload(ex);
        } else {
            serve(ex);
        }
    }

    private void upload(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] body = FormData.readAll(ex.getRequestBody());
        FormData form = FormData.parse(ex.getRequestHeaders().getFirst("Content-Type"), body);
        FormData.Part file = form.files.get("file");
        Map<String, String> stored = new LinkedHashMap<>();
        Map<String, Object> answer = new LinkedHashMap<>();
        int status;
        String savePath = file == null ? null : savePath(form.get("policy"), file);
        File target = savePath == null ? null : ApiHost.resolve(mStoreDir, savePath);
        if (file == null) {
            status = 400;
            answer.put("code", 400);
            answer.put("message", "file is missing");
        } else if (target == null) {
            status = 400;
            answer.put("code", 400);
            answer.put("message", "bad save-key");
        } else {
            target.getParentFile().mkdirs();
            Files.write(target.toPath(), file.data);
            Map<String, Object> meta = new LinkedHashMap<>();
            meta.put("filename", file.filename);
            meta.put("contentType", file.contentType);
            meta.put("size", file.data.length);
            meta.put("fields", form.fields);
            Files.write(new File(target.getPath() + ".fields.json").toPath(),
                    RequestLog.Json.toJson(meta).getBytes(StandardCharsets.UTF_8));
            stored.put(file.name, STORE_DIR + "/" + savePath);
            status = 200;
            answer.put("code", 200);
            answer.put("message", "ok");
            answer.put("url", savePath);
            answer.put("time", System.currentTimeMillis() / 1000);
        }
        ApiHost.send(ex, status, "application/json; charset=utf-8",
                RequestLog.Json.toJson(answer).getBytes(StandardCharsets.UTF_8));
        mLog.append("image", ex.getRequestMethod(), ApiHost.host(ex), path,
                ex.getRequestURI().getRawQuery(), status, form.fields, form.filesForLog(stored));
    }

    private void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        FormData.readAll(ex.getRequestBody());
        String rel = ApiHost.relativePath(path == null ? "/" : path);
        File f = null;
        if (rel != null && !rel.isEmpty()) {
            f = ApiHost.resolve(mStoreDir, rel);
            if ((f == null || !f.isFile()) && rel.lastIndexOf('!') > 0) {
                f = ApiHost.resolve(mStoreDir, rel.substring(0, rel.lastIndexOf('!')));
            }
        }
        int status;
        if (f != null && f.isFile()) {
            status = 200;
            ApiHost.send(ex, status, ApiHost.contentType(f.getName()), Files.readAllBytes(f.toPath()));
        } else {
            status = 404;
            ApiHost.send(ex, status, "text/plain; charset=utf-8",
                    ("no stored file for " + path + "\n").getBytes(StandardCharsets.UTF_8));
        }
        mLog.append("image", ex.getRequestMethod(), ApiHost.host(ex), path == null ? "/" : path,
                ex.getRequestURI().getRawQuery(), status, new LinkedHashMap<String, Object>(),
                new LinkedHashMap<String, Object>());
    }

    /** The save path for an upload, placeholders filled in, without a leading '/'. */
    private String savePath(String policy, FormData.Part file) {
        String template = saveKeyOf(policy);
        if (template == null) {
            template = mLastSavePath;
        }
        if (template == null || template.trim().isEmpty()) {
            template = DEFAULT_SAVE_PATH;
        }
        String name = file.filename == null ? "" : new File(file.filename).getName();
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String suffix = dot > 0 ? name.substring(dot + 1) : "";
        Date now = new Date();
        String key = template
                .replace("{year}", new SimpleDateFormat("yyyy").format(now))
                .replace("{mon}", new SimpleDateFormat("MM").format(now))
                .replace("{day}", new SimpleDateFormat("dd").format(now))
                .replace("{hour}", new SimpleDateFormat("HH").format(now))
                .replace("{min}", new SimpleDateFormat("mm").format(now))
                .replace("{sec}", new SimpleDateFormat("ss").format(now))
                .replace("{random32}", randomHex(32))
                .replace("{random}", randomHex(16))
                .replace("{filename}", base)
                .replace("{.suffix}", suffix.isEmpty() ? "" : "." + suffix)
                .replace("{suffix}", suffix)
                .replace("{filemd5}", md5(file.data));
        while (key.startsWith("/")) {
            key = key.substring(1);
        }
        if (key.isEmpty() || key.endsWith("/")) {
            key = key + randomHex(16) + (suffix.isEmpty() ? "" : "." + suffix);
        }
        return key;
    }

    /** The "save-key" of an Upyun policy (base64 of a JSON object), or null. */
    static String saveKeyOf(String policy) {
        if (policy == null || policy.isEmpty()) {
            return null;
        }
        String json;
        try {
            json = new String(Base64.getDecoder().decode(policy.trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            try {
                json = new String(Base64.getUrlDecoder().decode(policy.trim()), StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e2) {
                return null;
            }
        }
        Matcher m = SAVE_KEY.matcher(json);
        if (!m.find()) {
            return null;
        }
        return m.group(1).replace("\\/", "/").replace("\\\"", "\"").replace("\\\\", "\\");
    }

    private String randomHex(int length) {
        StringBuilder sb = new StringBuilder();
        while (sb.length() < length) {
            sb.append(Integer.toHexString(mRandom.nextInt(16)));
        }
        return sb.toString();
    }

    private static String md5(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            return "";
        }
    }
}
