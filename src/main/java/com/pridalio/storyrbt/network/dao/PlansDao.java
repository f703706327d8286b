/*
 * Room DAO for the SubscriptionPlan table: batch insert with replace on conflict, delete all rows,
 * read all rows, and look up one plan by id.
 */
package com.pridalio.storyrbt.network.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.pridalio.storyrbt.pojo.SubscriptionPlan;

import java.util.List;

@Dao
public interface PlansDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(List<SubscriptionPlan> plans);

    @Query("DELETE FROM SubscriptionPlan")
    void clearPlans();

    @Query("SELECT * FROM SubscriptionPlan")
    List<SubscriptionPlan> getAllPlans();

    /**
     * Returns null when no plan has that id.
     */
    @Query("SELECT * FROM SubscriptionPlan WHERE id = :id")
    SubscriptionPlan getPlanById(String id);
}
