/*
 * Immutable pair of a language's display name and short code, both fixed at construction and read
 * through getters.
 */
package com.dalrotor.scannertool.model.pojo;

public class LanguageItem {
    private String languageName;
    private String shortName;

    public LanguageItem(String languageName, String shortName){
        this.languageName = languageName;
        this.shortName = shortName;
    }

    public String getLanguageName() {
        return languageName;
    }

    public String getShortName() {
        return shortName;
    }
}
