/*
 * Represents one chat message: sender, receiver, time and direction, plus a MessageContent that
 * both serialises to and parses from a JSON string. Factory methods create Text, Image and Audio
 * contents with a fresh random UUID, and parse rebuilds the right subclass from a stored or
 * received string. Delivery and playback flags are private and change only through setters that
 * notify PropertyChangeListeners, so views can observe the same instance. Contents that cannot be
 * recognised keep their original string, so they can be written back unchanged.
 */
package cn.privatra.app.im.db;

import android.text.TextUtils;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 本地存储的 IM 消息
 * <p>
 * content 的原始字符串（getRaw）既是发给 IM 服务的消息体，也是存进数据库 content 列的内容；
 * 消息的 UUID 保存在其中，所以 IMessage 的 UUID 就是 content 的 UUID。
 * 状态（失败、回执、已读、已听、上传中、播放中、下载中）改变时通知 PropertyChangeListener，
 * 属性名与 IMRowView / IMRowVoice 监听的名字一致。
 */
public class IMessage {

    /**
     * 消息内容类型
     */
    public enum MessageType {
        MESSAGE_UNKNOWN,
        MESSAGE_TEXT,
        MESSAGE_IMAGE,
        MESSAGE_AUDIO
    }

    // 原始 JSON 中的字段名
    private static final String KEY_UUID = "uuid";
    private static final String KEY_TEXT = "text";
    private static final String KEY_IMAGE = "image";
    private static final String KEY_AUDIO = "audio";
    private static final String KEY_URL = "url";
    private static final String KEY_WIDTH = "width";
    private static final String KEY_HEIGHT = "height";
    private static final String KEY_DURATION = "duration";
    private static final String KEY_REDIRECT_TYPE = "redirectType";
    private static final String KEY_REDIRECT_DATA = "redirectData";

    /**
     * Sender and receiver are plain ids; isSent is stored separately rather than derived from
     * them.
     */
    public long sender;             // 发送者ID
    public long receiver;           // 接收者ID
    public int timestamp;           // 时间，单位秒
    public MessageContent content;  // 消息内容
    public boolean isSent;          // 是否为当前用户发出的消息

    private boolean failure;        // 发送失败
    private boolean ack;            // 服务器已收到
    private boolean read;           // 已读
    private boolean listened;       // 语音已听
    private boolean uploading;      // 图片/语音上传中（不存数据库）
    private boolean playing;        // 语音播放中（不存数据库）
    private boolean downloading;    // 语音下载中（不存数据库）

    /**
     * Listeners are held per message instance, so a view must remove itself when it is rebound to
     * another message.
     */
    private PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        changeSupport.addPropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        changeSupport.removePropertyChangeListener(listener);
    }

    /**
     * 由原始字符串（数据库或 IM 服务收到的内容）解析消息内容
     */
    public void setContent(String raw) {
        // Replaces the content object entirely; listeners are not notified of content changes.
        this.content = MessageContent.parse(raw);
    }

    public void setContent(MessageContent content) {
        this.content = content;
    }

    /**
     * 没有内容或内容中没有 uuid 时返回空字符串，而不是 null
     */
    public String getUUID() {
        // Delegates to the content, whose uuid defaults to "" and is read with an empty fallback
        // in parse.
        return content == null ? "" : content.getUUID();
    }

    public boolean isFailure() {
        return failure;
    }

    public void setFailure(boolean failure) {
        // PropertyChangeSupport skips notification when the old and new values are equal, so
        // setting a flag to its current value reaches no listener.
        boolean old = this.failure;
        this.failure = failure;
        changeSupport.firePropertyChange("failure", old, failure);
    }

    public boolean isAck() {
        return ack;
    }

    public void setAck(boolean ack) {
        boolean old = this.ack;
        this.ack = ack;
        changeSupport.firePropertyChange("ack", old, ack);
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        boolean old = this.read;
        this.read = read;
        changeSupport.firePropertyChange("read", old, read);
    }

    public boolean isListened() {
        return listened;
    }

    public void setListened(boolean listened) {
        boolean old = this.listened;
        this.listened = listened;
        changeSupport.firePropertyChange("listened", old, listened);
    }

    public boolean getUploading() {
        return uploading;
    }

    public void setUploading(boolean uploading) {
        boolean old = this.uploading;
        this.uploading = uploading;
        changeSupport.firePropertyChange("uploading", old, uploading);
    }

    public boolean getPlaying() {
        return playing;
    }

    public void setPlaying(boolean playing) {
        boolean old = this.playing;
        this.playing = playing;
        changeSupport.firePropertyChange("playing", old, playing);
    }

    public boolean getDownloading() {
        return downloading;
    }

    public void setDownloading(boolean downloading) {
        boolean old = this.downloading;
        this.downloading = downloading;
        changeSupport.firePropertyChange("downloading", old, downloading);
    }

    /**
     * 新建文本消息内容，带新的 UUID
     */
    public static Text newText(String text) {
        // Each factory call draws a new random UUID, so two contents with the same text still
        // differ in identity.
        Text content = new Text();
        content.uuid = UUID.randomUUID().toString();
        content.text = text;
        return content;
    }

    /**
     * 新建图片消息内容，url 在上传前为本地路径，上传成功后由 Outbox 换成网络地址
     */
    public static Image newImage(String url, int width, int height) {
        Image content = new Image();
        content.uuid = UUID.randomUUID().toString();
        content.url = url;
        content.width = width;
        content.height = height;
        return content;
    }

    /**
     * 新建语音消息内容，duration 单位秒
     */
    public static Audio newAudio(String url, int duration) {
        Audio content = new Audio();
        content.uuid = UUID.randomUUID().toString();
        content.url = url;
        content.duration = duration;
        return content;
    }

    /**
     * 消息内容基类。getRaw 每次都由当前字段重新生成，所以修改 url 等字段后 getRaw 即为新的内容。
     */
    public static class MessageContent {
        /**
         * Defaults to "" so getUUID and getRaw never produce null for a content built without
         * parse.
         */
        protected String uuid = "";
        protected String redirectType;
        /**
         * Held as a live JSONObject; it is embedded in the JSON that getRaw produces rather than
         * converted to a string.
         */
        protected JSONObject redirectData;
        /**
         * 无法识别的内容保留原始字符串，原样存回数据库
         */
        protected String raw;

        public MessageType getType() {
            return MessageType.MESSAGE_UNKNOWN;
        }

        public String getUUID() {
            return uuid;
        }

        public String getRedirectType() {
            return redirectType;
        }

        public JSONObject getRedirectData() {
            return redirectData;
        }

        /**
         * 设置点击消息时的跳转类型和数据，如 "coachOrder" + {"clubId": 1}
         */
        public void setRedirectType(String type, JSONObject data) {
            this.redirectType = type;
            this.redirectData = data;
        }

        public String getRaw() {
            // Only contents that parse could not classify have raw set; for them, fields such as
            // redirectType are ignored here, so setRedirectType does not change their output.
            if (raw != null) {
                return raw;
            }
            // The output always carries "uuid" first, then the optional redirect keys, then the
            // subclass body, so any field change is reflected on the next call.
            try {
                JSONObject json = new JSONObject();
                json.put(KEY_UUID, uuid);
                // redirectData is written only alongside a non-empty redirectType; data without a
                // type is dropped.
                if (!TextUtils.isEmpty(redirectType)) {
                    json.put(KEY_REDIRECT_TYPE, redirectType);
                    if (redirectData != null) {
                        json.put(KEY_REDIRECT_DATA, redirectData);
                    }
                }
                putBody(json);
                return json.toString();
            } catch (JSONException e) {
                e.printStackTrace();
                return "";
            }
        }

        /**
         * The base class adds no body, so an unknown content built without raw serialises to just
         * uuid and redirect keys.
         */
        protected void putBody(JSONObject json) throws JSONException {
        }

        /**
         * 按 JSON 中出现的 text / image / audio 字段决定内容类型；不是 JSON 或都不含时为未知类型
         */
        static MessageContent parse(String raw) {
            // Input that is not a JSON object, null included, becomes an unknown content whose raw
            // is the input, or "" for null, with no uuid.
            JSONObject json;
            try {
                json = new JSONObject(raw);
            } catch (Exception e) {
                MessageContent unknown = new MessageContent();
                unknown.raw = raw == null ? "" : raw;
                return unknown;
            }

            MessageContent content;
            // The checks run in priority order: a "text" key wins over "image", and "image" over
            // "audio". "text" only needs to be present, while "image" and "audio" must be JSON
            // objects to match.
            if (json.has(KEY_TEXT)) {
                Text text = new Text();
                // optString turns a non-string "text" value into its string form, and a null value
                // into "".
                text.text = json.optString(KEY_TEXT, "");
                content = text;
            } else if (json.optJSONObject(KEY_IMAGE) != null) {
                JSONObject imageObj = json.optJSONObject(KEY_IMAGE);
                Image image = new Image();
                image.url = imageObj.optString(KEY_URL, "");
                // Missing or non-numeric width, height and duration become 0.
                image.width = imageObj.optInt(KEY_WIDTH, 0);
                image.height = imageObj.optInt(KEY_HEIGHT, 0);
                content = image;
            } else if (json.optJSONObject(KEY_AUDIO) != null) {
                JSONObject audioObj = json.optJSONObject(KEY_AUDIO);
                Audio audio = new Audio();
                audio.url = audioObj.optString(KEY_URL, "");
                audio.duration = audioObj.optInt(KEY_DURATION, 0);
                content = audio;
            } else {
                content = new MessageContent();
                // Valid JSON with no recognised body keeps its exact string, so getRaw returns it
                // byte for byte instead of rebuilding it.
                content.raw = raw;
            }

            // These are read for every JSON branch, unknown included, so uuid and redirect data
            // survive even when the body is not understood.
            content.uuid = json.optString(KEY_UUID, "");
            // A null fallback leaves redirectType null when the key is absent; getRaw then omits
            // the redirect keys.
            content.redirectType = json.optString(KEY_REDIRECT_TYPE, null);
            content.redirectData = json.optJSONObject(KEY_REDIRECT_DATA);
            return content;
        }
    }

    /**
     * 文本消息
     */
    public static class Text extends MessageContent {
        public String text;

        @Override
        public MessageType getType() {
            return MessageType.MESSAGE_TEXT;
        }

        @Override
        protected void putBody(JSONObject json) throws JSONException {
            // A null text serialises as "" so the "text" key is always present, which is what
            // makes parse classify it as text again.
            json.put(KEY_TEXT, text == null ? "" : text);
        }
    }

    /**
     * 图片消息，宽高单位像素
     */
    public static class Image extends MessageContent {
        public String url;
        public int width;
        public int height;

        @Override
        public MessageType getType() {
            return MessageType.MESSAGE_IMAGE;
        }

        @Override
        protected void putBody(JSONObject json) throws JSONException {
            JSONObject imageObj = new JSONObject();
            // A null url is written as "", and width and height always appear, so parse finds an
            // image object on the way back.
            imageObj.put(KEY_URL, url == null ? "" : url);
            imageObj.put(KEY_WIDTH, width);
            imageObj.put(KEY_HEIGHT, height);
            json.put(KEY_IMAGE, imageObj);
        }
    }

    /**
     * 语音消息，时长单位秒
     */
    public static class Audio extends MessageContent {
        public String url;
        public int duration;

        @Override
        public MessageType getType() {
            return MessageType.MESSAGE_AUDIO;
        }

        @Override
        protected void putBody(JSONObject json) throws JSONException {
            JSONObject audioObj = new JSONObject();
            // The shape mirrors what parse reads: an "audio" object with "url" and "duration".
            audioObj.put(KEY_URL, url == null ? "" : url);
            audioObj.put(KEY_DURATION, duration);
            json.put(KEY_AUDIO, audioObj);
        }
    }
}
