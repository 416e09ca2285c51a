package com.norvilia.yungo.view.localNumbers;

import com.norvilia.yungo.model.RowModel;

/**
 * One row of the local number lists.
 */
public class LocalNumberModel extends RowModel<LocalNumberCard> {

    public LocalNumberModel(int type, LocalNumberCard data) {
        super(type, data);
    }
}
