/*
 * Callback contract for requests: implementers supply onResponse and the two-argument onError, the
 * other overloads fall back to these and drop the extra argument, and onLoginError does nothing.
 */
package com.elvevan.router.net;

public interface INetCallBack<T> {

    int ERROR_TOKEN = 401;
    int ERROR_NETWORK = 999;

    void onResponse(T response);

    default void onResponse(T response,String rawResponse){
        onResponse(response);
    }

    default void onError(Exception e,int errorCode,int status){
        onError(e,status);
    }


    void onError(Exception e,int status);

    default void onLoginError(Exception e,int errorCode,String location){}

}
