/*
 * Empty type; BaseSound stores a loader, but MediaSound's setLoader discards it.
 */
package com.ea.sdksdk;

public interface ResourceLoader {
}
