// Stand-in for the game's online ranking server (http://sports-server.example/server/), which cannot be had.
// Users, codes and scores are kept in memory only (lost when it stops). Protocol read from the game's callers:
// ServerRequest (query userid, gameid, cmd, param, pos) and GameData.onNetResponse (the answer lines).
// Run: java stubs/RankingServer.java <port>; the emulator's JVM gets -Dhttp.proxyHost=127.0.0.1
// -Dhttp.proxyPort=<port>, so requests arrive as "POST http://sports-server.example/server/?... HTTP/1.1".
// Answer (every line ends in "\n", no CR): line 0 = code (cmd 100) or user id; line 1 = the player's own row
// "rank,name,score" ("-2,,0" = unknown user: reset); then a count and that many rows "rank,name,score"
// (top list), then a count and rows (list around the player). Rank 0 = not ranked.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.*;

public class RankingServer {
    static final Random RND = new Random();
    static final Set<String> codes = new HashSet<String>();             // issued, not yet confirmed
    static final Map<String, String> names = new HashMap<String, String>(); // user id -> name
    static final Map<Integer, Map<String, Integer>> tables = new HashMap<Integer, Map<String, Integer>>(); // gameid -> user -> best

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", RankingServer::handle);
        server.start();
        System.out.println("RankingServer listening on 127.0.0.1:" + port);
    }

    static synchronized void handle(HttpExchange ex) {
        try {
            InputStream in = ex.getRequestBody();
            while (in.read() != -1) { }
            in.close();
            String path = ex.getRequestURI().getPath(), text = null;
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            int status = 200;
            if (path == null || !path.startsWith("/server")) {
                status = 404;
            } else {
                text = answer(q.get("cmd"), str(q.get("userid"), "-1"), str(q.get("gameid"), ""),
                        str(q.get("param"), ""), Math.max(1, Math.min(5, toInt(q.get("pos"), 5))));
                if (text == null) status = 400;
            }
            if (text == null) text = "error " + status + "\n";
            System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + status + " "
                    + text.replace("\n", "|"));
            byte[] body = text.getBytes("US-ASCII");
            ex.getResponseHeaders().set("Content-Type", "text/plain");
            ex.sendResponseHeaders(status, body.length);
            OutputStream out = ex.getResponseBody();
            out.write(body);
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            ex.close();
        }
    }

    static String answer(String cmd, String uid, String game, String param, int n) {
        if ("100".equals(cmd)) {                       // new registration code
            String c = fresh(codes);
            codes.add(c);
            return c + "\n0,,0\n0\n0\n";
        }
        if ("101".equals(cmd)) {                       // confirm the code in param: user id, or reset with a new code
            if (!codes.remove(param)) return reset();
            String id = fresh(names.keySet());
            names.put(id, "Player" + (names.size() + 1));
            return id + "\n0,,0\n0\n0\n";
        }
        if ("200".equals(cmd)) {                       // gameid = "l1,l2,..", param = "s1,s2,.." (level+1, best)
            if (!names.containsKey(uid)) return reset();
            String[] g = game.split(","), p = param.split(",");
            for (int i = 0; i < g.length && i < p.length; i++) {
                int level = toInt(g[i], 0), score = toInt(p[i], 0);
                if (level >= 1 && level <= 12 && score > 0) {
                    Map<String, Integer> t = table(level);
                    Integer old = t.get(uid);
                    if (old == null || score > old) t.put(uid, score);
                }
            }
            return lists(uid, toInt(g[0], 0), n);      // the game shows the first level's tables next
        }
        if ("302".equals(cmd)) {                       // one event's tables; userid -1 = not registered
            if (!"-1".equals(uid) && !names.containsKey(uid)) return reset();
            return lists(uid, toInt(game, 0), n);
        }
        return null;
    }

    // Unknown user or code: line 1 "-2" makes the game drop its user id and keep line 0 as its new code.
    static String reset() {
        String c = fresh(codes);
        codes.add(c);
        return c + "\n-2,,0\n0\n0\n";
    }

    static String lists(String uid, int level, int n) {
        final Map<String, Integer> t = table(level);
        List<String> r = new ArrayList<String>(t.keySet());  // insertion order, so ties keep the earlier entry first
        Collections.sort(r, new Comparator<String>() {
            public int compare(String a, String b) { return t.get(b) - t.get(a); }
        });
        int me = r.indexOf(uid) + 1;
        StringBuilder b = new StringBuilder(uid).append('\n');
        b.append(me > 0 ? row(t, r, me) : "0," + str(names.get(uid), "") + ",0").append('\n');
        int top = Math.min(n, r.size());
        b.append(top).append('\n');
        for (int k = 1; k <= top; k++) b.append(row(t, r, k)).append('\n');
        int at = me > 0 ? me : r.size() + 1;           // not ranked: the bottom of the table
        int from = Math.max(1, Math.min(at - n / 2, r.size() - n + 1)), to = Math.min(r.size(), from + n - 1);
        b.append(Math.max(0, to - from + 1)).append('\n');
        for (int k = from; k <= to; k++) b.append(row(t, r, k)).append('\n');
        return b.toString();
    }

    static String row(Map<String, Integer> t, List<String> r, int rank) {
        String id = r.get(rank - 1);
        return rank + "," + names.get(id) + "," + t.get(id);
    }

    static Map<String, Integer> table(int level) {
        Map<String, Integer> t = tables.get(level);
        if (t == null) tables.put(level, t = new LinkedHashMap<String, Integer>());
        return t;
    }

    static String fresh(Collection<String> used) {      // six digits, so a stale id after a restart is unknown
        String s;
        do { s = String.valueOf(100000 + RND.nextInt(900000)); } while (used.contains(s));
        return s;
    }

    static Map<String, String> query(String raw) {
        Map<String, String> m = new HashMap<String, String>();
        if (raw != null) for (String kv : raw.split("&")) {
            int e = kv.indexOf('=');
            if (e > 0) m.put(kv.substring(0, e), kv.substring(e + 1));
        }
        return m;
    }

    static int toInt(String s, int def) {
        try { return Integer.parseInt(s.trim()); } catch (Exception e) { return def; }
    }

    static String str(String s, String def) { return s == null ? def : s; }
}
