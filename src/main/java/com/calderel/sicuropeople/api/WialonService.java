package com.calderel.sicuropeople.api;

import com.google.gson.JsonObject;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * The HTTP API that trip information goes to: a token login gives a session id (eid), with which
 * the user's unit is found by name and the trip text is written to a custom field of the unit.
 */
public interface WialonService {

    @GET("wialon/ajax.html?svc=token/login")
    Call<ResponseBody> getSid(@Query("params") String params);

    @GET("wialon/ajax.html?svc=core/search_items")
    Call<Items> getItemId(@Query("sid") String eid, @Query("params") String params);

    @GET("wialon/ajax.html?svc=item/update_custom_field")
    Call<FieldId> getFieldId(@Query("sid") String eid, @Query("params") String params);

    /** Searches the units by name. */
    static String getItemIdParams(String unitName) {
        JsonObject spec = new JsonObject();
        spec.addProperty("itemsType", "avl_unit");
        spec.addProperty("propName", "sys_name");
        spec.addProperty("propValueMask", unitName);
        spec.addProperty("sortType", "sys_name");
        JsonObject params = new JsonObject();
        params.add("spec", spec);
        params.addProperty("force", 1);
        params.addProperty("flags", 1);
        params.addProperty("from", 0);
        params.addProperty("to", 0);
        return params.toString();
    }

    /** Creates or updates (callMode "create" or "update") the unit's trip information field. */
    static String getFieldIdParams(long itemId, long fieldId, String value, String callMode) {
        JsonObject params = new JsonObject();
        params.addProperty("itemId", itemId);
        params.addProperty("id", fieldId);
        params.addProperty("callMode", callMode);
        params.addProperty("n", "Trip information");
        params.addProperty("v", value);
        return params.toString();
    }
}
