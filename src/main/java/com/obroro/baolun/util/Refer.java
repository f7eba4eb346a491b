/*
 * Mutable holder: its public obj field can be read and replaced by every piece of code that holds
 * the same Refer, such as lambdas or inner classes that need a shared changeable value.
 */
package com.obroro.baolun.util;

/**
 * 引用的容器，让几处代码共用同一个对象(如同一个Toast)
 */
public class Refer<T> {
    public T obj;

    public Refer() {
    }

    public Refer(T obj) {
        this.obj = obj;
    }
}
