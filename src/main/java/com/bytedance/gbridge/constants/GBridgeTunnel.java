/*
 * Four string constants naming tunnels; interface fields are implicitly public, static and final.
 */
package com.bytedance.gbridge.constants;

public interface GBridgeTunnel {
    String TUNNEL_UNITY = "tunnel_unity";
    String TUNNEL_UNREAL = "tunnel_unreal";
    String TUNNEL_RN = "tunnel_rn";
    String TUNNEL_ENDER = "tunnel_ender";
}
