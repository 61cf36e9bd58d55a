package com.elvevan.router.net;

/**
 * 服务器返回的统一格式 {"code":0,"msg":"","data":...}. data is kept as the JSON text of the data.
 */
public class BaseReponse {
    private int code;
    private String msg;
    private String data;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
