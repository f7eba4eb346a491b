package com.obroro.baolun.model;

import java.io.Serializable;

/** Envelope of every server answer: {code, codeMsg, data}; code "10000" is success. */
public class BaseDTOModel implements Serializable {
    public String code;
    public String codeMsg;
    public String getCode() { return code; }
    public void setCode(String code) { this.code = code; }
    public String getCodeMsg() { return codeMsg; }
    public void setCodeMsg(String codeMsg) { this.codeMsg = codeMsg; }
}
