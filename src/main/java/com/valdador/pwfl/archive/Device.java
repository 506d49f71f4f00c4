/*
 * Immutable holder of a device id, built only through its all-args constructor.
 */
package com.valdador.pwfl.archive;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A scanning device.
 */
@Getter
@AllArgsConstructor
public class Device {

    private Long id;
}
