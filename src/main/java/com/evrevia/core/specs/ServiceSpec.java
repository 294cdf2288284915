/*
 * Declares ServiceType, an enum whose only value is DAPP.
 */
package com.evrevia.core.specs;

public class ServiceSpec {
    public enum ServiceType { DAPP }
}
