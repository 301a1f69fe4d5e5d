/*
 * Builds an ApiResponse from a reply body through the static parse factory, which is the only code
 * here that fills the private fields.
 */
package model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The server's reply: {"status": bool, "code": "SUCCESS" or an error code, "message": str, "data": {...}}.
 */
public class ApiResponse<T> {
    private boolean status;
    private String code;
    private String message;
    private T data;

    public static <T> ApiResponse<T> parse(String json, Class<T> type) throws JSONException {
        JSONObject root = new JSONObject(json);
        ApiResponse<T> response = new ApiResponse<>();
        // Missing keys fall back to false and empty strings, so such a body parses but isSuccess
        // returns false.
        response.status = root.optBoolean("status", false);
        response.code = root.optString("code", "");
        response.message = root.optString("message", "");
        JSONObject data = root.optJSONObject("data");
        if (data != null) {
            // Only LoginData is converted; for any other type, cast throws ClassCastException
            // unless it accepts a JSONObject. Without a data object, data stays null.
            response.data = type == LoginData.class ? type.cast(new LoginData(data)) : type.cast(data);
        }
        return response;
    }

    public boolean isSuccess() {
        // {status:true, code:"success"} passes, while {status:true, code:"FAIL"} fails.
        return status && "SUCCESS".equalsIgnoreCase(code);
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public T getData() {
        return data;
    }
}
