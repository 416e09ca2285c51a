/*
 * Immutable event holding one int result, set at construction and read through getResult.
 */
package com.norvilia.yungo.service;

public class PoorConnectionEventBus {

    public PoorConnectionEventBus(int result){
        this.result = result;
    }

    private final int result;

    public int getResult(){
        return result;
    }
}
