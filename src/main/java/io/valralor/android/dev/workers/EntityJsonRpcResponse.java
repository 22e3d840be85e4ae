/*
 * JSON-RPC reply as Gson reads it. result holds raw JSON for the caller to decode, and callers
 * treat a null result as failure and read error.code.
 */
package io.valralor.android.dev.workers;

import com.google.gson.JsonElement;

public class EntityJsonRpcResponse {
    public JsonElement result;
    public EntityJsonRpcError error;

    public static class EntityJsonRpcError {
        public int code;
        public String message;
    }
}
