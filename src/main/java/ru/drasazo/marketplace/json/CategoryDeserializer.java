/*
 * Reads a category's organization_id and hands each element of its dishes array back to the Gson
 * context as a Dish, so whatever adapter that Gson instance holds for Dish decodes it.
 */
package ru.drasazo.marketplace.json;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Type;

import io.realm.RealmList;

import ru.drasazo.marketplace.model.Category;
import ru.drasazo.marketplace.model.Dish;

public class CategoryDeserializer implements JsonDeserializer<Category> {

    @Override
    public Category deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        JsonObject object = json.getAsJsonObject();
        RealmList<Dish> dishes = new RealmList<>();
        for (JsonElement dish : object.getAsJsonArray("dishes")) {
            dishes.add(context.deserialize(dish, Dish.class));
        }
        // organization_id is required: a missing key leaves get returning null and getAsLong then
        // throws, and a JSON null throws as well.
        return new Category(object.get("organization_id").getAsLong(), dishes);
    }
}
