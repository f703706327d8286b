/*
 * Describes one selectable language: numeric id, display name, abbreviation and flag drawable, all
 * fixed at construction.
 */
package com.pridalio.storyrbt.pojo;

import android.graphics.drawable.Drawable;

public class Language {
    private int languageId;
    private String languageName;
    private String languageAbbrv;
    private Drawable flag;
    /**
     * The only field that can change after construction, through setSelected; the others have no
     * setters.
     */
    private boolean isSelected;

    public Language(int languageId, String languageName, String languageAbbrv, Drawable flag, boolean isSelected) {
        this.languageId = languageId;
        this.languageName = languageName;
        this.languageAbbrv = languageAbbrv;
        this.flag = flag;
        this.isSelected = isSelected;
    }

    public int getLanguageId() {
        return languageId;
    }

    public String getLanguageName() {
        return languageName;
    }

    public String getLanguageAbbrv() {
        return languageAbbrv;
    }

    public Drawable getFlag() {
        return flag;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }
}
