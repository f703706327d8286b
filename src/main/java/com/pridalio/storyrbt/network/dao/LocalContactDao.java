package com.pridalio.storyrbt.network.dao;

import androidx.room.Dao;

/**
 * The LocalContact table; nothing in the app reads or writes it yet.
 */
@Dao
public interface LocalContactDao {
}
