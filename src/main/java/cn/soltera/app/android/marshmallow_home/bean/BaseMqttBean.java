/*
 * Plain holder of five integer fields and an untyped data payload.
 */
package cn.soltera.app.android.marshmallow_home.bean;

public class BaseMqttBean {
    public int ret;
    public int total;
    public int start;
    public int count;
    public int seq;
    public Object data;
}
