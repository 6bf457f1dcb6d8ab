/*
 * Builds a Courier from a JSON object's id, name and phone.
 */
package ru.drasazo.marketplace.json;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Type;

import ru.drasazo.marketplace.model.Courier;
import ru.drasazo.marketplace.util.JsonUtil;

public class CourierDeserializer implements JsonDeserializer<Courier> {

    @Override
    public Courier deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        JsonObject object = json.getAsJsonObject();
        // id must be present and readable as a long, or this throws; name and phone fall back to
        // null when missing or null.
        return new Courier(object.get("id").getAsLong(), JsonUtil.getString(object, "name"),
                JsonUtil.getString(object, "phone"));
    }
}
