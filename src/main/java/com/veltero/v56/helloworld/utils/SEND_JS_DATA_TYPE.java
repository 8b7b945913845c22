/*
 * Tags telling the page which clock adjustment a DataToJs value carries, sent by name.
 */
package com.veltero.v56.helloworld.utils;

public enum SEND_JS_DATA_TYPE {
    SJDT_ADJ_TEMPERATURE,
    SJDT_ADJ_SEC_PER_MIN
}
