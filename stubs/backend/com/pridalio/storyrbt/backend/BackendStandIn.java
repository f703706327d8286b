package com.pridalio.storyrbt.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

/**
 * Stand-in for the StoryRBT backend (not available here): a small HTTP server in the same JVM as
 * the tests or the start, on 127.0.0.1 with a free port, answering every SOService call from
 * per-subscriber state held in memory. Sign-in makes a one-time code and prints it to the log
 * (there is no SMS); stories are made from uploaded videos (kept in memory and served under
 * /files/) or from category videos, assigned, copied, made default, deleted and reassigned;
 * contacts are matched against registered subscribers. Categories, FAQ, terms, plans and payment
 * types come from catalogue.json beside this class. Billing answers unpaid: nothing the app sends
 * makes a subscriber paid; only a test's own call (setPaid, setWaitingPin) changes that.
 * Replies: 200 {"statusCode":200,"data":..}; refusals 400 {"statusCode":400,"data":{title,message,errorCode}};
 * 401 only for a non-empty Bearer token that is not valid; refreshToken returns both tokens for a
 * refresh token it issued (used ones too) and refuses any other;
 * 403 for a subscriber a test has blocked.
 */
public final class BackendStandIn {

    /** System property that ApiClient reads for its base URL. */
    public static final String BASE_URL_PROPERTY = "storyrbt.baseUrl";

    private static BackendStandIn shared;

    private final Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private final SecureRandom random = new SecureRandom();
    private final JsonObject catalogue;
    private final HttpServer server;
    private final ExecutorService executor;

    private final Map<String, Sub> subs = new LinkedHashMap<>();
    private final Map<String, String> accessTokens = new HashMap<>();
    private final Map<String, String> refreshTokens = new HashMap<>();
    private final List<String> blocked = new ArrayList<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, String> fileTypes = new HashMap<>();
    private final List<Map<String, Object>> records = new ArrayList<>();
    private int counter = 1000;

    /** One subscriber; the id is the phone number's digits and is also the app's userID. */
    private static final class Sub {
        final String id;
        String firstName = "", lastName = "", image, otp, lastOtp, pin, lastPin, planId, fcmToken;
        long otpAt;
        boolean verified, paid, waitingPin;
        int paymentType;
        long paidUntil;
        final Map<String, String> contacts = new LinkedHashMap<>(); // userID -> name in my phone
        final List<Story> stories = new ArrayList<>(); // newest first

        Sub(String id) {
            this.id = id;
        }

        String name() {
            String n = (firstName + " " + lastName).trim();
            return n.isEmpty() ? id : n;
        }
    }

    private static final class Story {
        String id, owner, title, copiedFrom, cfFirst, cfLast, cfUrl;
        boolean isDefault, copied;
        List<Map<String, Object>> videos = new ArrayList<>();
        List<String> assignees = new ArrayList<>();
    }

    /** A refusal, answered as HTTP code with {title, message, errorCode}. */
    private static final class Refusal extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;
        final String title, errorCode;

        Refusal(int code, String title, String message, String errorCode) {
            super(message);
            this.code = code;
            this.title = title;
            this.errorCode = errorCode;
        }
    }

    private static Refusal refuse(String title, String message, String errorCode) {
        return new Refusal(400, title, message, errorCode);
    }

    private BackendStandIn() throws IOException {
        try (InputStream in = BackendStandIn.class.getResourceAsStream("catalogue.json")) {
            catalogue = new JsonParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-stand-in");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
        makeCatalogueFiles();
        System.out.println("[backend] stand-in listening at " + baseUrl());
    }

    /** Starts a new server on a free port. */
    public static BackendStandIn start() {
        try {
            return new BackendStandIn();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** One server for this JVM (class loader), started on first use; points ApiClient at it. */
    public static synchronized BackendStandIn shared() {
        if (shared == null) shared = start();
        System.setProperty(BASE_URL_PROPERTY, shared.baseUrl());
        return shared;
    }

    public String baseUrl() {
        return root() + "api/v1/";
    }

    private String root() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
        synchronized (BackendStandIn.class) {
            if (shared == this) shared = null;
        }
    }

    // ---- test-side calls (no app request can reach these) ----

    /** Forgets every subscriber, token, uploaded file and record; the catalogue stays. */
    public synchronized void reset() {
        subs.clear();
        accessTokens.clear();
        refreshTokens.clear();
        blocked.clear();
        records.clear();
        files.keySet().removeIf(k -> k.startsWith("/files/u/"));
    }

    /** The last one-time sign-in code made for this phone number, or null. */
    public synchronized String lastOtp(String phone) {
        return require(phone).lastOtp;
    }

    /** The last subscription code or PIN made (subscribe, resend, setWaitingPin) for this phone number, or null. */
    public synchronized String lastPin(String phone) {
        return require(phone).lastPin;
    }

    /** Marks a subscriber paid on the given plan, or unpaid when planId is null. */
    public synchronized void setPaid(String phone, String planId) {
        Sub s = require(phone);
        s.paid = planId != null;
        s.planId = planId;
        s.paidUntil = s.paid ? System.currentTimeMillis() + setting("planDays") * 86400000L : 0;
    }

    /** Has a subscription PIN waiting (made now and printed, as its SMS would carry it), or none. */
    public synchronized void setWaitingPin(String phone, boolean waiting) {
        Sub s = require(phone);
        s.waitingPin = waiting;
        if (waiting) newPin(s, "pinLength");
    }

    /** Registers and verifies a subscriber as the app's sign-in would; returns {userID, accessToken, refreshToken}. */
    public synchronized String[] signIn(String phone, String firstName, String lastName) {
        Sub s = sub(phone, true);
        s.verified = true;
        s.firstName = firstName == null ? "" : firstName;
        s.lastName = lastName == null ? "" : lastName;
        String[] t = issueTokens(s);
        return new String[]{s.id, t[0], t[1]};
    }

    /** The subscriber's next calls answer 403 (the app then sends the user back to the phone screen). */
    public synchronized void block(String phone) {
        blocked.add(require(phone).id);
    }

    /** Makes the subscriber's access tokens invalid (next call gets 401), and the refresh tokens too if asked. */
    public synchronized void expireTokens(String phone, boolean refreshToo) {
        String id = require(phone).id;
        accessTokens.values().removeIf(id::equals);
        if (refreshToo) refreshTokens.values().removeIf(id::equals);
    }

    /** Makes a story for a subscriber from category video ids, as Story/CreateCategoryStory does; returns its id. */
    public synchronized String createStory(String phone, String title, boolean isDefault, List<String> assignees, Integer... videoIds) {
        return newStory(require(phone), title, isDefault, assignees, catalogueVideos(Arrays.asList(videoIds))).id;
    }

    /** What the app reported: video CDRs, answered calls, contact-us messages, FCM tokens (each a map with "type"). */
    public synchronized List<Map<String, Object>> records() {
        return new ArrayList<>(records);
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        int code = 200;
        byte[] out;
        String type = "application/json; charset=utf-8";
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            if (path.startsWith("/files/")) {
                synchronized (this) {
                    out = files.get(path);
                    type = fileTypes.get(path);
                }
                if (out == null) throw new Refusal(404, "Not found", "No such file.", "NOT_FOUND");
            } else if (path.startsWith("/api/v1/")) {
                Object data;
                synchronized (this) {
                    data = route(ex.getRequestMethod() + " " + path.substring(8), new Req(ex, body));
                }
                out = json(200, data);
            } else {
                throw new Refusal(404, "Not found", "No such path.", "NOT_FOUND");
            }
        } catch (Refusal r) {
            code = r.code;
            out = json(r.code, map("title", r.title, "message", r.getMessage(), "errorCode", r.errorCode));
            type = "application/json; charset=utf-8";
        } catch (RuntimeException e) {
            e.printStackTrace();
            code = 500;
            out = json(500, map("title", "Server error", "message", String.valueOf(e), "errorCode", "SERVER_ERROR"));
            type = "application/json; charset=utf-8";
        }
        System.out.println("[backend] " + ex.getRequestMethod() + " " + path + " -> " + code);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private byte[] json(int code, Object data) {
        return gson.toJson(map("statusCode", code, "data", data)).getBytes(StandardCharsets.UTF_8);
    }

    /** One request: query, headers, JSON body (keys matched ignoring case) or multipart parts. */
    private static final class Req {
        final HttpExchange ex;
        final byte[] body;
        final Map<String, String> query = new HashMap<>();
        JsonElement json;

        Req(HttpExchange ex, byte[] body) {
            this.ex = ex;
            this.body = body;
            String q = ex.getRequestURI().getRawQuery();
            if (q != null) {
                for (String kv : q.split("&")) {
                    String[] p = kv.split("=", 2);
                    query.put(URLDecoder.decode(p[0], StandardCharsets.UTF_8), p.length > 1 ? URLDecoder.decode(p[1], StandardCharsets.UTF_8) : "");
                }
            }
        }

        String header(String name) {
            return ex.getRequestHeaders().getFirst(name);
        }

        JsonElement json() {
            if (json == null) {
                String s = new String(body, StandardCharsets.UTF_8).trim();
                try {
                    json = s.isEmpty() ? new JsonObject() : new JsonParser().parse(s);
                } catch (RuntimeException e) {
                    throw refuse("Bad request", "The request body is not valid JSON.", "BAD_REQUEST");
                }
            }
            return json;
        }

        JsonElement field(String key) {
            if (!json().isJsonObject()) return null;
            for (Map.Entry<String, JsonElement> e : json().getAsJsonObject().entrySet()) {
                if (e.getKey().equalsIgnoreCase(key)) return e.getValue().isJsonNull() ? null : e.getValue();
            }
            return null;
        }

        String str(String key) {
            JsonElement e = field(key);
            return e == null ? null : e.getAsString();
        }

        Integer integer(String key) {
            JsonElement e = field(key);
            try {
                return e == null ? null : e.getAsInt();
            } catch (RuntimeException x) {
                throw refuse("Bad request", "\"" + key + "\" must be a number.", "BAD_REQUEST");
            }
        }

        List<String> strings(String key) {
            JsonElement e = field(key);
            if (e == null || !e.isJsonArray()) return null;
            List<String> out = new ArrayList<>();
            for (JsonElement x : e.getAsJsonArray()) out.add(x.getAsString());
            return out;
        }

        /** Multipart form parts in order: {name, filename, contentType} and the bytes. */
        List<Part> parts() {
            String ct = header("Content-Type");
            int b = ct == null ? -1 : ct.indexOf("boundary=");
            if (b < 0) throw refuse("Bad request", "A multipart form is expected.", "BAD_REQUEST");
            String boundary = "--" + ct.substring(b + 9).split(";")[0].replace("\"", "").trim();
            String s = new String(body, StandardCharsets.ISO_8859_1);
            List<Part> parts = new ArrayList<>();
            int i = s.indexOf(boundary);
            while (i >= 0 && !s.startsWith("--", i + boundary.length())) {
                int start = i + boundary.length() + 2;
                int headEnd = s.indexOf("\r\n\r\n", start);
                int next = s.indexOf("\r\n" + boundary, headEnd);
                if (headEnd < 0 || next < 0) break;
                Part p = new Part();
                for (String line : s.substring(start, headEnd).split("\r\n")) {
                    String lower = line.toLowerCase();
                    if (lower.startsWith("content-type:")) p.type = line.substring(13).trim();
                    if (lower.startsWith("content-disposition:")) {
                        p.name = param(line, "name");
                        p.filename = param(line, "filename");
                    }
                }
                p.data = Arrays.copyOfRange(body, headEnd + 4, next);
                parts.add(p);
                i = next + 2;
            }
            return parts;
        }

        private static String param(String line, String key) {
            for (String piece : line.split(";")) {
                String[] kv = piece.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equalsIgnoreCase(key)) return kv[1].replace("\"", "");
            }
            return null;
        }
    }

    private static final class Part {
        String name, filename, type;
        byte[] data;

        /** Text value; Gson-quoted strings lose their quotes. */
        String text() {
            String t = new String(data, StandardCharsets.UTF_8).trim();
            return t.length() >= 2 && t.startsWith("\"") && t.endsWith("\"") ? t.substring(1, t.length() - 1) : t;
        }
    }

    // ---- endpoints ----

    private Object route(String call, Req q) {
        String bearer = q.header("Authorization");
        String token = bearer == null ? "" : bearer.replaceFirst("(?i)^Bearer", "").trim();
        if (!token.isEmpty() && !call.equals("POST identity/refreshToken") && !accessTokens.containsKey(token)) {
            throw new Refusal(401, "Unauthorized", "The access token is not valid.", "TOKEN_INVALID");
        }
        Sub me = token.isEmpty() ? null : subs.get(accessTokens.get(token));
        if (me != null && blocked.contains(me.id)) throw new Refusal(403, "Forbidden", "This account may not use the service.", "FORBIDDEN");
        switch (call) {
            case "POST subscriber/Register": {
                String phone = digits(q.str("phoneNumber"));
                if (phone.length() < 7) throw refuse("Invalid number", "Please enter a valid phone number.", "INVALID_PHONE");
                Sub s = sub(phone, true);
                newOtp(s);
                return user(s, null);
            }
            case "POST subscriber/verifyotp": {
                Sub s = sub(q.str("phoneNumber"), false);
                String otp = q.str("otp");
                if (s == null || s.otp == null) throw refuse("No code", "Please ask for a new code.", "OTP_MISSING");
                if (otpRemaining(s) == 0) throw refuse("Code expired", "This code has expired. Please ask for a new one.", "OTP_EXPIRED");
                if (!s.otp.equals(otp == null ? "" : otp.trim())) throw refuse("Wrong code", "The code you entered is not correct.", "OTP_INVALID");
                s.otp = null;
                s.verified = true;
                return user(s, issueTokens(s));
            }
            case "GET subscriber/resendOtp": {
                Sub s = sub(q.query.get("phoneNumber"), false);
                if (s == null) throw refuse("Not registered", "This number has not been registered.", "NOT_REGISTERED");
                newOtp(s);
                return message("A new code has been sent.");
            }
            case "GET subscriber/otpExpiry": {
                Sub s = sub(q.query.get("phoneNumber"), false);
                if (s == null) throw refuse("Not registered", "This number has not been registered.", "NOT_REGISTERED");
                return map("remainingTime", otpRemaining(s));
            }
            case "GET subscriber/isRegistered": {
                Sub s = sub(q.query.get("phoneNumber"), false);
                return map("isRegistered", s != null && s.verified ? 1 : 0);
            }
            case "GET subscriber/appreview":
                return map("isOnReview", false);
            case "GET subscriber/faq":
                return map("faq", catalogue.get("faq"));
            case "GET subscriber/termsConditions":
                return map("termsConditions", catalogue.get("termsConditions").getAsString());
            case "GET category/categories":
                return map("categories", categories());
            case "GET subscriber/Plans":
                return map("plans", catalogue.get("plans"));
            case "GET subscriber/paymentTypes":
                return map("payments", catalogue.get("paymentTypes"));
            case "POST identity/refreshToken": {
                // Both tokens for the subscriber the refresh token belongs to (used ones too); any other is refused.
                Sub owner = subs.get(refreshTokens.get(String.valueOf(q.header("refresh-token"))));
                if (owner == null) throw refuse("Session expired", "Please sign in again.", "REFRESH_TOKEN_INVALID");
                accessTokens.values().removeIf(owner.id::equals);
                String[] t = issueTokens(owner);
                return map("accessToken", t[0], "refreshToken", t[1]);
            }
            default:
                return signedIn(call, q, me);
        }
    }

    private Object signedIn(String call, Req q, Sub me) {
        if (me == null) throw refuse("Not signed in", "Please sign in first.", "NOT_SIGNED_IN");
        switch (call) {
            case "POST subscriber/fcmToken":
                me.fcmToken = q.str("fcmToken");
                record("fcmToken", me, "fcmToken", me.fcmToken);
                return message("Token saved.");
            case "POST subscriber/ContactUs": {
                String body = q.str("body");
                if (body == null || body.trim().isEmpty()) throw refuse("Empty message", "Please write a message.", "MESSAGE_REQUIRED");
                record("contactUs", me, "subject", q.str("subject"), "body", body, "email", q.str("email_to"));
                return message("Thank you, your message has been sent.");
            }
            case "POST subscriber/callAnswered":
                record("callAnswered", me, "callingNumber", q.str("callingNumber"));
                return message("Call recorded.");
            case "POST video/cdr":
                record("videoCdr", me, "calledNumber", q.str("calledNumber"), "storyId", q.str("storyId"));
                return message("Video view recorded.");
            case "POST subscriber/UpdateUser": {
                String first = null, last = null;
                Part image = null;
                for (Part p : q.parts()) {
                    if ("firstName".equals(p.name)) first = p.text();
                    else if ("lastName".equals(p.name)) last = p.text();
                    else if (p.filename != null && p.data.length > 0) image = p;
                }
                if (first == null || first.isEmpty() || last == null || last.isEmpty()) {
                    throw refuse("Name needed", "Please enter your first and last name.", "NAME_REQUIRED");
                }
                me.firstName = first;
                me.lastName = last;
                if (image != null) {
                    dropFile(me.image);
                    me.image = storeFile(image);
                }
                return map("subscriber", map("firstName", me.firstName, "lastName", me.lastName, "image", me.image));
            }
            case "POST subscriber/deleteProfile":
                if (me.image == null) throw refuse("No picture", "You have no profile picture.", "NO_PICTURE");
                dropFile(me.image);
                me.image = null;
                return message("Your profile picture has been removed.");
            case "GET subscriber/subscriptionStatus": {
                boolean active = me.paid && me.paidUntil > System.currentTimeMillis();
                return map("isSubscribed", me.paid, "isSubscriptionActive", active,
                        "subscribtionValidTill", me.paid ? new SimpleDateFormat("yyyy-MM-dd").format(new Date(me.paidUntil)) : null,
                        "planId", me.paid ? me.planId : null, "nextPlanId", me.paid ? me.planId : "0");
            }
            case "GET subscriber/checkWaitingPin":
                return map("isWaitingPin", me.waitingPin);
            case "GET subscriber/paymentType":
                return payment(me.paymentType != 0 ? me.paymentType : catalogue.getAsJsonArray("paymentTypes").get(0).getAsJsonObject().get("id").getAsInt());
            case "POST subscriber/changepaymentType": {
                Integer type = q.integer("paymentType");
                if (type == null || payment(type) == null) throw refuse("Unknown payment source", "Please choose one of the payment sources.", "PAYMENT_TYPE_UNKNOWN");
                me.paymentType = type;
                return "Your payment source has been changed to " + payment(type).get("name").getAsString() + ".";
            }
            case "POST subscriber/subscription": {
                Integer planId = q.integer("planId");
                if (planId != null && planId == 0) {
                    if (!me.paid) throw refuse("No subscription", "You have no active subscription to deactivate.", "NOT_SUBSCRIBED");
                    me.paid = false;
                    me.planId = null;
                    return map("message", "Your subscription has been deactivated.", "pending", false);
                }
                changePlan(me, planId);
                return map("message", "Your plan has been changed.", "pending", false);
            }
            case "POST subscriber/subscribe": {
                Integer type = q.integer("paymentType");
                if (type == null || payment(type) == null) throw refuse("Unknown payment source", "Please choose one of the payment sources.", "PAYMENT_TYPE_UNKNOWN");
                changePlan(me, q.integer("planId"));
                me.paymentType = type;
                if (type == 1) newPin(me, "codeLength"); // the app asks for this source's code next
                return "Your plan has been changed.";
            }
            case "POST subscriber/unsubscribe":
                if (!me.paid) throw refuse("No subscription", "You have no active subscription.", "NOT_SUBSCRIBED");
                me.paid = false;
                me.planId = null;
                return "You have been unsubscribed.";
            case "POST subscriber/resend": {
                newPin(me, me.waitingPin ? "pinLength" : "codeLength");
                return "A new code has been sent to " + me.id + ".";
            }
            case "POST subscriber/verify":
                if (!me.waitingPin) throw refuse("No PIN expected", "There is no subscription waiting for a PIN.", "NO_PIN_WAITING");
                checkPin(me, q.str("pinCode"));
                me.waitingPin = false;
                return "Your subscription is confirmed.";
            case "POST identity/tac/charge":
                checkPin(me, q.str("tac"));
                return message("Your subscription is confirmed.");
            case "GET subscriber/SubscribedUsers": {
                List<Object> users = new ArrayList<>();
                for (String id : me.contacts.keySet()) users.add(contact(me, id, false));
                return map("users", users);
            }
            case "POST contact/addContacts": {
                if (!q.json().isJsonArray()) throw refuse("Bad request", "A list of contacts is expected.", "BAD_REQUEST");
                Map<String, Object> found = new LinkedHashMap<>();
                for (JsonElement e : q.json().getAsJsonArray()) {
                    JsonObject c = e.getAsJsonObject();
                    Sub s = sub(c.has("phoneNumber") ? c.get("phoneNumber").getAsString() : null, false);
                    if (s == null || !s.verified || s == me || found.containsKey(s.id)) continue;
                    String name = c.has("fullName") && !c.get("fullName").isJsonNull() ? c.get("fullName").getAsString() : s.name();
                    me.contacts.put(s.id, name);
                    found.put(s.id, contact(me, s.id, false));
                }
                return map("contacts", new ArrayList<>(found.values()));
            }
            case "GET story/myStories":
            case "GET story/copiedStories": {
                List<Object> list = new ArrayList<>();
                for (Story st : me.stories) {
                    if (st.copied == call.endsWith("copiedStories")) list.add(story(me, st));
                }
                return map("stories", list);
            }
            case "POST video/UploadVideo": {
                List<Map<String, Object>> videos = new ArrayList<>();
                String title = null;
                boolean isDefault = false;
                List<String> assignees = null;
                for (Part p : q.parts()) {
                    if ("storyTitle".equals(p.name)) title = p.text();
                    else if ("isDefault".equals(p.name)) isDefault = Boolean.parseBoolean(p.text());
                    else if ("assignees".equals(p.name)) { // Retrofit sends one part per list item
                        if (assignees == null) assignees = new ArrayList<>();
                        assignees.addAll(p.text().startsWith("[") ? jsonStrings(p.text()) : Collections.singletonList(p.text()));
                    }
                    else if (p.filename != null) {
                        if (p.data.length == 0) throw refuse("Empty video", "The video " + p.filename + " is empty.", "VIDEO_EMPTY");
                        videos.add(video(++counter, storeFile(p), mp4Duration(p.data)));
                    }
                }
                if (videos.isEmpty()) throw refuse("No videos", "Please choose at least one video.", "VIDEOS_REQUIRED");
                newStory(me, title, isDefault, assignees, videos);
                return message("Your story \"" + title + "\" has been uploaded.");
            }
            case "POST Story/CreateCategoryStory": {
                List<String> ids = q.strings("VideosID");
                List<Integer> videoIds = new ArrayList<>();
                if (ids != null) for (String id : ids) videoIds.add(Integer.parseInt(id));
                Story st = newStory(me, q.str("StoryTitle"), q.field("IsDefault") != null && q.field("IsDefault").getAsBoolean(),
                        q.strings("Assignees"), catalogueVideos(videoIds));
                return message("Your story \"" + st.title + "\" has been created.");
            }
            case "POST story/setDefaultStory": {
                Story st = myStory(me, q.str("storyID"));
                boolean on = q.field("isDefault") != null && q.field("isDefault").getAsBoolean();
                if (on) for (Story other : me.stories) other.isDefault = false;
                st.isDefault = on;
                return message(on ? "\"" + st.title + "\" is now your default story." : "\"" + st.title + "\" is no longer your default story.");
            }
            case "POST story/deleteStory": {
                Story st = myStory(me, q.str("storyID"));
                me.stories.remove(st);
                return message("\"" + st.title + "\" has been deleted.");
            }
            case "POST story/reassignStoryContacts": {
                Story st = myStory(me, q.str("storyID"));
                List<String> assignees = q.strings("assignees");
                st.assignees = userIds(assignees == null ? Collections.emptyList() : assignees);
                return message("\"" + st.title + "\" is now assigned to " + st.assignees.size() + " contact(s).");
            }
            case "POST story/copyStory": {
                Story src = null;
                for (Sub s : subs.values()) for (Story st : s.stories) if (st.id.equals(q.str("storyID"))) src = st;
                if (src == null) throw refuse("Story not found", "This story no longer exists.", "STORY_NOT_FOUND");
                if (src.owner.equals(me.id)) throw refuse("Your own story", "This story is already yours.", "OWN_STORY");
                for (Story st : me.stories) {
                    if (src.id.equals(st.copiedFrom)) throw refuse("Already copied", "This story is already in your copied stories.", "ALREADY_COPIED");
                }
                Sub owner = subs.get(src.owner);
                Story copy = newStory(me, src.title, false, Collections.emptyList(), src.videos);
                copy.copied = true;
                copy.copiedFrom = src.id;
                copy.cfFirst = owner.firstName;
                copy.cfLast = owner.lastName;
                copy.cfUrl = owner.image;
                return message("\"" + src.title + "\" has been copied to your stories.");
            }
            case "GET story/storiesAssignedToMe": {
                List<Object> list = new ArrayList<>();
                for (Sub owner : subs.values()) {
                    Story st = owner == me ? null : storyFor(owner, me);
                    if (st != null) list.add(assigned(st, owner, me));
                }
                return map("assigned", list);
            }
            case "GET story/storiesAssignedByMe": {
                List<Object> list = new ArrayList<>();
                for (Story st : me.stories) {
                    for (String id : st.assignees) list.add(assigned(st, me, subs.get(id)));
                    if (st.isDefault) list.add(assigned(st, me, null));
                }
                return map("assigned", list);
            }
            case "POST story/storiesAssignedByUser": {
                Sub owner = sub(q.str("PhoneNumber"), false);
                Story st = owner == null || owner == me ? null : storyFor(owner, me);
                return st == null ? null : assigned(st, owner, me);
            }
            default:
                throw new Refusal(404, "Not found", "No such endpoint.", "NOT_FOUND");
        }
    }

    // ---- state helpers ----

    private static String digits(String phone) {
        return phone == null ? "" : phone.replaceAll("\\D", "");
    }

    /** Finds a subscriber by phone number (same digits, or same last 9 digits); creates one if asked. */
    private Sub sub(String phone, boolean create) {
        String d = digits(phone);
        if (d.isEmpty()) return null;
        Sub s = subs.get(d);
        if (s == null && d.length() >= 9) {
            for (Sub x : subs.values()) {
                if (x.id.length() >= 9 && x.id.endsWith(d.substring(d.length() - 9))) s = x;
            }
        }
        if (s == null && create) {
            s = new Sub(d);
            subs.put(d, s);
        }
        return s;
    }

    private Sub require(String phone) {
        Sub s = sub(phone, false);
        if (s == null) throw new IllegalArgumentException("No subscriber with number " + phone);
        return s;
    }

    private int setting(String key) {
        return catalogue.getAsJsonObject("settings").get(key).getAsInt();
    }

    private String randomDigits(int n) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < n; i++) b.append(random.nextInt(10));
        return b.toString();
    }

    private void newOtp(Sub s) {
        s.otp = s.lastOtp = randomDigits(setting("otpLength"));
        s.otpAt = System.currentTimeMillis();
        System.out.println("[backend] OTP for " + s.id + ": " + s.otp + " (no SMS here)");
    }

    private void newPin(Sub s, String lengthSetting) {
        s.pin = s.lastPin = randomDigits(setting(lengthSetting));
        System.out.println("[backend] PIN for " + s.id + ": " + s.pin + " (no SMS here)");
    }

    private int otpRemaining(Sub s) {
        if (s.otp == null) return 0;
        long left = setting("otpLifetimeSeconds") - (System.currentTimeMillis() - s.otpAt) / 1000;
        return (int) Math.max(0, left);
    }

    private String[] issueTokens(Sub s) {
        String access = randomToken(), refresh = randomToken();
        accessTokens.put(access, s.id);
        refreshTokens.put(refresh, s.id);
        return new String[]{access, refresh};
    }

    private String randomToken() {
        byte[] b = new byte[24];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    /** A subscription PIN/TAC check; a right code still pays nothing unless a test has marked the subscriber paid. */
    private void checkPin(Sub me, String code) {
        if (me.pin == null || !me.pin.equals(code == null ? "" : code.trim())) {
            throw refuse("Wrong code", "The code you entered is not correct.", "PIN_INVALID");
        }
        if (!me.paid) throw refuse("Payment not possible", "Payments can't be taken by this service, so nothing was charged.", "PAYMENT_UNAVAILABLE");
        me.pin = null;
    }

    private void changePlan(Sub me, Integer planId) {
        boolean known = false;
        for (JsonElement p : catalogue.getAsJsonArray("plans")) known |= p.getAsJsonObject().get("id").getAsString().equals(String.valueOf(planId));
        if (!known) throw refuse("Unknown plan", "Please choose one of the plans.", "PLAN_UNKNOWN");
        if (!me.paid) throw refuse("Payment not possible", "Payments can't be taken by this service, so the plan was not activated.", "PAYMENT_UNAVAILABLE");
        me.planId = String.valueOf(planId);
    }

    private JsonObject payment(int id) {
        for (JsonElement p : catalogue.getAsJsonArray("paymentTypes")) {
            if (p.getAsJsonObject().get("id").getAsInt() == id) return p.getAsJsonObject();
        }
        return null;
    }

    private void record(String type, Sub me, Object... kv) {
        Map<String, Object> r = map(kv);
        r.put("type", type);
        r.put("subscriber", me.id);
        records.add(r);
    }

    private List<String> userIds(List<String> phones) {
        List<String> out = new ArrayList<>();
        for (String p : phones) {
            Sub s = sub(p, false);
            if (s == null) throw refuse("Unknown contact", p + " is not a StoryRBT user.", "CONTACT_UNKNOWN");
            if (!out.contains(s.id)) out.add(s.id);
        }
        return out;
    }

    /** Makes a story; with no assignees given it is for everyone, which is the default story (only one). */
    private Story newStory(Sub me, String title, boolean isDefault, List<String> assignees, List<Map<String, Object>> videos) {
        if (title == null || title.trim().isEmpty()) throw refuse("Title needed", "Please give your story a title.", "TITLE_REQUIRED");
        if (videos.isEmpty()) throw refuse("No videos", "Please choose at least one video.", "VIDEOS_REQUIRED");
        Story st = new Story();
        st.id = "st" + (++counter);
        st.owner = me.id;
        st.title = title.trim();
        st.videos = new ArrayList<>(videos);
        st.assignees = assignees == null ? new ArrayList<>() : userIds(assignees);
        st.isDefault = isDefault || assignees == null;
        if (st.isDefault) for (Story other : me.stories) other.isDefault = false;
        me.stories.add(0, st);
        return st;
    }

    private Story myStory(Sub me, String id) {
        for (Story st : me.stories) if (st.id.equals(id)) return st;
        throw refuse("Story not found", "This story no longer exists.", "STORY_NOT_FOUND");
    }

    /** The owner's story a caller sees: the newest one assigned to the caller, else the owner's default story. */
    private static Story storyFor(Sub owner, Sub caller) {
        for (Story st : owner.stories) if (st.assignees.contains(caller.id)) return st;
        for (Story st : owner.stories) if (st.isDefault) return st;
        return null;
    }

    // ---- JSON shapes ----

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static Map<String, Object> message(String text) {
        return map("message", text);
    }

    private Map<String, Object> user(Sub s, String[] tokens) {
        return map("userID", s.id, "accessToken", tokens == null ? null : tokens[0], "refreshToken", tokens == null ? null : tokens[1],
                "imageUrl", s.image, "firstName", s.firstName, "lastName", s.lastName, "isSubscribed", s.paid);
    }

    private static Map<String, Object> video(int id, String link, Double seconds) {
        return map("id", id, "videoLink", link, "videoDuration", seconds);
    }

    private Map<String, Object> contact(Sub me, String id, boolean assigned) {
        Sub s = subs.get(id);
        String name = me.contacts.containsKey(id) ? me.contacts.get(id) : s == null ? id : s.name();
        return map("userID", id, "contactName", name, "profileURL", s == null ? null : s.image, "isAssigned", assigned);
    }

    private Map<String, Object> story(Sub me, Story st) {
        List<Object> contacts = new ArrayList<>();
        for (String id : me.contacts.keySet()) contacts.add(contact(me, id, st.assignees.contains(id)));
        for (String id : st.assignees) if (!me.contacts.containsKey(id)) contacts.add(contact(me, id, true));
        return map("id", st.id, "title", st.title, "isDefault", st.isDefault, "videos", st.videos, "contacts", contacts,
                "copiedFromFirstName", st.cfFirst, "copiedFromLastName", st.cfLast, "copiedFromProfileUrl", st.cfUrl);
    }

    private Map<String, Object> person(Sub s, Sub viewer) {
        if (s == null) return null;
        String name = viewer != null && viewer.contacts.containsKey(s.id) ? viewer.contacts.get(s.id) : s.name();
        return map("phoneNumber", s.id, "profileUrl", s.image, "contactName", name);
    }

    /** isCopied: whether the subscriber the story is shown to has copied it (the call screens offer no second copy). */
    private Map<String, Object> assigned(Story st, Sub owner, Sub to) {
        boolean copied = false;
        if (to != null) for (Story mine : to.stories) copied |= st.id.equals(mine.copiedFrom);
        return map("storyID", st.id, "storyTitle", st.title, "isDefault", st.isDefault, "isCopied", copied, "videos", st.videos,
                "assignedSubcriber", person(owner, to), "assignedToSubscriber", person(to, owner));
    }

    private List<Object> categories() {
        List<Object> out = new ArrayList<>();
        for (JsonElement e : catalogue.getAsJsonArray("categories")) {
            JsonObject c = e.getAsJsonObject();
            int id = c.get("categoryId").getAsInt();
            List<Object> videos = new ArrayList<>(libraryVideos(id));
            out.add(map("categoryId", id, "categoryName", c.get("categoryName").getAsString(),
                    "categoryImage", root() + "files/category/" + id + ".png", "videoList", videos));
        }
        return out;
    }

    private List<Map<String, Object>> catalogueVideos(List<Integer> ids) {
        List<Map<String, Object>> all = libraryVideos(null), out = new ArrayList<>();
        for (Integer id : ids) {
            Map<String, Object> found = null;
            for (Map<String, Object> v : all) if (v.get("id").equals(id)) found = v;
            if (found == null) throw refuse("Unknown video", "Video " + id + " is not in the library.", "VIDEO_UNKNOWN");
            out.add(found);
        }
        return out;
    }

    /** Library videos, all or those of one category. */
    private List<Map<String, Object>> libraryVideos(Integer categoryId) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (JsonElement e : catalogue.getAsJsonArray("categories")) {
            JsonObject c = e.getAsJsonObject();
            if (categoryId != null && c.get("categoryId").getAsInt() != categoryId) continue;
            for (JsonElement v : c.getAsJsonArray("videos")) {
                int id = v.getAsJsonObject().get("id").getAsInt();
                out.add(video(id, root() + "files/catalogue/" + id + ".mp4", v.getAsJsonObject().get("duration").getAsDouble()));
            }
        }
        return out;
    }

    private static List<String> jsonStrings(String text) {
        List<String> out = new ArrayList<>();
        JsonElement e = new JsonParser().parse(text);
        if (e.isJsonArray()) for (JsonElement x : (JsonArray) e) out.add(x.getAsString());
        return out;
    }

    // ---- files ----

    private String storeFile(Part p) {
        String name = p.filename.replaceAll("[^A-Za-z0-9._-]", "_");
        String path = "/files/u/" + (++counter) + "-" + name;
        files.put(path, p.data);
        fileTypes.put(path, p.type != null ? p.type : "application/octet-stream");
        return root() + path.substring(1);
    }

    private void dropFile(String url) {
        if (url == null) return;
        String path = url.substring(root().length() - 1);
        files.remove(path);
        fileTypes.remove(path);
    }

    /** Placeholder library files: a tiny MP4 (header only, carrying the duration) per video, a solid PNG per category. */
    private void makeCatalogueFiles() throws IOException {
        for (Map<String, Object> v : libraryVideos(null)) {
            String path = "/files/catalogue/" + v.get("id") + ".mp4";
            files.put(path, placeholderMp4((Double) v.get("videoDuration")));
            fileTypes.put(path, "video/mp4");
        }
        for (JsonElement e : catalogue.getAsJsonArray("categories")) {
            BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
            int rgb = Color.decode(e.getAsJsonObject().get("color").getAsString()).getRGB();
            for (int x = 0; x < 64; x++) for (int y = 0; y < 64; y++) img.setRGB(x, y, rgb);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(img, "png", png);
            String path = "/files/category/" + e.getAsJsonObject().get("categoryId").getAsInt() + ".png";
            files.put(path, png.toByteArray());
            fileTypes.put(path, "image/png");
        }
    }

    private static byte[] placeholderMp4(double seconds) {
        ByteBuffer b = ByteBuffer.allocate(136);
        b.putInt(20).put(ascii("ftyp")).put(ascii("isom")).putInt(0x200).put(ascii("isom"));
        b.putInt(116).put(ascii("moov")).putInt(108).put(ascii("mvhd"));
        b.putInt(0).putInt(0).putInt(0).putInt(1000).putInt((int) Math.round(seconds * 1000)).putInt(0x10000).putShort((short) 0x100);
        b.position(b.position() + 10);
        for (int v : new int[]{0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000}) b.putInt(v);
        b.position(b.position() + 24);
        b.putInt(2);
        return b.array();
    }

    /** Duration in seconds from an MP4's movie header (mvhd), or null when there is none. */
    private static Double mp4Duration(byte[] data) {
        int i = new String(data, StandardCharsets.ISO_8859_1).indexOf("mvhd");
        if (i < 0) return null;
        try {
            ByteBuffer b = ByteBuffer.wrap(data, i + 4, data.length - i - 4);
            int version = b.get();
            b.position(b.position() + 3);
            long scale, duration;
            if (version == 1) {
                b.position(b.position() + 16);
                scale = b.getInt() & 0xffffffffL;
                duration = b.getLong();
            } else {
                b.position(b.position() + 8);
                scale = b.getInt() & 0xffffffffL;
                duration = b.getInt() & 0xffffffffL;
            }
            return scale == 0 ? null : (double) duration / scale;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }
}
