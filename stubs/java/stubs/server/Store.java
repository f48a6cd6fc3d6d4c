package stubs.server;

import com.google.gson.Gson;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the company's identity server (not the real one), its memory: the seed read from
 * data.json (company, users, company and OTP apps, invitations, version, notices, faces, VPN accounts) and what
 * the calls change (tokens, codes, device requests, certificates, enrolled faces). Handlers run
 * one at a time (IdentityServer locks on the store).
 */
class Store {

    static class Company {
        String enterpriseId, enterpriseUuid, enterpriseShortName, enterpriseFullName, enterprisePhone, email;
        String logoPath, appKey, appSecret, pkiCode, loginType, status, expiredDate;
        String usernamePolicy, pwdPolicyType;
        // expired and a status other than "ENABLED" is what sends the app to its expiry screen
        boolean expired, showPKIMobile;
        int passwordLength, maxLoginFailures;
        RealPerson realPerson;
    }

    static class RealPerson {
        boolean enabled;
        String vendor, accessKey, accessSecret, bizType;
    }

    static class User {
        String userId, username, password, fullName, phone, email, realName, idNumber;
        // Base32 OTP secret; the login reply hands it to the app, whose OTP the certificate calls check
        String otpSecret;
        boolean admin, locked, needModifyPwd, demo, realNameVerified;
        // when set, a device not in devices must be approved (login answers 601 until then)
        boolean approveNewDevices;
        // false: the real-person audit of this user fails
        boolean realPersonMatch = true;
        int failures;
        List<String> devices = new ArrayList<>();
    }

    // a company app on the home page (IDPApp)
    static class App {
        String applicationId, applicationName, applicationUrl;
    }

    static class NetApp {
        String uuid, userId, accountName, issuer, secret, otpauthUri;
    }

    static class IdpApp {
        String applicationId, userId, applicationName, issuer, secret;
    }

    static class Invitation {
        String state, creator;
        boolean used;
    }

    static class Version {
        String latest, info, apkName, apkText;
        boolean force;
    }

    static class Notice {
        String id, title, content, createTime;
    }

    // an account of the company's Sangfor VPN gateway (/stub/vpn/login)
    static class VpnAccount {
        String username, password;
    }

    // data.json as it is written
    static class Seed {
        Company company;
        List<User> users = new ArrayList<>();
        List<App> apps = new ArrayList<>();
        List<NetApp> networkApps = new ArrayList<>();
        List<IdpApp> idpApps = new ArrayList<>();
        List<Invitation> invitations = new ArrayList<>();
        Version version;
        List<Notice> notices = new ArrayList<>();
        List<VpnAccount> vpnAccounts = new ArrayList<>();
        // user id -> Base64 face images enrolled for it (the face service keys them as the app
        // does, AccountIdUtil.toFaceId)
        Map<String, List<String>> faces = new LinkedHashMap<>();
    }

    // an access token; it stops working at expires (ms), and a refresh replaces it
    static class Session {
        String token, userId, deviceId;
        long expires;
    }

    // an SMS or e-mail code; purpose is "login", "check" or "reset"
    static class Code {
        String account, code, purpose, codeUuid;
        long time;
        boolean verified, used;
    }

    static class DeviceRequest {
        String requestId, userId, deviceId;
        // PENDING, APPROVED, REJECTED or CANCELLED
        String status = "PENDING";
    }

    static class Cert {
        String p12Base64, password, deviceId;
        java.security.PublicKey publicKey;
        // set by the admin call: certificate login answers 428
        boolean expired;
    }

    // what a web page asks the phone to confirm: a scan login, a second factor or a one-time login
    static class WebLogin {
        String kind, code, state, name, userId;
        // ISSUED; a scan login is SCANNED once the phone has read it; then CONFIRMED or REFUSED
        String status = "ISSUED";
    }

    static class RpToken {
        String verifyToken, bizId, userId;
        // null until the real-person audit (/stub/rp/audit) has run, then its verdict
        Boolean passed;
    }

    // a company QR link: valid until expires; the binding it gives signs in by loginType
    static class QrLink {
        long expires;
        String loginType;
        // an SPG (VPN) company's link, answered as {code "0", authKey, info}
        boolean vpn;
    }

    final Seed seed;
    static final long TOKEN_TTL = 2 * 3600 * 1000L;

    // every access token issued and not yet replaced or logged out, expired ones included
    final Map<String, Session> sessions = new LinkedHashMap<>();
    final List<Code> codes = new ArrayList<>();
    final Map<String, DeviceRequest> deviceRequests = new LinkedHashMap<>();
    final Map<String, Cert> certs = new LinkedHashMap<>();
    // face id -> features of the image it was detected in
    final Map<String, double[]> faceImages = new LinkedHashMap<>();
    // person key -> enrolled face ids
    final Map<String, List<String>> persons = new LinkedHashMap<>();
    // user id -> ID-card photo and portrait enrolled by the admin call (real-name checks)
    final Map<String, double[]> idCards = new LinkedHashMap<>();
    final Map<String, double[]> portraits = new LinkedHashMap<>();
    // company QR link token -> link; a token not here is no longer valid
    final Map<String, QrLink> qrLinks = new LinkedHashMap<>();
    final Map<String, WebLogin> webLogins = new LinkedHashMap<>();
    final Map<String, RpToken> rpTokens = new LinkedHashMap<>();
    // id -> text served at api/public/view/otp/qr_code_data/<id>
    final Map<String, String> qrData = new LinkedHashMap<>();
    final List<Map<String, Object>> auditLog = new ArrayList<>();
    final SecureRandom random = new SecureRandom();

    Store(String dataFile) throws IOException {
        String json = new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8);
        seed = new Gson().fromJson(json, Seed.class);
        for (Map.Entry<String, List<String>> e : seed.faces.entrySet()) {
            List<String> ids = new ArrayList<>();
            for (String image : e.getValue()) {
                ids.add(addFaceImage(Crypto.features(java.util.Base64.getMimeDecoder().decode(image))));
            }
            persons.put(unnamed.AccountIdUtil.toFaceId(e.getKey()), ids);
        }
    }

    // Looked up by user name, e-mail or phone, as the login fields accept any of them.
    User user(String account) {
        if (account == null || account.trim().isEmpty()) {
            return null;
        }
        String a = account.trim();
        for (User u : seed.users) {
            if (a.equalsIgnoreCase(u.username) || a.equalsIgnoreCase(u.email) || a.equals(u.phone)) {
                return u;
            }
        }
        return null;
    }

    User userById(String userId) {
        for (User u : seed.users) {
            if (u.userId.equals(userId)) {
                return u;
            }
        }
        return null;
    }

    Session issueToken(User user, String deviceId) {
        Session s = new Session();
        s.token = UUID.randomUUID().toString().replace("-", "");
        s.userId = user.userId;
        s.deviceId = deviceId;
        s.expires = System.currentTimeMillis() + TOKEN_TTL;
        sessions.put(s.token, s);
        return s;
    }

    // A token this server issued (expired or not), replaced by a new one for the same device.
    Session refresh(String accessToken, String deviceId) {
        Session old = accessToken == null ? null : sessions.get(accessToken);
        if (old == null || (old.deviceId != null && deviceId != null && !old.deviceId.equals(deviceId))) {
            return null;
        }
        sessions.remove(old.token);
        return issueToken(userById(old.userId), old.deviceId);
    }

    // A random 6-digit code, printed to the log so a run can type it.
    Code newCode(String account, String purpose) {
        Code c = new Code();
        c.account = account;
        c.purpose = purpose;
        c.code = String.format("%06d", random.nextInt(1000000));
        c.codeUuid = UUID.randomUUID().toString();
        c.time = System.currentTimeMillis();
        codes.add(c);
        System.out.println("[stub-server] " + purpose + " code for " + account + ": " + c.code);
        return c;
    }

    // The latest unused code of this purpose sent to the user (by any of its account names).
    Code lastCode(User user, String purpose) {
        for (int i = codes.size() - 1; i >= 0; i--) {
            Code c = codes.get(i);
            if (c.purpose.equals(purpose) && !c.used && user == user(c.account)) {
                return c;
            }
        }
        return null;
    }

    String addFaceImage(double[] features) {
        String id = UUID.randomUUID().toString().replace("-", "");
        faceImages.put(id, features);
        return id;
    }

    String randomHex(int chars) {
        StringBuilder sb = new StringBuilder();
        while (sb.length() < chars) {
            sb.append(Integer.toHexString(random.nextInt(16)));
        }
        return sb.toString();
    }
}
