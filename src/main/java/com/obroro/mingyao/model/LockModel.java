package com.obroro.mingyao.model;

/** Reply of unlocking (network unlock request); only code and codeMsg are read. */
public class LockModel extends BaseDTOModel {
}
