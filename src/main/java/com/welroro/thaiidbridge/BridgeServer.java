/*
 * The HTTP side of the bridge, on NanoHTTPD, bound to 127.0.0.1:8189: GET /status and GET /read
 * (?photo=1 adds the photo) are answered from BridgeCore with the Result's code and JSON body.
 * A request without an Origin header (an app on the phone, curl) is served; a web page's Origin
 * must be http://localhost or http://127.0.0.1 on any port, or one of the extra origins that
 * BridgeService hands over from the preferences. Any other origin gets 403 before the reader is
 * touched. start keeps a server that already runs, so a repeated start command is harmless.
 */
package com.welroro.thaiidbridge;

import android.content.Context;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import fi.iki.elonen.NanoHTTPD;

/** HTTP server ที่ 127.0.0.1:8189 สำหรับหน้าเว็บบนมือถือ */
final class BridgeServer extends NanoHTTPD {

    private static final String JSON = "application/json; charset=utf-8";
    private static final Pattern LOCAL = Pattern.compile("http://(localhost|127\\.0\\.0\\.1)(:\\d+)?");

    private final Context ctx;
    /** Replaced whole by setOrigins, so a request sees either the old list or the new one. */
    private volatile Set<String> extraOrigins = Collections.emptySet();

    BridgeServer(Context ctx) {
        super("127.0.0.1", 8189);
        this.ctx = ctx.getApplicationContext();
    }

    /** origin เพิ่มเติมจากหน้าตั้งค่า คั่นด้วยจุลภาค เว้นวรรค หรือขึ้นบรรทัดใหม่ */
    void setOrigins(String text) {
        Set<String> s = new HashSet<>(Arrays.asList(text.trim().split("[,\\s]+")));
        s.remove("");
        extraOrigins = s;
    }

    @Override
    public void start() throws IOException {
        // NanoHTTPD would bind a second socket and lose the running one, so a live server stays.
        if (!isAlive()) super.start();
    }

    @Override
    public Response serve(IHTTPSession session) {
        String origin = session.getHeaders().get("origin");
        if (origin != null && !LOCAL.matcher(origin).matches() && !extraOrigins.contains(origin)) {
            return json(403, "{\"ok\":false,\"error\":\"origin_not_allowed\"}", null);
        }
        if (session.getMethod() == Method.OPTIONS) {   // CORS preflight
            Response r = allow(newFixedLengthResponse(Response.Status.NO_CONTENT, null, ""), origin);
            r.addHeader("Access-Control-Allow-Methods", "GET");
            String asked = session.getHeaders().get("access-control-request-headers");
            if (asked != null) r.addHeader("Access-Control-Allow-Headers", asked);
            return r;
        }
        BridgeCore core = BridgeCore.get(ctx);
        BridgeCore.Result res;
        if ("/status".equals(session.getUri())) {
            res = core.status();
        } else if ("/read".equals(session.getUri())) {
            res = core.read("1".equals(session.getParms().get("photo")));
        } else {
            return json(404, "{\"ok\":false,\"error\":\"not_found\"}", origin);
        }
        return json(res.code, res.body.toString(), origin);
    }

    private static Response json(int code, String body, String origin) {
        return allow(newFixedLengthResponse(Response.Status.lookup(code), JSON, body), origin);
    }

    private static Response allow(Response r, String origin) {
        if (origin != null) r.addHeader("Access-Control-Allow-Origin", origin);
        return r;
    }
}
