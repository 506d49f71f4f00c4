package com.talrarex.util.json.extjs.gson;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * Gson for ExtJS grids: dates as ISO local date-times, which it also reads back.
 */
public final class GsonFactory {

    private static final Gson GSON = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();

    private GsonFactory() {
    }

    public static Gson getGson() {
        return GSON;
    }
}
