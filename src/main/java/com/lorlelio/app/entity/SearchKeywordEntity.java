package com.lorlelio.app.entity;

/**
 * One keyword in the search history.
 */
public class SearchKeywordEntity {

    private String keyword;

    public String getKeyword() {
        return keyword;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }
}
