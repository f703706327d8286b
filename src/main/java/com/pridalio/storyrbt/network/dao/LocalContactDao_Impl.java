/*
 * Keeps the database for LocalContactDao, whose interface declares no methods.
 */
package com.pridalio.storyrbt.network.dao;

import androidx.room.RoomDatabase;

public final class LocalContactDao_Impl implements LocalContactDao {
  private final RoomDatabase __db;

  public LocalContactDao_Impl(RoomDatabase __db) {
    this.__db = __db;
  }
}
