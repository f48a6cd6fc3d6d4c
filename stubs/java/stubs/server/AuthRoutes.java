package stubs.server;

import static stubs.server.IdentityServer.code;
import static stubs.server.IdentityServer.json;
import static stubs.server.IdentityServer.map;
import static stubs.server.IdentityServer.ok;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;

import com.meltera.idp4.domain.InviteRegisterResponse;
import com.meltera.idp4.net.response.PResponse;
import com.meltera.idp4.net.response.VerifyInviteQrCodeResponse;

import stubs.server.IdentityServer.Call;
import stubs.server.IdentityServer.Reply;
import stubs.server.Store.Cert;
import stubs.server.Store.Code;
import stubs.server.Store.Company;
import stubs.server.Store.DeviceRequest;
import stubs.server.Store.Session;
import stubs.server.Store.User;
import unnamed.ApiConfig;

/**
 * Stand-in for the company's identity server (not the real one), its sign-in and account calls:
 * password, demo and SMS login, device approval, logout and token refresh, invitation, forgotten
 * and changed passwords, the password check, the certificate (P12) calls and the VPN gateway's
 * login. Result codes are the ones the app's screens switch on.
 */
class AuthRoutes {

    // codes are good for five minutes; one used for a login still proves the user for ten
    private static final long CODE_TTL = 5 * 60000L, LOGIN_CODE_TTL = 10 * 60000L;

    static void register(final IdentityServer s) {
        final Store st = s.store;

        s.route("POST", ApiConfig.PATH_LOGIN, c -> {
            User u = st.user(c.param("username"));
            String password = Crypto.open(c.param("password"));
            if (u == null || password == null) {
                return fail("501", "用户名或密码错误");
            }
            Reply bad = checkClient(st, u, c);
            if (bad != null) {
                return bad;
            }
            if (u.locked) {
                return fail("442", "账号已锁定");
            }
            if (!password.equals(u.password)) {
                u.failures++;
                if (st.seed.company.maxLoginFailures > 0 && u.failures >= st.seed.company.maxLoginFailures) {
                    u.locked = true;
                }
                return fail("501", "用户名或密码错误");
            }
            u.failures = 0;
            Reply waiting = checkDevice(st, u, c.param("deviceId"));
            return waiting != null ? waiting : ok(login(st, u, c.param("deviceId"), false));
        });

        s.route("POST", ApiConfig.PATH_DEVICE_APPLY, c -> {
            User u = st.user(c.param("username"));
            if (u == null || !u.password.equals(Crypto.open(c.param("password")))) {
                return fail("501", "用户名或密码错误");
            }
            String deviceId = c.param("deviceId");
            if (!u.approveNewDevices || u.devices.contains(deviceId)) {
                return fail("700", "设备已注册");
            }
            DeviceRequest r = pending(st, u, deviceId);
            return code("0", "success", "requestId", r.requestId);
        });

        s.route("GET", ApiConfig.PATH_DEVICE_AUTH_CANCEL, c -> {
            DeviceRequest r = st.deviceRequests.get(c.tail);
            if (r == null || !"PENDING".equals(r.status)) {
                return fail("400", "no pending request " + c.tail);
            }
            r.status = "CANCELLED";
            return code("0", "success");
        });

        s.route("POST", ApiConfig.PATH_LOGOUT, c -> {
            Session session = s.session(c);
            if (session == null) {
                return IdentityServer.unauthorized();
            }
            st.sessions.remove(session.token);
            return code("0", "success");
        });

        s.route("POST", ApiConfig.PATH_TOKEN_REFRESH, c -> {
            Session fresh = st.refresh(c.param("accessToken"), c.param("deviceId"));
            if (fresh == null) {
                return IdentityServer.unauthorized();
            }
            Map<String, Object> dto = tokenDto(fresh);
            return ok(map("code", "0", "message", "success", "accessTokenDto", dto, "data", map("accessTokenDto", dto)));
        });

        s.route("POST", ApiConfig.PATH_CAPTCHA_SEND, c -> {
            if (empty(c.param("username"))) {
                return code("400", "参数错误");
            }
            User u = st.user(c.param("username"));
            if (u == null || empty(u.phone)) {
                return code("431", "账号未注册");
            }
            st.newCode(c.param("username"), "login");
            return code("0", "success", "phoneNumber", u.phone);
        });

        s.route("POST", ApiConfig.PATH_CAPTCHA_LOGIN, c -> {
            User u = st.user(c.param("username"));
            if (u == null) {
                return code("431", "账号未注册");
            }
            if (u.locked) {
                return code("442", "账号已锁定");
            }
            Code sent = st.lastCode(u, "login");
            if (!matches(sent, c.param("code"), CODE_TTL)) {
                return code("439", "验证码错误");
            }
            sent.used = true;
            Reply waiting = checkDevice(st, u, c.param("deviceId"));
            return waiting != null ? waiting : ok(login(st, u, c.param("deviceId"), true));
        });

        s.route("POST", ApiConfig.PATH_CAPTCHA_CHECK, c -> {
            if (s.session(c) == null) {
                return IdentityServer.unauthorized();
            }
            User u = st.user(c.param("username"));
            if (u == null) {
                return code("431", "账号未注册");
            }
            Code sent = st.lastCode(u, "login");
            if (!matches(sent, c.param("code"), CODE_TTL)) {
                return code("439", "验证码错误");
            }
            sent.used = true;
            return code("0", "success");
        });

        s.route("POST", ApiConfig.PATH_INVITE_VERIFY, c -> {
            VerifyInviteQrCodeResponse reply = new VerifyInviteQrCodeResponse();
            reply.code = invitation(st, c) == null ? "400" : "0";
            reply.enterpriseId = "0".equals(reply.code) ? st.seed.company.enterpriseId : null;
            return ok(reply);
        });

        s.route("POST", ApiConfig.PATH_INVITE_REGISTER, c -> {
            Store.Invitation inv = invitation(st, c);
            String email = c.param("email"), username = c.param("username"), password = Crypto.open(c.param("password"));
            String phone = c.param("phone");
            if (inv == null || empty(email) || empty(username) || password == null || !policyOk(st, password)) {
                return code("400", "参数错误");
            }
            if (st.user(email) != null) {
                return code("422", "邮箱已注册");
            }
            if (!empty(phone) && st.user(phone) != null) {
                return code("429", "手机号已存在");
            }
            if (st.user(username) != null) {
                return code("430", "账号已存在");
            }
            User u = new User();
            u.userId = String.valueOf(20000 + st.seed.users.size());
            u.username = username;
            u.fullName = username;
            u.email = email;
            u.phone = empty(phone) ? null : phone;
            u.password = password;
            u.otpSecret = newSecret(st);
            st.seed.users.add(u);
            inv.used = true;
            PResponse sealed = Crypto.seal(IdentityServer.GSON.toJson(scanData(s, st.seed.company.loginType)), false);
            InviteRegisterResponse reply = new InviteRegisterResponse();
            reply.code = "0";
            reply.message = "success";
            reply.authKey = sealed.getAuthKey();
            reply.info = sealed.getInfo();
            return ok(reply);
        });

        s.route("POST", ApiConfig.PATH_FORGET_SEND_CODE, c -> {
            User u = st.user(c.param("username"));
            if (u == null) {
                return code("400", "账号未注册");
            }
            Code sent = st.newCode(c.param("username"), "reset");
            return code("0", "success", "codeUuid", sent.codeUuid);
        });

        s.route("POST", ApiConfig.PATH_FORGET_CHECK_CODE, c -> {
            Code sent = resetCode(st, c.param("codeUuid"), c.param("username"));
            if (sent == null) {
                return code("400", "参数错误");
            }
            if (!matches(sent, c.param("code"), CODE_TTL)) {
                return code("469", "验证码错误");
            }
            sent.verified = true;
            return code("0", "success");
        });

        s.route("POST", ApiConfig.PATH_FORGET_SUBMIT, c -> {
            Code sent = resetCode(st, c.param("codeUuid"), c.param("username"));
            String pwd = c.param("password"), again = c.param("confirmPassword");
            if (sent == null || empty(pwd) || !pwd.equals(again) || !policyOk(st, pwd)) {
                return code("400", "参数错误");
            }
            if (!sent.verified || sent.used || System.currentTimeMillis() - sent.time > CODE_TTL) {
                return code("469", "验证码已失效");
            }
            sent.used = true;
            User u = st.user(sent.account);
            u.password = pwd;
            u.locked = false;
            u.failures = 0;
            return code("0", "success");
        });

        s.route("POST", ApiConfig.PATH_PASSWORD_MODIFY, c -> {
            Session session = s.session(c);
            if (session == null) {
                return IdentityServer.unauthorized();
            }
            User u = st.userById(session.userId);
            String old = Crypto.open(c.param("oldPwd")), pwd = Crypto.open(c.param("newPwd")), again = Crypto.open(c.param("reNewPwd"));
            if (old == null || pwd == null || again == null) {
                return code("400", "参数错误");
            }
            if (!old.equals(u.password)) {
                return code("809", "原密码错误");
            }
            if (!pwd.equals(again)) {
                return code("837", "两次密码不一致");
            }
            if (pwd.equals(old)) {
                return code("808", "新密码不能与原密码相同");
            }
            if (!policyOk(st, pwd)) {
                return code("838", "新密码不符合密码策略");
            }
            u.password = pwd;
            u.needModifyPwd = false;
            return code("0", "success");
        });

        s.route("POST", ApiConfig.PATH_PASSWORD_VERIFY, c -> {
            Session session = s.session(c);
            if (session == null) {
                return IdentityServer.unauthorized();
            }
            String pwd = Crypto.open(c.param("password"));
            return pwd != null && pwd.equals(st.userById(session.userId).password)
                    ? code("0", "success") : code("400", "密码错误");
        });

        // The P12 of the user who just signed in; the password (or the SMS code of that login) and
        // the OTP from the login's secret prove it. Any refusal is a non-200 status.
        s.route("POST", ApiConfig.PATH_PKI_LOAD_CERT, c -> {
            Session session = s.session(c);
            if (session == null) {
                return IdentityServer.unauthorized();
            }
            User u = st.userById(session.userId);
            if (!u.equals(st.user(c.param("username"))) || !provesUser(st, u, Crypto.open(c.param("password")))) {
                return json(403, map("code", "501", "message", "用户名或密码错误"));
            }
            if (!Crypto.otpMatches(u.otpSecret, c.param("otp"))) {
                return json(403, map("code", "400", "message", "动态口令错误"));
            }
            return ok(map("code", "0", "message", "success", "data", p12Payload(st, u, c.param("deviceId"))));
        });

        // Turning on password-free login: HTTP 511 no such user, 403 wrong password, 401 the
        // certificate is bound to another device; a wrong OTP is {success: false}.
        s.route("POST", ApiConfig.PATH_PKI_BIND_DEVICE, c -> {
            User u = st.user(c.param("username"));
            if (u == null) {
                return json(511, map("success", false, "message", "用户不存在"));
            }
            if (!u.password.equals(Crypto.open(c.param("password")))) {
                return json(403, map("success", false, "message", "用户名或密码错误"));
            }
            Cert cert = st.certs.get(u.userId);
            if (cert != null && cert.deviceId != null && !cert.deviceId.equals(c.param("deviceId"))) {
                return json(401, map("success", false, "message", "用户已绑定其他设备"));
            }
            if (!Crypto.otpMatches(u.otpSecret, c.param("otp"))) {
                return ok(map("success", false, "message", "动态口令错误"));
            }
            return ok(map("success", true, "message", "success", "data", p12Payload(st, u, c.param("deviceId"))));
        });

        // Certificate login: idToken is Base64 of {accountUuid, idToken}, the inner token signed
        // with the user's P12 key over {deviceId, pushId, timestamp, simId}.
        s.route("POST", ApiConfig.PATH_PKI_LOGIN, c -> {
            Map<?, ?> outer;
            try {
                outer = IdentityServer.GSON.fromJson(new String(Base64.getMimeDecoder().decode(c.param("idToken")), StandardCharsets.UTF_8), Map.class);
            } catch (RuntimeException e) {
                return code("400", "参数错误");
            }
            Company co = st.seed.company;
            if (outer == null || !co.appKey.equals(c.param("bindCode")) || !co.appSecret.equals(c.param("bindToken"))) {
                return code("400", "参数错误");
            }
            User u = st.userById(String.valueOf(outer.get("accountUuid")));
            if (u == null) {
                return code("431", "用户不存在");
            }
            if (u.locked) {
                return code("442", "账号已锁定");
            }
            Cert cert = st.certs.get(u.userId);
            if (cert == null || cert.expired) {
                return code("428", "证书已过期，请重新绑定");
            }
            Map<?, ?> claims = Crypto.verifyJws(String.valueOf(outer.get("idToken")), cert.publicKey);
            if (claims == null) {
                return code("427", "Verify Signature failed");
            }
            if (cert.deviceId != null && !cert.deviceId.equals(String.valueOf(claims.get("deviceId")))) {
                return code("427", "设备或SIM卡不一致");
            }
            Map<String, Object> body = login(st, u, cert.deviceId, false);
            return ok(map("code", "200", "message", "success", "serverTime", body.get("serverTime"), "data", body));
        });

        // The Sangfor VPN gateway's login (SangforAuth's call): code 0 for a seeded VPN account,
        // else refused with the gateway's message.
        s.route("POST", "/stub/vpn/login", c -> {
            for (Store.VpnAccount a : st.seed.vpnAccounts) {
                if (a.username.equals(c.param("username")) && a.password.equals(c.param("password"))) {
                    return ok(map("code", 0, "message", "success"));
                }
            }
            return ok(map("code", 1, "message", "VPN用户名或密码错误"));
        });
    }

    /**
     * The login reply (LoginResponse): token, user, OTP secret, server time and flags; the SMS
     * login also carries the user's certificate bundle (authKeyDto) for USER_SMS companies.
     */
    static Map<String, Object> login(Store st, User u, String deviceId, boolean withCert) throws Exception {
        Session session = st.issueToken(u, deviceId);
        Map<String, Object> body = map("code", "0", "message", "success",
                "accessTokenDto", tokenDto(session),
                "userInfo", map("userId", u.userId, "username", u.username, "fullName", u.fullName,
                        "phone", u.phone, "email", u.email, "realNameFlag", u.realNameVerified),
                "secret", u.otpSecret,
                "serverTime", String.valueOf(System.currentTimeMillis()),
                "admin", u.admin,
                "needModifyPwd", u.needModifyPwd);
        if (withCert) {
            body.put("authKeyDto", p12Payload(st, u, deviceId));
        }
        return body;
    }

    static Map<String, Object> tokenDto(Session s) {
        return map("accessToken", s.token, "tokenType", "bearer", "expiresIn", Store.TOKEN_TTL / 1000);
    }

    /**
     * The company binding as ScanData, pointing at this server. loginType "USER_SMS" makes the app
     * sign in by SMS code, anything else by password.
     */
    static Map<String, Object> scanData(IdentityServer s, String loginType) {
        Company co = s.store.seed.company;
        return map("enterpriseHost", s.baseUrl, "enterpriseFullName", co.enterpriseFullName,
                "enterpriseShortName", co.enterpriseShortName, "enterprisePhone", co.enterprisePhone,
                "logoUrl", s.baseUrl + co.logoPath, "appKey", co.appKey, "appSecret", co.appSecret,
                "enterpriseId", co.enterpriseId, "pkiCode", co.pkiCode, "loginType", loginType);
    }

    // The user's P12 (made on first use, kept for the device that fetched it) as sealed AccountAndPTwelve.
    private static PResponse p12Payload(Store st, User u, String deviceId) throws Exception {
        Cert cert = st.certs.get(u.userId);
        if (cert == null) {
            cert = Crypto.issueP12(u.username, st.randomHex(12));
            st.certs.put(u.userId, cert);
        }
        if (deviceId != null) {
            cert.deviceId = deviceId;
        }
        String pwd = Base64.getEncoder().encodeToString(cert.password.getBytes(StandardCharsets.UTF_8));
        return Crypto.seal(IdentityServer.GSON.toJson(map("accountUuid", u.userId, "p12Data", cert.p12Base64, "p12Pwd", pwd)), false);
    }

    /**
     * A refusal on a call whose caller reads success only: a non-2xx status (400 for "400", else
     * 403) whose body {code, message, requestId} the app's Volley wrapper turns into MyVolleyError.
     */
    static Reply fail(String code, String message, Object... fields) {
        Map<String, Object> body = map("code", code, "message", message);
        body.putAll(map(fields));
        return json("400".equals(code) ? 400 : 403, body);
    }

    // appKey/appSecret the phone stored at binding, and the bound enterprise, must be this company's.
    private static Reply checkClient(Store st, User u, Call c) {
        if (u.demo) {
            return null;
        }
        Company co = st.seed.company;
        String eid = c.query.containsKey("_enterprise_id") ? c.query.get("_enterprise_id") : c.param("enterpriseId");
        if (!co.enterpriseId.equals(eid) || !co.appKey.equals(c.param("clientId")) || !co.appSecret.equals(c.param("clientSecret"))) {
            return fail("400", "企业信息不匹配");
        }
        return null;
    }

    /**
     * A user whose new devices need approval gets 601 (with the request id to cancel) until the
     * main device approves (AdminRoutes); a refused request ends in 602.
     */
    private static Reply checkDevice(Store st, User u, String deviceId) {
        if (!u.approveNewDevices || u.devices.contains(deviceId)) {
            return null;
        }
        if (u.devices.isEmpty()) {
            u.devices.add(deviceId);
            return null;
        }
        for (DeviceRequest r : st.deviceRequests.values()) {
            if (r.userId.equals(u.userId) && r.deviceId.equals(deviceId) && "REJECTED".equals(r.status)) {
                r.status = "CLOSED";
                return fail("602", "主设备拒绝了登录请求");
            }
        }
        DeviceRequest r = pending(st, u, deviceId);
        return fail("601", "等待主设备授权", "requestId", r.requestId, "deviceAuthorizationUuid", r.requestId);
    }

    private static DeviceRequest pending(Store st, User u, String deviceId) {
        for (DeviceRequest r : st.deviceRequests.values()) {
            if (r.userId.equals(u.userId) && r.deviceId.equals(deviceId) && "PENDING".equals(r.status)) {
                return r;
            }
        }
        DeviceRequest r = new DeviceRequest();
        r.requestId = UUID.randomUUID().toString();
        r.userId = u.userId;
        r.deviceId = deviceId;
        st.deviceRequests.put(r.requestId, r);
        System.out.println("[stub-server] device " + deviceId + " of " + u.username + " waits for approval: " + r.requestId);
        return r;
    }

    private static Store.Invitation invitation(Store st, Call c) {
        for (Store.Invitation inv : st.seed.invitations) {
            if (inv.state.equals(c.param("state")) && !inv.used && st.seed.company.enterpriseUuid.equals(c.param("enterpriseUuid"))) {
                return inv;
            }
        }
        return null;
    }

    private static Code resetCode(Store st, String codeUuid, String account) {
        for (Code c : st.codes) {
            if (c.codeUuid.equals(codeUuid) && "reset".equals(c.purpose) && st.user(c.account) == st.user(account)) {
                return c;
            }
        }
        return null;
    }

    private static boolean matches(Code sent, String typed, long ttl) {
        return sent != null && typed != null && sent.code.equals(typed.trim()) && System.currentTimeMillis() - sent.time <= ttl;
    }

    // The password, or the SMS code the user has just signed in with.
    private static boolean provesUser(Store st, User u, String secret) {
        if (secret == null) {
            return false;
        }
        if (secret.equals(u.password)) {
            return true;
        }
        for (Code c : st.codes) {
            if (c.used && "login".equals(c.purpose) && c.code.equals(secret) && st.user(c.account) == u
                    && System.currentTimeMillis() - c.time <= LOGIN_CODE_TTL) {
                return true;
            }
        }
        return false;
    }

    // The company's password policy: the minimum length with upper case, lower case and a digit.
    static boolean policyOk(Store st, String pwd) {
        return pwd.length() >= st.seed.company.passwordLength && pwd.matches(".*[A-Z].*")
                && pwd.matches(".*[a-z].*") && pwd.matches(".*[0-9].*");
    }

    static String newSecret(Store st) {
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 16; i++) {
            sb.append(alphabet.charAt(st.random.nextInt(32)));
        }
        return sb.toString();
    }

    static boolean empty(String s) {
        return s == null || s.trim().isEmpty();
    }
}
