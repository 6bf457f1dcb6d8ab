/*
 * Builds a Bonus from a JSON object by reading its name and turning each element of its dish_ids
 * array into a long, in array order.
 */
package ru.drasazo.marketplace.json;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import ru.drasazo.marketplace.model.basket.promo.bonus.Bonus;
import ru.drasazo.marketplace.util.JsonUtil;

public class BonusDeserializer implements JsonDeserializer<Bonus> {

    @Override
    public Bonus deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        JsonObject object = json.getAsJsonObject();
        List<Long> dishIds = new ArrayList<>();
        // getAsJsonArray returns null when dish_ids is missing, and the loop then throws
        // NullPointerException; an empty array gives an empty list.
        for (JsonElement dishId : object.getAsJsonArray("dish_ids")) {
            dishIds.add(dishId.getAsLong());
        }
        // A missing or null name gives a null name, not an error.
        return new Bonus(JsonUtil.getString(object, "name"), dishIds);
    }
}
