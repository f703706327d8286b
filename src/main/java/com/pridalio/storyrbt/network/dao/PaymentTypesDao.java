/*
 * Room DAO for the Payment table: batch insert that replaces rows with the same id, delete all
 * rows, and read all rows.
 */
package com.pridalio.storyrbt.network.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.pridalio.storyrbt.pojo.Payment;

import java.util.List;

@Dao
public interface PaymentTypesDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertTypes(List<Payment> payments);

    @Query("DELETE FROM Payment")
    void clearPaymentTypes();

    @Query("SELECT * FROM Payment")
    List<Payment> getPaymentTypes();
}
