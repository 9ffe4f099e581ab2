/*
 * Turns a successful JSON user-info reply into an AccountSettings object and a permission value.
 * The constructor runs validate after copying the wrapped Response; validate first lets the parent
 * check run, then reads the response object. Failure to read any required field turns the result
 * into PARSE_ERROR.
 */
package com.c2.comm.responses;

import com.c2.comm.model.AccountSettings;

import org.json.JSONObject;

public class GetUserInfoResponse extends Response {
    /**
     * Both stay null unless validate gets through every required field.
     */
    public AccountSettings accountSettings = null;
    public Long permission = null;

    public GetUserInfoResponse(Response response) {
        super(response);
        validate();
    }

    @Override
    protected void validate() {
        super.validate();

        // Parsing is skipped entirely when the parent check or the wrapped response already
        // reported an error.
        if (response_code == ResponseCode.NO_ERROR) {

            try {
                // Built in a local and published only at the end, so a failure partway through
                // never leaves a half-filled object in the field.
                AccountSettings accountSettings = new AccountSettings();

                JSONObject jsonObject = json.getJSONObject("response");

                accountSettings.email = jsonObject.getString("email");
                accountSettings.first = jsonObject.getString("first");
                accountSettings.last = jsonObject.getString("last");
                accountSettings.address1 = jsonObject.getString("address1");
                accountSettings.address2 = jsonObject.getString("address2");
                accountSettings.city = jsonObject.getString("city");
                accountSettings.state = jsonObject.getString("state");
                accountSettings.country = jsonObject.getString("country");
                accountSettings.postal_code = jsonObject.getString("postal_code");

                // These three are optional: missing keys default to 0, 0 and an empty string
                // instead of failing the parse.
                accountSettings.privacy_policy_version = jsonObject.optInt("privacy_policy_version", 0);
                accountSettings.privacy_policy_accepted_version = jsonObject.optInt("privacy_policy_accepted_version", 0);
                accountSettings.privacy_policy_accepted_date = jsonObject.optString("privacy_policy_accepted_date", "");

                // The features number becomes permission; it is set just before the settings, so a
                // missing or non-numeric features key leaves both fields null.
                setPermission(jsonObject.getLong("features"));

                setAccountSettings(accountSettings);
            }
            catch(Exception e) {
                // getString and getLong throw on missing or mistyped keys, and a missing response
                // object throws too; every such case is reported as PARSE_ERROR.
                response_code = ResponseCode.PARSE_ERROR;
            }
        }
    }

    private void setAccountSettings(AccountSettings accountSettings_) {
        accountSettings = accountSettings_;
    }

    private void setPermission(Long permission_) {
        this.permission = permission_;
    }
}
