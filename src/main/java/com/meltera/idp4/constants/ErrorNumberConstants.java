/*
 * Defines the fixed set of result codes the app knows, each pairing the code string sent by the
 * server with a display message. getValue resolves a received code string to its constant. Any
 * code not in the set falls back to UnknownError, so a non-null code always yields a non-null
 * constant.
 */
package com.meltera.idp4.constants;

import com.meltera.idp4.R;
import com.meltera.idp4.application.MelteRaApplication;

/**
 * Maps server result codes to user-facing messages. Each message is read from resources once, when
 * this enum class is first loaded, so MelteRaApplication.getAppContext() must already return a context by
 * then.
 */
public enum ErrorNumberConstants {
    /**
     * Success is the only constant whose message is a literal rather than a string resource.
     */
    Success("200", "success"),
    UserNameNotExist("101", MelteRaApplication.getAppContext().getString(R.string.user_not_exist)),
    PasswordError("102", MelteRaApplication.getAppContext().getString(R.string.password_error)),
    MasterError("110", MelteRaApplication.getAppContext().getString(R.string.master_error)),
    UserNameExist("111", MelteRaApplication.getAppContext().getString(R.string.user_is_exist)),
    ParameterError("400", MelteRaApplication.getAppContext().getString(R.string.parameter_error)),
    /**
     * QrNotOurCompanyError and AccessTokenInvalidError share code 401. getValue scans in
     * declaration order, so looking up "401" returns QrNotOurCompanyError and never reaches
     * AccessTokenInvalidError.
     */
    QrNotOurCompanyError("401", MelteRaApplication.getAppContext().getString(R.string.toast_qr_no_our_company)),
    EmailTypeError("421", MelteRaApplication.getAppContext().getString(R.string.email_type_error)),
    EmailHasRegisterError("422", MelteRaApplication.getAppContext().getString(R.string.email_has_register)),
    EmailServerError("423", MelteRaApplication.getAppContext().getString(R.string.email_type_error)),
    AdminNoAllowedLoginError("424", MelteRaApplication.getAppContext().getString(R.string.admin_not_allowed_login)),
    CompanyQrUselessError("425", MelteRaApplication.getAppContext().getString(R.string.toast_company_qr_useless)),
    QrOutTimeError("426", MelteRaApplication.getAppContext().getString(R.string.toast_qr_out_time)),
    UserNoExist("431", MelteRaApplication.getAppContext().getString(R.string.user_no_exist)),
    VerityCodeError("439", MelteRaApplication.getAppContext().getString(R.string.verify_error)),
    UsernameOrPasswordError("501", MelteRaApplication.getAppContext().getString(R.string.username_password_error)),
    RequestTimeOut("502", MelteRaApplication.getAppContext().getString(R.string.request_time_out)),
    AuthorizationError("601", MelteRaApplication.getAppContext().getString(R.string.authorization_error)),
    DeviceHasRegister("700", MelteRaApplication.getAppContext().getString(R.string.device_has_registered)),
    DeviceHasRequest("701", MelteRaApplication.getAppContext().getString(R.string.device_has_request)),
    InvalidRequest("602", MelteRaApplication.getAppContext().getString(R.string.invalid_request)),
    ServerError("888", MelteRaApplication.getAppContext().getString(R.string.server_error)),
    NetworkError("999", MelteRaApplication.getAppContext().getString(R.string.net_word_error_info)),
    AccessTokenInvalidError("401", MelteRaApplication.getAppContext().getString(R.string.token_invalid)),
    RefreshTokenInvalidation("500", MelteRaApplication.getAppContext().getString(R.string.refresh_token_invalid)),
    NonsupportDeveloperLogin("503", MelteRaApplication.getAppContext().getString(R.string.nonsupport_developer_login)),
    AccountLocked("442", MelteRaApplication.getAppContext().getString(R.string.account_locked)),
    UnknownError("9999", MelteRaApplication.getAppContext().getString(R.string.net_word_error_info));
    /**
     * Kept as a String so it compares directly with the code text received. Matching is by text,
     * not by numeric value, so "0200" would not match Success.
     */
    public final String number;
    public final String msg;

    ErrorNumberConstants(String number, String msg) {
        this.number = number;
        this.msg = msg;
    }

    /**
     * Linear search over values(). The argument must be non-null, because equals is called on it
     * and a null argument throws NullPointerException. For example, "439" yields VerityCodeError,
     * while an unlisted "404" yields UnknownError.
     */
    public static ErrorNumberConstants getValue(String number) {
        for (ErrorNumberConstants constants : ErrorNumberConstants.values()) {
            if (number.equals(constants.number)) {
                return constants;
            }
        }
        return UnknownError;
    }
}
