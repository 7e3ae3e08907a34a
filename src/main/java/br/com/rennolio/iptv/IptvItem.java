/*
 * Serializable value object for one playlist stream, converted to and from the JSONObject form
 * that the stores persist.
 */
package br.com.rennolio.iptv;

import java.io.Serializable;

import org.json.JSONObject;

public class IptvItem implements Serializable {
    public int id;
    public String name;
    public String type;
    public String group;
    public String logo;
    public String kind;
    public String contentType;
    public String url;
    public String localPath;

    /**
     * True for type "canais" in any letter case, which matches the "Canais" type that M3uCatalog
     * assigns.
     */
    public boolean isLive() {
        return "canais".equalsIgnoreCase(type);
    }

    public boolean isOffline() {
        return localPath != null && !localPath.trim().isEmpty();
    }

    /**
     * Null strings are written as "", so fromJson reads them back as "" rather than null.
     */
    public JSONObject toJson() throws Exception {
        JSONObject o = new JSONObject();
        o.put("id", id);
        o.put("name", safe(name));
        o.put("type", safe(type));
        o.put("group", safe(group));
        o.put("logo", safe(logo));
        o.put("kind", safe(kind));
        o.put("contentType", safe(contentType));
        o.put("url", safe(url));
        o.put("localPath", safe(localPath));
        return o;
    }

    /**
     * Missing keys fall back to 0 for id, "IPTV" for name and "" for the rest. isOffline therefore
     * stays false unless localPath has text.
     */
    public static IptvItem fromJson(JSONObject o) {
        IptvItem item = new IptvItem();
        item.id = o.optInt("id", 0);
        item.name = o.optString("name", "IPTV");
        item.type = o.optString("type", "");
        item.group = o.optString("group", "");
        item.logo = o.optString("logo", "");
        item.kind = o.optString("kind", "");
        item.contentType = o.optString("contentType", "");
        item.url = o.optString("url", "");
        item.localPath = o.optString("localPath", "");
        return item;
    }

    private String safe(String value) {
        return value == null ? "" : value;
    }
}
