package stubs.server;

import static stubs.server.IdentityServer.json;
import static stubs.server.IdentityServer.map;
import static stubs.server.IdentityServer.ok;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.meltera.idp4.net.response.PResponse;

import stubs.server.Store.Code;
import stubs.server.Store.DeviceRequest;
import stubs.server.Store.Session;
import stubs.server.Store.User;
import unnamed.ApiConfig;

/**
 * Stand-in for the company's identity server (not the real one), its admin calls for a test run or
 * a person at the console, never made by the app: the codes "sent", the QR codes a phone scans
 * (pointing at this server), device approval and a look at or change of the server's state. All
 * GET unless marked; replies are JSON.
 *
 *   /stub/admin/codes?account=A                       codes sent to A, newest first
 *   /stub/admin/companyQr?loginType=T&plain=1&ttl=S   {content}: the company QR text (a link to
 *                                                     this server's binding, or with plain=1 the
 *                                                     binding itself); T defaults to the company's;
 *                                                     vpn=1: an SPG (VPN) company's link
 *   /stub/admin/vpnQr?loginType=CERT|PASSWORD         {content}: a VPN QR (this server as the
 *                                                     gateway, the first seeded VPN account)
 *   /stub/admin/inviteQr[?state=S]                    {content, state}: an invitation QR
 *   /stub/admin/webLoginQr?kind=K[&name=N]            {content, state}: a web page's QR, K one of
 *                                                     scan (default), twoFactor, oneTime,
 *                                                     oneTimeUrl, wifi (see webLoginQr)
 *   /stub/admin/webLogin?state=S                      {status, userId} of that web login
 *   /stub/admin/idpAppQr?account=A&applicationId=I[&applicationName=N]
 *                                                     {content, secret}: QR adding A's identity app I,
 *                                                     given to A first when A does not hold it
 *   POST /stub/admin/qrData (body: text)              {url}: a qr_code_data link serving it
 *   /stub/admin/approve?account=A|requestId=R[&reject=1]  {requestId, status, push}
 *   /stub/admin/user?account=A                        the user as the server holds it
 *   /stub/admin/expireTokens?account=A                A's tokens answer 401 from now on
 *   /stub/admin/cert?account=A&expired=true           A's certificate login answers 428 (or not)
 *   /stub/admin/company?expired=true&status=EXPIRED   changes the contract state
 *   /stub/admin/company?vendor=V&realPerson=true      changes the real-person vendor (ALI_CLOUD:
 *                                                     the Ali SDK; any other: own face service)
 *   /stub/admin/version?latest=V&force=true           changes the version offered
 *   POST /stub/admin/identity?account=A {idCard, portrait}  enrols Base64 real-name images
 *   /stub/admin/audit                                 audit records
 */
class AdminRoutes {

    static void register(final IdentityServer s) {
        final Store st = s.store;

        s.route("GET", "/stub/admin/codes", c -> {
            List<Map<String, Object>> list = new ArrayList<>();
            User u = st.user(c.param("account"));
            for (int i = st.codes.size() - 1; i >= 0; i--) {
                Code code = st.codes.get(i);
                if (u != null && st.user(code.account) == u) {
                    list.add(map("code", code.code, "purpose", code.purpose, "codeUuid", code.codeUuid,
                            "time", code.time, "used", code.used));
                }
            }
            return ok(map("account", c.param("account"), "codes", list));
        });
        s.route("GET", "/stub/admin/companyQr", c -> ok(map("content",
                companyQr(s, c.param("loginType"), !"1".equals(c.param("plain")), c.param("ttl") == null ? 600 : Long.parseLong(c.param("ttl")),
                "1".equals(c.param("vpn"))))));
        s.route("GET", "/stub/admin/vpnQr", c -> ok(map("content", vpnQr(s, c.param("loginType")))));
        s.route("GET", "/stub/admin/inviteQr", c -> {
            Store.Invitation inv = invitation(st, c.param("state"));
            return ok(map("content", inviteQr(s, inv), "state", inv.state));
        });
        s.route("GET", "/stub/admin/webLoginQr", c -> {
            Store.WebLogin w = new Store.WebLogin();
            w.kind = c.param("kind") == null ? "scan" : c.param("kind");
            w.state = UUID.randomUUID().toString();
            w.code = st.randomHex(8);
            w.name = c.param("name") == null ? "OA" : c.param("name");
            st.webLogins.put(w.state, w);
            return ok(map("content", webLoginQr(s, w), "state", w.state));
        });
        s.route("GET", "/stub/admin/webLogin", c -> {
            Store.WebLogin w = st.webLogins.get(c.param("state"));
            return w == null ? json(404, map("message", "no such web login")) : ok(map("status", w.status, "userId", w.userId));
        });
        // Gives the app to the user, as the console does, unless the user holds it already.
        s.route("GET", "/stub/admin/idpAppQr", c -> {
            User u = st.user(c.param("account"));
            if (u == null || AuthRoutes.empty(c.param("applicationId"))) {
                return json(404, map("message", "no such user or app"));
            }
            Store.IdpApp given = null;
            for (Store.IdpApp a : st.seed.idpApps) {
                if (a.userId.equals(u.userId) && a.applicationId.equals(c.param("applicationId"))) {
                    given = a;
                }
            }
            if (given == null) {
                given = new Store.IdpApp();
                given.applicationId = c.param("applicationId");
                given.applicationName = AuthRoutes.empty(c.param("applicationName")) ? given.applicationId : c.param("applicationName");
                given.userId = u.userId;
                given.issuer = st.seed.company.enterpriseShortName;
                given.secret = AuthRoutes.newSecret(st);
                st.seed.idpApps.add(given);
            }
            PResponse sealed = Crypto.seal(IdentityServer.GSON.toJson(AppRoutes.idpApp(given, u)), true);
            return ok(map("content", IdentityServer.GSON.toJson(map("authKey", sealed.getAuthKey(), "details", sealed.getInfo())),
                    "secret", given.secret));
        });
        s.route("POST", "/stub/admin/qrData", c -> {
            String id = st.randomHex(12);
            st.qrData.put(id, c.bodyText);
            return ok(map("url", s.baseUrl + "/api/public/view/otp/qr_code_data/" + id));
        });
        s.route("GET", "/stub/admin/approve", c -> {
            DeviceRequest r = approve(s, c.param("requestId"), c.param("account"), !"1".equals(c.param("reject")));
            return r == null ? json(404, map("message", "no pending device request"))
                    : ok(map("requestId", r.requestId, "status", r.status, "push", devicePush(r)));
        });
        s.route("GET", "/stub/admin/user", c -> {
            User u = st.user(c.param("account"));
            return u == null ? json(404, map("message", "no such user")) : ok(u);
        });
        s.route("GET", "/stub/admin/expireTokens", c -> {
            User u = st.user(c.param("account"));
            int n = 0;
            for (Session session : st.sessions.values()) {
                if (u != null && session.userId.equals(u.userId)) {
                    session.expires = 0;
                    n++;
                }
            }
            return ok(map("expired", n));
        });
        s.route("GET", "/stub/admin/cert", c -> {
            User u = st.user(c.param("account"));
            Store.Cert cert = u == null ? null : st.certs.get(u.userId);
            if (cert == null) {
                return json(404, map("message", "no certificate"));
            }
            cert.expired = Boolean.parseBoolean(c.param("expired"));
            return ok(map("expired", cert.expired));
        });
        s.route("GET", "/stub/admin/company", c -> {
            Store.Company co = st.seed.company;
            if (c.param("expired") != null) {
                co.expired = Boolean.parseBoolean(c.param("expired"));
            }
            if (c.param("status") != null) {
                co.status = c.param("status");
            }
            if (c.param("vendor") != null) {
                co.realPerson.vendor = c.param("vendor");
            }
            if (c.param("realPerson") != null) {
                co.realPerson.enabled = Boolean.parseBoolean(c.param("realPerson"));
            }
            return ok(map("expired", co.expired, "status", co.status, "vendor", co.realPerson.vendor,
                    "realPerson", co.realPerson.enabled));
        });
        s.route("GET", "/stub/admin/version", c -> {
            Store.Version v = st.seed.version;
            if (c.param("latest") != null) {
                v.latest = c.param("latest");
            }
            if (c.param("force") != null) {
                v.force = Boolean.parseBoolean(c.param("force"));
            }
            return ok(v);
        });
        s.route("POST", "/stub/admin/identity", c -> {
            User u = st.user(c.param("account"));
            if (u == null) {
                return json(404, map("message", "no such user"));
            }
            st.idCards.put(u.userId, Crypto.features(Base64.getMimeDecoder().decode(c.param("idCard"))));
            st.portraits.put(u.userId, Crypto.features(Base64.getMimeDecoder().decode(c.param("portrait"))));
            return ok(map("enrolled", u.username));
        });
        s.route("GET", "/stub/admin/audit", c -> ok(st.auditLog));
    }

    /**
     * The company QR text {authKey, info} a phone scans to bind to this server: by default a link
     * (qrCodeLinkUrl, valid ttlSeconds) the app fetches the binding from, else the binding itself.
     * A vpn link also says enabledVPN, as an SPG company's does.
     */
    static String companyQr(IdentityServer s, String loginType, boolean link, long ttlSeconds, boolean vpn) {
        String type = loginType == null ? s.store.seed.company.loginType : loginType;
        String info;
        if (link) {
            Store.QrLink l = new Store.QrLink();
            l.expires = System.currentTimeMillis() + ttlSeconds * 1000L;
            l.loginType = type;
            l.vpn = vpn;
            String token = s.store.randomHex(16);
            s.store.qrLinks.put(token, l);
            String url = s.baseUrl + "/stub/qr/company/" + token;
            info = IdentityServer.GSON.toJson(vpn ? map("qrCodeLinkUrl", url, "enabledVPN", true) : map("qrCodeLinkUrl", url));
        } else {
            info = IdentityServer.GSON.toJson(AuthRoutes.scanData(s, type));
        }
        return IdentityServer.GSON.toJson(Crypto.seal(info, true));
    }

    /**
     * The QR text a web page shows for w.kind: "scan" {authKey, info{code, state, name, type}},
     * "twoFactor" {verifyCode}, "oneTime" {authKey, info{oneTimeLoginCode}}, "oneTimeUrl"
     * {authKey, info{code, type, url}} and "wifi" {type, wifiApplicationUuid, code}.
     */
    static String webLoginQr(IdentityServer s, Store.WebLogin w) {
        Map<String, Object> info;
        switch (w.kind) {
            case "twoFactor":
                return IdentityServer.GSON.toJson(map("verifyCode", w.code));
            case "wifi":
                return IdentityServer.GSON.toJson(map("type", "wifi", "wifiApplicationUuid", w.state, "code", w.code));
            case "oneTime":
                info = map("oneTimeLoginCode", w.code);
                break;
            case "oneTimeUrl":
                w.kind = "oneTime";
                info = map("code", w.code, "type", "oneTime", "url", s.baseUrl + ApiConfig.PATH_ONE_TIME_LOGIN);
                break;
            default:
                info = map("code", w.code, "state", w.state, "name", w.name, "type", "web");
        }
        return IdentityServer.GSON.toJson(Crypto.seal(IdentityServer.GSON.toJson(info), true));
    }

    // A VPN QR {authKey, info} holding {vh, vp: this server; un, us: the first VPN account; lt
    // login type, CERT by default; eid "fgw", the enterprise the binding screen enrols by VPN}.
    static String vpnQr(IdentityServer s, String loginType) {
        java.net.URI gateway = java.net.URI.create(s.baseUrl);
        Store.VpnAccount a = s.store.seed.vpnAccounts.get(0);
        String info = IdentityServer.GSON.toJson(map("vh", gateway.getHost(), "vp", String.valueOf(gateway.getPort()),
                "un", a.username, "us", a.password, "lt", loginType == null ? "CERT" : loginType, "eid", "fgw"));
        return IdentityServer.GSON.toJson(Crypto.seal(info, true));
    }

    // An invitation QR {authKey, info} holding {state, enterpriseUuid, creator, host}.
    static String inviteQr(IdentityServer s, Store.Invitation inv) {
        String info = IdentityServer.GSON.toJson(map("state", inv.state, "enterpriseUuid",
                s.store.seed.company.enterpriseUuid, "creator", inv.creator, "host", s.baseUrl));
        return IdentityServer.GSON.toJson(Crypto.seal(info, true));
    }

    // The unused seeded invitation with this state, or a new one.
    static Store.Invitation invitation(Store st, String state) {
        for (Store.Invitation inv : st.seed.invitations) {
            if (!inv.used && (state == null || inv.state.equals(state))) {
                return inv;
            }
        }
        Store.Invitation inv = new Store.Invitation();
        inv.state = state == null ? st.randomHex(12) : state;
        inv.creator = "admin";
        st.seed.invitations.add(inv);
        return inv;
    }

    // The main device's answer to a pending request (by id, else the account's latest).
    static DeviceRequest approve(IdentityServer s, String requestId, String account, boolean approved) {
        DeviceRequest found = null;
        User u = s.store.user(account);
        for (DeviceRequest r : s.store.deviceRequests.values()) {
            if ("PENDING".equals(r.status) && (r.requestId.equals(requestId) || (u != null && r.userId.equals(u.userId)))) {
                found = r;
            }
        }
        if (found != null) {
            found.status = approved ? "APPROVED" : "REJECTED";
            if (approved) {
                s.store.userById(found.userId).devices.add(found.deviceId);
            }
        }
        return found;
    }

    // The push message the waiting phone gets for the main device's answer.
    static String devicePush(DeviceRequest r) {
        boolean approved = "APPROVED".equals(r.status);
        return IdentityServer.GSON.toJson(map("type", approved ? "DEVICE_AUTH_APPROVED" : "DEVICE_AUTH_REJECTED",
                "message", approved ? "主设备已同意登录" : "主设备拒绝了登录", "requestId", r.requestId, "deviceId", r.deviceId));
    }
}
