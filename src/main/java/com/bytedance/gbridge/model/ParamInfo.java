/*
 * Plain mutable holder for one parameter's metadata, with public fields mirrored by getters and
 * setters.
 */
package com.bytedance.gbridge.model;

/**
 * One @GBridgeParam parameter: its name in param, whether it may be missing, and its Java type.
 */
public class ParamInfo {
    public String name;
    /**
     * When false, GBridgeTest expects a missing value to fail the call with code 102 unless
     * setCheckParamNull(false) has been called.
     */
    public boolean optional;
    public String type;
    public String simpleType;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isOptional() {
        return optional;
    }

    public void setOptional(boolean optional) {
        this.optional = optional;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getSimpleType() {
        return simpleType;
    }

    public void setSimpleType(String simpleType) {
        this.simpleType = simpleType;
    }
}
