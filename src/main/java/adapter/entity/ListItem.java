/*
 * Wraps one row of a sectioned list for the adapter library's SectionEntity: the header flag picks
 * the view type (header or normal), and the row carries an untyped payload plus an optional extra
 * that the two-argument constructor leaves null.
 */
package adapter.entity;

import com.chad.library.adapter.base.entity.SectionEntity;

/**
 * 分组列表的数据项：标题项或普通项，附带数据及额外信息
 */
public class ListItem implements SectionEntity {

    private final boolean header;
    private final Object data;
    private final Object extra;

    public ListItem(boolean isHeader, Object data) {
        this(isHeader, data, null);
    }

    public ListItem(boolean isHeader, Object data, Object extra) {
        this.header = isHeader;
        this.data = data;
        this.extra = extra;
    }

    @Override
    public boolean isHeader() {
        return header;
    }

    @Override
    public int getItemType() {
        return header ? SectionEntity.HEADER_TYPE : SectionEntity.NORMAL_TYPE;
    }

    public Object getData() {
        return data;
    }

    public Object getExtra() {
        return extra;
    }
}
