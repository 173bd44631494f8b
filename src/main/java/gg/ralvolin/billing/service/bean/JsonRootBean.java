/*
 * Generic reply envelope whose data type is fixed by T. The fields are private and have no
 * setters, so only reflective parsing such as Gson fills them.
 */
package gg.ralvolin.billing.service.bean;

/**
 * The backend's reply: success, a message when it fails, and the data.
 */
public class JsonRootBean<T> {
    private boolean success;
    private String codeMsg;
    private T data;

    public boolean getSuccess() {
        return success;
    }

    public String getCodeMsg() {
        return codeMsg;
    }

    public T getData() {
        return data;
    }
}
