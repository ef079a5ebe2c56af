/*
 * Plain response holder with a code, untyped data, error and message.
 */
package cn.soltera.app.android.marshmallow_home.bean;

public class BaseBean {
    public int code;
    public Object data;
    public String error;
    public String msg;
}
