/*
 * Single-constant enum pairing AUTHORIZE with the string that get() returns.
 */
package com.norvilia.yungo.utils;

public enum EAuth {

    AUTHORIZE("Yes");

    private final String value;

    EAuth(String value){
        this.value = value;
    }

    public String get(){
        return value;
    }
}
