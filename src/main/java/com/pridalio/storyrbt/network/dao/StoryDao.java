/*
 * Declares the operations on the Stories table: a bulk insert that replaces clashing rows,
 * deleting one story or all of them, setting one story's isCopied flag, and reading all stories,
 * one by id, or one by phone number.
 */
package com.pridalio.storyrbt.network.dao;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.pridalio.storyrbt.pojo.AssignedStory;

import java.util.List;

@Dao
public interface StoryDao {

    @Query("UPDATE Stories SET isCopied = :isCopied WHERE storyId =:storyId")
    void updateStoryIsCopiedValue(String storyId, boolean isCopied);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(List<AssignedStory> stories);

    @Query("DELETE FROM Stories")
    void clearStories();

    @Query("SELECT * FROM Stories")
    List<AssignedStory> getAllStories();

    @Query("SELECT * FROM Stories WHERE storyID=:storyId")
    AssignedStory getStoryById(String storyId);

    /**
     * Substring match: the phoneNumber column need only contain the argument, and a single story
     * is returned.
     */
    @Query("SELECT * FROM Stories WHERE Stories.phoneNumber LIKE '%' || :phoneNumber|| '%'")
    AssignedStory getStoryByPhoneNumber(String phoneNumber);

    @Delete
    void delete(AssignedStory assignedStory);

}
