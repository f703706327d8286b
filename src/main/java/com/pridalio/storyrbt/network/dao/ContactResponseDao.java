/*
 * Room DAO for the Contact table: batch insert with replace on conflict, delete all rows, and read
 * all rows.
 */
package com.pridalio.storyrbt.network.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.pridalio.storyrbt.pojo.Contact;

import java.util.List;

/**
 * My contacts that are subscribers, as contact/addContacts last answered.
 */
@Dao
public interface ContactResponseDao {

    /**
     * A contact whose userID is already stored overwrites that row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(List<Contact> contacts);

    @Query("DELETE FROM Contact")
    void clear();

    @Query("SELECT * FROM Contact")
    List<Contact> getAll();
}
