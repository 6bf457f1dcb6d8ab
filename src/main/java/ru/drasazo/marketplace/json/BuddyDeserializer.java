/*
 * Builds a Buddy from JSON by wrapping each id in basket_item_ids as a RealmString, so the ids can
 * sit in a RealmList, and pairing them with basket_id.
 */
package ru.drasazo.marketplace.json;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Type;

import io.realm.RealmList;

import ru.drasazo.marketplace.model.Buddy;
import ru.drasazo.marketplace.util.JsonUtil;
import ru.drasazo.marketplace.util.RealmString;

public class BuddyDeserializer implements JsonDeserializer<Buddy> {

    @Override
    public Buddy deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        JsonObject object = json.getAsJsonObject();
        RealmList<RealmString> basketItemIds = new RealmList<>();
        for (JsonElement basketItemId : object.getAsJsonArray("basket_item_ids")) {
            // getAsString also accepts numbers, so a numeric id such as 42 becomes the text "42".
            basketItemIds.add(new RealmString(basketItemId.getAsString()));
        }
        // basket_id goes through JsonUtil.getString, so a missing or null one yields null.
        return new Buddy(JsonUtil.getString(object, "basket_id"), basketItemIds);
    }
}
