/*
 * Three advertising modes with integer codes; BleScanner advertises unless NONE is set.
 */
package com.evmelio.syiot;

public enum ADVFG
{
    NONE(0), AN(1), EM(2);

    private final int code;

    ADVFG(int code)
    {
        this.code = code;
    }
}
