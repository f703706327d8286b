package com.pridalio.storyrbt.network;

import androidx.room.TypeConverter;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pridalio.storyrbt.pojo.StoryVideo;

import java.util.ArrayList;
import java.util.List;

/**
 * Stores a story's video list in one text column as JSON; a NULL column reads back as an empty list.
 */
public class DataTypeConverter {

    private static final Gson gson = new Gson();

    /**
     * A NULL column reads back as an empty list. ListToString writes null as NULL but an empty
     * list as "[]", so the two differ in the table.
     */
    @TypeConverter
    public static List<StoryVideo> stringToList(String data) {
        if (data == null)
            return new ArrayList<>();
        return gson.fromJson(data, new TypeToken<List<StoryVideo>>() {
        }.getType());
    }

    @TypeConverter
    public static String ListToString(List<StoryVideo> videos) {
        return videos == null ? null : gson.toJson(videos);
    }
}
