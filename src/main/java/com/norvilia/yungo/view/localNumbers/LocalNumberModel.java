package com.norvilia.yungo.view.localNumbers;

/**
 * One row of the local number lists: the row type the adapter picks
 * its layout by, and the card with its data.
 */
public class LocalNumberModel {

    private final int type;
    private final LocalNumberCard data;

    public LocalNumberModel(int type, LocalNumberCard data) {
        this.type = type;
        this.data = data;
    }

    public int getType() {
        return type;
    }

    public LocalNumberCard getData() {
        return data;
    }
}
