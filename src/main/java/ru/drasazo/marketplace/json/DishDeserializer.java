/*
 * Maps a dish object to a Dish, flattening the nested photo url into one field.
 */
package ru.drasazo.marketplace.json;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Type;

import ru.drasazo.marketplace.model.Dish;
import ru.drasazo.marketplace.util.JsonUtil;

/**
 * The dish's photo address comes nested, as "photo": {"url": ...}, and the photo may be null.
 */
public class DishDeserializer implements JsonDeserializer<Dish> {

    @Override
    public Dish deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        JsonObject object = json.getAsJsonObject();
        JsonElement photo = object.get("photo");
        // A missing photo, a JSON null or any non-object value all give a null photoUrl; for
        // example {"photo": null} and {"photo": "x"} both yield null.
        String photoUrl = photo != null && photo.isJsonObject() ? JsonUtil.getString(photo.getAsJsonObject(), "url") : null;
        // id and price are required and read as longs; a missing one throws NullPointerException.
        return new Dish(object.get("id").getAsLong(), JsonUtil.getString(object, "name"),
                object.get("price").getAsLong(), photoUrl);
    }
}
