/*
 * Pairs a value of any type with display text, an optional position, and checked and enabled
 * flags, making one entry in a list of choices; the constructors chain so that each sets only the
 * fields it receives.
 */
package cn.soltera.app.android.marshmallow_home.bean;

import java.util.List;

/**
 *
 * 可选项的数据Bean
 */

public class ChoiceItem<T> {

    public T data;
    public String text;
    /**
     * -1 marks an item built without a position.
     */
    public int pos = -1;
    public boolean checked;
    /**
     * New items start enabled and unchecked unless a constructor sets checked.
     */
    public boolean enabled = true;

    public ChoiceItem(T data, String text) {
        this.data = data;
        this.text = text;
    }

    public ChoiceItem(T data, String text, int pos) {
        this(data, text);
        this.pos = pos;
    }

    public ChoiceItem(T data, String text, boolean checked) {
        this(data, text);
        this.checked = checked;
    }

    public ChoiceItem(T data, String text, int pos, boolean checked) {
        this(data, text, pos);
        this.checked = checked;
    }

    /**
     * Unchecks every item in place and leaves the other flags untouched; a null list throws
     * NullPointerException.
     */
    public static void clearChecked(List<ChoiceItem> items) {
        for (ChoiceItem item : items) {
            item.setChecked(false);
        }
    }

    public T getData() {
        return data;
    }

    public int getPos() {
        return pos;
    }

    public String getText() {
        return text;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

}
