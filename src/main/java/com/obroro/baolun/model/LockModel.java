package com.obroro.baolun.model;

/** Answer of its ApiHelper call; only code and codeMsg are read. */
public class LockModel extends BaseDTOModel {
}
