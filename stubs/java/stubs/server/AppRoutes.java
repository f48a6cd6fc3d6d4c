package stubs.server;

import static stubs.server.IdentityServer.code;
import static stubs.server.IdentityServer.json;
import static stubs.server.IdentityServer.map;
import static stubs.server.IdentityServer.ok;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

import com.meltera.idp4.domain.DelFaceResponse;
import com.meltera.idp4.net.response.CheckVersionResponse;
import com.meltera.idp4.net.response.CompanyBaseInfoBean;
import com.meltera.idp4.net.response.PResponse;
import com.meltera.idp4.net.response.VerifyResponse;

import stubs.server.IdentityServer.Call;
import stubs.server.IdentityServer.Reply;
import stubs.server.Store.Company;
import stubs.server.Store.IdpApp;
import stubs.server.Store.NetApp;
import stubs.server.Store.RpToken;
import stubs.server.Store.Session;
import stubs.server.Store.User;
import stubs.server.Store.WebLogin;
import unnamed.ApiConfig;

/**
 * Stand-in for the company's identity server (not the real one), its other services: company
 * info and QR link, version and APK, company apps, notices, OTP apps, what web pages ask the phone
 * to confirm (scan, second factor, one-time and Wi-Fi login), real-person checks (with the RPSDK
 * and certificate-library stand-ins' calls) and the face service, which compares a submitted
 * image with the enrolled ones by content.
 */
class AppRoutes {

    static void register(final IdentityServer s) {
        final Store st = s.store;
        final Company co = st.seed.company;

        s.route("GET", ApiConfig.PATH_COMPANY_INFO, c -> {
            if (!co.enterpriseId.equals(c.tail)) {
                return ok(new CompanyBaseInfoBean(1, new String[]{"企业不存在: " + c.tail}, null, null));
            }
            CompanyBaseInfoBean info = new CompanyBaseInfoBean(0, new String[0], s.baseUrl + co.logoPath, co.enterpriseFullName);
            info.setExpired(co.expired);
            info.setStatus(co.status);
            info.setExpiredDate(co.expiredDate);
            info.setEmail(co.email);
            info.setShowPKIMobile(co.showPKIMobile);
            info.setPwdPolicyType(co.pwdPolicyType);
            info.setPasswordLength(co.passwordLength);
            info.setUsernamePolicy(co.usernamePolicy);
            return ok(info);
        });

        // The link inside a company QR code: 425 once withdrawn or unknown, 426 once expired; an SPG
        // (VPN) company's link answers {code "0", authKey, info}, the form its binder reads.
        s.route("GET", "/stub/qr/company/", c -> {
            Store.QrLink link = st.qrLinks.get(c.tail);
            if (link == null) {
                return code("425", "二维码已失效");
            }
            if (System.currentTimeMillis() > link.expires) {
                return code("426", "二维码已过期");
            }
            PResponse sealed = Crypto.seal(IdentityServer.GSON.toJson(AuthRoutes.scanData(s, link.loginType)), false);
            if (link.vpn) {
                return ok(map("code", "0", "message", "success", "authKey", sealed.getAuthKey(), "info", sealed.getInfo()));
            }
            return ok(map("code", "200", "message", "success", "data", sealed));
        });

        s.route("GET", co.logoPath, c -> {
            BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
            for (int i = 0; i < 64 * 64; i++) {
                img.setRGB(i % 64, i / 64, (i % 64 < 32) == (i / 64 < 32) ? 0x1565c0 : 0xffffff);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            return IdentityServer.bytes("image/png", out.toByteArray());
        });

        // Records what it is sent, without a session: the company and user name identify the record.
        s.route("POST", ApiConfig.PATH_AUDIT_LOG, c -> {
            st.auditLog.add(map("enterpriseName", c.param("enterpriseName"), "action", c.param("action"), "username", c.param("username"),
                    "deviceId", c.param("deviceId"), "time", c.param("time")));
            return code("0", "success");
        });

        // type 1: optional update, 2: forced, 0: up to date
        s.route("POST", ApiConfig.PATH_VERSION_ANDROID, c -> {
            if (s.session(c) == null) {
                return IdentityServer.unauthorized();
            }
            String current = c.param("versionName");
            if (AuthRoutes.empty(current)) {
                return code("400", "参数错误");
            }
            Store.Version v = st.seed.version;
            CheckVersionResponse reply = new CheckVersionResponse(newer(v.latest, current) ? (v.force ? 2 : 1) : 0,
                    v.info, s.baseUrl + "/stub/download/" + v.apkName, v.latest);
            reply.code = "0";
            reply.message = "success";
            return ok(reply);
        });

        s.route("GET", "/stub/download/", c -> {
            if (s.session(c) == null) {
                return IdentityServer.unauthorized();
            }
            if (!c.tail.equals(st.seed.version.apkName)) {
                return json(404, map("code", "404", "message", "no such file"));
            }
            return IdentityServer.bytes("application/vnd.android.package-archive", st.seed.version.apkText.getBytes(StandardCharsets.UTF_8));
        });

        // --- network (third-party) OTP apps, per user ---

        s.route("GET", ApiConfig.PATH_NETWORK_APPS, c -> {
            Session session = s.session(c);
            if (session == null) {
                return IdentityServer.unauthorized();
            }
            List<NetApp> apps = new ArrayList<>();
            for (NetApp a : st.seed.networkApps) {
                if (a.userId.equals(session.userId)) {
                    apps.add(a);
                }
            }
            return ok(map("errorNumber", 0, "networkApplications", apps));
        });

        s.route("POST", ApiConfig.PATH_NETWORK_APP_ADD, c -> {
            Session session = s.session(c);
            if (session == null) {
                return IdentityServer.unauthorized();
            }
            String secret = c.param("secret");
            if (AuthRoutes.empty(secret)) {
                return code("473", "密钥为空");
            }
            for (NetApp a : st.seed.networkApps) {
                if (a.userId.equals(session.userId) && a.secret.equalsIgnoreCase(secret)) {
                    return code("476", "密钥已存在");
                }
            }
            NetApp a = new NetApp();
            a.uuid = UUID.randomUUID().toString();
            a.userId = session.userId;
            a.accountName = c.param("accountName");
            a.issuer = c.param("issuer");
            a.secret = secret;
            a.otpauthUri = c.param("otpauthUri");
            st.seed.networkApps.add(a);
            return code("0", "success", "uuid", a.uuid, "accountName", a.accountName, "issuer", a.issuer,
                    "secret", a.secret, "otpauthUri", a.otpauthUri);
        });

        s.route("GET", ApiConfig.PATH_NETWORK_APP_DELETE, c -> {
            Session session = s.session(c);
            if (session == null) {
                return IdentityServer.unauthorized();
            }
            for (NetApp a : st.seed.networkApps) {
                if (a.uuid.equals(c.tail) && a.userId.equals(session.userId)) {
                    st.seed.networkApps.remove(a);
                    return code("0", "success");
                }
            }
            return code("475", "应用不存在");
        });

        // --- identity (IDP) apps: the server keeps each user's list, the phone syncs it ---

        s.route("GET", ApiConfig.PATH_IDP_APPS_SYNC, c -> {
            Session session = s.session(c);
            if (session == null) {
                return IdentityServer.unauthorized();
            }
            User u = st.userById(session.userId);
            List<Map<String, Object>> list = new ArrayList<>();
            for (IdpApp a : st.seed.idpApps) {
                if (a.userId.equals(u.userId)) {
                    list.add(idpApp(a, u));
                }
            }
            return code("0", "success", "otpUserList", list);
        });

        s.route("POST", ApiConfig.PATH_IDP_APP_DELETE, c -> {
            Session session = s.session(c);
            if (session == null) {
                return IdentityServer.unauthorized();
            }
            User u = st.user(c.param("username"));
            if (u == null || !u.userId.equals(session.userId)) {
                return code("456", "未找到用户信息");
            }
            for (IdpApp a : st.seed.idpApps) {
                if (a.applicationId.equals(c.param("applicationId")) && a.userId.equals(u.userId)) {
                    st.seed.idpApps.remove(a);
                    return code("0", "success");
                }
            }
            return code("451", "应用不存在");
        });

        s.route("GET", ApiConfig.PATH_APP_LIST, c -> s.session(c) == null ? IdentityServer.unauthorized()
                : code("0", "success", "applicationList", st.seed.apps));

        s.route("GET", ApiConfig.PATH_NOTICE_LIST, c -> s.session(c) == null ? IdentityServer.unauthorized()
                : code("0", "success", "announcements", st.seed.notices));

        // --- what a web page asks the phone to confirm (AdminRoutes makes its QR codes) ---

        s.route("POST", ApiConfig.PATH_QR_SCAN_CONFIRM, c -> {
            Session session = s.session(c);
            if (session == null) {
                return IdentityServer.unauthorized();
            }
            WebLogin w = webLogin(st, "scan", c.param("code"), "ISSUED");
            if (w == null || !w.state.equals(c.param("state"))) {
                return code("426", "二维码已过期，请刷新");
            }
            w.status = "SCANNED";
            w.userId = session.userId;
            return code("0", "success");
        });

        // the user's answer on the scan-login screen, after the scan was confirmed above
        s.route("POST", ApiConfig.PATH_SCAN_LOGIN, c -> {
            Session session = s.session(c);
            if (session == null) {
                return IdentityServer.unauthorized();
            }
            WebLogin w = webLogin(st, "scan", c.param("code"), "SCANNED");
            if (w == null || !w.state.equals(c.param("state")) || !session.userId.equals(w.userId)) {
                return code("426", "二维码已过期，请刷新");
            }
            w.status = Boolean.parseBoolean(c.param("confirm")) ? "CONFIRMED" : "REFUSED";
            return code("0", "success");
        });

        s.route("POST", ApiConfig.PATH_TWO_FACTOR_LOGIN, c -> confirm(s, c, "twoFactor", c.param("verifyCode")));

        // a bare one-time code, or the code of a "code&type&url" QR posted to the url it names
        s.route("POST", ApiConfig.PATH_ONE_TIME_LOGIN, c -> confirm(s, c, "oneTime",
                c.param("oneTimeLoginCode") != null ? c.param("oneTimeLoginCode") : c.param("code")));

        // WifLoginBaseResponse: errorNum 0 on success, else the reason in detail
        s.route("POST", ApiConfig.PATH_WIFI_LOGIN, c -> {
            Session session = s.session(c);
            if (session == null) {
                return IdentityServer.unauthorized();
            }
            WebLogin w = webLogin(st, "wifi", c.param("code"), "ISSUED");
            if (w == null || !w.state.equals(c.param("wifiApplicationUuid"))) {
                return ok(map("errorNum", 1, "detail", "二维码已过期，请刷新"));
            }
            w.status = "CONFIRMED";
            w.userId = session.userId;
            return ok(map("errorNum", 0, "detail", "success"));
        });

        s.route("GET", "/api/public/view/otp/qr_code_data/", c -> {
            String text = st.qrData.get(c.tail);
            return text == null ? json(404, map("code", "404", "message", "no such QR"))
                    : IdentityServer.bytes("text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        });

        // --- real-person (Ali cloud) checks ---

        s.route("GET", ApiConfig.PATH_REAL_PERSON_CONFIG, c -> {
            if (s.session(c) == null) {
                return IdentityServer.unauthorized();
            }
            Store.RealPerson rp = co.realPerson;
            String setting = IdentityServer.GSON.toJson(map("AccessKey", rp.accessKey, "AccessSecret", rp.accessSecret, "BizType", rp.bizType));
            return code("0", "success", "enterpriseUuid", co.enterpriseUuid, "enabled", rp.enabled, "vendor", rp.vendor,
                    "authConfigJson", Base64.getEncoder().encodeToString(setting.getBytes(StandardCharsets.UTF_8)));
        });

        s.route("GET", ApiConfig.PATH_REAL_PERSON_RECORD, c -> {
            Session session = s.session(c);
            if (session == null) {
                return IdentityServer.unauthorized();
            }
            User u = st.userById(session.userId);
            return u.realNameVerified ? code("0", "success", "username", u.username) : AuthRoutes.fail("400", "该账号还没通过实人认证");
        });

        s.route("POST", ApiConfig.PATH_REAL_PERSON_AUTH_START, c -> {
            Session session = s.session(c);
            if (session == null) {
                return IdentityServer.unauthorized();
            }
            RpToken t = rpToken(st, st.userById(session.userId));
            return code("0", "success", "verifyToken", t.verifyToken, "bizId", t.bizId);
        });

        // The RPSDK stand-in asks here for the verdict on a token this server issued.
        s.route("POST", "/stub/rp/audit", c -> {
            RpToken t = st.rpTokens.get(c.param("verifyToken"));
            if (t == null || t.passed != null) {
                return ok(map("audit", "AUDIT_NOT", "code", "3001"));
            }
            t.passed = st.userById(t.userId).realPersonMatch;
            return ok(map("audit", t.passed ? "AUDIT_PASS" : "AUDIT_FAIL", "code", t.passed ? "1" : "2"));
        });

        s.route("POST", ApiConfig.PATH_REAL_PERSON_AUTH_RESULT, c -> {
            Session session = s.session(c);
            if (session == null) {
                return IdentityServer.unauthorized();
            }
            String bizId;
            try {
                String setting = new String(Base64.getMimeDecoder().decode(c.param("verifyJsonStr")), StandardCharsets.UTF_8);
                bizId = String.valueOf(IdentityServer.GSON.fromJson(setting, Map.class).get("BizId"));
            } catch (RuntimeException e) {
                return AuthRoutes.fail("400", "参数错误");
            }
            RpToken t = audited(st, bizId, session.userId);
            if (t == null) {
                return AuthRoutes.fail("400", "实人认证未通过");
            }
            st.userById(session.userId).realNameVerified = true;
            return code("0", "success");
        });

        s.route("POST", ApiConfig.PATH_REAL_PERSON_VERIFY_START, c -> {
            User u = st.userById(c.param("udAccountUuid"));
            if (u == null || !co.enterpriseId.equals(c.param("enterpriseId")) || !co.appKey.equals(c.param("appKey"))) {
                return AuthRoutes.fail("400", "参数错误");
            }
            RpToken t = rpToken(st, u);
            return code("0", "success", "verifyToken", t.verifyToken, "bizId", t.bizId);
        });

        s.route("POST", ApiConfig.PATH_REAL_PERSON_VERIFY_RESULT, c -> {
            return audited(st, c.param("bizId"), c.param("udAccountUuid")) == null
                    ? AuthRoutes.fail("400", "人脸验证失败") : code("0", "success");
        });

        // --- the certificate-login library stand-in: ID-card OCR and real-name face check ---

        s.route("POST", "/stub/cert/ocrFace", c -> {
            if (s.session(c) == null) {
                return ok(map("code", 401, "message", "access token invalid"));
            }
            double[] card = Crypto.features(decode(c.param("image")));
            for (Map.Entry<String, double[]> e : st.idCards.entrySet()) {
                if (Crypto.similarity(card, e.getValue()) > 80) {
                    User u = st.userById(e.getKey());
                    return ok(map("code", 0, "message", "success", "data", map("name", u.realName, "idnum", u.idNumber)));
                }
            }
            return ok(map("code", 1001, "message", "未识别到身份证"));
        });

        s.route("POST", "/stub/cert/authFace", c -> {
            if (s.session(c) == null) {
                return ok(map("code", 401, "message", "access token invalid"));
            }
            User u = st.user(c.param("username"));
            if (u == null || u.realName == null || !u.realName.equals(c.param("realname")) || !u.idNumber.equals(c.param("idNumber"))) {
                return ok(map("code", 1002, "message", "身份信息不一致"));
            }
            if (Crypto.similarity(Crypto.features(decode(c.param("image"))), st.portraits.get(u.userId)) <= 80) {
                return ok(map("code", 1003, "message", "人脸与身份证照片不一致"));
            }
            u.realNameVerified = true;
            return ok(map("code", 0, "message", "success", "data", map()));
        });

        // --- face service: detect (form POST), then person create/get/delete and match ---

        s.route("POST", ApiConfig.PATH_FACE_DETECT, c -> {
            double[] f = Crypto.features(decode(c.param("image_base64")));
            if (!Crypto.hasFace(f)) {
                return ok(map("res_code", 1001, "message", "no face found", "face", new ArrayList<>()));
            }
            String faceId = st.addFaceImage(f);
            return ok(map("res_code", 0, "message", "success", "img_id", faceId, "img_width", 16, "img_height", 16,
                    "face", java.util.Collections.singletonList(map("face_id", faceId))));
        });

        s.route("GET", ApiConfig.PATH_FACE_CREATE, c -> {
            String user = c.param("user");
            if (st.persons.containsKey(user)) {
                return ok(map("res_code", 1015, "message", "person already exists", "people_id", user));
            }
            List<String> ids = new ArrayList<>();
            for (String id : (c.param("face_ids") == null ? "" : c.param("face_ids")).split(",")) {
                if (!st.faceImages.containsKey(id)) {
                    return ok(map("res_code", 1002, "message", "unknown face id " + id));
                }
                ids.add(id);
            }
            st.persons.put(user, ids);
            return ok(map("res_code", 0, "message", "success", "people_id", user, "people_name", user, "face_count", ids.size()));
        });

        s.route("GET", ApiConfig.PATH_FACE_GET, c -> {
            List<String> ids = st.persons.get(c.param("user"));
            return ok(map("res_code", 0, "message", "success", "people_id", c.param("user"), "face_count", ids == null ? 0 : ids.size()));
        });

        s.route("GET", ApiConfig.PATH_FACE_DELETE, c -> {
            List<String> ids = st.persons.remove(c.param("user"));
            DelFaceResponse reply = new DelFaceResponse();
            reply.success = true;
            reply.deleted = ids == null ? 0 : ids.size();
            return ok(reply);
        });

        s.route("GET", ApiConfig.PATH_FACE_MATCH, c -> {
            List<String> ids = st.persons.get(c.param("user"));
            double[] probe = st.faceImages.get(c.param("face_id"));
            if (ids == null || probe == null) {
                return ok(map("res_code", 1003, "message", "no such person or face", "result", false, "similarity", 0));
            }
            VerifyResponse reply = new VerifyResponse();
            for (String id : ids) {
                reply.similarity = Math.max(reply.similarity, Crypto.similarity(probe, st.faceImages.get(id)));
            }
            reply.result = reply.similarity > 80;
            reply.dynamicode = String.format("%06d", st.random.nextInt(1000000));
            return ok(reply);
        });
    }

    // The web login of this kind and code still in the given status.
    private static WebLogin webLogin(Store st, String kind, String code, String status) {
        for (WebLogin w : st.webLogins.values()) {
            if (w.kind.equals(kind) && w.code.equals(code) && w.status.equals(status)) {
                return w;
            }
        }
        return null;
    }

    // Confirms a second factor or one-time login for the signed-in user; "0" or why not.
    private static Reply confirm(IdentityServer s, Call c, String kind, String code) {
        Session session = s.session(c);
        if (session == null) {
            return IdentityServer.unauthorized();
        }
        WebLogin w = webLogin(s.store, kind, code, "ISSUED");
        if (w == null) {
            return code("426", "二维码已过期，请刷新");
        }
        w.status = "CONFIRMED";
        w.userId = session.userId;
        return code("0", "success");
    }

    // AddIdpAppBean as the phone keeps it.
    static Map<String, Object> idpApp(IdpApp a, User u) {
        return map("applicationId", a.applicationId, "applicationName", a.applicationName, "issuer", a.issuer,
                "username", u.username, "secret", a.secret);
    }

    private static RpToken rpToken(Store st, User u) {
        RpToken t = new RpToken();
        t.verifyToken = UUID.randomUUID().toString().replace("-", "");
        t.bizId = st.randomHex(16);
        t.userId = u.userId;
        st.rpTokens.put(t.verifyToken, t);
        return t;
    }

    // The token of this user and bizId whose audit passed.
    private static RpToken audited(Store st, String bizId, String userId) {
        for (RpToken t : st.rpTokens.values()) {
            if (t.bizId.equals(bizId) && t.userId.equals(userId)) {
                return Boolean.TRUE.equals(t.passed) ? t : null;
            }
        }
        return null;
    }

    private static byte[] decode(String base64) {
        try {
            return base64 == null ? null : Base64.getMimeDecoder().decode(base64);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    // "1.10.0" is newer than "1.9.2": numeric parts compared in order.
    static boolean newer(String latest, String current) {
        String[] a = latest.split("\\."), b = current.replaceAll("[^0-9.]", "").split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length && !a[i].isEmpty() ? Integer.parseInt(a[i]) : 0;
            int y = i < b.length && !b[i].isEmpty() ? Integer.parseInt(b[i]) : 0;
            if (x != y) {
                return x > y;
            }
        }
        return false;
    }
}
