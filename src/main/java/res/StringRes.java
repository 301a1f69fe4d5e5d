/*
 * Gives each string the SDK's dialogs and helpers show a Java constant holding its generated
 * R.string id, grouped as titles, buttons, labels, hints, body text, loading texts, success
 * messages and errors. Several resources have two constants, one snake_case and one camelCase,
 * holding the same id, so code using either name shows the same text and a change to that resource
 * reaches both.
 */
package res;

import com.jalnetor.release.R;

/**
 * String resource ids, under the names the dialogs and helpers use.
 */
public abstract class StringRes {
    /**
     * Each value is R.string's compile-time id, so a string resource renamed or removed breaks the
     * build here first.
     */
    public static final int app_name = R.string.app_name;
    public static final int title_register = R.string.title_register;
    public static final int title_login = R.string.title_login;
    public static final int titleLinkAccount = R.string.title_link_account;
    public static final int title_delete_account = R.string.title_delete_account;
    public static final int terms_url = R.string.terms_url;

    public static final int btn_close = R.string.btn_close;
    /**
     * Same id as btn_close, so a content description set from it reads the same text as the close
     * label.
     */
    public static final int contentDescriptionClose = R.string.btn_close;
    public static final int btn_cancel = R.string.btn_cancel;
    public static final int btn_login = R.string.btn_login;
    public static final int btn_play_now = R.string.btn_play_now;
    public static final int btn_register = R.string.btn_register;
    /**
     * The camelCase name maps to btn_link_account; titleLinkAccount and linkAccount point at two
     * other resources.
     */
    public static final int buttonLinkAccount = R.string.btn_link_account;
    public static final int btn_delete_account = R.string.btn_delete_account;
    public static final int btn_remove_account = R.string.btn_remove_account;
    public static final int btn_send_otp = R.string.btn_send_otp;
    public static final int btn_send_otp_seconds = R.string.btn_send_otp_seconds;
    public static final int toggle_password = R.string.toggle_password;

    public static final int label_username = R.string.label_username;
    public static final int label_password = R.string.label_password;
    /**
     * labelPassword shares its id with label_password, and labelConfirmPassword with
     * label_confirm_password.
     */
    public static final int labelPassword = R.string.label_password;
    public static final int label_confirm_password = R.string.label_confirm_password;
    public static final int labelConfirmPassword = R.string.label_confirm_password;
    public static final int labelCurrentUsername = R.string.label_current_username;
    public static final int labelNewUsername = R.string.label_new_username;
    public static final int label_fullname = R.string.label_fullname;
    public static final int label_dob = R.string.label_dob;
    /**
     * Birth date and birth year are separate labels, as are the matching hints and required
     * messages below.
     */
    public static final int label_birth_year = R.string.label_birth_year;
    public static final int label_identity_card = R.string.label_identity_card;
    public static final int label_phone = R.string.label_phone;
    public static final int label_email = R.string.label_email;
    public static final int label_saved_accounts = R.string.label_saved_accounts;
    public static final int label_dev_env = R.string.label_dev_env;
    public static final int label_confirm_delete = R.string.label_confirm_delete;

    public static final int hint_username = R.string.hint_username;
    public static final int hintNewUsername = R.string.hint_new_username;
    public static final int hint_password = R.string.hint_password;
    /**
     * hintPassword and hintConfirmPassword repeat the ids of hint_password and
     * hint_confirm_password.
     */
    public static final int hintPassword = R.string.hint_password;
    public static final int hint_confirm_password = R.string.hint_confirm_password;
    public static final int hintConfirmPassword = R.string.hint_confirm_password;
    public static final int hint_fullname = R.string.hint_fullname;
    public static final int hint_select_dob = R.string.hint_select_dob;
    public static final int hint_select_birth_year = R.string.hint_select_birth_year;
    public static final int hint_identity_card = R.string.hint_identity_card;
    /**
     * Identity card and citizen id each have a hint and a plain text entry: four separate
     * resources.
     */
    public static final int hint_citizen_id = R.string.hint_citizen_id;
    public static final int hint_phone = R.string.hint_phone;
    public static final int hint_otp = R.string.hint_otp;
    public static final int hint_email = R.string.hint_email;
    public static final int identity_card = R.string.identity_card;
    public static final int citizen_id = R.string.citizen_id;

    public static final int linkAccount = R.string.link_account;
    public static final int text_warning_no_spaces = R.string.text_warning_no_spaces;
    public static final int text_otp_hint = R.string.text_otp_hint;
    public static final int text_terms_agree = R.string.text_terms_agree;
    public static final int terms_link = R.string.terms_link;
    public static final int text_delete_account_warning = R.string.text_delete_account_warning;

    /**
     * Loading texts; the upper-case names point at loading_refreshing_session and
     * sso_error_message.
     */
    public static final int loading_login = R.string.loading_login;
    public static final int LOADING_REFRESHING_SESSION = R.string.loading_refreshing_session;
    public static final int SSO_ERROR_MESSAGE = R.string.sso_error_message;

    /**
     * Success messages: the first two are camelCase, the rest snake_case, each with its own
     * resource.
     */
    public static final int msgLoginSuccess = R.string.msg_login_success;
    public static final int msgLinkSuccess = R.string.msg_link_success;
    public static final int msg_delete_success = R.string.msg_delete_success;
    public static final int success_register = R.string.success_register;
    public static final int msg_otp_sent = R.string.msg_otp_sent;

    public static final int msg_username_required = R.string.msg_username_required;
    /**
     * Each camelCase error constant in this block shares its id with the snake_case one just above
     * it, e.g. errorPasswordMismatch equals msg_passwords_not_match.
     */
    public static final int errorUsernameRequired = R.string.msg_username_required;
    public static final int msg_password_required = R.string.msg_password_required;
    public static final int errorPasswordRequired = R.string.msg_password_required;
    public static final int msg_confirm_password_required = R.string.msg_confirm_password_required;
    public static final int errorConfirmPasswordRequired = R.string.msg_confirm_password_required;
    public static final int msg_passwords_not_match = R.string.msg_passwords_not_match;
    public static final int errorPasswordMismatch = R.string.msg_passwords_not_match;
    /**
     * These two exist only as camelCase names, mapped to msg_password_too_short and
     * msg_password_too_weak.
     */
    public static final int passwordTooShort = R.string.msg_password_too_short;
    public static final int passwordTooWeak = R.string.msg_password_too_weak;
    public static final int msg_fullname_required = R.string.msg_fullname_required;
    public static final int msg_dob_required = R.string.msg_dob_required;
    public static final int msg_birth_year_required = R.string.msg_birth_year_required;
    public static final int msg_age_restriction = R.string.msg_age_restriction;
    public static final int msg_identity_number_required = R.string.msg_identity_number_required;
    public static final int msg_phone_required = R.string.msg_phone_required;
    /**
     * Another alias of msg_phone_required, so the empty-phone and required-phone messages are one
     * text.
     */
    public static final int msg_phone_empty = R.string.msg_phone_required;
    public static final int msg_phone_invalid = R.string.msg_phone_invalid;
    public static final int msg_otp_required = R.string.msg_otp_required;
    public static final int msg_email_invalid = R.string.msg_email_invalid;
    public static final int msg_terms_required = R.string.msg_terms_required;
    public static final int msg_delete_confirm_required = R.string.msg_delete_confirm_required;

    /**
     * Request and server failures; errorFormat and errorNoNetwork share ids with
     * msg_error_creating_request and msg_network_not_available.
     */
    public static final int msg_register_failed = R.string.msg_register_failed;
    /**
     * errorLoginFailed, errorLinkFailed and errorRefreshFailed map to msg_ resources whose names
     * differ from theirs.
     */
    public static final int errorLoginFailed = R.string.msg_login_failed;
    public static final int errorLinkFailed = R.string.msg_link_failed;
    public static final int msg_delete_failed = R.string.msg_delete_failed;
    public static final int errorRefreshFailed = R.string.msg_refresh_failed;
    public static final int msg_invalid_server_data = R.string.msg_invalid_server_data;
    public static final int msg_server_no_response = R.string.msg_server_no_response;
    public static final int msg_error_creating_request = R.string.msg_error_creating_request;
    public static final int errorFormat = R.string.msg_error_creating_request;
    public static final int msg_network_not_available = R.string.msg_network_not_available;
    public static final int errorNoNetwork = R.string.msg_network_not_available;
    /**
     * The last four exist only as camelCase names: unknown host, timeout, connection and generic
     * errors each get their own resource.
     */
    public static final int errorUnknownHost = R.string.msg_unknown_host;
    public static final int errorTimeout = R.string.msg_timeout;
    public static final int errorConnection = R.string.msg_connection_error;
    public static final int errorGeneric = R.string.msg_generic_error;
}
