package com.obroro.mingyao.model;

import java.io.Serializable;

/** Every server reply: code "10000" = success, otherwise codeMsg says why. */
public class BaseDTOModel implements Serializable {
    public String code;
    public String codeMsg;
}
