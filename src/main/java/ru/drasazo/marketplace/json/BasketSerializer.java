/*
 * Turns a Basket into a JSON object that holds only its address and comment, leaving out id,
 * items, totals and the rest.
 */
package ru.drasazo.marketplace.json;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

import ru.drasazo.marketplace.model.basket.Basket;

/**
 * Writes the fields of a basket that a PUT may change.
 */
public class BasketSerializer implements JsonSerializer<Basket> {

    @Override
    public JsonElement serialize(Basket src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject result = new JsonObject();
        // addProperty with a null string puts a JsonNull member into the object.
        result.addProperty("address", src.getAddress());
        result.addProperty("comment", src.getComment());
        return result;
    }
}
