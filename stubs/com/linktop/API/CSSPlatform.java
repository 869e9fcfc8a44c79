/* Stand-in, not the real service (see stubs/ in README.md): the in-memory cloud platform that the
 * client classes in stubs/ talk to. Accounts, tokens, devices and files live in static state, shared
 * by every client; every answer is computed from what was registered, bound, uploaded or sent. */
package com.linktop.API;

import android.util.Log;

import com.linktop.oauth.MiscUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

public final class CSSPlatform {

    /** The SMS outbox: the last code texted to each number. */
    public static final Map<String, String> SMS = new HashMap<>();
    /** Accounts whose client holds its long connection open. */
    public static final Set<String> LONG_CONNECTIONS = new HashSet<>();

    static final Map<String, String> passwords = new HashMap<>();
    static final Map<String, String> codes = new HashMap<>();
    static final Map<String, String> tokens = new HashMap<>();
    static final Map<String, Map<String, String>> pushes = new HashMap<>();
    static final Map<String, Map<String, Object>> accountRecords = new HashMap<>();
    static final Map<String, Device> devices = new LinkedHashMap<>();
    static final Map<String, Map<String, byte[]>> files = new HashMap<>();
    static final Map<String, String[]> receipts = new HashMap<>();
    static final Map<String, String[]> fileTokens = new HashMap<>();

    private static final Random RANDOM = new Random();

    static final class Device {
        final String pid;
        final String ak;
        final String qr = UUID.randomUUID().toString();
        String otp;
        boolean active;
        String primary;
        /** Bound and following accounts, with their nicknames. */
        final Map<String, String> members = new LinkedHashMap<>();
        final List<String> invitations = new ArrayList<>();
        final Map<String, Object> records = new LinkedHashMap<>();
        /** Follow codes by the requesting account. */
        final Map<String, String> followCodes = new HashMap<>();
        final List<HealthFile> health = new ArrayList<>();

        Device(String pid, String ak) {
            this.pid = pid;
            this.ak = ak;
        }
    }

    static final class HealthFile {
        final String name;
        final String ref = UUID.randomUUID().toString();
        final String usage;
        final long time = System.currentTimeMillis();

        HealthFile(String name, String usage) {
            this.name = name;
            this.usage = usage;
        }
    }

    private CSSPlatform() {
    }

    static String digits(int n) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < n; i++) {
            b.append(RANDOM.nextInt(10));
        }
        return b.toString();
    }

    /** Texts a new 6-digit code to the account's number and returns it. */
    static String text(String account) {
        String number = MiscUtil.getNumber(account);
        String code = digits(6);
        SMS.put(number, code);
        Log.i("CSSPlatform", "SMS to " + number + ": " + code);
        return code;
    }

    /* ------------------------------ accounts ------------------------------ */

    public static synchronized int requestRegisterCode(String acc) {
        if (passwords.containsKey(acc)) {
            return 409;
        }
        codes.put(acc, text(acc));
        return 200;
    }

    public static synchronized int register(String acc, String code, String psw) {
        if (code == null || !code.equals(codes.get(acc))) {
            return 403;
        }
        passwords.put(acc, psw);
        return 200;
    }

    public static synchronized boolean isRegistered(String acc) {
        return passwords.containsKey(acc);
    }

    public static synchronized int reqLosePwd(String acc) {
        if (!passwords.containsKey(acc)) {
            return 404;
        }
        codes.put(acc, text(acc));
        return 200;
    }

    public static synchronized int resetPwd(String acc, String code, String psw) {
        if (!passwords.containsKey(acc)) {
            return 404;
        }
        return register(acc, code, psw);
    }

    static String newToken(String acc) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, acc);
        return token;
    }

    /* ------------------------------ device socket ------------------------------ */

    /** Registers an unknown device with its key; a known one must give the same key. */
    public static synchronized boolean connectDevice(String pid, String key) {
        Device d = devices.get(pid);
        if (d == null) {
            devices.put(pid, new Device(pid, key));
            return true;
        }
        return d.ak.equals(key);
    }

    public static synchronized boolean isActive(String pid) {
        return devices.get(pid).active;
    }

    /** Activates the device when otp is its last one and token belongs to one of its accounts. */
    public static synchronized boolean activate(String pid, String otp, String token) {
        Device d = devices.get(pid);
        String acc = tokens.get(token);
        boolean ok = d.otp != null && d.otp.equals(otp) && acc != null && d.members.containsKey(acc);
        d.active |= ok;
        return ok;
    }

    /** Stores a reading's bytes as a file of an active device. */
    public static synchronized boolean storeHealthFile(String pid, String memberId, String usage, byte[] bytes) {
        Device d = devices.get(pid);
        if (!d.active) {
            return false;
        }
        HealthFile file = new HealthFile(usage + "_" + memberId + "_" + UUID.randomUUID(), usage);
        d.health.add(file);
        store(pid, file.name, bytes);
        return true;
    }

    static void store(String pid, String name, byte[] bytes) {
        files.computeIfAbsent(pid, k -> new HashMap<>()).put(name, bytes.clone());
    }

    static byte[] file(String pid, String name) {
        Map<String, byte[]> mine = files.get(pid);
        return mine == null ? null : mine.get(name);
    }
}
