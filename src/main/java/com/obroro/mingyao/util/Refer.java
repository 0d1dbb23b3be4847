/*
 * Holds one mutable value, null until set, with no synchronization.
 */
package com.obroro.mingyao.util;

/**
 * 可变引用，多个对象共用同一个值（如同一个 Toast）。
 */
public class Refer<T> {

    private T value;

    public T get() {
        return value;
    }

    public void set(T value) {
        this.value = value;
    }
}
