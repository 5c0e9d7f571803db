package com.zalrebex.zangi.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for the sticker store's servers (part of StandInServer): the JSON API that
 * HTTPServicesApi names (stickers, metas, countries, call rates), the calls of StickerWebService
 * and the bucket/key file store. Its data is stubs/server-data (property zangi.server.data):
 * stickers.json holds the catalogue, packs/CODE the files of each pack (its stickers, boxes/,
 * name.txt and other/ go into CODE.zip; store/ holds icon, avatar, preview and banner). It keeps
 * which packs each user owns; no purchase passes, so only a pack granted for a share is owned.
 *
 * GET stickers/countries, stickers/metas, stickers?country_id&category_id (0: all; a pack with no
 * country_ids is worldwide), stickers/ID, call-rates/CUR[/COUNTRY], files/BUCKET/KEY (the pack is
 * the first number in the key, the file its last segment), stickers/purchased?username,
 * stickers/properties?prefix&lang, stickers/country-info; POST stickers/free (username,
 * sticker_id, facebook_id), stickers/validate (answers false). JSON answers are
 * {"error":false,"result":...}.
 */
class StickerStandIn {

    private final Gson gson = new Gson();
    private final File data = new File(System.getProperty("zangi.server.data", "stubs/server-data"));
    private final JsonObject catalogue;
    private final Map<String, Set<Integer>> owned = new HashMap<>();

    private StickerStandIn() throws IOException {
        try (InputStreamReader in = new InputStreamReader(Files.newInputStream(new File(data, "stickers.json").toPath()), StandardCharsets.UTF_8)) {
            catalogue = gson.fromJson(in, JsonObject.class);
        }
    }

    static void register(HttpServer server) throws IOException {
        StickerStandIn standIn = new StickerStandIn();
        server.createContext("/stickers", standIn::stickers);
        server.createContext("/call-rates", standIn::callRates);
        server.createContext("/files/", standIn::files);
    }

    private void stickers(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().replaceAll("/+$", "");
        Map<String, String> query = query(exchange);
        if (path.equals("/stickers")) {
            int country = Integer.parseInt(query.getOrDefault("country_id", "0"));
            int category = Integer.parseInt(query.getOrDefault("category_id", "0"));
            JsonArray list = new JsonArray();
            for (JsonElement pack : catalogue.getAsJsonArray("packs")) {
                JsonObject p = pack.getAsJsonObject();
                JsonArray countries = p.getAsJsonArray("country_ids");
                boolean inCountry = countries.size() == 0 || countries.contains(gson.toJsonTree(country));
                if (inCountry && (category == 0 || p.get("category_id").getAsInt() == category)) {
                    list.add(sticker(p));
                }
            }
            json(exchange, list);
        } else if (path.equals("/stickers/countries")) {
            json(exchange, catalogue.get("countries"));
        } else if (path.equals("/stickers/metas")) {
            JsonObject metas = new JsonObject();
            metas.add("categories", catalogue.get("categories"));
            metas.add("countries", catalogue.get("countries"));
            JsonArray banners = new JsonArray();
            for (JsonElement pack : catalogue.getAsJsonArray("packs")) {
                JsonObject p = pack.getAsJsonObject();
                if (p.get("banner").getAsBoolean()) {
                    JsonObject banner = new JsonObject();
                    banner.add("package_id", p.get("package_id"));
                    banner.add("package_code", p.get("package_code"));
                    banner.add("config", p.get("config"));
                    banners.add(banner);
                }
            }
            metas.add("banners", banners);
            json(exchange, metas);
        } else if (path.equals("/stickers/purchased")) {
            JsonArray list = new JsonArray();
            synchronized (owned) {
                for (Integer code : owned.getOrDefault(query.get("username"), new LinkedHashSet<Integer>())) {
                    list.add(code);
                }
            }
            json(exchange, list);
        } else if (path.equals("/stickers/free")) {
            Map<String, String> form = parse(body(exchange));
            JsonObject pack = pack("package_code", form.get("sticker_id"));
            if (pack == null || form.get("facebook_id") == null || form.get("facebook_id").isEmpty()) {
                json(exchange, gson.toJsonTree(false));
                return;
            }
            synchronized (owned) {
                owned.computeIfAbsent(form.get("username"), k -> new LinkedHashSet<>()).add(pack.get("package_code").getAsInt());
            }
            json(exchange, gson.toJsonTree(true));
        } else if (path.equals("/stickers/validate")) {
            body(exchange);
            json(exchange, gson.toJsonTree(false));
        } else if (path.equals("/stickers/properties")) {
            JsonObject all = catalogue.getAsJsonObject("properties");
            JsonObject texts = all.has(query.get("lang")) ? all.getAsJsonObject(query.get("lang")) : all.getAsJsonObject("en");
            JsonObject result = new JsonObject();
            for (Map.Entry<String, JsonElement> text : texts.entrySet()) {
                if (text.getKey().startsWith(query.getOrDefault("prefix", ""))) {
                    result.add(text.getKey(), text.getValue());
                }
            }
            json(exchange, result);
        } else if (path.equals("/stickers/country-info")) {
            JsonObject result = new JsonObject();
            result.add("countryCode", catalogue.get("country_code"));
            json(exchange, result);
        } else {
            JsonObject pack = pack("package_id", path.substring("/stickers/".length()));
            if (pack == null) {
                answer(exchange, 404, "{\"error\":true}".getBytes(StandardCharsets.UTF_8));
            } else {
                json(exchange, sticker(pack));
            }
        }
    }

    private void callRates(HttpExchange exchange) throws IOException {
        String[] parts = exchange.getRequestURI().getPath().split("/");
        JsonArray rates = parts.length > 2 ? catalogue.getAsJsonObject("call_rates").getAsJsonArray(parts[2]) : null;
        if (rates == null) {
            answer(exchange, 404, "{\"error\":true}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        JsonArray countries = new JsonArray();
        for (JsonElement rate : rates) {
            JsonObject r = rate.getAsJsonObject().deepCopy();
            r.addProperty("currency", parts[2]);
            if (parts.length > 3 && r.get("country_code").getAsString().equalsIgnoreCase(parts[3])) {
                json(exchange, r);
                return;
            }
            countries.add(r);
        }
        if (parts.length > 3) {
            answer(exchange, 404, "{\"error\":true}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        JsonObject result = new JsonObject();
        result.addProperty("currency", parts[2]);
        result.add("countries", countries);
        json(exchange, result);
    }

    private void files(HttpExchange exchange) throws IOException {
        String[] parts = exchange.getRequestURI().getPath().substring("/files/".length()).split("/");
        JsonObject pack = null;
        for (int i = 1; i < parts.length - 1 && pack == null; i++) {
            if (parts[i].matches("\\d+")) {
                pack = pack("package_code", parts[i]);
            }
        }
        String name = parts[parts.length - 1];
        if (pack == null || !parts[0].equals(pack.getAsJsonObject("config").getAsJsonObject("android").getAsJsonObject("s3").get("bucket").getAsString())) {
            answer(exchange, 404, new byte[0]);
            return;
        }
        File dir = new File(data, "packs/" + pack.get("package_code").getAsString());
        if (name.equals(pack.get("package_code").getAsString() + ".zip")) {
            ByteArrayOutputStream zip = new ByteArrayOutputStream();
            try (ZipOutputStream out = new ZipOutputStream(zip)) {
                addToZip(out, dir, "");
            }
            answer(exchange, 200, zip.toByteArray());
            return;
        }
        File file = new File(dir, "store/" + name);
        if (!file.isFile()) {
            answer(exchange, 404, new byte[0]);
            return;
        }
        answer(exchange, 200, Files.readAllBytes(file.toPath()));
    }

    private static void addToZip(ZipOutputStream out, File dir, String prefix) throws IOException {
        File[] files = dir.listFiles();
        Arrays.sort(files);
        for (File file : files) {
            if (file.isDirectory()) {
                if (!file.getName().equals("store")) {
                    addToZip(out, file, prefix + file.getName() + "/");
                }
            } else {
                out.putNextEntry(new ZipEntry(prefix + file.getName()));
                out.write(Files.readAllBytes(file.toPath()));
                out.closeEntry();
            }
        }
    }

    /** The pack whose field has this value, or null. */
    private JsonObject pack(String field, String value) {
        for (JsonElement pack : catalogue.getAsJsonArray("packs")) {
            if (pack.getAsJsonObject().get(field).getAsString().equals(value)) {
                return pack.getAsJsonObject();
            }
        }
        return null;
    }

    /** A pack as the app's Sticker model reads it. */
    private static JsonObject sticker(JsonObject pack) {
        JsonObject sticker = new JsonObject();
        for (String field : new String[]{"package_id", "package_code", "name", "description", "config"}) {
            sticker.add(field, pack.get(field));
        }
        return sticker;
    }

    private void json(HttpExchange exchange, JsonElement result) throws IOException {
        JsonObject envelope = new JsonObject();
        envelope.addProperty("error", false);
        envelope.add("result", result);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        answer(exchange, 200, gson.toJson(envelope).getBytes(StandardCharsets.UTF_8));
    }

    private static void answer(HttpExchange exchange, int status, byte[] bytes) throws IOException {
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String body(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = exchange.getRequestBody().read(buffer)) > 0) {
            body.write(buffer, 0, read);
        }
        return body.toString("UTF-8");
    }

    private static Map<String, String> query(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        return parse(query == null ? "" : query);
    }

    private static Map<String, String> parse(String text) throws IOException {
        Map<String, String> map = new HashMap<>();
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return map;
    }
}
