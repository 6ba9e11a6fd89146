/*
 * Event carrying one outcome code. The FAIL default is always overwritten by the only constructor.
 */
package com.dalrotor.scannertool.model.event;

public class ResultHolder {
    public enum ResultCode{
        SUCCCESS,
        FAIL,
        HANGON,
        UNCONNECTED
    }

    public ResultCode result = ResultCode.FAIL;

    public ResultHolder(ResultCode result) {
        this.result = result;
    }
}
