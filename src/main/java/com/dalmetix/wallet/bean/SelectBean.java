/*
 * A plain holder of a name, a locale string and a select flag, with no logic of its own. Nothing
 * here stops two rows from both being selected, so the single choice is kept by whoever sets the
 * flags.
 */
package com.dalmetix.wallet.bean;

/**
 * One row of a single-choice list (language, monetary unit).
 */
public class SelectBean {
    private String name;
    private String locale;
    private boolean select;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLocale() {
        return locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public boolean isSelect() {
        return select;
    }

    public void setSelect(boolean select) {
        this.select = select;
    }
}
