/*
 * Event wrapping one request object, stored as given, in a public field.
 */
package com.dalrotor.scannertool.model.event;

public class RequestHolder {
    public com.a.g.c_2 request;

    public RequestHolder(com.a.g.c_2 request){
        this.request = request;
    }
}
