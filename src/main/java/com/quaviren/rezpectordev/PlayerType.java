package com.quaviren.rezpectordev;

/**
 * How podcast tracks are played, stored by name in the podcast preferences.
 */
public enum PlayerType {
    STREAM
}
