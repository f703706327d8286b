/*
 * Declares access to the Subscription table: a replacing insert, a read of one fixed row, and
 * deletes of one row or all rows.
 */
package com.pridalio.storyrbt.network.dao;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.pridalio.storyrbt.pojo.SubscriptionStatus;

@Dao
public interface SubscriptionDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertStatus(SubscriptionStatus status);

    /**
     * Reads only the row whose id is 101, whatever the other rows hold.
     */
    @Query("SELECT * FROM Subscription WHERE id = 101")
    SubscriptionStatus getSubscriptionStatus();

    @Query("DELETE FROM Subscription")
    void clearStatus();

    @Delete
    void delete(SubscriptionStatus status);
}
