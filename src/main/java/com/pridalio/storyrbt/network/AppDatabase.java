/*
 * Room database over six entity tables. It hands out one process-wide instance, built on the first
 * request, from which each DAO is obtained.
 */
package com.pridalio.storyrbt.network;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import com.pridalio.storyrbt.network.dao.ContactResponseDao;
import com.pridalio.storyrbt.network.dao.LocalContactDao;
import com.pridalio.storyrbt.network.dao.PaymentTypesDao;
import com.pridalio.storyrbt.network.dao.PlansDao;
import com.pridalio.storyrbt.network.dao.StoryDao;
import com.pridalio.storyrbt.network.dao.SubscriptionDao;
import com.pridalio.storyrbt.pojo.*;

/**
 * Because the builder falls back to destructive migration, raising the version without a Migration
 * drops and recreates every table and loses the locally stored rows. exportSchema is false, so no
 * schema file is written.
 */
@Database(entities = {LocalContact.class, AssignedStory.class, SubscriptionPlan.class, Payment.class, Contact.class, SubscriptionStatus.class}, exportSchema = false, version = 2)
public abstract class AppDatabase extends RoomDatabase {

    private static AppDatabase instance;
    private static final String DB_NAME = "storyRBT";

    public abstract LocalContactDao localContactDao();

    public abstract StoryDao storyDao();

    public abstract PlansDao plansDao();

    public abstract PaymentTypesDao paymentTypesDao();

    public abstract SubscriptionDao subscriptionDao();

    public abstract ContactResponseDao contactResponseDao();

    // synchronized makes concurrent first calls build only one instance. Using the application
    // context keeps the instance from holding on to the caller's context.
    public static synchronized AppDatabase getInstance(Context context) {
        if (instance == null) {
            // allowMainThreadQueries lets DAO calls run on the UI thread instead of throwing
            // Room's IllegalStateException.
            instance = Room.databaseBuilder(context.getApplicationContext(), AppDatabase.class,
                    DB_NAME).
                    fallbackToDestructiveMigration()
                    .allowMainThreadQueries()
                    .build();
        }
        return instance;
    }
}
