package com.selletor.model;

/**
 * One status file in a grid and whether it is selected.
 */
public class SelectableItem {

    private String path;
    private boolean selected;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /**
     * False until setSelected is called; path stays null until setPath.
     */
    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
