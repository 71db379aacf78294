/*
 * Abstract callback that receives one result as an untyped Object.
 */
package ru.milario.apps.entity;

public abstract class Callback {
    public abstract void onResult(Object data);
}
