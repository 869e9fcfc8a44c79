/* Stand-in for the platform's request client (see stubs/ in README.md): every request is answered by
 * the in-memory CSSPlatform, from what was registered, bound, uploaded or sent before. */
package com.linktop.API;

import android.app.Application;
import android.content.Context;

import com.linktop.oauth.MiscUtil;
import com.linktop.requestParam.DownloadParam;
import com.linktop.requestParam.UploadParam;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

import static com.linktop.API.CSSPlatform.Device;
import static com.linktop.API.CSSPlatform.HealthFile;
import static com.linktop.API.CSSPlatform.devices;

public class CSSApi {

    /** A refused request: its status. */
    private static final class Refused extends RuntimeException {
        final int status;

        Refused(int status) {
            this.status = status;
        }
    }

    private final String acc;
    private final String psw;
    private String connected;

    public CSSApi(Application app, String appKey, String appSecret, boolean is3rd, String acc, String psw) {
        this.acc = acc;
        this.psw = psw;
    }

    /** The setting css.api.host, "host:port"; this machine by default. */
    public static String getApiHost() {
        return System.getProperty("css.api.host", "127.0.0.1:8034");
    }

    /** True when the API host resolves and its port is 1..65535. */
    public static boolean checkHostports(Context context, boolean force) {
        String hostPort = getApiHost();
        int colon = hostPort.lastIndexOf(':');
        try {
            int port = Integer.parseInt(hostPort.substring(colon + 1));
            InetAddress.getByName(hostPort.substring(0, colon));
            return colon > 0 && port > 0 && port <= 65535;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    /** The stand-in's clients keep no cache. */
    public static void clearCache(Application app) {
    }

    /** The signed-in account: acc+psw of an account, or a live token; else null. */
    private String me() {
        String owner = CSSPlatform.tokens.get(acc);
        if (owner != null) {
            return owner;
        }
        return psw != null && psw.equals(CSSPlatform.passwords.get(acc)) ? acc : null;
    }

    private static String json(Object value) {
        return (value instanceof Map ? new JSONObject((Map<?, ?>) value) : JSONObject.wrap(value)).toString();
    }

    private static Map<String, Object> map(Object... keyValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put((String) keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    private static String record(Map<String, Object> records, String op, Map<String, String> params) {
        records.put(op, new HashMap<>(params));
        return json(records);
    }

    public CSSResult<Integer, String> account(String op, HashMap<String, String> params, boolean b) {
        return request(op, null, params, true);
    }

    public CSSResult<Integer, String> dev(String op, HashMap<String, String> params, boolean b) {
        return request(op, null, params, false);
    }

    public CSSResult<Integer, String> control(String devType, String pid, String op,
                                             HashMap<String, String> params, boolean b) {
        return request(op, pid, params, false);
    }

    public CSSResult<Integer, String> resource(String devType, String pid, String op,
                                              HashMap<String, String> params, boolean b) {
        return request(op, pid, params, false);
    }

    private CSSResult<Integer, String> request(String op, String pid, Map<String, String> params, boolean account) {
        synchronized (CSSPlatform.class) {
            try {
                String me = me();
                if (me == null) {
                    throw new Refused(401);
                }
                Map<String, String> p = params == null ? new HashMap<String, String>() : params;
                return new CSSResult<>(200, account ? accountOp(me, op, p) : deviceOp(me, op, pid, p));
            } catch (Refused r) {
                return new CSSResult<>(r.status, "");
            }
        }
    }

    private String accountOp(String me, String op, Map<String, String> p) {
        Map<String, String> pushes = CSSPlatform.pushes.computeIfAbsent(me, k -> new HashMap<>());
        switch (op) {
            case "token":
                return json(map("token", CSSPlatform.tokens.containsKey(acc) ? acc : CSSPlatform.newToken(me)));
            case "bind_push_2":
                pushes.put(p.containsKey("pid") ? p.get("pid") : "", p.get("args"));
                return json(pushes);
            case "unbind_push":
                int before = pushes.size();
                if (p.get("pid") == null) {
                    pushes.clear();
                } else {
                    pushes.remove(p.get("pid"));
                }
                if (pushes.size() == before) {
                    throw new Refused(404);
                }
                return json(pushes);
            case "pwd_lost":
                CSSPlatform.reqLosePwd(me);
                return json(map("mobile", MiscUtil.getNumber(me)));
            case "pwd_new":
                int status = CSSPlatform.resetPwd(me, p.get("val"), p.get("pwd"));
                if (status != 200) {
                    throw new Refused(status);
                }
                return json(map("account", me));
            default:
                return record(CSSPlatform.accountRecords.computeIfAbsent(me, k -> new LinkedHashMap<>()), op, p);
        }
    }

    /** The device that a code ({code}) or a pid and key ({pid, ak}) names: 404 unknown, 403 wrong key. */
    private static Device reach(Map<String, String> p) {
        if (p.containsKey("code")) {
            for (Device d : devices.values()) {
                if (d.qr.equals(p.get("code"))) {
                    return d;
                }
            }
            throw new Refused(404);
        }
        Device d = known(p.get("pid"));
        if (!d.ak.equals(p.get("ak"))) {
            throw new Refused(403);
        }
        return d;
    }

    private static Device known(String pid) {
        Device d = pid == null ? null : devices.get(pid);
        if (d == null) {
            throw new Refused(404);
        }
        return d;
    }

    private String deviceOp(String me, String op, String pid, Map<String, String> p) {
        switch (op) {
            case "list":
                List<Object> list = new ArrayList<>();
                for (Device d : devices.values()) {
                    if (d.members.containsKey(me)) {
                        list.add(map("id", d.pid, "p", me.equals(d.primary) ? 1 : 0));
                    }
                }
                return json(list);
            case "bind":
            case "bind_pid": {
                Device d = reach(p);
                if (d.primary != null) {
                    return json(map("state", 1));
                }
                d.primary = me;
                d.members.put(me, "");
                return json(map("state", 0));
            }
            case "follow_req": {
                Device d = reach(p);
                if (d.primary == null || d.members.containsKey(me)) {
                    return json(map("state", 1));
                }
                d.followCodes.put(me, CSSPlatform.text(d.primary));
                return json(map("state", 0, "id", d.pid, "account", d.primary,
                        "mobile", MiscUtil.getNumber(d.primary)));
            }
            case "check_follow_val_code": {
                Device d = known(p.get("id"));
                String code = d.followCodes.get(me);
                boolean right = code != null && code.equals(p.get("val")) && d.primary != null
                        && d.primary.equals(p.get("account"));
                if (right) {
                    d.followCodes.remove(me);
                    d.members.put(me, "");
                }
                return json(map("state", right ? 0 : 1));
            }
        }
        if (pid == null) {
            pid = p.containsKey("id") ? p.get("id") : p.get("pid");
        }
        if (pid == null) {
            return accountOp(me, op, p);
        }
        Device d = known(pid);
        if (!d.members.containsKey(me)) {
            throw new Refused(403);
        }
        switch (op) {
            case "unbind":
                if (me.equals(d.primary)) {
                    d.primary = null;
                    d.members.clear();
                } else {
                    d.members.remove(me);
                }
                return json(map("state", 0));
            case "alias":
                d.members.put(me, p.get("alias"));
                return json(d.members);
            case "members":
                return json(map("me", me, "primary", d.primary == null ? "" : d.primary,
                        "list", d.members, "invitation", d.invitations));
            case "invite":
                d.invitations.remove(p.get("no"));
                if ("ADD".equals(p.get("action"))) {
                    d.invitations.add(p.get("no"));
                }
                return json(map("invitation", d.invitations));
            case "qr_review":
                return json(map("ak", d.ak, "qr", d.qr));
            case "active_review":
                String host = getApiHost();
                int colon = host.lastIndexOf(':');
                d.otp = CSSPlatform.digits(8);
                return json(map("host", Arrays.asList(host.substring(0, colon), host.substring(colon + 1)),
                        "otp", d.otp));
            case "bigfile_range":
                return json(range(d, p));
            case "filetk_multi":
                Map<String, Object> tokens = new LinkedHashMap<>();
                for (String entry : p.get("params").split("\\|")) {
                    String[] f = entry.split(",");
                    for (HealthFile file : d.health) {
                        if (f.length == 4 && file.name.equals(f[0]) && file.ref.equals(f[3])) {
                            tokens.put(file.name, map("tk", fileToken(pid, file.name)));
                        }
                    }
                }
                return json(tokens);
            default:
                return record(d.records, op, p);
        }
    }

    /** [{fn, r}] of the device's health files of the usage, uploaded between begin and end (local time). */
    private static List<Object> range(Device d, Map<String, String> p) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
        long begin, end;
        try {
            begin = format.parse(p.get("begin")).getTime();
            end = format.parse(p.get("end")).getTime() + 999;
        } catch (ParseException | NullPointerException e) {
            throw new Refused(400);
        }
        List<Object> list = new ArrayList<>();
        for (HealthFile file : d.health) {
            if (file.usage.equals(p.get("usage")) && file.time >= begin && file.time <= end) {
                list.add(map("fn", file.name, "r", file.ref));
            }
        }
        return list;
    }

    private static String fileToken(String pid, String fn) {
        String tk = UUID.randomUUID().toString();
        CSSPlatform.fileTokens.put(tk, new String[]{pid, fn});
        return tk;
    }

    /* ------------------------------ files ------------------------------ */

    public CSSResult<Integer, Boolean> syncToServer(String devType, String pid, String fileName, String fileType,
                                                    byte[] data, int encryptFlag, boolean b) {
        synchronized (CSSPlatform.class) {
            if (me() == null) {
                return new CSSResult<>(401, false);
            }
            CSSPlatform.store(pid, fileName, data);
            return new CSSResult<>(200, true);
        }
    }

    public CSSResult<Integer, byte[]> syncFromServer(String devType, String pid, String fileName, byte[] tk,
                                                     int encryptFlag, boolean b) {
        synchronized (CSSPlatform.class) {
            if (me() == null) {
                return new CSSResult<>(401, null);
            }
            byte[] data = CSSPlatform.file(pid, fileName);
            return new CSSResult<>(200, data == null ? new byte[0] : data.clone());
        }
    }

    /** Stores the file; returns {status, receipt}. */
    public String[] uploadFile(String devType, String pid, String fn, String share, byte[] data) {
        synchronized (CSSPlatform.class) {
            if (me() == null) {
                return new String[]{"401", ""};
            }
            CSSPlatform.store(pid, fn, data);
            String receipt = UUID.randomUUID().toString();
            CSSPlatform.receipts.put(receipt, new String[]{pid, fn});
            return new String[]{"200", receipt};
        }
    }

    public String[] upload(UploadParam param, byte[] data) {
        return uploadFile(param.devType, param.pid, param.fn, null, data);
    }

    /** The file's bytes when receipt is its upload's receipt; else null. */
    public byte[] downloadFile(String devType, String pid, String receipt, String fn, String share) {
        synchronized (CSSPlatform.class) {
            String[] file = CSSPlatform.receipts.get(receipt);
            if (me() == null || !Arrays.equals(file, new String[]{pid, fn})) {
                return null;
            }
            return CSSPlatform.file(pid, fn).clone();
        }
    }

    public byte[] download(DownloadParam param) {
        return downloadFile(param.devType, param.pid, param.tk, param.fn, null);
    }

    /** {fn: {"tk": token}} for each named file that exists. */
    public JSONObject downloadMultiFileTK(List<DownloadParam> params) {
        synchronized (CSSPlatform.class) {
            Map<String, Object> tokens = new LinkedHashMap<>();
            for (DownloadParam param : me() == null ? new ArrayList<DownloadParam>() : params) {
                if (CSSPlatform.file(param.pid, param.fn) != null) {
                    tokens.put(param.fn, map("tk", fileToken(param.pid, param.fn)));
                }
            }
            return new JSONObject(tokens);
        }
    }

    /**
     * params "tk,fn,4|...": bytes 0-1 zero, byte 2 the file count, 3 bytes big-endian length per
     * file, then per file one byte n, n bytes of its name and its content. Unknown tokens are left
     * out; with none left the array is empty.
     */
    public byte[] downloadMultiFile(HashMap<String, String> params) {
        synchronized (CSSPlatform.class) {
            ByteArrayOutputStream bodies = new ByteArrayOutputStream();
            List<Integer> lengths = new ArrayList<>();
            for (String entry : me() == null ? new String[0] : params.get("params").split("\\|")) {
                String[] f = entry.split(",");
                String[] file = CSSPlatform.fileTokens.get(f[0]);
                if (f.length < 2 || file == null || !file[1].equals(f[1])) {
                    continue;
                }
                byte[] name = f[1].getBytes();
                byte[] content = CSSPlatform.file(file[0], file[1]);
                bodies.write(name.length);
                bodies.write(name, 0, name.length);
                bodies.write(content, 0, content.length);
                lengths.add(1 + name.length + content.length);
            }
            if (lengths.isEmpty()) {
                return new byte[0];
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(0);
            out.write(0);
            out.write(lengths.size());
            for (int length : lengths) {
                out.write(length >> 16);
                out.write(length >> 8);
                out.write(length);
            }
            out.write(bodies.toByteArray(), 0, bodies.size());
            return out.toByteArray();
        }
    }

    /* ------------------------------ long connection ------------------------------ */

    public void initLongConnection(int flag) throws IOException {
        synchronized (CSSPlatform.class) {
            connected = me();
            if (connected == null) {
                throw new IOException("no session: 401");
            }
            CSSPlatform.LONG_CONNECTIONS.add(connected);
        }
    }

    public void closeLongConnection() throws IOException {
        closeCmdSocket();
    }

    public void closeCmdSocket() {
        synchronized (CSSPlatform.class) {
            CSSPlatform.LONG_CONNECTIONS.remove(connected);
            connected = null;
        }
    }

    public void closeFileSocket() {
        closeCmdSocket();
    }
}
