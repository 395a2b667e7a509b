package com.dalmetix.wallet.bean;

/**
 * One mnemonic word chip; id is its position in the phrase.
 */
public class CourseLableModle {
    /**
     * A word can occur twice in a phrase, so two chips may share text; only id tells them apart.
     */
    private int id;
    private String text;
    private boolean selected;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
